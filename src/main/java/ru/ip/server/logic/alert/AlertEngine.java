package ru.ip.server.logic.alert;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.entity.EntityDTO;

/**
 * Class to compute alerts associated with given Entity Record.
 * 
 * @see Alert
 * 
 */
public class AlertEngine {

	/**
	 * Disallow external instantiation.
	 */
	private AlertEngine() {
	};

	/**
	 * Schedule alerts for a given entity record.
	 * 
	 * @param record
	 */
	public static void scheduleAlerts(EntityDTO record) {
		// Every alert registered for the record's entity type is evaluated. Each one independently
		// creates, moves or removes its own job and log.
		List<Integer> alertIds = CacheManager.getInstance().getEntityAlertIds(
				record.getEntityTypeId());

		for (Integer alertId : alertIds) {
			Alert alert = CacheManager.getInstance().getAlert(alertId);
			alert.scheduleAlert(record);
		}
	}
	
	public static void cleanAlertLogs(EntityDTO entityDTO) {
		// Values are concatenated straight into the query text. This relies on the entity type id
		// and key being Integers.
		String q = new StringBuilder("ENTITYTYPEID")
			.append(" = ").append(entityDTO.getEntityTypeId())
			.append(" and ")
			.append("ENTITYID")
			.append(" = ")
			.append(entityDTO.getKeyValue()).toString();
		
		// Rows are deleted, not deactivated, for every alert on this record.
		DBFactory.getInstance().getCompositeTableDAO()
			.deleteRecordsByQuery("alertlog", q);
	}
}
