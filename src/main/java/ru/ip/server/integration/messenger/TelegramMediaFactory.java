/*
 * Turns the media part of an incoming message JSON into a TelegramPhoto or TelegramDocument
 * carrying a file id and a file name, or returns null when neither a photo nor a document is
 * present.
 */
package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.utils.CastUtils;

public class TelegramMediaFactory {

    private TelegramMediaFactory() {
    }

    public static TelegramMedia createByTelegramMessageJSON(JSONObject messageJSON) {

        JSONArray photoJSONArray = TelegramUtils.getJSONArrayIfPresent(messageJSON, PHOTO_OBJECT);
        JSONObject documentJSON = TelegramUtils.getJSONObjectIfPresent(messageJSON, DOCUMENT_OBJECT);
        // A photo array wins over a document when both keys are present.
        if (photoJSONArray != null) {
            JSONObject photoJSON;

            // Telegram lists photo sizes ascending; take the largest one
            if (photoJSONArray.length() > 1) {
                photoJSON = photoJSONArray.getJSONObject(photoJSONArray.length() - 1);
            } else {
                photoJSON = photoJSONArray.getJSONObject(0);
            }
            if (photoJSON != null) {
                TelegramMedia telegramMedia = new TelegramPhoto();
                telegramMedia.setFileId(CastUtils.getStringValue(TelegramUtils.getIfPresent(photoJSON, FILE_ID_FIELD)));
                // Photos carry no file name, so one is built from file_unique_id plus ".jpg"; for
                // example, unique id "abc" gives "abc.jpg".
                telegramMedia.setFileName(CastUtils.getStringValue(TelegramUtils.getIfPresent(photoJSON, FILE_UNIQUE_ID_FIELD)) + TelegramPhoto.PHOTO_EXTENSION);

                return telegramMedia;
            }
        } else if (documentJSON != null) {
            TelegramMedia telegramMedia = new TelegramDocument();
            telegramMedia.setFileId(CastUtils.getStringValue(TelegramUtils.getIfPresent(documentJSON, FILE_ID_FIELD)));
            // Documents keep the file name given in the document object.
            telegramMedia.setFileName(CastUtils.getStringValue(TelegramUtils.getIfPresent(documentJSON, FILE_NAME_FIELD)));
            return telegramMedia;
        }
        return null;
    }
}
