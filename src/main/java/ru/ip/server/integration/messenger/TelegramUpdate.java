/*
 * Parses a Telegram update JSON into its update_id, message and callback query. The public JSON
 * constructor and getFromJSON fill the same three fields from the same keys; the private setters
 * serve getFromJSON.
 */
package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import org.json.JSONObject;

import ru.ip.server.utils.CastUtils;

public class TelegramUpdate {

    private TelegramMessage message;
    private Integer updateId;
    private TelegramCallbackQuery callbackQuery;

    public TelegramUpdate() {
    }

    /**
     * update_id is required, because JSONObject.get throws on a missing key. The message and
     * callback query objects are created even when their keys are absent, so neither getter
     * returns null here, and an update carrying only a callback query has an empty message.
     */
    public TelegramUpdate(JSONObject updateJSON) {
        if (updateJSON != null) {
            this.updateId = CastUtils.getIntegerValue(updateJSON.get(UPDATE_ID_FIELD));
            this.message = new TelegramMessage(TelegramUtils.getJSONObjectIfPresent(updateJSON, MESSAGE_OBJECT));
            this.callbackQuery = new TelegramCallbackQuery(TelegramUtils.getJSONObjectIfPresent(updateJSON, CALLBACK_QUERY_OBJECT));
        }
    }

    /**
     * Null JSON yields an update whose fields are all null, the same as the constructor.
     */
    static public TelegramUpdate getFromJSON(JSONObject updateJSON) {
        TelegramUpdate update = new TelegramUpdate();
        if (updateJSON != null) {
            CastUtils.getIntegerValue(updateJSON.get(UPDATE_ID_FIELD));
            update.setUpdateId(CastUtils.getIntegerValue(updateJSON.get(UPDATE_ID_FIELD)));
            update.setMessage(new TelegramMessage(TelegramUtils.getJSONObjectIfPresent(updateJSON, MESSAGE_OBJECT)));
            update.setCallbackQuery(new TelegramCallbackQuery(TelegramUtils.getJSONObjectIfPresent(updateJSON, CALLBACK_QUERY_OBJECT)));
        }
        return update;
    }

    public TelegramUpdate(TelegramMessage message, Integer updateId, TelegramCallbackQuery callbackQuery) {
        this.message = message;
        this.updateId = updateId;
        this.callbackQuery = callbackQuery;
    }

    public TelegramMessage getMessage() {
        return message;
    }

    public Integer getUpdateId() {
        return updateId;
    }

    public TelegramCallbackQuery getCallbackQuery() {
        return callbackQuery;
    }

    private void setMessage(TelegramMessage message) {
        this.message = message;
    }

    private void setUpdateId(Integer updateId) {
        this.updateId = updateId;
    }

    private void setCallbackQuery(TelegramCallbackQuery callbackQuery) {
        this.callbackQuery = callbackQuery;
    }
}
