/*
 * Enumerates licensable modules, each with the code used in licenses and the tables it grants.
 * Table names are converted with CommonUtils.toSystemCase and stored as unmodifiable lists, and
 * constants built with one argument grant no tables. fromString maps a code or a constant name,
 * ignoring case, to a constant. That mapping turns license and database module names into
 * constants.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.utils.CommonUtils;

public enum LicenseModule {
    PORTAL("PORTAL", Collections.singletonList("interaction")),
    BASE("BASE"),
    PRODUCTION_ASSETS("ASTS"),
    CATALOGUING("CTG"),
    E_PASSPORTS("E_PS"),
    MAINTENANCE_AND_REPAIR_PLANNING("R_PL"),
    MAINTENANCE_AND_REPAIR_CONTROL("R_CT"),
    REPORTING("RP"),
    ITSM_SERVICE_DESK("SERVICE_DESK", Arrays.asList("task", "interaction_template")),
    ITSM_INCIDENT_MGMT("INCIDENT_MGMT", Arrays.asList("incident", "task", "task_template")),
    ITSM_REQUEST_MGMT("REQUEST_MGMT", Arrays.asList("request", "task", "task_template")),
    /**
     * workplace appears twice here and in ITSM_SAAS_BASE; LicenseManager merges table lists
     * through a set, so the repeat does not show up there.
     */
    ITSM_CONFIG_MGMT("CONFIG_MGMT", Arrays.asList("citype", "cirelation", "ciparam", "commonci"    // CMDB
            , "av_device", "workplace", "cartridge", "informationsystem", "workspace_parts", "computer", "mobile_device", "monitor", "meeting_room"    // citypes
            , "subnetwork", "printer", "software", "workplace", "server", "network_device", "service")),
    ITSM_PROBLEM_MGMT("PROBLEM_MGMT", Collections.singletonList("problem")),
    ITSM_CHANGE_MGMT("CHANGE_MGMT", Collections.singletonList("change")),
    ITSM_SCHEDULE_MAINT("SCHEDULE_MAINT", Arrays.asList("plannedactivity_template", "plannedactivity", "task", "task_template")),

    ITSM_SAAS_BASE("ITSM_BASE", Arrays.asList(
            "citype", "cirelation", "ciparam", "commonci"    // CMDB
            , "av_device", "workplace", "cartridge", "informationsystem", "workspace_parts", "computer", "mobile_device", "monitor", "meeting_room"    // citypes
            , "subnetwork", "printer", "software", "workplace", "server", "network_device", "service",
            "task", "interaction_template", "interaction", "incident", "request")),
    ITSM_SAAS_ADVANCED("ITSM_ADVANCED", Arrays.asList(
            "plannedactivity_template", "plannedactivity",
            "task_template",
            "change",
            "problem",
            "citypeparams",
            "entitytype", "workflow",
            "entityaccessmap", "role")),
    /**
     * fromString returns this constant only for the text UNKNOWN; any other unrecognized name
     * gives null.
     */
    UNKNOWN("UNKNOWN", Collections.emptyList());

    private final String moduleName;

    private final List<String> licensedTableNames;

    LicenseModule(final String moduleName) {
        // Passes a new empty list, which the other constructor copies, so the module grants no
        // tables.
        this(moduleName, new ArrayList<>());
    }

    LicenseModule(final String moduleName, List<String> licensedTableNames) {
        this.moduleName = moduleName;
        // The stream builds a new list, so later changes to the passed list do not reach the
        // module.
        this.licensedTableNames = Collections.unmodifiableList(licensedTableNames.stream()
                .map(CommonUtils::toSystemCase)
                .collect(Collectors.toList()));
    }

    public String getModuleName() {
        return moduleName;
    }

    public List<String> getLicensedTableNames() {
        return licensedTableNames;
    }

    /**
     * Constants are tried in declaration order, and the first match on either the code or the
     * constant name wins; both asts and Production_Assets give PRODUCTION_ASSETS. Null or
     * unmatched text returns null.
     */
    public static LicenseModule fromString(String text) {
        if (text != null) {
            for (LicenseModule item : values()) {
                if (item.moduleName.equalsIgnoreCase(text) || item.name().equalsIgnoreCase(text)) {
                    return item;
                }
            }
        }
        return null;
    }
}
