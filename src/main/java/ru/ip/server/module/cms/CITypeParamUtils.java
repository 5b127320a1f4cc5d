/*
 * Writes health-change rows to ciparamhealthlog and creates empty health-range templates. One
 * logHealthChange overload takes ids and health names directly and skips when the health is
 * unchanged. The other takes old and new parameter-value records, skips when the raw value is
 * unchanged, and adds to the row the bounds of the new health state's range for that CI, read
 * through CITypeParamCache. createHealthRangeTemplate inserts a citypeparamhealth record only when
 * none exists yet for that parameter and state.
 */
package ru.ip.server.module.cms;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.module.cms.cache.CITypeParamCache;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.module.cms.model.CITypeParamHealthRange;
import ru.ip.server.module.cms.model.CITypeParamHealthState;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class CITypeParamUtils {

    /**
     * Only static members; no instances.
     */
    private CITypeParamUtils() {
    }

    static final String CI_PARAM_HEALTH_LOG = "ciparamhealthlog";

    static final String LOG_CI_TYPE_ID_FIELD = "ciTypeId";
    static final String LOG_CI_ID_FIELD = "ciId";
    static final String LOG_CI_TYPE_PARAM_ID_FIELD = "ciTypeParamId";
    static final String LOG_OLD_HEALTH_VALUE_FIELD = "oldHealthValue";
    static final String LOG_NEW_HEALTH_VALUE_FIELD = "newHealthValue";
    static final String LOG_OLD_VALUE_FIELD = "oldValue";
    static final String LOG_NEW_VALUE_FIELD = "newValue";
    static final String LOG_SESSION_CONTEXT_TAG_FIELD = "sessionContextTag";
    static final String LOG_NEW_HEALTH_LOWER_VALUE_FIELD = "newHealthLowerValue";
    static final String LOG_NEW_HEALTH_UPPER_VALUE_FIELD = "newHealthUpperValue";

    /**
     * Keyed on health names, so a changed value with unchanged health writes nothing; this
     * overload leaves oldValue and the bound fields unset.
     */
    public static void logHealthChange(Integer ciTypeId, Integer ciId, Integer ciParamId, String oldHealthValue, String newHealthValue, String newValue) {
        if (CommonUtils.isSame(oldHealthValue, newHealthValue)) {
            return;
        }
        EntityDTO healthLogRecord = new EntityDTO(CI_PARAM_HEALTH_LOG);
        healthLogRecord.set(LOG_CI_TYPE_ID_FIELD, ciTypeId);
        healthLogRecord.set(LOG_CI_ID_FIELD, ciId);
        healthLogRecord.set(LOG_CI_TYPE_PARAM_ID_FIELD, ciParamId);
        healthLogRecord.set(LOG_OLD_HEALTH_VALUE_FIELD, oldHealthValue);
        healthLogRecord.set(LOG_NEW_HEALTH_VALUE_FIELD, newHealthValue);
        healthLogRecord.set(LOG_NEW_VALUE_FIELD, newValue);
        // The session context tag ties the row to the context that made the change.
        healthLogRecord.set(LOG_SESSION_CONTEXT_TAG_FIELD, ContextUtils.getContextTag());
        healthLogRecord.doInsert();
    }

    public static void logHealthChange(EntityDTO oldRecord, EntityDTO newRecord) {
        // An empty record counts as a null value. This overload compares values, not health, so a
        // value change with unchanged health is still logged.
        final String oldValue = CommonUtils.isEmpty(oldRecord) ? null : oldRecord.getAsString("value");
        final String newValue = CommonUtils.isEmpty(newRecord) ? null : newRecord.getAsString("value");
        if (CommonUtils.isSame(oldValue, newValue)) {
            return;
        }
        EntityDTO healthLogRecord = new EntityDTO(CI_PARAM_HEALTH_LOG);
        healthLogRecord.set(LOG_CI_TYPE_ID_FIELD, newRecord.getAsInteger("ciType"));
        healthLogRecord.set(LOG_CI_ID_FIELD, newRecord.getAsInteger("ci"));
        healthLogRecord.set(LOG_CI_TYPE_PARAM_ID_FIELD, newRecord.getAsInteger("ciParam"));
        // With no old record the old health is logged as UNKNOWN.
        healthLogRecord.set(LOG_OLD_HEALTH_VALUE_FIELD, Optional.ofNullable(oldRecord)
                .map(r -> r.getAsString("healthIndicator"))
                .orElse(CITypeParamHealthState.UNKNOWN.getName()));
        healthLogRecord.set(LOG_NEW_HEALTH_VALUE_FIELD, newRecord.getAsString("healthIndicator"));
        healthLogRecord.set(LOG_NEW_VALUE_FIELD, newValue);
        healthLogRecord.set(LOG_OLD_VALUE_FIELD, oldValue);
        healthLogRecord.set(LOG_SESSION_CONTEXT_TAG_FIELD, ContextUtils.getContextTag());
        // Must run after the id and health fields are set, because it reads them back from this
        // row.
        setHealthLowerAndUpperValues(healthLogRecord);
        healthLogRecord.doInsert();
    }

    private static void setHealthLowerAndUpperValues(EntityDTO healthLogRecord) {
        Integer ciTypeParamId = healthLogRecord.getAsInteger(LOG_CI_TYPE_PARAM_ID_FIELD);
        String newHealthValue = healthLogRecord.getAsString(LOG_NEW_HEALTH_VALUE_FIELD);
        Integer ciTypeId = healthLogRecord.getAsInteger(LOG_CI_TYPE_ID_FIELD);
        Integer ciId = healthLogRecord.getAsInteger(LOG_CI_ID_FIELD);
        // UNKNOWN has no range, and missing ids give no lookup key, so the bound fields stay
        // unset.
        if (ciTypeId == null || ciId == null || ciTypeParamId == null || newHealthValue == null
                || CITypeParamHealthState.UNKNOWN.getName().equalsIgnoreCase(newHealthValue)) {
            return;
        }
        CITypeParam ciTypeParam = CITypeParamCache.getInstance().get(ciTypeParamId);
        final CITypeParamHealthState healthState = CITypeParamHealthState.fromString(newHealthValue);
        // A state with no configured range also leaves the bounds unset.
        CITypeParamHealthRange healthRange = ciTypeParam.getHealthRange(healthState);
        if (healthRange == null) {
            return;
        }
        // Bounds are resolved for this CI type and CI, so the logged limits can differ between
        // CIs.
        Pair<Double, Double> lowerUpperValues = healthRange.getLowerAndUpperValues(ciTypeId, ciId);
        healthLogRecord.set(LOG_NEW_HEALTH_LOWER_VALUE_FIELD, lowerUpperValues.getLeft());
        healthLogRecord.set(LOG_NEW_HEALTH_UPPER_VALUE_FIELD, lowerUpperValues.getRight());
    }

    public static void createHealthRangeTemplate(Integer ciTypeParamId, String healthIndicator) {
        final CITypeParamHealthState healthState = CITypeParamHealthState.fromString(healthIndicator);
        EntityDTO healthSettings = CITypeParamHealthRange.getRecord(ciTypeParamId, healthState);
        // An existing record makes the call a no-op, so repeated calls insert at most one template
        // per parameter and state.
        if (!CommonUtils.isEmpty(healthSettings)) {
            return;
        }
        CITypeParam ciTypeParam = CITypeParamCache.getInstance().get(ciTypeParamId);
        EntityDTO ciTypeParamHealthRangeTemplate = new EntityDTO("citypeparamhealth");
        ciTypeParamHealthRangeTemplate.set("ciTypeParamId", ciTypeParamId);
        ciTypeParamHealthRangeTemplate.set("healthIndicator", healthState.getName());
        // The display name is the parameter's display name, a colon and space, then the state
        // name.
        ciTypeParamHealthRangeTemplate.set(FieldNameConstants.DISPLAY_NAME, ciTypeParam.getDisplayName() + ": " + healthState.getName());
        ciTypeParamHealthRangeTemplate.doInsert();
    }
}
