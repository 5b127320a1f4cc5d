/*
 * Defines how the values of a downstream parameter are folded into one factor value, and each
 * constant overrides calculateValue with its own aggregate. For the values 2, 4 and 6, SUM gives
 * 12, AVG 4, MAX 6, MIN 2, MULTIPLE 48 and COUNT 3. CURRENT_CI_PARAM_VALUE refuses the call.
 */
package ru.ip.server.module.cms.model;

import java.util.List;

import ru.ip.server.utils.CommonUtils;

public enum ParamLineCalculationType
{
    /**
     * Сумма (SUM) по нижеисходному параметру
     */
    SUM
            {
                @Override
                public Double calculateValue(List<Double> values)
                {
                    // An empty list returns 0.0 without running the reduction.
                    if (CommonUtils.isEmpty(values))
                    {
                        return 0.0;
                    }
                    return values.stream().reduce(0.0, Double::sum);
                }
            },
    /**
     * Среднее (AVG) по нижеисходному параметру
     */
    AVG
            {
                @Override
                public Double calculateValue(List<Double> values)
                {
                    if (CommonUtils.isEmpty(values))
                    {
                        return 0.0;
                    }
                    // Reuses SUM and divides by the element count; the empty check above keeps the
                    // divisor from being zero.
                    return SUM.calculateValue(values) / CommonUtils.size(values);
                }
            },
    /**
     * Максимум (MAX) по нижеисходному параметру
     */
    MAX
            {
                @Override
                public Double calculateValue(List<Double> values)
                {
                    if (CommonUtils.isEmpty(values))
                    {
                        return 0.0;
                    }
                    // get() cannot fail here, because the empty case has already returned.
                    return values.stream().max(Double::compare).get();
                }
            },
    /**
     * Минимум (MIN) по нижеисходному параметру
     */
    MIN
            {
                @Override
                public Double calculateValue(List<Double> values)
                {
                    if (CommonUtils.isEmpty(values))
                    {
                        return 0.0;
                    }
                    return values.stream().min(Double::compare).get();
                }
            },
    /**
     * Произведение (mult)
     */
    MULTIPLE
            {
                @Override
                public Double calculateValue(List<Double> values)
                {
                    if (CommonUtils.isEmpty(values))
                    {
                        // Empty input returns 0.0, not the reduce seed of 1.0.
                        return 0.0;
                    }
                    return values.stream().reduce(1.0, (res, v) -> res * v);
                }
            },
    /**
     * Количество (count)
     *
     * Это "количество" используется как значение фактора в дальнейшем расчете.
     */
    COUNT
            {
                @Override
                public Double calculateValue(List<Double> values)
                {
                    // Counts the elements whatever their values, and that count becomes the factor
                    // value; no empty check is needed, since an empty list simply gives 0.0.
                    return 1.0 * CommonUtils.size(values);
                }
            },
    /**
     * Текущее значение параметра; через этот метод не рассчитывается
     */
    CURRENT_CI_PARAM_VALUE
            {
                @Override
                public Double calculateValue(List<Double> values)
                {
                    // Every call fails, so callers must handle this type before reaching
                    // calculateValue.
                    throw new IllegalStateException("Illegal Call Exception");
                }
            };
    /**
     * Рассчитать новое значение.
     *
     * @param values Лист известных значений для расчета.
     * @return рассчитанное значение.
     */
    public abstract Double calculateValue(List<Double> values);
}
