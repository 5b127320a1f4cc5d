/*
 * Collects the log of one Java execution, identified by its id. Each message goes three ways: into
 * an in-memory list of timestamped lines, into the server log, and as a row in the javaexeclog
 * table.
 */
package ru.ip.server.support.javaexec;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;

public class JavaExecLog {
    public final static String JAVA_EXEC_LOG_TABLE_NAME = "javaexeclog";

    private final static String MESSAGE_PATTERN = "%s [%s]  %s";

    private final static Log log = Log.getLogger(JavaExecLog.class);

    private final List<String> messages = new ArrayList<>();

    private final Integer javaExecId;

    public JavaExecLog(Integer javaExecId) {
        this.javaExecId = javaExecId;
    }

    public void logMessageItem(MessageType messageType, String message) {
        // Two spaces follow the bracket, so a warning reads like "<now> [WARNING]  text".
        messages.add(String.format(MESSAGE_PATTERN, DateTime.now(), messageType.name(), message));
        log.log(new Message(message, messageType));
        EntityDTO logRecord = new EntityDTO(JAVA_EXEC_LOG_TABLE_NAME);
        logRecord.set("javaExecId", javaExecId);
        logRecord.set("itemType", messageType.name());
        logRecord.set("logLine", message);
        // One insert is made for every message, so each log call reaches the database.
        DatabaseUtils.directInsert(logRecord);
    }

    public void info(String message) {
        logMessageItem(MessageType.INFO, message);
    }

    public void warn(String message) {
        logMessageItem(MessageType.WARNING, message);
    }

    public void error(String message) {
        logMessageItem(MessageType.ERROR, message);
    }


    public List<String> getMessages() {
        // The internal list itself is returned, so callers see later messages and can modify it.
        return messages;
    }

    public void clearLog() {
        // Only the table rows for this id are deleted; the in-memory messages list keeps its
        // lines.
        DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(
                JAVA_EXEC_LOG_TABLE_NAME,
                "javaExecId=" + javaExecId
        );
    }

}
