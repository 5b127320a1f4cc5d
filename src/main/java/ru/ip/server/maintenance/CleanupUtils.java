/*
 * Deletes rows of an entity table that match a raw SQL condition; cleanupEmailOut uses it to drop
 * email-out records whose expiration time is more than seven days before today.
 */
package ru.ip.server.maintenance;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.DBFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class CleanupUtils {

    final static Log log = Log.getLogger(CleanupUtils.class.getName());

    private CleanupUtils() {
        throw new IllegalStateException("CleanupUtils");
    }

    public static void cleanupEmailOut() {
        cleanupTable(EntityNameConstants.SYS_EMAILOUT, "EXPIRATIONTIME < current_date - interval '7 day'");
    }

    public static void cleanupTable(Integer entityTypeId, String query) {
        try {
            DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(entityTypeId, query);
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failed cleanup never reaches the caller.
            log.error("cleanupTable FAILED: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

}
