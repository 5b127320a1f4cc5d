/*
 * Static maintenance routines that back-fill metadata records still missing values. One fills the
 * lookup view name on virtual field formats from the list display of the entity they look up. The
 * other two find list or details displays with no baseformdefinitiontmp and save each one again.
 * Each record is handled in its own try block, so one failure does not stop the rest, and the
 * three methods can run in any order.
 */
package ru.ip.server.support;

import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.QueryUtils;

public class APIv2MetaNormalization {

    private static final Log log = Log.getLogger(APIv2MetaNormalization.class);

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private APIv2MetaNormalization() {}

    public static void setFieldFormatLookupViewNames() {

        // The filter picks only virtual field formats that have a lookup entity but no view name,
        // so a second run touches only the rows that are still unfilled.
        List<EntityDTO> ffList = QueryUtils.select()
                .from(EntityNameConstants.FIELDFORMAT)
                .where("fieldType='" + SystemDataType.VIRTUAL.getDataType() + "' and lookupEntity is not null and lookupviewname is null")
                .getRecordList();
        ffList.forEach(ff -> {
            try {
                log.info("Found ff: " + ff.getId() + " - " + ff.getAsString("displayName"));
                // The table name is resolved to a type id inside the field format's own workspace,
                // because the same table name can map to a different type id in each workspace.
                Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(ff.getWorkspaceId(), ff.getAsString("lookupEntity"));
                EntityDTO listDisplay = DisplayUtils.getDisplaySettings(entityTypeId, ViewType.LIST, ViewUsageType.DEFAULT);
                // With no list display the row is left unchanged and logged, so it matches the
                // query again on the next run.
                if (!CommonUtils.isEmpty(listDisplay)) {
                    ff.set("lookupviewname", listDisplay.getAsString("viewName"));
                    ff.doUpdate();
                } else {
                    log.warn("ListDisplay not found for entityTypeId="+ entityTypeId+  " (tableName="+ ff.getAsString("lookupEntity") + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void setListFormDefinitions() {
        List<EntityDTO> listDisplays = QueryUtils.select()
                .from(EntityNameConstants.DISPLAY_ID)
                .where("displaytype = '" + ViewType.LIST + "' and baseformdefinitiontmp is null").getRecordList();

        listDisplays.forEach(display -> {
            log.info("Found " + display.getAsString("displayName"));
            try {
                log.info("set list from for " + display.getId() + " - " + display.getAsString("displayName"));
                // No field is set here before saving; the error text below assumes the update path
                // builds the list form.
                display.doUpdate();
            } catch (Exception e) {
                log.error("Failed to generate list form for display "+ display.getId(), e);
            }
        });
    }

    public static void setDetailsFormDefinitions() {
        List<EntityDTO> detailsDisplays = QueryUtils.select()
                .from(EntityNameConstants.DISPLAY_ID)
                .where("displaytype='" + ViewType.DETAILS + "' and baseformdefinitiontmp is null").getRecordList();

        detailsDisplays.forEach(display -> {
            try {
                log.info("set DETAILS from for " + display.getId() + " - " + display.getAsString("displayName"));
                // The query differs from the list variant only in the display type, so a details
                // display is re-saved the same way.
                display.doUpdate();
            } catch (Exception e) {
                log.error("Failed to generate details form for display " + display.getId(), e);
            }
        });
    }

}
