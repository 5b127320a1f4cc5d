/*
 * Per-response holder of user-facing state: messages, affected records, download attachments, the
 * unread count and display-settings values. BaseServerResponse.setContextVars fills it. All fields
 * start null, and the setters store the given lists as they are.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;

import ru.ip.server.logic.message.Message;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.security.AffectedRecord;

public class UserContext {

    List<Message> messages;
    List<AffectedRecord> affectedRecords;
    List<ClientAttachmentDTO> attachments;
    /**
     * Holds cached unread news plus cached user messages, summed in
     * BaseServerResponse.setContextVars.
     */
    Integer unreadNewsCount;
    /**
     * Boxed Boolean, so null means unset, which differs from false.
     */
    Boolean skipUserSettings;
    Integer favoritesId;

    public List<Message> getMessages() {
	return messages;
    }

    public void setMessages(List<Message> messages) {
	this.messages = messages;
    }

    /**
     * Appends to the list stored earlier, so setMessages must first have been given a non-null,
     * modifiable list, or addAll fails.
     */
    public void addMessages(List<Message> messagesToAdd) {
	messages.addAll(messagesToAdd);
    }

    public List<AffectedRecord> getAffectedRecords() {
	return affectedRecords;
    }

    public void setAffectedRecords(List<AffectedRecord> affectedRecords) {
	this.affectedRecords = affectedRecords;
    }

    public List<ClientAttachmentDTO> getAttachments() {
	return attachments;
    }

    public void setAttachments(List<ClientAttachmentDTO> attachments) {
	this.attachments = attachments;
    }

    public Integer getUnreadNewsCount() {
	return unreadNewsCount;
    }

    public void setUnreadNewsCount(Integer unreadNewsCount) {
	this.unreadNewsCount = unreadNewsCount;
    }

    public Boolean getSkipUserSettings() {
	return skipUserSettings;
    }

    public void setSkipUserSettings(Boolean skipUserSettings) {
	this.skipUserSettings = skipUserSettings;
    }

    public Integer getFavoritesId() {
	return favoritesId;
    }

    public void setFavoritesId(Integer favoritesId) {
	this.favoritesId = favoritesId;
    }
   
}
