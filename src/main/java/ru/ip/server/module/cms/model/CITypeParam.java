/*
 * Holds one configured parameter of a configuration item type. It is read once from an EntityDTO
 * record and is mostly immutable after that. The constructor first resolves the data type, from
 * the linked field format or else from the record's own fieldType, and uses that type to convert
 * the norm and default values. It then queries the active calculation lines and health ranges
 * bound to this parameter's id and keeps them in two lists. Those ranges serve lookups by health
 * state and the check of whether higher values are healthier, which needs both an OK and an ERROR
 * range.
 */
package ru.ip.server.module.cms.model;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.module.cms.ParamCalculationType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/*
 * Параметр типа КЕ.
 */
public class CITypeParam
{
    public static final String CI_TYPE_PARAM = "citypeparams";

    private final Integer id;
    private final String displayName;
    private final String paramName;
    private final String shortName;
    private final Integer ciTypeId;
    private final ParamCalculationType calculationType;
    private final String calculation;
    private final SystemDataType fieldType;
    private final Integer fieldFormatId;
    private final Object normMinValue;
    private final Object normMaxValue;
    private final Object defaultValue;
    private final Integer sortOrder;
    private final Boolean skipVisualization;

    /**
     * Ед. измерения
     */
    private final Integer measureUnitId;

    //свойства вычисляемого параметра, заполняются только для типа расчета DEFECTS
    private ParamLineCalculationType defectCalculationType;
    /**
     * These two fields are not final because only the DEFECTS branch of the constructor assigns
     * them; for every other calculation type they stay null.
     */
    private String defectType;

    /**
     * Filled by the constructor from active rows whose upcitypeparam equals this parameter's id;
     * it stays empty when there are none.
     */
    private final List<CITypeParamCalcLine> paramCalcLines = new ArrayList<>();

    /**
     * Список диапазонов значений параметра, при которых он приобретает тот или иной индикатор здоровья в Хранилище мониторинга
     */
    private final List<CITypeParamHealthRange> healthRangeList = new ArrayList<>();

    /**
     * Every construction runs two database queries, so building many instances means many round
     * trips. Throws ValidationException when the record has neither a value format nor a field
     * type.
     */
    public CITypeParam(EntityDTO ciTypeParamDTO)
    {
        this.id = ciTypeParamDTO.getId();
        this.displayName = ciTypeParamDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        this.paramName = CommonUtils.toSystemCase(ciTypeParamDTO.getAsString("paramName"));
        this.shortName = ciTypeParamDTO.getShortName();
        this.ciTypeId = ciTypeParamDTO.getAsInteger("ciType");
        this.calculationType = ParamCalculationType.fromString(ciTypeParamDTO.getAsString("calculationType"));
        this.calculation = ciTypeParamDTO.getAsString("calculation");
        fieldFormatId = ciTypeParamDTO.getAsInteger("value_format");
        // A value format takes precedence: when one is set, its system data type wins and the
        // record's fieldType field is not read.
        if (fieldFormatId != null)
        {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
            this.fieldType = fieldFormat.getSystemDataType();
        }
        else if (!ciTypeParamDTO.isFieldEmpty("fieldType"))
        {
            this.fieldType = SystemDataType.fromString(ciTypeParamDTO.getAsString("fieldType"));
        }
        else
        {
            throw new ValidationException("Для параметра КЕ " + id + " не задан тип данных");
        }
        // These conversions must come after the type resolution above, because each raw value is
        // cast by CastUtils to fieldType; an INTEGER parameter gets its norms and default
        // converted for that type.
        this.normMinValue = CastUtils.toType(ciTypeParamDTO.get("normMinValue"),fieldType);
        this.normMaxValue = CastUtils.toType(ciTypeParamDTO.get("normMaxValue"),fieldType);
        this.defaultValue = CastUtils.toType(ciTypeParamDTO.get("defaultValue"),fieldType);
        // A missing sortOrder is given 0 through nullSub, and a missing skipVisualization is read
        // as false.
        this.sortOrder = CommonUtils.nullSub(ciTypeParamDTO.getAsInteger("sortOrder"), 0);
        this.skipVisualization = ciTypeParamDTO.getAsBooleanNullSub("skipVisualization", false);
        this.measureUnitId = ciTypeParamDTO.getAsInteger("unitOfMeasure");
        if (ParamCalculationType.DEFECTS == calculationType)
        {
            this.defectCalculationType = CommonUtils.searchEnumItemByName(ParamLineCalculationType.class, ciTypeParamDTO.getAsString("defect_calculation_type"));
            this.defectType = ciTypeParamDTO.getAsString("defect_type");
        }

        //получаем все факторы параметра
        List<EntityDTO> calcLinesDTO = QueryUtils.select().from(CITypeParamCalcLine.TABLE_NAME)
                .where("upcitypeparam=:_p_ci_type and isActive=1")
                .bind("_p_ci_type", id)
                .getRecordList();
        // Lines are added in the order the query returns them; the query asks for no ordering.
        calcLinesDTO.forEach(e -> paramCalcLines.add(new CITypeParamCalcLine(e)));

        //получаем все значения индикаторов здоровья для параметра
        List<EntityDTO> healthRangesDTO = QueryUtils.select().from(CITypeParamHealthRange.TABLE_NAME)
                .where("citypeparamid=:_p_ci_type and isActive=1")
                .bind("_p_ci_type", id)
                .getRecordList();
        // getHealthRange and isOkValueIncreasing read only this list, so ranges changed in the
        // database later are not seen until a new instance is built.
        healthRangesDTO.forEach(e -> healthRangeList.add(new CITypeParamHealthRange(e)));

    }

