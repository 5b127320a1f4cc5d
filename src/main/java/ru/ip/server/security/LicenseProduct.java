/*
 * Groups license modules into three products, each holding an unmodifiable module list, and finds
 * which products include a given module.
 */
package ru.ip.server.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public enum LicenseProduct {
    IP_SM_ON_PREMISE(Arrays.asList(
            LicenseModule.BASE, LicenseModule.PORTAL,
            LicenseModule.ITSM_SERVICE_DESK, LicenseModule.ITSM_INCIDENT_MGMT, LicenseModule.ITSM_PROBLEM_MGMT,
            LicenseModule.ITSM_REQUEST_MGMT, LicenseModule.ITSM_CHANGE_MGMT,
            LicenseModule.ITSM_CONFIG_MGMT, LicenseModule.ITSM_SCHEDULE_MAINT)),
    IP_SM_SAAS(Arrays.asList(LicenseModule.BASE, LicenseModule.PORTAL, LicenseModule.ITSM_SAAS_BASE,
            LicenseModule.ITSM_SAAS_ADVANCED)),
    CDRP(Arrays.asList(LicenseModule.PRODUCTION_ASSETS, LicenseModule.CATALOGUING, LicenseModule.E_PASSPORTS,
            LicenseModule.MAINTENANCE_AND_REPAIR_PLANNING, LicenseModule.MAINTENANCE_AND_REPAIR_CONTROL,
            LicenseModule.REPORTING));

    private final List<LicenseModule> modules;

    LicenseProduct(List<LicenseModule> moduleList) {
        // Wraps the list passed in without copying it; the Arrays.asList lists used here cannot
        // change size anyway.
        this.modules = Collections.unmodifiableList(moduleList);
    }

    public List<LicenseModule> getModules() {
        return modules;
    }

    /**
     * Products come in declaration order. BASE or PORTAL gives IP_SM_ON_PREMISE and IP_SM_SAAS,
     * while UNKNOWN or null, which no product contains, gives an empty list.
     */
    public static List<LicenseProduct> getProducts(final LicenseModule module) {
        return Arrays.stream(LicenseProduct.values())
                .filter(product -> product.getModules().contains(module))
                .collect(Collectors.toList());
    }
}
