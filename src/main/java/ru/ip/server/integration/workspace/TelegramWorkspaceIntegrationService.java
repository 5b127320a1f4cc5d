/*
 * Turns incoming Telegram bot updates for one workspace into stored records and bot replies.
 * process reads a batch of messages through the TelegramBot and passes each to processMessage,
 * which first stores the raw update as a telegramin entity and then branches. A plain message
 * opens an interaction and is answered with its number plus two inline buttons; a button press
 * tells the user how to reply; a reply with a file attaches it to the interaction; any other reply
 * becomes a comment. The interaction id passes between these steps only inside message text,
 * framed by getIdWithDelimiters and parsed back by getIdWithoutDelimiters.
 */
package ru.ip.server.integration.workspace;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.messenger.TelegramBot;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommentUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.SystemUtils;

/**
 * The only state is the TelegramBot built from the workspace token, and login and logout do
 * nothing.
 */
public class TelegramWorkspaceIntegrationService extends AbstractWorkspaceIntegrationService {

    private static final Log log = Log.getLogger(TelegramWorkspaceIntegrationService.class.getName());

    public static final String INTERACTION_TABLE_NAME = "interaction";
    /**
     * These two delimiters frame an interaction id in bot messages, for example 42 becomes "#42.";
     * parsing needs the first '#' to come before the first '.'.
     */
    public static final String START_DELIMITER = "#";
    public static final String END_DELIMITER = ".";

    private final TelegramBot telegramBot;

    public TelegramWorkspaceIntegrationService(Integer workspaceId, String authToken) {
        super(workspaceId);
        this.telegramBot = new TelegramBot(authToken);
    }

    @Override
    public void login() {
    }

    @Override
    public void testConnection() {
        // The connection test is only the bot's token check.
        telegramBot.validateToken();
    }

    @Override
    public void process() {
        // Шаг 1. Получение новых сообщений
        List<Map<String, Object>> messageList;
        try {
            // If reading fails, the error is logged and the method returns without processing
            // anything.
            messageList = telegramBot.readMessages(telegramBot.getCurrentOffset());
        } catch (Exception e) {
            log.error("Failed read messages: " + ExceptionUtils.getCauseMessage(e), e);
            return;
        }

        // Шаг 2. Обработка новых сообщений
        for (Map<String, Object> message : messageList) {
            try {
                // A checked I/O or URI error from one message is rethrown as ServerException,
                // which leaves the loop, so later messages in the batch are not handled in this
                // call.
                processMessage(message);
            } catch (IOException | URISyntaxException e) {
                throw new ServerException(e);
            }
        }
    }

