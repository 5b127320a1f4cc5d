/*
 * Exposes license consumption from LicenseManager, either as a map of module to counts or as SQL
 * text that yields one row per module.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.security.LicenseManager;

public class LicenseUtils {
    private LicenseUtils() {
    }

    public static Map<String, Map<String, Integer>> getConsumptionReport(){
        return LicenseManager.getConsumptionReport();
    }

    public static String getConsumptionReportSql() {
        List<String> unionParts = new ArrayList<>();
        // For example, module "crm" with active 3 and total 10 becomes select 'crm' as
        // module_name, 3 as active_count, 10 as total_count; the parts are joined with union all.
        getConsumptionReport().forEach((moduleName, cMap) -> unionParts.add("select '" + moduleName + "' as module_name, " + cMap.get("active") + " as active_count, " + cMap.get("total") + " as total_count"));
        return CommonUtils.join(unionParts, "\n union all \n");
    }
}
