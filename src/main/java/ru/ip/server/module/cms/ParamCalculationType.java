/*
 * Calculation types for a CI parameter value, looked up from text without regard to case. The
 * aggregating constants take pairs with the value on the left and a weight on the right, and
 * return 0.0 for empty input. The other constants throw IllegalStateException, so callers must
 * compute those types some other way and never call calculateValue for them.
 */
package ru.ip.server.module.cms;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.utils.CommonUtils;

/**
 * Перечисление для свойства "Тип расчета значения" объекта "Параметр КЕ"
 * Содержит список типов и методы для их обработки
 */
public enum ParamCalculationType {

    /**
     * Divides the weighted sum by the number of pairs, not by total weight; e.g. (2,1),(4,3) gives
     * SUM 2+12=14, then 14/2=7.
     */
    AVG("AVG") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            if (CommonUtils.isEmpty(values)) {
                return 0.0;
            }
            return SUM.calculateValue(values) / CommonUtils.size(values);
        }
    },

    MAX("MAX") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            if (CommonUtils.isEmpty(values)) {
                return 0.0;
            }
            // MAX and MIN ignore the weights and compare only left values.
            return values.stream().map(i -> i.getLeft()).max(Double::compare).get();
        }
    },

    MIN("MIN") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            if (CommonUtils.isEmpty(values)) {
                return 0.0;
            }
            return values.stream().map(i -> i.getLeft()).min(Double::compare).get();
        }
    },

    SUM("SUM") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            if (CommonUtils.isEmpty(values)) {
                return 0.0;
            }
            // Weighted sum; e.g. (2,0.5),(4,1) gives 1+4=5.
            return values.stream().map(i -> i.getLeft() * i.getRight()).reduce(Double::sum).get();
        }
    },

    // Умножение параметров
    MULT("MULT") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            if (CommonUtils.isEmpty(values)) {
                return 0.0;
            }
            // Multiplies each value by its weight, then multiplies the results together starting
            // from 1; e.g. (2,1),(3,2) gives 2*6=12.
            return values.stream().map(i -> i.getLeft() * i.getRight()).reduce((double) 1, (res, v) -> res * v);
        }
    },

    // Обработка такая же, как у сложения (SUM)
    SUM_WITH_WEIGHT("SUM_WITH_WEIGHT") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            if (CommonUtils.isEmpty(values)) {
                return 0.0;
            }
            // Same computation as SUM.
            return values.stream().map(i -> i.getLeft() * i.getRight()).reduce(Double::sum).get();
        }
    },

    INC_MAX_PRIORITY("INC_MAX_PRIORITY") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            // Reads the constant's text from the enum field name.
            throw new IllegalStateException("Use special calculation for " + name + " calculation type");
        }
    },

    DEFECTS("DEFECTS") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            throw new IllegalStateException("Use special calculation for " + name + " calculation type");
        }
    },

    FORMULA("FORMULA") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            throw new IllegalStateException("Use special calculation for " + name + " calculation type");
        }
    },

    // расчет осуществляется вручную
    MANUAL("MANUAL") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            throw new IllegalStateException("Use special calculation for " + name + " calculation type");
        }
    },

    CI_PARAM_VALUE_RANGE("CI_PARAM_VALUE_RANGE") {
        public Double calculateValue(List<Pair<Double, Double>> values) {
            throw new IllegalStateException("Use special calculation for " + name + " calculation type");
        }
    };

    /**
     * Each constant passes text equal to its own identifier, and fromString matches against this
     * text.
     */
    final String name;
    ParamCalculationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Null text gives null and unmatched text throws IllegalArgumentException; e.g. "avg" returns
     * AVG.
     */
    public static ParamCalculationType fromString(String text) {
        if (text == null) {
            return null;
        }
        for (ParamCalculationType item : ParamCalculationType.values()) {
            if (text.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("No ParamCalculationType with text " + text + " found");
    }

    public abstract Double calculateValue(List<Pair<Double, Double>> values);

}
