package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import org.json.JSONObject;

import ru.ip.server.utils.CastUtils;

/**
 * The chat a message belongs to; a null JSON leaves the id null.
 */
public class TelegramChat {

    private Long chatId;

    public TelegramChat(JSONObject chatJSON) {
        if (chatJSON != null) {
            this.chatId = CastUtils.getLongValue(TelegramUtils.getIfPresent(chatJSON, CHAT_ID_FIELD));
        }
    }

    public Long getChatId() {
        return chatId;
    }
}
