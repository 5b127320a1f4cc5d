/*
 * Gives null-returning lookups over org.json objects, which the parsing classes use for optional
 * Telegram fields. Also holds an older flattening of an update into a map and a database query for
 * the last stored update id.
 */
package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

public class TelegramUtils {

    private TelegramUtils() {
    }

    /**
     * Returns null only when the key is absent; a key holding JSON null comes back as
     * JSONObject.NULL, not Java null. jsonObject itself must be non-null.
     */
    public static Object getIfPresent(JSONObject jsonObject, String fieldName) {
        if (jsonObject.has(fieldName)) {
            return jsonObject.get(fieldName);
        } else {
            return null;
        }
    }

    /**
     * Casts the value, so a key holding something other than an object throws ClassCastException
     * instead of returning null.
     */
    public static JSONObject getJSONObjectIfPresent(JSONObject jsonObject, String childObject) {
        if (jsonObject.has(childObject)) {
            return (JSONObject) jsonObject.get(childObject);
        } else
            return null;
    }

    public static JSONArray getJSONArrayIfPresent(JSONObject jsonObject, String childObject) {
        if (jsonObject.has(childObject)) {
            return (JSONArray) jsonObject.get(childObject);
        } else
            return null;
    }

    @Deprecated
    static Map<String, Object> messageToMap(JSONObject updateJSON) throws JSONException {

        Map<String, Object> messageMap = new LinkedHashMap<>();
        // When the update carries a callback query, its embedded message replaces the top-level
        // one, and the button's data is stored under SYSTEM_CALLBACK_QUERY_DATA_FIELD.
        JSONObject messageJSON = getJSONObjectIfPresent(updateJSON, MESSAGE_OBJECT);
        JSONObject callbackQueryJSON = getJSONObjectIfPresent(updateJSON, CALLBACK_QUERY_OBJECT);
        if (callbackQueryJSON != null) {
            messageJSON = callbackQueryJSON.getJSONObject(MESSAGE_OBJECT);
            if (getIfPresent(callbackQueryJSON, CALLBACK_DATA_FIELD) != null) {
                String callbackQueryData = CastUtils.getStringValue(getIfPresent(callbackQueryJSON, CALLBACK_DATA_FIELD));
                messageMap.put(SYSTEM_CALLBACK_QUERY_DATA_FIELD, callbackQueryData);
            }
        }
        // With neither a message nor a callback query, the map holds only update_id.
        if (messageJSON == null) {
            messageMap.put(UPDATE_ID_FIELD, updateJSON.get(UPDATE_ID_FIELD));
            return messageMap;
        }
        // chat is required here; getJSONObject throws JSONException if it is missing.
        JSONObject chatJSON = messageJSON.getJSONObject(CHAT_OBJECT);
        JSONObject replyJSON = getJSONObjectIfPresent(messageJSON, REPLY_TO_MESSAGE_OBJECT);
        getJSONObjectIfPresent(messageJSON, REPLY_MARKUP_FIELD);
        messageMap.put(UPDATE_ID_FIELD, updateJSON.get(UPDATE_ID_FIELD));
        messageMap.put(MESSAGE_ID_FIELD, messageJSON.get(MESSAGE_ID_FIELD));
        messageMap.put(SYSTEM_CHAT_ID_FIELD, chatJSON.get(CHAT_ID_FIELD));
        // Like first and last name, a chat without username yields null.
        messageMap.put(USERNAME_FIELD, getIfPresent(chatJSON, USERNAME_FIELD));
        messageMap.put(LAST_NAME_FIELD, getIfPresent(chatJSON, LAST_NAME_FIELD));
        messageMap.put(FIRST_NAME_FIELD, getIfPresent(chatJSON, FIRST_NAME_FIELD));
        messageMap.put(TEXT_FIELD, getIfPresent(messageJSON, TEXT_FIELD));
        // Reply text and reply id use SYSTEM_ keys so they do not collide with the message's own
        // text and message_id entries.
        if (replyJSON != null) {
            messageMap.put(SYSTEM_REPLY_TEXT_FIELD, getIfPresent(replyJSON, TEXT_FIELD));
            messageMap.put(SYSTEM_REPLY_MESSAGE_ID_FIELD, getIfPresent(replyJSON, MESSAGE_ID_FIELD));
        }
        JSONObject documentJSON = getJSONObjectIfPresent(messageJSON, TelegramFieldConstants.DOCUMENT_OBJECT);
        if (documentJSON != null) {
            messageMap.put(FILE_NAME_FIELD, getIfPresent(documentJSON, FILE_NAME_FIELD));
            messageMap.put(FILE_ID_FIELD, getIfPresent(documentJSON, FILE_ID_FIELD));
        }
        return messageMap;
    }

    /**
     * Reads update_id from the telegramin row with the latest createdtime. Returns null when the
     * query yields no record, for example on an empty table.
     */
    public static Integer getCurrentOffset() {
        EntityDTO lastMessage = QueryUtils.select(UPDATE_ID_FIELD).from("telegramin").orderBy("createdtime DESC").getRecord();
        if (lastMessage == null) {
            return null;
        }
        return lastMessage.getAsInteger(UPDATE_ID_FIELD);
    }
}
