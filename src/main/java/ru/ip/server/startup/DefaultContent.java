/*
 * At startup, sets empty showOverallResult values of DisplayListAggregation to 1 with an SQL
 * update run for the system workspace. It does nothing but log in replication mode.
 */
package ru.ip.server.startup;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;

public class DefaultContent {
	private static final Log log = Log.getLogger(DefaultContent.class.getName());
	private DefaultContent() {
	}

	public static void setDefaultFieldValues() {
	    if (!SystemProperties.getInstance().getReplicationMode()) {
	        try {
	            List<String> commandList = new ArrayList<>();
	            EntityDescription dsListAggregationEntityDesc = CacheManager.getInstance().getEntityDescription("DisplayListAggregation");
	            EntityField showOverallResultField = dsListAggregationEntityDesc.getEntityField("showOverallResult");
	            // Without this field the command list stays empty and is still passed to
	            // executeCommand.
	            if (showOverallResultField != null) {
	                // Table and column names come from the field's mapping under the system
	                // schema. Only null values change, so a rerun leaves existing values alone.
	                commandList.add("update system."+showOverallResultField.getSqlTableName()+" set "+showOverallResultField.getSqlFieldName()+" = 1 where "+showOverallResultField.getSqlFieldName()+" is null");
	            }
	            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commandList);
	        }  catch (Exception ex) {
	            log.error("Failed to exec setDefaultFieldValues code",ex);
	        }
	    }
	    else {
            log.INFO("setDefaultFieldValues SKIPPED - REPLICATION MODE");
        }
	}
}
