/*
 * Runs an external model command as a pool task and mirrors its lifecycle into a work-schedule
 * status record keyed by table name and entity id. The constructor fixes the command, the folder
 * and a process tag, and the tag also names the logger. runTask resets the record's progress, runs
 * the command through the inherited execCommandAndWaitForEnd, and marks the record STOPPED on
 * success. Any exception marks it ERROR instead, destroys the child process if one was started,
 * and re-sets the thread's interrupt flag when interruption is the cause.
 */
package ru.ip.server.threadpool;

import java.util.Map;
import java.util.Optional;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.WorkScheduleStatusUtils;

public class AnyLogicModelRunnableTask extends OSCommandRunnableTask {
    public static final String PROCESS_TAG_TEMPLATE = "%s:%s-u-%s";
    private static final String EXT_PROCESS_INFO = "AnyLogicModel: processTag=%s, workspaceId=%s, runAppCommandArgs=%s, appFolder=%s, addlParameters=%s";
    private final String tableName;
    private final Integer entityId;
    private final Map<String, Object> addlParameters;
    private final String processTag;

    public AnyLogicModelRunnableTask(String tableName, Integer entityId, String runAppCommand, String appFolder, Map<String, Object> addlParameters) {
        this.tableName = tableName;
        this.entityId = entityId;
        this.runAppCommand = runAppCommand;
        this.appFolder = appFolder;
        this.addlParameters = addlParameters;
        // A "__processTag" entry in addlParameters wins; otherwise the template gives, for table
        // "orders", id 5 and login "bob", the tag "orders:5-u-bob". orElse is evaluated eagerly,
        // so the login is looked up even when the tag is supplied. addlParameters must not be null
        // here.
        this.processTag = Optional.ofNullable(this.addlParameters.get("__processTag"))
                .orElse(String.format(PROCESS_TAG_TEMPLATE, this.tableName, this.entityId, ContextUtils.getCurrentUserLogin())).toString();
        this.log = Log.getLogger("ALMRT " + this.processTag);
    }

    @Override
    void runTask() {
        try {
            // The progress record ends up holding this pool thread's id, after first being written
            // with -1.
            WorkScheduleStatusUtils.setNotStartedProgress(this.tableName, this.entityId, -1L);
            WorkScheduleStatusUtils.setNotStartedProgress(this.tableName, this.entityId, Thread.currentThread().getId());
            int exitVal = execCommandAndWaitForEnd();
            log.info("External process has been finished with exitValue=" + exitVal);

            // Only positive exit values count as failure; zero and negative values fall through to
            // the STOPPED path.
            if (exitVal > 0) {
                throw new ServerException("External process has been finished with exitValue=" + exitVal);
            }

            log.info("COMPLETED " + String.format(EXT_PROCESS_INFO, this.processTag, workspaceId, this.runAppCommand, this.appFolder, this.addlParameters));
            WorkScheduleStatusUtils.setThreadStatus(this.tableName, this.entityId, "STOPPED");
            log.info("FINISHED Thread " + String.format(EXT_PROCESS_INFO, this.processTag, workspaceId, this.runAppCommand, this.appFolder, this.addlParameters));
        } catch (Exception e) {
            // The root cause is taken so that an InterruptedException wrapped inside another
            // exception is still recognised below.
            Throwable causeException = ExceptionUtils.getRootCause(e);

            if (process != null) {
                process.destroy();
            }
            WorkScheduleStatusUtils.setProgress(
                    this.tableName,
                    this.entityId,
                    "ERROR",
                    0,
                    Thread.currentThread().getId()
            );

            log.error("FAILED Thread " + String.format(EXT_PROCESS_INFO, this.processTag, workspaceId, this.runAppCommand, this.appFolder, this.addlParameters), e);
            // Restoring the flag lets the pool thread and the code above it see the interruption
            // that the catch block swallowed.
            if (e instanceof InterruptedException || causeException instanceof InterruptedException) {
                log.warn("InterruptedException for thread " + Thread.currentThread().getId());
                Thread.currentThread().interrupt();
            }
        }
    }


}