    private void processMessage(Map<String, Object> message) throws IOException, URISyntaxException {
        // Шаг 2.1. Запись изменений в БД
        EntityDTO entityMessage = createEntityMessage(message);

        // Fetched once and used both for the attachments field lookup and for the entity type of
        // comments.
        EntityDescription interactionDescription = CacheManager.getInstance().getEntityDescription(INTERACTION_TABLE_NAME);
        // Шаг 2.2. Регистрация взаимодействия
        if (!message.containsKey("reply_text")) {
            // 2.2.1 Создание запроса
            if (!CommonUtils.isSame(message.get("text"), "/start")) {
                // Reached for any message that is not a reply, except the /start command, which is
                // stored but gets no answer.
                EntityDTO interaction = createInteraction(entityMessage);

                // Telegram's inline_keyboard is an array of rows; here it is one row of two
                // buttons whose callback_data values are the "comment" and "attachment" strings
                // checked in the callback branch.
                JSONObject keyboard = new JSONObject();
                JSONArray keyboardArray = new JSONArray();

                JSONObject commentButton = new JSONObject();
                commentButton.put("text", "\uD83D\uDCCB" + "Оставить комментарий");
                commentButton.put("callback_data", "comment");

                JSONObject attachmentButton = new JSONObject();
                attachmentButton.put("text", "\uD83D\uDCCC" + "Прикрепить вложение");
                attachmentButton.put("callback_data", "attachment");

                JSONArray buttonArray = new JSONArray();
                buttonArray.put(commentButton);
                buttonArray.put(attachmentButton);

                keyboardArray.put(buttonArray);
                keyboard.put("inline_keyboard", keyboardArray);

                // The confirmation quotes the user's message and shows the id as "*#42.*"; a later
                // reply to it carries this text as reply_text, from which the id is parsed.
                telegramBot.sendMessageWithInlineKeyboard(
                        entityMessage.getAsInteger("chat_id"),
                        "Ваша заявка успешно создана под номером *" + getIdWithDelimiters(interaction.getId()) + "*",
                        entityMessage.getAsInteger("message_id"), keyboard);
            }
        } else {
            String replyMessage = CastUtils.getStringValue(message.get("reply_text"));
            // Null when the quoted text holds no framed id.
            Integer interactionId = getIdWithoutDelimiters(replyMessage);

            // 2.2.2 Обработка кнопок
            if (message.containsKey("callback_query_data")) {
                // For a button press the id is read from the message's text field instead of
                // reply_text.
                interactionId = getIdWithoutDelimiters(CastUtils.getStringValue(message.get("text")));

                String callbackQueryData = CastUtils.getStringValue(message.get("callback_query_data"));
                // Callback data other than these two values sends nothing.
                if ("comment".equals(callbackQueryData)) {
                    telegramBot.sendMessage(
                            entityMessage.getAsInteger("chat_id"),
                            "Ответьте на это сообщение, чтобы оставить комментарий к заявке #*" + interactionId + "*.",
                            entityMessage.getAsInteger("message_id"));
                } else if ("attachment".equals(callbackQueryData)) {
                    telegramBot.sendMessage(
                            entityMessage.getAsInteger("chat_id"),
                            "Отправьте файлы ответным сообщением, чтобы оставить их к заявке #*" + interactionId + "*.",
                            entityMessage.getAsInteger("message_id"));
                }
            } else {
                // A reply whose quoted text has no id is dropped with a warning, though its
                // telegramin row is already stored.
                if (interactionId == null) {
                    log.warn("Interaction id not found in reply message");
                    return;
                }
                if (message.containsKey("file_id")) {
                    // The escaped name is only for display; the raw file_name is what the
                    // attachment is registered under.
                    String escapedFileName = escapeFileName(CastUtils.getStringValue(message.get("file_name")));
                    String attachmentFailedMessage = "Ошибка прикрепления вложения "
                            + escapedFileName + " к заявке " + interactionId + ". Обратитесь к администратору.";
                    String fileURL = telegramBot.getFileURL(CastUtils.getStringValue(message.get("file_id")));
                    // Without an attachments field on the interaction table the file cannot be
                    // linked, so the user is told it failed.
                    EntityField attachmentField = interactionDescription.getEntityField("attachments");
                    if (attachmentField == null) {
                        log.warn("Field '" + "attachments"
                                + "' not found in table '" + interactionDescription.getTableName() + "'");
                        telegramBot.sendMessage(entityMessage.getAsInteger("chat_id"), attachmentFailedMessage);
                        return;
                    }
                    // The stream is closed by try-with-resources after registration; a failure in
                    // download, registration or the link insert is logged and reported to the
                    // user.
                    try (InputStream inputStream = new URL(fileURL).openStream()) {
                        AttachmentService attachmentService = new AttachmentService();
                        Integer attachmentId = attachmentService.registerAttachment(
                                new AttachmentFile(CastUtils.getStringValue(message.get("file_name")), inputStream));

                        // The link row ties the new attachment to this interaction record and to
                        // its attachments field.
                        EntityDTO entityAttachment = new EntityDTO(EntityNameConstants.ENTITYATTACHMENT);
                        entityAttachment.set("entitytypeid", SystemUtils.getEntityTypeIdByTableName(INTERACTION_TABLE_NAME));
                        entityAttachment.set("entityid", interactionId);
                        entityAttachment.set("attachmentid", attachmentId);
                        entityAttachment.set("entityfieldid", attachmentField.getEntityFieldId());
                        entityAttachment.doInsert();

                        telegramBot.sendMessage(
                                entityMessage.getAsInteger("chat_id"),
                                "Файл " + escapedFileName + " успешно прикреплён к заявке #*" + interactionId + "*.",
                                entityMessage.getAsInteger("message_id"));
                    } catch (Exception e) {
                        log.error("Failed attach file: " + ExceptionUtils.getCauseMessage(e), e);
                        telegramBot.sendMessage(entityMessage.getAsInteger("chat_id"), attachmentFailedMessage);
                    }
                } else {
                    // 2.2.3 Добавление комментария
                    EntityDTO emptyInteraction = new EntityDTO(interactionDescription);
                    // Author name and message text both pass through escapeHtml, so characters
                    // like '<' or '&' typed by the user appear as text rather than markup; a
                    // separator line and a footer naming Telegram close the comment.
                    String commentText = "</p>" + " Сотрудник "
                            + "<b>" + escapeHtml(getFullName(entityMessage.getAsString("last_name"), entityMessage.getAsString("first_name"))) + "</b>"
                            + " оставил комментарий:" + "</p>" + "\n";
                    commentText += "</p>" + escapeHtml(CastUtils.getStringValue(message.get("text"))) + "</p>";
                    commentText = String.join("\n",
                            commentText,
                            "\n",
                            "</p>------</p>",
                            "</p><i>Отправлено из <b>Telegram</b></i></p>");

                    Map<String, Object> commentFields = new HashMap<>();
                    commentFields.put("comment", commentText);
                    commentFields.put("source", "telegram");
                    // The entity type id comes from an empty DTO built on the interaction
                    // description; no interaction record is loaded.
                    CommentUtils.addComment(emptyInteraction.getEntityTypeId(), interactionId, commentFields);

                    // This confirmation uses chat_id and reply_message_id from the raw message,
                    // unlike the other replies, which quote message_id.
                    telegramBot.sendMessage(
                            CastUtils.getIntegerValue(message.get("chat_id")),
                            "Ваш комментарий опубликован к заявке " + getIdWithDelimiters(interactionId),
                            CastUtils.getIntegerValue(message.get("reply_message_id")));
                }
            }
        }
    }

