/*
 * Holds the JSON key names that the messenger classes read from Telegram updates and write into
 * outgoing payloads, plus the values that link keyboards to incoming input. Constants prefixed
 * SYSTEM_ are not read from Telegram JSON; messageToMap uses them as keys of its flattened map.
 */
package ru.ip.server.integration.messenger;

public class TelegramFieldConstants {

    public static final String UPDATE_ID_FIELD = "update_id";
    public static final String CHAT_OBJECT = "chat";
    /**
     * Read inside the chat object, while SYSTEM_CHAT_ID_FIELD is the key that messageToMap stores
     * this id under.
     */
    public static final String CHAT_ID_FIELD = "id";
    public static final String SYSTEM_CHAT_ID_FIELD = "chat_id";
    public static final String TEXT_FIELD = "text";
    public static final String FIRST_NAME_FIELD = "first_name";
    public static final String LAST_NAME_FIELD = "last_name";
    public static final String USERNAME_FIELD = "username";
    public static final String MESSAGE_OBJECT = "message";
    public static final String MESSAGE_ID_FIELD = "message_id";
    public static final String REPLY_TO_MESSAGE_OBJECT = "reply_to_message";
    public static final String SYSTEM_REPLY_TEXT_FIELD = "reply_text";
    public static final String SYSTEM_REPLY_MESSAGE_ID_FIELD = "reply_message_id";
    public static final String SYSTEM_REPLY_TO_MESSAGE_FIELD = "reply_to_message_id";
    public static final String PHOTO_OBJECT = "photo";
    public static final String DOCUMENT_OBJECT = "document";
    public static final String FILE_ID_FIELD = "file_id";
    public static final String FILE_UNIQUE_ID_FIELD = "file_unique_id";
    public static final String FILE_NAME_FIELD = "file_name";
    public static final String KEYBOARD_TEXT_FIELD = "text";
    public static final String KEYBOARD_CALLBACK_DATA_FIELD = "callback_data";
    public static final String SYSTEM_CALLBACK_QUERY_DATA_FIELD = "callback_query_data";
    /**
     * Set as callback_data on the inline interaction buttons, so this exact string comes back as
     * the data of a callback query when that button is pressed.
     */
    public static final String CALLBACK_MEDIA_BUTTON = "media";
    public static final String CALLBACK_COMMENT_BUTTON = "comment";
    /**
     * Used both as the reply-keyboard button label and as the key in getKeyboardMap; a reply
     * button sends its label as message text, so the two must stay equal.
     */
    public static final String MY_INTERACTION_LIST_BUTTON = "🔍Мои заявки";
    public static final String CALLBACK_QUERY_OBJECT = "callback_query";
    public static final String CALLBACK_DATA_FIELD = "data";
    public static final String PARSE_MODE_FIELD = "parse_mode";
    public static final String REPLY_MARKUP_FIELD = "reply_markup";
    public static final String ENTITIES_OBJECT = "entities";
    public static final String ENTITY_OFFSET_FIELD = "offset";
    public static final String ENTITY_LENGTH_FIELD = "length";
    public static final String ENTITY_TYPE_FIELD = "type";
    public static final String CAPTION_FIELD = "caption";
    public static final String RESIZE_KEYBOARD_FIELD = "resize_keyboard";

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private TelegramFieldConstants() {
        throw new IllegalStateException("TelegramFieldConstants");
    }
}
