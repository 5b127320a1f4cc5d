package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import org.json.JSONObject;

/**
 * One keyboard button. Inline buttons carry callback_data; reply-keyboard buttons have none, and
 * then the key is left out.
 */
public class TelegramKeyboardButton {

    private String text;
    private String callbackData;

    public TelegramKeyboardButton() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCallbackData(String callbackData) {
        this.callbackData = callbackData;
    }

    /**
     * Only inline buttons set callback data. Without it the button JSON holds just the text key,
     * which is the form reply-keyboard buttons take.
     */
    public JSONObject toJSONObject() {
        JSONObject buttonJSON = new JSONObject();
        buttonJSON.put(KEYBOARD_TEXT_FIELD, text);
        if (callbackData != null) {
            buttonJSON.put(KEYBOARD_CALLBACK_DATA_FIELD, callbackData);
        }
        return buttonJSON;
    }
}
