/*
 * Writes version-control synchronisation log rows to the vcsSyncLog table and reads back the
 * version of the newest successful one.
 */
package ru.ip.server.integration.vcs;

import java.util.Arrays;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class VCSSyncLogUtils {

    public static final String VCS_SYNC_LOG_TABLE = "vcsSyncLog";

    private VCSSyncLogUtils() {
    }

    public static void saveLog(VCSSyncLog vcsSyncLog) {
        EntityDTO vscSyncLogDTO = new EntityDTO(VCS_SYNC_LOG_TABLE);
        vscSyncLogDTO.set("status", vcsSyncLog.getStatus());
        vscSyncLogDTO.set("eventType", vcsSyncLog.getEventType());
        vscSyncLogDTO.set("synchronizedVersion", vcsSyncLog.getSynchronizedVersion());
        // All messages are stored as one text, joined with newlines.
        vscSyncLogDTO.set("logMessages", CommonUtils.join(vcsSyncLog.getMessages(), "\n"));
        vscSyncLogDTO.doInsert();
    }

    /**
     * Returns the version of the newest SUCCESS log by creation time, or null when nothing has been synchronized yet.
     */
    public static String getLastSuccessfulSynchronizedCommitId() {
        EntityDTO lastSuccess = QueryUtils
                .select(Arrays.asList("synchronizedVersion"))
                .from(VCS_SYNC_LOG_TABLE)
                .where("status='" + VCSEngineStatus.SUCCESS.name() + "'")
                .orderBy("createdTime desc")
                .getRecord();
        return lastSuccess == null ? null : lastSuccess.getAsString("synchronizedVersion");
    }

}
