/*
 * Records and looks up how an entity's short name changed when it was imported into a destination
 * workspace, keyed by entity type and workspace id. addLog writes a row to the importlog table
 * only when the source and destination names differ. getDestShortName maps a source name forward,
 * and getSourceShortName maps a destination name back. Both return the name they were given when
 * no row matches.
 */
package ru.ip.server.export;

import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class ImportLog {
	private static final String IMPORT_LOG_TABLE = "importlog";

	private ImportLog() {
		throw new IllegalStateException("ImportLog");
	}

	public static void addLog (Integer entityTypeId, String srcShortName, String destShortName, Integer destWorkspaceId) {
		// Equal names are not stored, because the lookups already return their input unchanged
		// when no row matches.
		if (CommonUtils.isSame(srcShortName, destShortName))
			return;
		
		EntityDTO log = new EntityDTO(IMPORT_LOG_TABLE);
		log.set("entityTypeId", entityTypeId);
		log.set("sourceshortname", srcShortName);
		log.set("destshortname", destShortName);
		log.set("destworkspaceid", destWorkspaceId);
		
		DatabaseUtils.directInsert(log);
	}
	
	public static String getDestShortName (Integer entityTypeId, String srcShortName, Integer destWorkspaceId) {
		// The name is placed inside the SQL text with its single quotes doubled, so ab'c is sent
		// as 'ab''c'.
		EntityDTO log = QueryUtils.select().from(IMPORT_LOG_TABLE).where("entityTypeId=" + entityTypeId + " and sourceshortname='" + escapeQuotes(srcShortName) + "' and destworkspaceid=" + destWorkspaceId).getRecord();		
		if (!CommonUtils.isEmpty(log))
				return log.getAsString("destshortname");
		// With no matching row, the source name itself is returned.
		return srcShortName;
	}

	public static String getSourceShortName (Integer entityTypeId, String destShortName, Integer destWorkspaceId) {
		// Works like getDestShortName in reverse: it matches on destshortname and returns the
		// stored source name.
		EntityDTO log = QueryUtils.select().from(IMPORT_LOG_TABLE).where("entityTypeId=" + entityTypeId + " and destshortname='" + escapeQuotes(destShortName) + "' and destworkspaceid=" + destWorkspaceId).getRecord();
		if (!CommonUtils.isEmpty(log))
				return log.getAsString("sourceshortname");
		return destShortName;
	}

	// удваивает одинарные кавычки для подстановки значения в SQL-строку
	private static String escapeQuotes (String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
