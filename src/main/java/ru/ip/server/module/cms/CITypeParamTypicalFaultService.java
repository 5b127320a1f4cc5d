/*
 * Finds the first typical-fault record of a CI type parameter whose numeric range holds the value
 * and whose optional condition script accepts the CI. It returns null when none match. Records are
 * read from citypicalfault and checked in the order the query returns them.
 */
package ru.ip.server.module.cms;

import java.util.List;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CITypeParamTypicalFaultService {

    public static final String TABLE_NAME = "citypicalfault";

    public static final String DEADLINE_UNITS_FIELD = "deadlineUnits";
    public static final String LOWER_VALUE_FIELD = "lowerValue";
    public static final String UPPER_VALUE_FIELD = "upperValue";
    public static final String CONDITION_SCRIPT_FIELD = "conditionScript";

    public EntityDTO getTypicalFailure(final CI ci, Integer ciTypeParam, Object value) {
        // A value that casts to null fails every range check, so the method then returns null.
        final Double dValue = CastUtils.getDoubleValue(value);
        List<EntityDTO> ciTypeTypicalFailures = QueryUtils.select().from(TABLE_NAME)
                .where("ciTypeParam=:_ci_type_param")
                .bind("_ci_type_param", ciTypeParam).getRecordList();
        for (EntityDTO ciTypeTypicalFailure : ciTypeTypicalFailures) {
            if (isInRange(ciTypeTypicalFailure, dValue) && checkCondition(ciTypeTypicalFailure, ci)) {
                return ciTypeTypicalFailure;
            }
        }
        return null;
    }

    private Boolean isInRange(EntityDTO ciTypeTypicalFailure, Double dValue) {
        Double lowerValue = ciTypeTypicalFailure.getAsDouble(LOWER_VALUE_FIELD);
        Double upperValue = ciTypeTypicalFailure.getAsDouble(UPPER_VALUE_FIELD);
        if (dValue == null) {
            return false;
        }
        // Both bounds set means an inclusive range, a lower bound alone is inclusive, and an upper
        // bound alone is exclusive; e.g. upper 10 with value 10 is out of range.
        if (lowerValue != null && upperValue != null
                && ((lowerValue < dValue && dValue < upperValue)
                || lowerValue.equals(dValue) || upperValue.equals(dValue))) {
            return true;
        } else if (lowerValue != null && upperValue == null
                && lowerValue <= dValue) {
            return true;
        } else if (lowerValue == null && upperValue != null
                && dValue < upperValue) {
            return true;
        }
        return false;
    }

    private boolean checkCondition(EntityDTO ciTypeTypicalFailure, CI ci) {
        String conditionScript = ciTypeTypicalFailure.getAsString(CONDITION_SCRIPT_FIELD);
        // A fault with no script matches on range alone.
        if (CommonUtils.isEmpty(conditionScript)) {
            return true;
        }
        ServerDTO serverDTO = new ServerDTO();
        // The script sees the CI under the variable name "ci".
        serverDTO.set("ci", ci);
        return JavaInterpreter.evalCondition(conditionScript, serverDTO);
    }
}
