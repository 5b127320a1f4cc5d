/*
 * Holds one row of inline keyboard buttons and turns it into the JSON array that a keyboard
 * expects for a row.
 */
package ru.ip.server.integration.messenger;

import java.util.List;

import org.json.JSONArray;

public class TelegramButtonRow {

	// КНОПКИ, ОБЪЕДИНЕННЫЕ В СТРОКУ
	List<TelegramKeyboardButton> buttonRows;

	public TelegramButtonRow() {
	}

	public TelegramButtonRow(List<TelegramKeyboardButton> buttonRows) {
		this.buttonRows = buttonRows;
	}

	/**
	 * Serialises each button with toJSONObject, in list order. An empty row gives null rather than
	 * an empty array, and buttonRows must be set first or the loop throws NullPointerException.
	 */
	public JSONArray toJSONArray() {
		JSONArray buttonsJSON = new JSONArray();
		for (TelegramKeyboardButton button : buttonRows) {
			buttonsJSON.put(button.toJSONObject());
		}

		if (buttonsJSON.isEmpty()) {
			return null;
		}
		return buttonsJSON;
	}

	public List<TelegramKeyboardButton> getButtonRows() {
		return buttonRows;
	}

	public void setButtonRows(List<TelegramKeyboardButton> buttonRows) {
		this.buttonRows = buttonRows;
	}
}
