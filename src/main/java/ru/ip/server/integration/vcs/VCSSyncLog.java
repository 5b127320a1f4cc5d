package ru.ip.server.integration.vcs;

import java.util.ArrayList;
import java.util.List;

/**
 * One synchronisation with the version control system: what was done, the commit it ended on,
 * the outcome and the messages collected on the way. Saved by VCSSyncLogUtils.saveLog.
 */
public class VCSSyncLog {

    private String eventType;
    private String synchronizedVersion;
    private VCSEngineStatus status;
    /**
     * Final and created here, so it is never null. getMessages returns this live list, so adding
     * to it changes the log.
     */
    private final List<String> messages = new ArrayList<>();

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getSynchronizedVersion() {
        return synchronizedVersion;
    }

    public void setSynchronizedVersion(String synchronizedVersion) {
        this.synchronizedVersion = synchronizedVersion;
    }

    public VCSEngineStatus getStatus() {
        return status;
    }

    public void setStatus(VCSEngineStatus status) {
        this.status = status;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    /**
     * Appends in the given order after the messages already held. A null list throws
     * NullPointerException.
     */
    public void addMessages(List<String> messageList) {
        messages.addAll(messageList);
    }
}
