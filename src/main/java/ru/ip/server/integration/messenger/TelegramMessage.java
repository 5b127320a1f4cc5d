/*
 * Models one incoming Telegram message parsed from its JSON, including a nested reply, media,
 * entities and caption. TelegramUpdate builds it, and callers read it only through getters.
 */
package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import org.json.JSONObject;

import ru.ip.server.utils.CastUtils;

public class TelegramMessage {

    private Integer messageId;
    private TelegramChat chat;
    private String text;
    private TelegramMessage replyToMessage;
    private TelegramMedia media;
    private TelegramEntity entities;
    private String caption;

    public TelegramMessage() {
    }

    /**
     * A null argument leaves every field null, which is how an update without a message becomes an
     * empty message. message_id is required, because JSONObject.get throws when the key is
     * missing.
     */
    public TelegramMessage(JSONObject messageJSON) {
        if (messageJSON != null) {
            this.messageId = CastUtils.getIntegerValue(messageJSON.get(MESSAGE_ID_FIELD));
            this.chat = new TelegramChat(TelegramUtils.getJSONObjectIfPresent(messageJSON, CHAT_OBJECT));
            this.text = CastUtils.getStringValue(TelegramUtils.getIfPresent(messageJSON, TEXT_FIELD));
            // Recurses on the replied-to message. Without a reply, the null JSON yields an empty
            // TelegramMessage, so replyToMessage is never null after this constructor and callers
            // test isEmpty instead.
            this.replyToMessage = new TelegramMessage(TelegramUtils.getJSONObjectIfPresent(messageJSON, REPLY_TO_MESSAGE_OBJECT));
            this.media = TelegramMediaFactory.createByTelegramMessageJSON(messageJSON);
            this.entities = new TelegramEntity(TelegramUtils.getJSONArrayIfPresent(messageJSON, ENTITIES_OBJECT));
            this.caption = CastUtils.getStringValue(TelegramUtils.getIfPresent(messageJSON, CAPTION_FIELD));
        }
    }

    /**
     * entities stays null with this constructor.
     */
    public TelegramMessage(Integer messageId, TelegramChat chat, String text, TelegramMessage replyToMessage, TelegramMedia media, String caption) {
        this.messageId = messageId;
        this.chat = chat;
        this.text = text;
        this.replyToMessage = replyToMessage;
        this.media = media;
        this.caption = caption;
    }

    /**
     * True only for instances built from null JSON or by the no-argument constructor, because
     * parsing non-null JSON always assigns a TelegramChat.
     */
    public boolean isEmpty() {
        return this.messageId == null && this.chat == null && this.text == null;
    }

    public Integer getMessageId() {
        return messageId;
    }

    public TelegramChat getChat() {
        return chat;
    }

    public String getText() {
        return text;
    }

    public TelegramMessage getReplyToMessage() {
        return replyToMessage;
    }

    public TelegramMedia getMedia() {
        return media;
    }

    public TelegramEntity getEntities() {
        return entities;
    }

    public String getCaption() {
        return caption;
    }
}
