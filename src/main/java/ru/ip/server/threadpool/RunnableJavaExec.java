/*
 * Runs stored code for one row of the "javaexec" table and keeps that row's status, timestamps,
 * thread id and log text in step with the run. runTask clears the per-row log, sets RUNNING, and
 * evaluates the code with "log" and "progress" exposed to it. It then sets SUCCESS, or FAILED with
 * the stack trace logged, and stops or errors the progress tracker to match. setJavaExecStatus
 * re-reads the row each time, so every status change is written to the database immediately.
 */
package ru.ip.server.threadpool;

import org.joda.time.DateTime;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.support.javaexec.JavaExecLog;
import ru.ip.server.support.javaexec.JavaExecProgress;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

public class RunnableJavaExec extends RunnableTask {
    public static final String JAVA_EXEC_TABLE_NAME = "javaexec";

    public static final String UNKNOWN_STATUS = "UNKNOWN";
    public static final String RUNNING_STATUS = "RUNNING";
    public static final String SUCCESS_STATUS = "SUCCESS";
    public static final String FAILED_STATUS = "FAILED";
    public static final String INTERRUPTED_STATUS = "INTERRUPTED";

    private static final Log log = Log.getLogger(RunnableJavaExec.class);

    private final Integer javaExecId;
    private final String code;
    private final JavaExecLog execLog;

    public RunnableJavaExec(Integer javaExecId, String code) {
        this.javaExecId = javaExecId;
        this.code = code;
        this.execLog = new JavaExecLog(javaExecId);
    }

    @Override
    void runTask() {
        // The name is not restored afterwards, so a reused pool thread keeps it until another task
        // renames it.
        Thread.currentThread().setName("JavaExec#" + javaExecId);

        JavaExecProgress progress = new JavaExecProgress(JAVA_EXEC_TABLE_NAME, javaExecId);
        try {
            // Clearing before the first message means that logMessages, saved at the end, holds
            // only this run's lines.
            execLog.clearLog();
            execLog.info("RUNNING threadId=" + Thread.currentThread().getId() + " (userName=" + ContextUtils.getCurrentUserLogin() + ", workspaceId=" + workspaceId + ")");
            setJavaExecStatus(RUNNING_STATUS);

            ServerDTO serverDTO = new ServerDTO();
            // The evaluated code reaches these objects by the keys "log" and "progress".
            serverDTO.set("log", execLog);
            serverDTO.set("progress", progress);

            JavaInterpreter.evalBase(code, serverDTO, null);
            execLog.info("STOPPING threadId=" + Thread.currentThread().getId() + " with " + SUCCESS_STATUS + " status");
            setJavaExecStatus(SUCCESS_STATUS);
            progress.stop();
        } catch (Exception e) {
            // The failure branch calls setJavaExecStatus too; if that call throws, the exception
            // reaches RunnableTask.run, which logs it.
            log.error("Failed process " + this, e);
            execLog.error("STOPPING threadId=" + Thread.currentThread().getId() + " with " + FAILED_STATUS + " status");
            execLog.error("STACK TRACE:\n" + ExceptionUtils.getStackTrace(e));
            setJavaExecStatus(FAILED_STATUS);
            progress.error();
        }
    }

    @Override
    void validate() {
        ValidationUtils.validateNotNull(javaExecId, "Не передана запись javaExecId");
        ValidationUtils.validateNotNull(code, "Не передан код для выполнения");
    }

    private void setJavaExecStatus(String status) {
        log.info("Set status=" + status + " for javaExecId=" + javaExecId);
        // validate guarantees a non-null id before this unboxing. Ids below 1, such as 0, only log
        // the status and touch no record.
        if (javaExecId < 1) {
            return;
        }
        EntityDTO javaExecDTO = QueryUtils.getRecordById(JAVA_EXEC_TABLE_NAME, javaExecId);
        if (CommonUtils.isEmpty(javaExecDTO)) {
            throw new ServerException("Запись с кодом " + javaExecId + " не найдена в таблице " + JAVA_EXEC_TABLE_NAME);
        }

        String oldStatus = javaExecDTO.getAsString("status");
        // runTime and threadId are stamped only on a transition into RUNNING. A repeated RUNNING
        // keeps the original start time.
        if (!RUNNING_STATUS.equalsIgnoreCase(oldStatus) && RUNNING_STATUS.equalsIgnoreCase(status)) {
            javaExecDTO.set("runTime", DateTime.now());
            javaExecDTO.set("threadId", Thread.currentThread().getId());
        }
        // Any final status clears threadId and saves stopTime and the joined log. The STOPPING
        // line written just before this call is included in logMessages.
        if (!RUNNING_STATUS.equalsIgnoreCase(status)) {
            javaExecDTO.set("threadId", null);
            javaExecDTO.set("stopTime", DateTime.now());
            javaExecDTO.set("logMessages", CommonUtils.join(execLog.getMessages(), "\n"));
        }
        javaExecDTO.set("status", status);
        javaExecDTO.doUpdate();
    }

    @Override
    public String toString() {
        return "RunnableJavaExec{" +
                "javaExecId=" + javaExecId +
                ", codeLength=" + (code == null ? 0 : code.length()) +
                ", workspaceId=" + workspaceId +
                '}';
    }
}
