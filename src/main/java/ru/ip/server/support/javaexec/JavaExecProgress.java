/*
 * Reports progress of one Java execution to the work schedule status records, but only when the
 * "work_schedule_status" entity type exists; otherwise each call just writes an info log line.
 * Every status update catches and logs its own failure, so progress reporting never throws into
 * the running code.
 */
package ru.ip.server.support.javaexec;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.WorkScheduleStatusUtils;

public class JavaExecProgress {
    private static final String FAILED_SET_PROGRESS_MESSAGE_TEMPLATE = "Failed set progress for %s#%s";

    private static final Log log = Log.getLogger(JavaExecProgress.class);

    private final String tableName;
    private final Integer javaExecId;
    private final Boolean trackProgress;

    public JavaExecProgress(String tableName, Integer javaExecId) {
        this.tableName = tableName;
        this.javaExecId = javaExecId;
        // Checked once here, so an entity type created later is not picked up by an existing
        // instance.
        this.trackProgress = EntityTypeUtils.checkEntityTypeExists("work_schedule_status");
    }

    public void stop() {
        if (!trackProgress) {
            log.info("STOP progress for javaExecId=" + javaExecId);
            return;
        }
        try {
            // A normal stop always records 100 percent with status "SUCCESS", whatever progress
            // was set before.
            WorkScheduleStatusUtils.stop(tableName, javaExecId, 100, "SUCCESS");
        } catch (Exception e) {
            log.error(String.format(FAILED_SET_PROGRESS_MESSAGE_TEMPLATE, tableName, javaExecId), e);
        }
    }

    public void set(Integer percent) {
        if (!trackProgress) {
            log.info("Set progress=" + percent + " for javaExecId=" + javaExecId);
            return;
        }
        try {
            WorkScheduleStatusUtils.setProgress(
                    tableName,
                    javaExecId,
                    "INPROGRESS",
                    percent,
                    Thread.currentThread().getId()
            );
        } catch (Exception e) {
            log.error(String.format(FAILED_SET_PROGRESS_MESSAGE_TEMPLATE, tableName, javaExecId), e);
        }
    }

    public void error() {
        if (!trackProgress) {
            log.info("ERROR javaExecId=" + javaExecId);
            return;
        }
        try {
            // On error the progress record is interrupted rather than completed, leaving no
            // percent or status from this code.
            WorkScheduleStatusUtils.interruptProgress(tableName, javaExecId);
        } catch (Exception e) {
            log.error(String.format(FAILED_SET_PROGRESS_MESSAGE_TEMPLATE, tableName, javaExecId), e);
        }
    }

}
