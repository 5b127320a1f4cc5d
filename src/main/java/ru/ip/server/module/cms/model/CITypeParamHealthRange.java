package ru.ip.server.module.cms.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.module.cms.CI;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Диапазоны значений параметра, при которых он приобретает тот или иной индикатор здоровья в Хранилище мониторинга
 */
public class CITypeParamHealthRange
{
    public final static String LOWER_VALUE_PARAM_NAME = "lowerValue";
    public final static String UPPER_VALUE_PARAM_NAME = "upperValue";
    public final static String CI_TYPE_PARAM_ID_FIELD = "ciTypeParamId";
    public final static String HEALTH_INDICATOR_FIELD = "healthIndicator";

    public final static String TABLE_NAME = "citypeparamhealth";

    private final Integer ciTypeParamId;

    private final Double lowerValue;

    private final Double upperValue;

    /**
     * Значения границ диапазона, если они вычисляются формулой
     */
    private final String valueRangeCalculation;

    /**
     * Показатель здоровья
     */
    private final CITypeParamHealthState healthState;

    /**
     * Тип диапазона значений
     */
    private final CITypeParamHealthRangeType rangeType;

    /**
     * A null health indicator maps to null, an unknown one throws; an unknown or missing range
     * type falls back to CONSTANT.
     */
    public CITypeParamHealthRange(EntityDTO rangeDTO)
    {
        this.ciTypeParamId = rangeDTO.getAsInteger(CI_TYPE_PARAM_ID_FIELD);
        this.lowerValue = rangeDTO.getAsDouble(LOWER_VALUE_PARAM_NAME);
        this.upperValue = rangeDTO.getAsDouble(UPPER_VALUE_PARAM_NAME);
        this.healthState = CITypeParamHealthState.fromString(rangeDTO.getAsString(HEALTH_INDICATOR_FIELD));
        this.rangeType = CITypeParamHealthRangeType.fromString(rangeDTO.getAsString("valueRangeType"));
        this.valueRangeCalculation = rangeDTO.getAsString("valueRangeCalculation");
    }

    public Integer getCiTypeParamId()
    {
        return ciTypeParamId;
    }

    public Double getLowerValue()
    {
        return lowerValue;
    }

    public Double getUpperValue()
    {
        return upperValue;
    }

    public CITypeParamHealthState getHealthIndicator()
    {
        return healthState;
    }

    public CITypeParamHealthRangeType getRangeType()
    {
        return rangeType;
    }

    public String getValueRangeCalculation()
    {
        return valueRangeCalculation;
    }

    /**
     *
     * @param ciRecord текущая запись КЕ в виде EntityDTO. Из нее формируется контекст формулы
     * @return нижнее и верхнее значения диапазона. Берутся из констант либо вычисляются формулой
     */
    public Pair<Double, Double> getLowerAndUpperValues(EntityDTO ciRecord)
    {
        // For CONSTANT the stored bounds are returned as they are and either may be null.
        if (rangeType == CITypeParamHealthRangeType.CONSTANT)
        {
            return Pair.of(lowerValue, upperValue);
        }
        else if (rangeType == CITypeParamHealthRangeType.CALCULATION)
        {
            if (valueRangeCalculation == null)
            {
                throw new ValidationException("Для параметра типа КЕ " + ciTypeParamId + " не задано вычисление ");
            }
            // The formula sees the CI record under the name "record" and must set variables named
            // lowerValue and upperValue.
            Map<String, Object> serverDTO = new HashMap<>();
            serverDTO.put("record", ciRecord);
            //из результата формулы забираются переменные lowerValue и upperValue
            Map<String, Object> calculatedValues = JavaInterpreter.evalBase(valueRangeCalculation,
                    serverDTO, Arrays.asList(LOWER_VALUE_PARAM_NAME, UPPER_VALUE_PARAM_NAME));
            return Pair.of(CastUtils.getDoubleValue(calculatedValues.get(LOWER_VALUE_PARAM_NAME)),
                    CastUtils.getDoubleValue(calculatedValues.get(UPPER_VALUE_PARAM_NAME)));
        }
        else
        {
            // Unreachable while the enum has only two values; it guards against new range types
            // added later.
            throw new IllegalStateException("Unknown rangeType: " + rangeType);
        }
    }

    /**
     *
     * @param ciTypeId тип КЕ
     * @param ciId идентификатор записи КЕ
     * @return нижнее и верхнее значения диапазона для записи КЕ с заданными типом и идентификатором.
     * Берутся из констант либо вычисляются формулой
     */
    public Pair<Double, Double> getLowerAndUpperValues(Integer ciTypeId, Integer ciId)
    {
        // Constant bounds need no CI record, so the record is loaded only for calculated ranges.
        if (rangeType == CITypeParamHealthRangeType.CONSTANT)
        {
            return Pair.of(lowerValue, upperValue);
        }
        else
        {
            CI ci = new CI(ciTypeId, ciId);
            //для вычисления формулы нужна запись КЕ
            return getLowerAndUpperValues(ci.getRecord());
        }
    }

    /**
     * Selects by parameter and indicator with no isActive filter, unlike the load in CITypeParam;
     * healthState must not be null.
     */
    public static EntityDTO getRecord(Integer ciTypeParamId, CITypeParamHealthState healthState)
    {
        return QueryUtils
                .select()
                .from(TABLE_NAME)
                .where("citypeparamid=:_ci_type_param_id and healthIndicator=:_h_indicator")
                .bind("_ci_type_param_id", ciTypeParamId)
                .bind("_h_indicator", healthState.getName())
                .getRecord();
    }

}
