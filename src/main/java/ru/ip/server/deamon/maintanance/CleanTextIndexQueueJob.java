/*
 * Periodic system job that deletes TextIndexQueue rows whose createdTime is older than DAYS_AGO
 * days, whatever their state. Each run sends a fixed where-clause to the composite-table DAO and
 * logs the deleted count. Any failure is caught and logged.
 */
package ru.ip.server.deamon.maintanance;

import java.util.HashMap;

import ru.ip.server.database.DBFactory;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class CleanTextIndexQueueJob extends SystemJob {
	private final static Log log = Log.getLogger(CleanTextIndexQueueJob.class.getName());
	/** Leave this value to hold failed text index queue items DB records since the date */
	private static final int DAYS_AGO = 7;
	/**
	 * With DAYS_AGO = 7 this gives createdTime < (LOCALTIMESTAMP - INTERVAL '7 DAY'); there is no
	 * status filter, so every old row matches.
	 */
	private static final String DELETE_QUERY = new StringBuilder()
			.append("createdTime").append(" < (LOCALTIMESTAMP - INTERVAL '").append(DAYS_AGO).append(" DAY')")
			.toString();

	public CleanTextIndexQueueJob(Long wakeUpIntervalSec, Boolean checkHibernate) {
		super(wakeUpIntervalSec, checkHibernate);
	}

	@Override
	public void processCode() {

		try {
			int deletedCount = DBFactory.getInstance().getCompositeTableDAO()
					.deleteRecordsByQuery("TextIndexQueue", DELETE_QUERY, new HashMap<>());
			log.info(deletedCount + " failed " + "TextIndexQueue" + " items has been deleted by query: " + DELETE_QUERY);
		} catch (Exception e) {
			log.error("Failed delete " + "TextIndexQueue" + " items: " + ExceptionUtils.getCauseMessage(e), e);
		}
	}

}
