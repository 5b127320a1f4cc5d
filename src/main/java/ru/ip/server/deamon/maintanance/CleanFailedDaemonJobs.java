/*
 * Periodic system job that deletes rows from the deamonjob table whose status is FAILED or
 * PROCESSING and whose jobExpiration is more than DAYS_AGO days in the past. The where-clause is
 * built once, when the class loads. Each run passes it to the composite-table DAO and logs how
 * many rows were deleted.
 */
package ru.ip.server.deamon.maintanance;

import java.util.Arrays;
import java.util.HashMap;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class CleanFailedDaemonJobs extends SystemJob {
	private final static Log log = Log.getLogger(CleanFailedDaemonJobs.class.getName());
	/** Leave this value to hold failed daemon jobs DB records since the date */
	private static final int DAYS_AGO = 90;
	/**
	 * An IN filter on jobStatus joined by 'and' to a time cutoff; with DAYS_AGO = 90 the cutoff
	 * reads jobExpiration < (LOCALTIMESTAMP - INTERVAL '90 DAY').
	 */
	private static final String DELETE_QUERY = new StringBuilder()
			.append(SQLUtils.in("jobStatus", SystemDataType.STRING, Arrays.asList(JobStatus.FAILED.getName(), JobStatus.PROCESSING.getName())))
			.append(" and ").append("jobExpiration").append(" < (LOCALTIMESTAMP - INTERVAL '").append(DAYS_AGO).append(" DAY')")
			.toString();

	public CleanFailedDaemonJobs(Long wakeUpIntervalSec, Boolean checkHibernate) {
		super(wakeUpIntervalSec, checkHibernate);
	}

	@Override
	public void processCode() {

		// The exception is handled here so the log names the failed delete; SystemJob.processJob
		// would otherwise log only a generic task failure.
		try {
			int deletedCount = DBFactory.getInstance().getCompositeTableDAO()
					.deleteRecordsByQuery("deamonjob", DELETE_QUERY, new HashMap<>());
			log.info(deletedCount + " failed DaemonJobs has been deleted by query: " + DELETE_QUERY);
		} catch (Exception e) {
			log.error("Failed delete failed DaemonJobs: " + ExceptionUtils.getCauseMessage(e), e);
		}
	}

}
