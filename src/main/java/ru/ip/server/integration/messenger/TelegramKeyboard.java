/*
 * Serializes a list of button rows into a Telegram reply_markup object; type names the JSON key,
 * such as "keyboard" or "inline_keyboard", that holds the rows.
 */
package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelegramKeyboard {

    private List<TelegramButtonRow> buttonList;
    private String type;
    public static final String RESIZE_KEYBOARD = "true";

    public TelegramKeyboard() {
    }

    public TelegramKeyboard(List<TelegramButtonRow> buttonList, String type) {
        this.buttonList = buttonList;
        this.type = type;
    }

    /**
     * Produces {type: [row, ...], resize_keyboard: true} with one entry per TelegramButtonRow, or
     * null when there are no rows so callers can leave reply_markup out. buttonList must be set,
     * since the loop reads it directly.
     */
    public JSONObject toJSONObject() {

        JSONObject keyboard = new JSONObject();
        JSONArray jsonButtonList = new JSONArray();
        keyboard.put(type, jsonButtonList);
        keyboard.put(RESIZE_KEYBOARD_FIELD, TelegramSendMessage.RESIZE_KEYBOARD);
        for (TelegramButtonRow telegramButtonRow : buttonList) {
            jsonButtonList.put(telegramButtonRow.toJSONArray());
        }
        if (jsonButtonList.isEmpty()) {
            return null;
        } else {
            return keyboard;
        }
    }

    public List<TelegramButtonRow> getButtonList() {
        return buttonList;
    }

    public void setButtonList(List<TelegramButtonRow> buttonList) {
        this.buttonList = buttonList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