    @Override
    public void logout() {
    }

    /**
     * Every update field is copied onto a telegramin row, absent keys as null, and inserted; the
     * result is null when the insert yielded no key.
     */
    public EntityDTO createEntityMessage(Map<String, Object> message) {
        EntityDTO entityMessage = new EntityDTO("telegramin");
        entityMessage.set("update_id", message.get("update_id"));
        entityMessage.set("message_id", message.get("message_id"));
        entityMessage.set("chat_id", message.get("chat_id"));
        entityMessage.set("last_name", message.getOrDefault("last_name", null));
        entityMessage.set("first_name", message.getOrDefault("first_name", null));
        entityMessage.set("text", message.getOrDefault("text", null));
        entityMessage.set("reply_text", message.getOrDefault("reply_text", null));
        entityMessage.set("reply_message_id", message.getOrDefault("reply_message_id", null));
        entityMessage.set("callback_query_data", message.getOrDefault("callback_query_data", null));
        entityMessage.set("file_id", message.getOrDefault("file_id", null));
        entityMessage.set("file_name", message.getOrDefault("file_name", null));

        entityMessage.doInsert();

        return entityMessage.getKeyValue() != null ? entityMessage : null;
    }

    /**
     * The message text serves as both title and description, the author's name is joined by
     * getFullName, and the deadline is five days from now; null is returned when the insert
     * yielded no key.
     */
    public EntityDTO createInteraction(EntityDTO message) {
        EntityDTO interaction = new EntityDTO(INTERACTION_TABLE_NAME);

        interaction.set("treatment", "telegram"); // Обращение через Telegram
        interaction.set("category", "incident"); // Инцидент
        interaction.set("displayName", message.getAsString("text")); // Тема обращения
        interaction.set("description", message.getAsString("text")); // Описание обращения
        interaction.set("internal_contact", false);
        interaction.set("message_id", message.getAsInteger("message_id")); // ID сообщения в Telegram
        interaction.set("fullname", getFullName(message.getAsString("last_name"), message.getAsString("first_name")));

        // Плановые сроки
        interaction.set("deadline", new DateTime().plusDays(5));

        interaction.doInsert();

        return interaction.getKeyValue() != null ? interaction : null;
    }

    /**
     * Empty parts are skipped, so ("Ivanov", null) gives "Ivanov" and two empty parts give an
     * empty string.
     */
    private String getFullName(String lastname, String firstname) {
        return Stream.of(lastname, firstname)
                .filter(name -> !CommonUtils.isEmpty(name))
                .collect(Collectors.joining(" "));
    }

    /**
     * 42 gives "#42."; null stays null.
     */
    public static String getIdWithDelimiters(Integer id) {
        if (id == null) {
            return null;
        }
        return START_DELIMITER + id + END_DELIMITER;
    }

    /**
     * The id is the text between the first '#' and the first '.', converted by CastUtils.
     */
    public static Integer getIdWithoutDelimiters(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        int start = str.indexOf(START_DELIMITER);
        int end = str.indexOf(END_DELIMITER);

        // "Заявка #12." has '#' at 7 and '.' at 10, giving "12" and then 12; null is returned when
        // '#' is the first character, missing, or not followed by the first '.'.
        if (start > 0 && end > start) {
            return CastUtils.getIntegerValue(str.substring(start + 1, end));
        }
        return null;
    }

    /**
     * Null stays null; for example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Null becomes "unknown"; otherwise each '_', '(' and ')' gets a backslash, so "a_b(1).pdf"
     * becomes "a\_b\(1\).pdf".
     */
    private String escapeFileName(String fileName) {
        if (fileName == null) {
            return "unknown";
        }
        List<String> escapeCharacters = Arrays.asList("_", "(", ")");
        for (String escapeCharacter : escapeCharacters) {
            fileName = fileName.replace(escapeCharacter, "\\" + escapeCharacter);
        }
        return fileName;
    }

    /**
     * Exposes the same bot instance that process uses.
     */
    public TelegramBot getTelegramBot() {
        return telegramBot;
    }
}