    public Integer getId()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getParamName()
    {
        return paramName;
    }

    public String getShortName()
    {
        return shortName;
    }

    public Integer getCiTypeId()
    {
        return ciTypeId;
    }

    public ParamCalculationType getCalculationType()
    {
        return calculationType;
    }

    public String getCalculation()
    {
        return calculation;
    }

    public Object getNormMinValue()
    {
        return normMinValue;
    }

    public Object getNormMaxValue()
    {
        return normMaxValue;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public SystemDataType getFieldType()
    {
        return fieldType;
    }

    public Integer getFieldFormatId()
    {
        return fieldFormatId;
    }

    public Integer getSortOrder()
    {
        return sortOrder;
    }

    public Boolean getSkipVisualization()
    {
        return skipVisualization;
    }

    public Integer getMeasureUnitId()
    {
        return measureUnitId;
    }

    public ParamLineCalculationType getDefectCalculationType()
    {
        return defectCalculationType;
    }

    public String getDefectType()
    {
        return defectType;
    }

    /**
     * MANUAL is the only calculation type treated as not calculable here.
     */
    public boolean isCalculable()
    {
        return calculationType != ParamCalculationType.MANUAL;
    }

    public List<CITypeParamCalcLine> getParamCalcLines()
    {
        return paramCalcLines;
    }

    public List<CITypeParamHealthRange> getHealthRangeList()
    {
        return healthRangeList;
    }

    /**
     * Returns the first range in load order with the given state, or null when none matches; enum
     * constants can safely be compared with ==.
     */
    public CITypeParamHealthRange getHealthRange(CITypeParamHealthState healthState)
    {
        return healthRangeList.stream().filter(healthRange -> healthRange.getHealthIndicator() == healthState)
                .findFirst().orElse(null);
    }

    /**
     * Tells whether healthy values lie above failing ones by comparing the OK range's lower bound
     * with the ERROR range's upper bound. For example, OK lower 80 with ERROR upper 50 gives true,
     * while OK lower 10 with ERROR upper 50 gives false.
     */
    public Boolean isOkValueIncreasing()
    {
        CITypeParamHealthRange okHealthRange = null;
        CITypeParamHealthRange errorHealthRange = null;

        // When several ranges share a state, the last one in the list wins here, whereas
        // getHealthRange takes the first.
        for (CITypeParamHealthRange healthRange : getHealthRangeList())
        {
            if (CITypeParamHealthState.OK == healthRange.getHealthIndicator())
            {
                okHealthRange = healthRange;
            }
            else if (CITypeParamHealthState.ERROR == healthRange.getHealthIndicator())
            {
                errorHealthRange = healthRange;
            }
        }

        if (okHealthRange == null || errorHealthRange == null)
        {
            throw new ValidationException("Показатели здоровья "
                    + CITypeParamHealthState.OK + " и/или " + CITypeParamHealthState.ERROR
                    + " параметра КЕ " + getId() + " не определены " +
                    "(см. секцию 'Показатель здоровья Параметра типа КЕ' в настройках параметра КЕ).");
        }

        // A missing bound on either side yields false rather than an exception, so an open-ended
        // range reads as not increasing.
        if (okHealthRange.getLowerValue() == null || errorHealthRange.getUpperValue() == null)
        {
            return false;
        }
        // Equal bounds count as increasing; for example, 50 and 50 give true.
        return okHealthRange.getLowerValue() >= errorHealthRange.getUpperValue();
    }
}
