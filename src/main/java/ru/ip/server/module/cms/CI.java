/*
 * Represents one configuration item of a given type, holds its parameter values and recomputes the
 * calculable ones. Construction loads the stored parameter rows. Parameters without a stored row
 * get a CIParam holding the type's default. recalculateParameters fetches the down-related items
 * once. It sends each calculable parameter to a formula, incident-priority, value-range, defect or
 * weighted-math routine and stores each result in place. saveChangedParams then writes the values
 * through each CIParam.
 */
package ru.ip.server.module.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.ServerDTO;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.module.cms.cache.CITypeCache;
import ru.ip.server.module.cms.cache.CITypeParamCache;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.module.cms.model.CITypeParamCalcLine;
import ru.ip.server.module.cms.model.CITypeParamRange;
import ru.ip.server.module.cms.model.ParamLineCalculationType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CI {
    private final Integer ciTypeId;
    private final Integer ciId;
    /**
     * Row of the type's data table, set by the EntityDTO constructor or loaded lazily by
     * getRecord.
     */
    private EntityDTO ciDto;
    /**
     * Keyed by parameter name. getParamValue looks keys up after CommonUtils.toSystemCase, so a
     * key stored in another form is not found.
     */
    private final Map<String, CIParam> ciParams = new HashMap<>();
    /**
     * Only ever ORed with new changes and never reset here, so it stays true after the first
     * change.
     */
    private Boolean isChanged = false;

    /**
     * Resolves the type id from its short name and delegates to the id-based constructor.
     */
    public CI(String ciTypeShortName, Integer ciId) {
        this(CIType.getCITypeIdByShortName(ciTypeShortName), ciId);
    }
    /**
     * Requires the type to be in CITypeCache. A stored row whose value is null comes back from
     * CIParam holding the default and already marked changed.
     */
    public CI(Integer ciTypeId, Integer ciId) {
        this.ciTypeId = ciTypeId;
        this.ciId = ciId;
        CIType ciType = CITypeCache.getInstance().get(this.ciTypeId);
        List<Integer> ciTypeParamIds = ciType.getAllCITypeParamIds();
        // Collects the type-parameter ids that have a stored row, so the second pass creates
        // defaults only for the rest.
        List<Integer> dbIds = new ArrayList<>();
        if (!CommonUtils.isEmpty(ciTypeParamIds)) {
            // Skipped when the type has no parameters; otherwise all ids are queried in one call.
            List<EntityDTO> paramList = RSMUtils.getCIParams(this.ciId, ciTypeParamIds);
            paramList.forEach(param -> {
                dbIds.add(param.getAsInteger("ciparam"));
                CITypeParam ciTypeParam = ciType.getCITypeParam(param.getAsInteger("ciparam"));
                CIParam ciParam = new CIParam(param, ciTypeParam);
                ciParams.put(ciTypeParam.getParamName(), ciParam);
            });
        }
        // Parameters with no stored row get an unsaved CIParam with a null id built from the
        // type's default; saving it later inserts a row.
        ciType.getCiTypeParams().forEach((k, v) -> {
            if (!dbIds.contains(v.getId()))  {
                ciParams.put(k, new CIParam(ciId, v));
            }
        });
    }

    /**
     * Delegates for the parameter load and then keeps the given row, so getRecord does not query
     * again.
     */
    public CI(CIType ciType, EntityDTO ciDTO) {
        this(ciType.getId(), ciDTO.getId());
        ciDto = ciDTO;
    }

    public Integer getCiTypeId() {
        return ciTypeId;
    }

    public Integer getCiId() {
        return ciId;
    }

    /**
     * Loads the row from the type's entity table on the first call and caches it. It returns null
     * when there is no id and no row was given. It throws ValidationException if the type has no
     * entity table.
     */
    public EntityDTO getRecord() {
        if (ciDto == null && ciId != null) {
            CIType ciType = CITypeCache.getInstance().get(ciTypeId);
            if (ciType.getEntityTypeId() == null) {
                throw new ValidationException("Для типа КЕ " + ciTypeId + " не определена таблица с данными");
            }
            ciDto = QueryUtils.getRecordById(ciType.getEntityTypeId(), ciId);
        }
        return ciDto;
    }

    public Map<String, CIParam> getCiParams() {
        return ciParams;
    }

    /**
     * Returns null both for an unknown name and for a parameter whose value is null; the typed
     * variants below convert this result through CastUtils.
     */
    public Object getParamValue(String paramName) {
        return Optional.ofNullable(ciParams.get(CommonUtils.toSystemCase(paramName)))
                .map(CIParam::getCurrentValue)
                .orElse(null);
    }

    public Integer getParamValueAsInteger(String paramName) {
        return CastUtils.getIntegerValue(getParamValue(paramName));
    }

    public Double getParamValueAsDouble(String paramName) {
        return CastUtils.getDoubleValue(getParamValue(paramName));
    }

    public Boolean getParamValueAsBoolean(String paramName) {
        return CastUtils.getBooleanValue(getParamValue(paramName));
    }

    public String getParamValueAsString(String paramName) {
        return CastUtils.getStringValue(getParamValue(paramName));
    }

    public Boolean getIsChanged() {
        return isChanged;
    }

    /**
     * Recomputes every calculable parameter of the type and returns the cumulative change flag.
     * Down-related items are fetched once and shared by all parameters. Results are written into
     * this item's map as they are computed. A formula or range computed later in the same pass
     * therefore reads values already updated earlier in it, so the iteration order of the type's
     * parameter map affects results.
     */
    public Boolean recalculateParameters() {
        List<CI> downCIs = CIRelationUtils.getDownRelatedCIs(ciTypeId, ciId);

        CIType ciType = CITypeCache.getInstance().get(ciTypeId);
        ciType.getCiTypeParams().forEach((k, v) -> {
            if (v.isCalculable()) {
                // Relies on the constructor having created an entry for each key of the type's
                // parameter map; a missing key gives null here and setCurrentValue then fails.
                CIParam param = ciParams.get(k);
                Object newValue = calculateParameter(v, this, downCIs);
                boolean isParamChanged = param.setCurrentValue(newValue);
                this.isChanged = isParamChanged || this.isChanged;
            }
        });
        return isChanged;
    }

    /**
     * Dispatches on the calculation type. Any type other than the four named ones goes to the
     * weighted-math routine. The calculability check runs outside the try, so its
     * IllegalArgumentException is not wrapped. Every failure inside the try is rethrown through
     * ServerException.wrap2ServerException with the parameter name, parameter id and item id.
     */
    private static Object calculateParameter(CITypeParam ciTypeParam, CI currentCI, List<CI> downCIs) {
        if (!ciTypeParam.isCalculable()) {
            throw new IllegalArgumentException("CITypeParam " + ciTypeParam.getId()
                    + " can't be calculated. calculationType=" + ciTypeParam.getCalculationType());
        }
        try {
            if (ParamCalculationType.FORMULA == ciTypeParam.getCalculationType()) {
                return calculateFormulaParameter(ciTypeParam, currentCI, downCIs);
            } else if (ParamCalculationType.INC_MAX_PRIORITY == ciTypeParam.getCalculationType()) {
                return calculateIncPriorityParameter(currentCI);
            } else if (ParamCalculationType.CI_PARAM_VALUE_RANGE == ciTypeParam.getCalculationType()) {
                return calculateValueRangeParameter(ciTypeParam, currentCI);
            } else if (ParamCalculationType.DEFECTS == ciTypeParam.getCalculationType()) {
                return calculateDefectParameter(ciTypeParam, currentCI);
            } else {
                return calculateMathParameter(ciTypeParam, currentCI, downCIs);
            }
        } catch (Exception e) {
            throw ServerException.wrap2ServerException("Ошибка при вычислении параметра " + ciTypeParam.getParamName()
                    + " (" + ciTypeParam.getId() + ") КЕ " + currentCI.getCiId(), e);
        }
    }

    /**
     * Exposes the item, its parameters, the down items and all their parameters to the stored
     * calculation text under the names ci, ciParams, downCIs and downCIParams. The down items'
     * parameters are flattened into one list. The call to evalBase passes the name paramValue, and
     * its result is returned unchanged.
     */
    private static Object calculateFormulaParameter(CITypeParam ciTypeParam, CI currentCI, List<CI> downCIs) {
        List<CIParam> downCIParams = new ArrayList<>();
        downCIs.forEach(ci -> downCIParams.addAll(ci.getCiParams().values()));

        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("ci", currentCI);
        serverDTO.set("ciParams", currentCI.getCiParams().values());
        serverDTO.set("downCIs", downCIs);
        serverDTO.set("downCIParams", downCIParams);

        return JavaInterpreter.evalBase(ciTypeParam.getCalculation(), serverDTO, "paramValue");
    }

    /**
     * Orders this item's active incidents by priority descending before reading a single value.
     * When no priority is found it returns 100.0; otherwise it returns the priority as a Double.
     */
    private static Double calculateIncPriorityParameter(CI currentCI) {
        Integer highestPriority = CastUtils.getIntegerValue(
                QueryUtils.select("priority")
                    .from("incident")
                    .where("citype=:_ci_type_id and ci=:_ci_id and isactive=1")
                    .bind("_ci_type_id", currentCI.getCiTypeId())
                    .bind("_ci_id", currentCI.getCiId())
                    .orderBy("priority desc")
                    .getSingleObject()
        );
        if (highestPriority == null) {
            return 100D;
        }
        return CastUtils.getDoubleValue(highestPriority);
    }

    /**
     * Walks the parameter's active ranges in the order the query returns them, since no ORDER BY
     * is given, so overlapping ranges resolve by row order. It tests the source parameter's
     * current value against each range using the source parameter's field type. The first range
     * that contains the value supplies its target value. With no match the type's default is
     * returned as stored.
     */
    private static Object calculateValueRangeParameter(CITypeParam ciTypeParam, CI currentCI) {
        CIType ciType = CITypeCache.getInstance().get(currentCI.getCiTypeId());
        List<EntityDTO> rangeList = QueryUtils.select()
                .from("citypeparamrange")
                .where("ciTypeParamId=:_ci_type_param_id and isActive=1")
                .bind("_ci_type_param_id", ciTypeParam.getId())
                .getRecordList();
        for (EntityDTO entityDTO : rangeList) {
            CITypeParamRange paramRange = new CITypeParamRange(entityDTO);
            CITypeParam sourceCiTypeParam = ciType.getCITypeParam(paramRange.getSourceParamId());
            SystemDataType dataType = sourceCiTypeParam.getFieldType();
            if (paramRange.isInRange(currentCI.getParamValue(sourceCiTypeParam.getParamName()), dataType)) {
                return paramRange.getTargetParamValue();
            }
        }
        return ciTypeParam.getDefaultValue();
    }

    /**
     * Aggregates the non-null values of this item's active defects whose code equals the
     * parameter's defect type, using the parameter's defect calculation type. When there are no
     * such defects it returns 0.0 without calling the aggregator.
     */
    private static Double calculateDefectParameter(CITypeParam ciTypeParam, CI currentCI) {
        List<Object> values = QueryUtils.select()
                .from("defect")
                .where("isActive=1 and ci_type=:_c_type and ci_id=:_ci_id and code_defect=:_defect_type and value is not null")
                .bind("_c_type", currentCI.getCiTypeId())
                .bind("_ci_id", currentCI.getCiId())
                .bind("_defect_type", ciTypeParam.getDefectType())
                .getObjectList("value");
        if (CommonUtils.isEmpty(values)) {
            return 0D;
        }
        List<Double> dValues = values.stream()
                .map(CastUtils::getDoubleValue)
                .collect(Collectors.toList());
        return ciTypeParam.getDefectCalculationType().calculateValue(dValues);
    }

    /**
     * Turns each calculation line into a (value, weight) pair and hands the list to the
     * parameter's calculation type. For example, lines yielding 3.0 with weight 2 and 5.0 with
     * weight 1 give [(3.0, 2), (5.0, 1)]. A null line value stops with a ServerException, which
     * calculateParameter wraps again.
     */
    private static Object calculateMathParameter(CITypeParam ciTypeParam, CI currentCI, List<CI> downCIs) {
        List<Pair<Double, Double>> paramValuesWithWeight = new ArrayList<>();
        ciTypeParam.getParamCalcLines().forEach(calcLine -> {
            Double calculatedValue = calculateMathParameterLine(calcLine, currentCI, downCIs);
            if (calculatedValue == null) {
                throw new ServerException("Calculated coefficient with id = " + calcLine.getId() + " for parameter '"
                        + ciTypeParam.getParamName() + "' is null. calcLine=" + calcLine);
            }
            paramValuesWithWeight.add(Pair.of(calculatedValue, calcLine.getWeight()));
        });
        return ciTypeParam.getCalculationType().calculateValue(paramValuesWithWeight);
    }

    private static Double calculateMathParameterLine(CITypeParamCalcLine calcLine, CI currentCI, List<CI> downCIs) {
        // The line refers to a parameter by id through CITypeParamCache. Its name is used to read
        // values, and its type id selects which down items count.
        CITypeParam downTypeParam = CITypeParamCache.getInstance().get(calcLine.getDownCITypParamId());
        // CURRENT_CI_PARAM_VALUE reads the parameter from this item instead of the down items; it
        // may return null, which the caller rejects.
        if (calcLine.getCalculationType() == ParamLineCalculationType.CURRENT_CI_PARAM_VALUE) {
            return CastUtils.getDoubleValue(currentCI.getParamValue(downTypeParam.getParamName()));
        }
        List<Double> downParamValues = new ArrayList<>();
        // Only down items of the referenced parameter's own type contribute, and with none an
        // empty list reaches calculateValue. A null value in any matching item aborts the line.
        downCIs.forEach(downCI -> {
            if (CommonUtils.isSame(downCI.getCiTypeId(), downTypeParam.getCiTypeId())) {
                Double paramValue = CastUtils.getDoubleValue(downCI.getParamValue(downTypeParam.getParamName()));
                if (paramValue == null) {
                    throw new ServerException("Для КЕ ciTypeId=" + downCI.getCiTypeId() + " ciId=" + downCI.getCiId() +
                            " не удатеся определить значение параметра " + downTypeParam.getParamName());
                }
                downParamValues.add(paramValue);
            }
        });
        return calcLine.getCalculationType().calculateValue(downParamValues);
    }

    /**
     * Each CIParam decides for itself whether to insert, update or skip; this item's change flag
     * is not reset.
     */
    public void saveChangedParams() {
        ciParams.values().forEach(CIParam::saveValue);
    }

    @Override
    public String toString() {
        return "CI{" +
                "ciTypeId=" + ciTypeId +
                ", ciId=" + ciId +
                ", ciParams=" + ciParams +
                ", isChanged=" + isChanged +
                '}';
    }
}
