/*
 * Holds one factor line of a parameter formula: which downstream parameter feeds the upstream one,
 * how its values are combined, and with what weight. CITypeParam builds these from its query rows
 * through the package-private constructor.
 */
package ru.ip.server.module.cms.model;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * Строка формулы расчета параметра для
 * Хранилища мониторинга.
 * Фактор параметра
 *
 * Каждая строка так же являет собой связь "нижеисходные" CI_TYPE_PARAM -> "вышеисходные" CI_TYPE_PARAM.
 */
public class CITypeParamCalcLine
{

    public final static String TABLE_NAME = "citypeparamcalcline";

    private final Integer id;
    /**
     * Вышеисходный параметр. Равен параметру, который рассчитывается формулой.
     */
    private final Integer upCITypeParamId;

    /**
     * Нижеисходный параметр. Параметр, по которому строится расчет.
     */
    private final Integer downCITypParamId;

    private final ParamLineCalculationType calculationType;

    /**
     * Вес параметра.
     */
    private final Double weight;


    /**
     * The calculation type text is upper-cased before valueOf, so "sum" and "SUM" both map to SUM;
     * a name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    CITypeParamCalcLine(EntityDTO paramCalcLineDTO)
    {
        this.id = paramCalcLineDTO.getId();
        this.upCITypeParamId = paramCalcLineDTO.getAsInteger("upCiTypeParam");
        this.downCITypParamId = paramCalcLineDTO.getAsInteger("downCiParam");
        this.calculationType = ParamLineCalculationType.valueOf(CommonUtils.toUpperCase(paramCalcLineDTO.getAsString("calculationType")));
        // A missing paramWeight yields a weight of 1.0.
        this.weight = CommonUtils.nullSub(paramCalcLineDTO.getAsDouble("paramWeight"), 1.0);
    }

    public Integer getId()
    {
        return id;
    }

    public Integer getUpCITypeParamId()
    {
        return upCITypeParamId;
    }

    public Integer getDownCITypParamId()
    {
        return downCITypParamId;
    }

    public ParamLineCalculationType getCalculationType()
    {
        return calculationType;
    }

    public Double getWeight()
    {
        return weight;
    }

    @Override
    public String toString()
    {
        return "CITypeParamCalcLine{" +
                "id=" + id +
                ", upCITypeParamId=" + upCITypeParamId +
                ", downCITypParamId=" + downCITypParamId +
                ", calculationType=" + calculationType +
                ", weight=" + weight +
                '}';
    }
}
