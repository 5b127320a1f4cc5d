package ru.ip.server.module.cms.model;

/**
 * Вид задания границ диапазона значений параметра, при котором он приобретает тот или иной
 * индикатор в Хранилище мониторинга.
 * Неизвестное значение трактуется как CONSTANT.
 */
public enum CITypeParamHealthRangeType
{
    /**
     * Константы
     */
    CONSTANT,

    /**
     * Вычисление формулой
     */
    CALCULATION;

    /**
     * Matching ignores case, and null or unknown text yields CONSTANT instead of an error.
     */
    public static CITypeParamHealthRangeType fromString(String text)
    {
        for (CITypeParamHealthRangeType item : CITypeParamHealthRangeType.values())
        {
            if (item.name().equalsIgnoreCase(text))
            {
                return item;
            }
        }
        return CONSTANT;
    }

}
