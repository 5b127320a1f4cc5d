/*
 * Turns a parameter value into a health state name. An empty value falls back to the parameter
 * default, and a still-null value gives UNKNOWN. Booleans map true to OK and anything else to
 * ERROR. Numbers are tested against the parameter's configured ranges in the order OK, WARN,
 * ERROR, and the first range that holds the value wins. Range bounds are resolved per CI record
 * before the inclusive comparison in the three-argument isValueInHealthRange.
 */
package ru.ip.server.module.cms;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.module.cms.model.CITypeParamHealthRange;
import ru.ip.server.module.cms.model.CITypeParamHealthState;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class CITypeParamHealthService {

    public static final String HEALTH_PARAM = "health";

    /**
     * The order decides overlaps: a value inside both the OK and WARN ranges reports OK.
     */
    private static final List<CITypeParamHealthState> HEALTH_CHECK_ORDER
            = Arrays.asList(CITypeParamHealthState.OK, CITypeParamHealthState.WARN, CITypeParamHealthState.ERROR);

    public String getParamHealth(EntityDTO ciRecord, CITypeParam ciTypeParam, Object value) {
        value = CommonUtils.emptySub(value, ciTypeParam.getDefaultValue());
        if (value == null) {
            return CITypeParamHealthState.UNKNOWN.getName();
        }
        if (ciTypeParam.getFieldType() == SystemDataType.BOOLEAN) {
            return Boolean.TRUE.equals(CastUtils.getBooleanValue(value)) ? CITypeParamHealthState.OK.getName() : CITypeParamHealthState.ERROR.getName();
        }
        // If the cast yields null, every range check below returns false and the result falls
        // through to UNKNOWN.
        Double dValue = CastUtils.getDoubleValue(value);
        for (CITypeParamHealthState healthState : HEALTH_CHECK_ORDER) {
            CITypeParamHealthRange healthRange = ciTypeParam.getHealthRange(healthState);
            if (healthRange != null && isValueInHealthRange(ciRecord, ciTypeParam, healthRange, dValue)) {
                // The name comes from the matched range's own indicator, not from the loop
                // variable.
                return healthRange.getHealthIndicator().getName();
            }
        }
        return CITypeParamHealthState.UNKNOWN.getName();
    }

    public Boolean isValueInHealthRange(EntityDTO ciRecord, CITypeParam ciTypeParam, CITypeParamHealthRange healthRange, Double dValue) {
        if (dValue == null) {
            return false;
        }
        Pair<Double, Double> lowerUpperValues = healthRange.getLowerAndUpperValues(ciRecord);
        return isValueInHealthRange(dValue, lowerUpperValues.getLeft(), lowerUpperValues.getRight());
    }

    public Boolean isValueInHealthRange(Double dValue, Double lowerValue, Double upperValue) {
        if (dValue != null && (lowerValue != null || upperValue != null)) {
            // Double.compare returns an int below, at or above zero, so "< 1" means "<= 0" and
            // both bounds are inclusive; e.g. lower 10, upper 20, value 20 gives compare(20,20)=0,
            // which is in range.
            final int lowerBorder = 1;
            final int upperBorder = 1;
            if (lowerValue != null && upperValue != null) {
                int lowerCompResult = Double.compare(lowerValue, dValue);
                int upperCompResult = Double.compare(dValue, upperValue);
                return lowerCompResult < lowerBorder && upperCompResult < upperBorder
                        || (isSingleValue(lowerValue, upperValue) && lowerCompResult == 0);
            } else if (lowerValue != null) {
                // With only a lower bound the test is lower <= value; e.g. lower 5, value 5 is in
                // range.
                int lowerCompResult = Double.compare(lowerValue, dValue);
                return lowerCompResult < lowerBorder;
            } else { // upperValue !=  null
                // With only an upper bound the test is value <= upper.
                int upperCompResult = Double.compare(dValue, upperValue);
                return upperCompResult < upperBorder;
            }
        }
        // A null value, or a range with neither bound set, is never in range.
        return false;
    }

    public boolean isSingleValue(Double lowerValue, Double upperValue) {
        return lowerValue != null && upperValue != null && Double.compare(lowerValue, upperValue) == 0;
    }
}
