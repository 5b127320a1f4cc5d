/*
 * Describes an outgoing bot message (chat id, HTML text, optional keyboard, id of the message to
 * reply to) and provides static builders for the canned replies and keyboards. The command maps
 * are keyed by the incoming text, such as "/start", so the reply and its keyboard share one key.
 * The start keyboard's button label is the key of getKeyboardMap, and the inline buttons send the
 * callback values defined in TelegramFieldConstants.
 */
package ru.ip.server.integration.messenger;

import static ru.ip.server.integration.messenger.TelegramFieldConstants.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelegramSendMessage {

    private Long chatId;
    private String text;
    /**
     * Text built here uses HTML tags such as <b>, which render only when the message is sent with
     * this parse mode.
     */
    public static final String PARSE_MODE = "html";
    private TelegramKeyboard keyboard;
    private Integer replyMessageId;
    /**
     * Read by TelegramKeyboard.toJSONObject as the resize_keyboard value.
     */
    public static final Boolean RESIZE_KEYBOARD = true;

    public TelegramSendMessage() {
    }

    public TelegramSendMessage(Long chatId, String text, TelegramKeyboard keyboard, Integer replyMessageId) {
        this.chatId = chatId;
        this.text = text;
        this.keyboard = keyboard;
        this.replyMessageId = replyMessageId;
    }

    /**
     * Maps the label of the start keyboard's button to a reply message, building a fresh map on
     * each call.
     */
    public static Map<String, TelegramSendMessage> getKeyboardMap(TelegramUpdate update) {
        Map<String, TelegramSendMessage> keyboardMap = new HashMap<>();

        TelegramSendMessage myInteractionListMessage = new TelegramSendMessage();
        keyboardMap.put(MY_INTERACTION_LIST_BUTTON,  myInteractionListMessage);
        return  keyboardMap;
    }

    /**
     * update.getMessage().getChat() must be non-null, because the reply's chat id is taken from
     * it. The result maps "/start" to the welcome text addressed to that chat.
     */
    public static Map<String, TelegramSendMessage> getCommandTelegramMessageMap(TelegramUpdate update) {
        Map<String, TelegramSendMessage> commandMap = new HashMap<>();

        TelegramSendMessage startMessage = new TelegramSendMessage();
        String startText = "Добро пожаловать в <b>IP Service Manager Bot</b>!\n" +
                "Здесь Вы можете оставить заявку на осуществление IT-услуги. Кратко опишите проблему в чат, и она будет автоматически зарегистрирована в системе. \n\n" +
                "Например:\n" +
                "<b>Закончились чернила в картридже принтера</b>";
        startMessage.setText(startText);
        startMessage.setChatId(update.getMessage().getChat().getChatId());
        commandMap.put("/start", startMessage);

        return commandMap;
    }

    /**
     * Pairs with getCommandTelegramMessageMap under the same "/start" key and builds a new start
     * keyboard on each call.
     */
    public static Map<String, TelegramKeyboard> getCommandTelegramKeyboardMap() {
        Map<String, TelegramKeyboard> commandMap = new HashMap<>();

        TelegramKeyboard startKeyboard = getStartKeyboard();
        commandMap.put("/start", startKeyboard);

        return commandMap;
    }

    /**
     * Builds an inline keyboard of two rows with one button each, comment above media. Each button
     * carries callback_data, so pressing it produces a callback query with that value instead of a
     * text message.
     */
    public static TelegramKeyboard getInlineKeyboardForInteraction() {
        TelegramKeyboard keyboard = new TelegramKeyboard();
        List<TelegramButtonRow> buttonRowList = new ArrayList<>();
        TelegramButtonRow firstRow = new TelegramButtonRow();
        TelegramButtonRow secondRow = new TelegramButtonRow();
        List<TelegramKeyboardButton> firstRowList = new ArrayList<>();
        List<TelegramKeyboardButton> secondRowList = new ArrayList<>();
        TelegramKeyboardButton commentButton = new TelegramKeyboardButton();
        commentButton.setText("📋Оставить комментарий");
        commentButton.setCallbackData(CALLBACK_COMMENT_BUTTON);
        TelegramKeyboardButton mediaButton = new TelegramKeyboardButton();
        mediaButton.setText("📌Прикрепить вложение");
        mediaButton.setCallbackData(CALLBACK_MEDIA_BUTTON);
        firstRowList.add(commentButton);
        firstRow.setButtonRows(firstRowList);
        secondRowList.add(mediaButton);
        secondRow.setButtonRows(secondRowList);

        buttonRowList.add(firstRow);
        buttonRowList.add(secondRow);
        keyboard.setButtonList(buttonRowList);
        keyboard.setType("inline_keyboard");

        return keyboard;
    }

    /**
     * Builds a one-button reply keyboard of type "keyboard". The button has no callback data, so
     * pressing it sends MY_INTERACTION_LIST_BUTTON as ordinary message text.
     */
    public static TelegramKeyboard getStartKeyboard() {
        TelegramKeyboard keyboard = new TelegramKeyboard();
        List<TelegramButtonRow> buttonRowList = new ArrayList<>();
        TelegramButtonRow firstRow = new TelegramButtonRow();
        List<TelegramKeyboardButton> firstRowList = new ArrayList<>();
        TelegramKeyboardButton myInteractionButton = new TelegramKeyboardButton();
        myInteractionButton.setText(MY_INTERACTION_LIST_BUTTON);
        firstRowList.add(myInteractionButton);
        firstRow.setButtonRows(firstRowList);
        buttonRowList.add(firstRow);
        keyboard.setButtonList(buttonRowList);
        keyboard.setType("keyboard");

        return keyboard;
    }

    public Long getChatId() {
        return chatId;
    }

    public String getText() {
        return text;
    }

    public TelegramKeyboard getKeyboard() {
        return keyboard;
    }

    public Integer getReplyMessageId() {
        return replyMessageId;
    }

    public void setChatId(Long chatId) {
        this.chatId = chatId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setKeyboard(TelegramKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    public void setReplyMessageId(Integer replyMessageId) {
        this.replyMessageId = replyMessageId;
    }
}
