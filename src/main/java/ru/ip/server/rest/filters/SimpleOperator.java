/*
 * Builds the right-hand side of SQL-like filter conditions for one field, given an operator code,
 * a raw value and the field's SystemDataType. Each constant supplies two forms: getRightPart
 * inlines the value as a literal, while getRightPartWithBinding emits a named placeholder and
 * returns the converted value in a Pair for the caller to bind. Operator codes arrive as text and
 * are resolved case-insensitively by fromString. The shared helpers check the value against the
 * data type, turn boolean text into 1 and 0, double single quotes and choose quoting by type. The
 * four null-check constants ignore the value, and EQ redirects to them when the value is itself
 * one of their codes.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Перечисление, содержащее операторы сравнения.
 */
public enum SimpleOperator {

    /**
     * Emits the null test whatever the value and type are, so validation is a no-op here; the
     * leading space lets the caller append the result directly after the field name.
     */
    ISNULL("isnull") {
        @Override
        public void validateParameters(Object value, SystemDataType dataType) {}

        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            return " is null";
        }

        /**
         * Имя для параметра не используется, значение всегда null.
         */
        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return Pair.of(" is null", null);
        }
    },
    ISNOTNULL("isnotnull") {
        @Override
        public void validateParameters(Object value, SystemDataType dataType) {

        }

        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            return " is not null";
        }

        /**
         * Имя для параметра не используется, значение всегда null.
         */
        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return Pair.of(" is not null", null);
        }
    },
    /**
     * Alias of ISNULL under the code is_null; both methods delegate to ISNULL, so the two codes
     * always produce identical output.
     */
    IS_NULL("is_null") {
        @Override
        public void validateParameters(Object value, SystemDataType dataType) {

        }

        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            return ISNULL.getRightPart(value, dataType);
        }

        /**
         * Имя для параметра не используется, значение всегда null.
         */
        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return ISNULL.getRightPartWithBinding(bindingName, value, dataType);
        }
    },
    /**
     * Alias of ISNOTNULL under the code not_null, delegating to it in the same way.
     */
    NOT_NULL("not_null") {
        @Override
        public void validateParameters(Object value, SystemDataType dataType) {

        }

        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            return ISNOTNULL.getRightPart(value, dataType);
        }

        /**
         * Имя для параметра не используется, значение всегда null.
         */
        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return ISNOTNULL.getRightPartWithBinding(bindingName, value, dataType);
        }
    },
    /**
     * EQ alone accepts the four null-check codes as a value, so a filter eq with value "isnull"
     * becomes " is null" instead of a comparison against that text; the other comparison operators
     * treat such a value as ordinary data.
     */
    EQ("eq") {
        @Override
        public void validateParameters(Object value, SystemDataType dataType) {
            // Keyword values skip the base check, which would otherwise try to convert the keyword
            // text to dataType and judge it by the result.
            if (ISNOTNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || NOT_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))
                    || ISNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || IS_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))) {
                return;
            }
            super.validateParameters(value, dataType);
        }

        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            // Keywords are matched case-insensitively against both spellings of each null check,
            // so "IsNotNull" and "NOT_NULL" both give " is not null".
            if (ISNOTNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || NOT_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))) {
                return ISNOTNULL.getRightPart(value, dataType);
            }
            // todo: возможно согласование типов value и fieldType
            if (ISNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || IS_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))) {
                return ISNULL.getRightPart(value, dataType);
            }
            // Reached only for non-keyword values, so a null value fails here with
            // IllegalArgumentException. Example: value "it's" on a STRING field gives "='it''s'",
            // and value "true" on a BOOLEAN field gives "=1" with no quotes.
            validateParameters(value, dataType);
            return buildRightPart("=", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            // Unlike getRightPart, a value whose string form is null becomes " is null" here, and
            // validateParameters is not called, so a non-keyword value goes straight to
            // castToExpectedType.
            String sValue = CastUtils.getStringValue(value);
            if (Objects.isNull(sValue) || IS_NULL.getName().equalsIgnoreCase(sValue) || ISNULL.getName().equalsIgnoreCase(sValue)) {
                return ISNULL.getRightPartWithBinding(bindingName, value, dataType);
            }
            if (ISNOTNULL.getName().equalsIgnoreCase(sValue) || NOT_NULL.getName().equalsIgnoreCase(sValue)) {
                return ISNOTNULL.getRightPartWithBinding(bindingName, value, dataType);
            }

            // допустим только форма x = :FilterField, то есть в FilterField содержится значение
            return Pair.of("=:" + bindingName, castToExpectedType(value, dataType));
        }
    },
    /**
     * NEQ through LTE share one pattern: validate, then either inline the sign with a quoted
     * literal or emit the sign joined to ':' and the binding name. Example for GTE with binding
     * name p1 and value 5: the pair is (">=:p1", castToExpectedType(5, dataType)).
     */
    NEQ("neq") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            // There is no keyword handling here: a value of "isnull" is validated and compared as
            // data, and a null value throws IllegalArgumentException.
            validateParameters(value, dataType);
            return buildRightPart("<>", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of("<>:" + bindingName, castToExpectedType(value, dataType));
        }
    },
    GT("gt") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart(">", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of(">:" + bindingName, castToExpectedType(value, dataType));
        }
    },
    GTE("gte") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart(">=", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of(">=:" + bindingName, castToExpectedType(value, dataType));
        }
    },
    LT("lt") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            // Example: LT with value "b" on a STRING field yields "<'b'", which the caller
            // prefixes with the field name.
            validateParameters(value, dataType);
            return buildRightPart("<", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of("<:" + bindingName, castToExpectedType(value, dataType));
        }
    },
    LTE("lte") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart("<=", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of("<=:" + bindingName, castToExpectedType(value, dataType));
        }
    },
    /**
     * The four LIKE operators place % wildcards by position: contains on both sides, endswith
     * before the value, startswith after it.
     */
    CONTAINS("contains") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            // Example: value "ab" on a TEXT field gives " like '%ab%'"; the quote char comes from
            // getQuoteChar, so quoting follows the data type.
            return " like " + quoteChar + "%" + sValue + "%" + quoteChar;
        }

        /**
         * Контейнс поддерживается только для текстовых данных string и text
         */
        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            // The bound form accepts only STRING and TEXT and throws ServerException for any other
            // type, after validateParameters has already run.
            if (!Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                throw new ServerException("Невозможно построить like запрос по полю типа " + dataType);
            }
            // The value is bound as a plain string with wildcards added rather than passed through
            // castToExpectedType, and quotes are not doubled because it is returned for binding
            // instead of being inlined.
            return Pair.of(" like :" + bindingName, "%" + CastUtils.getStringValue(value) + "%");
        }
    },
    DOESNOTCONTAIN("doesnotcontain") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            // Same as CONTAINS but negated: value "x" on a STRING field gives " not like '%x%'".
            return " not like " + quoteChar + "%" + sValue + "%" + quoteChar;
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            if (!Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                throw new ServerException("Невозможно построить not like запрос по полю типа " + dataType);
            }
            return Pair.of(" not like :" + bindingName, "%" + CastUtils.getStringValue(value) + "%");
        }
    },
    ENDSWITH("endswith") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            // Example: value "son" on a STRING field gives " like '%son'".
            return " like " + quoteChar + "%" + sValue + quoteChar;
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            if (!Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                throw new ServerException("Невозможно построить not like запрос по полю типа " + dataType);
            }
            return Pair.of(" like :" + bindingName, "%" + CastUtils.getStringValue(value));
        }
    },
    STARTSWITH("startswith") {
        @Override
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            // Example: value "ab" on a STRING field gives " like 'ab%'".
            return " like " + quoteChar + sValue + "%" + quoteChar;
        }

        @Override
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            if (!Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                throw new ServerException("Невозможно построить like запрос по полю типа " + dataType);
            }
            return Pair.of(" like :" + bindingName, CastUtils.getStringValue(value) + "%");
        }
    }
    ;

    /**
     * Lowercase operator code used by fromString and by EQ's keyword checks; it differs from
     * name(), the constant identifier, which appears in validation messages.
     */
    @JsonProperty("name")
    private final String name;

    SimpleOperator(String name) {
        this.name = name;
    }

    public String  getName() {
        return name;
    }

    /**
     * Matches against the code, not the constant name, ignoring case: "GTE" and "gte" both give
     * GTE, and "not_null" gives NOT_NULL. Null, empty or unknown text yields null, so callers must
     * check the result.
     */
    public static SimpleOperator fromString(String text) {

        if ((text == null) || (text.isEmpty())) {
            return null;
        }

        for (SimpleOperator filterOperator : SimpleOperator.values()) {
            if (text.equalsIgnoreCase(filterOperator.name)) {
                return filterOperator;
            }
        }

        return null;
    }

    public String toJson() throws IOException {
        // A new ObjectMapper is created on each call, so no mapper state is shared between calls;
        // Jackson serialization errors surface as IOException.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(this);
    }

    // returns right part of condition with the value inlined, to be combined with left part - field name.
    // Quotation marks for date and string values are added automatically
    public abstract String getRightPart(Object value, SystemDataType dataType);

    // возвращает правую часть без значения - вместо него параметр ':param', сбрасываем наверх значение через возвращаемую пару
    public abstract Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType);

    /**
     * Base check used by the comparison and LIKE constants before building output: a null value is
     * rejected first, then the value is converted with CastUtils.toType, and a result that
     * CommonUtils.isEmpty reports as empty counts as a type mismatch. Both failures throw
     * IllegalArgumentException.
     */
    protected void validateParameters(Object value, SystemDataType dataType) {
        if (value == null) {
            throw new IllegalArgumentException("Filter value can't be null or empty");
        }

        if (CommonUtils.isEmpty(CastUtils.toType(value, dataType))) {
            // The message uses name(), for example GTE, rather than the lowercase code.
            throw new IllegalArgumentException("Filter value '" + value + "' for operator '" + this.name() + "' doesn't match expected data type " + dataType);
        }
    }

    /**
     * Produces the value handed back for binding: BOOLEAN goes through getBooleanValue and then
     * getIntegerValue, while every other type is converted with toType.
     */
    public static Object castToExpectedType(Object value, SystemDataType type) {
        if (type == SystemDataType.BOOLEAN) {
            return CastUtils.getIntegerValue(CastUtils.getBooleanValue(value));
        } else {
            return CastUtils.toType(value, type);
        }
    }

    /**
     * Inline text form of the value: for BOOLEAN only the strings true and false, in any case,
     * become 1 and 0; any other BOOLEAN value falls through to the quote-doubling step unchanged.
     */
    protected String bringToStringValue(Object value, SystemDataType dataType) {
        String sValue = CastUtils.getStringValue(value);
        if (dataType == SystemDataType.BOOLEAN) {
            if ("true".equalsIgnoreCase(sValue)) {
                return "1";
            } else if ("false".equalsIgnoreCase(sValue)) {
                return "0";
            }
        }
        // single quotes are doubled so the value can't break out of the quoted literal
        return sValue == null ? null : sValue.replace("'", "''");
    }

    /**
     * Quoted types are STRING, TEXT, DATE, TIME and DATETIME; every other type, including BOOLEAN,
     * is inlined bare, which is why "true" on a BOOLEAN field ends up as =1.
     */
    protected String getQuoteChar(SystemDataType dataType) {
        if (dataType == SystemDataType.STRING || dataType == SystemDataType.DATE || dataType == SystemDataType.TIME || dataType == SystemDataType.DATETIME
                || dataType == SystemDataType.TEXT) {
            return "'";
        }
        return "";
    }

    /**
     * Joins with no spaces: sign ">=", value "a" and quote "'" give ">='a'"; the caller supplies
     * the field name and any space before it.
     */
    protected String buildRightPart(String sign, String sValue, String quoteChar) {
        return sign + quoteChar + sValue + quoteChar;
    }
}
