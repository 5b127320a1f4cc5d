/*
 * Checks the min_value and max_value settings of a FIELDFORMAT record according to the record's
 * widget type. validate first confirms that the record is non-empty and comes from the FIELDFORMAT
 * table. It then picks the constant whose widget type matches the record's widgetType and runs
 * that constant's two checks in order. validateFieldsValueType makes sure each filled bound can be
 * read as the right kind of value. validateFieldsValues, once both bounds are filled, rejects
 * equal bounds and a min above the max. Every failure is a LocalizedValidationException built from
 * a LocalizationKey constant, with field labels taken from the cached FIELDFORMAT entity
 * description.
 */
package ru.ip.server.logic.fieldformat;

import static java.lang.Boolean.FALSE;
import static ru.ip.server.logic.fieldformat.MinMAxFieldFormatValidatorEnum.LocalizationKey.INVALID_FIELD_VALUE;
import static ru.ip.server.logic.fieldformat.MinMAxFieldFormatValidatorEnum.LocalizationKey.MIN_IS_BIGGER_THAN_MAX;
import static ru.ip.server.logic.fieldformat.MinMAxFieldFormatValidatorEnum.LocalizationKey.NOT_ALLOWED_ENTITY_TYPE;
import static ru.ip.server.logic.fieldformat.MinMAxFieldFormatValidatorEnum.LocalizationKey.RECORD_IS_EMPTY;
import static ru.ip.server.logic.fieldformat.MinMAxFieldFormatValidatorEnum.LocalizationKey.VALUES_ARE_THE_SAME;

import java.util.Arrays;
import java.util.Objects;

import org.joda.time.DateTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Each constant holds the two checks for one widget type, and validate is the only public member
 * that reaches them.
 */
public enum MinMAxFieldFormatValidatorEnum {

    /**
     * Bound to URL, but validate also falls back to it for any widget type that no other constant
     * claims. For all those records both checks do nothing, so any bounds pass.
     */
    DEFAULT(WidgetType.URL) {
        @Override
        protected void validateFieldsValueType(EntityDTO record) {
        }

        @Override
        protected void validateFieldsValues(EntityDTO record) {
        }
    },


    NUMBER(WidgetType.NUMBER) {
        @Override
        protected void validateFieldsValueType(EntityDTO record) {
            // A bound fails when it is filled and either CastUtils check reports FALSE.
            // FALSE.equals is false for a null result, so only an explicit false rejects the
            // value. Min is checked before max, so when both bounds are bad the message names
            // min_value.
            if (isMinValuesExists(record)
                    && (FALSE.equals(CastUtils.isNumberContent(getMinValue(record)))
                    || FALSE.equals(CastUtils.isInteger(getMinValue(record))))) {
                EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
                throw new LocalizedValidationException(INVALID_FIELD_VALUE,
                        record.getAsString("fieldType"),
                        getMinValue(record),
                        fieldFormatEntityDescription.getEntityField("min_value").getDisplayName(),
                        record.getKeyValue());
            }

            if (isMaxValuesExists(record)
                    && (FALSE.equals(CastUtils.isNumberContent(getMaxValue(record)))
                    || FALSE.equals(CastUtils.isInteger(getMaxValue(record))))) {
                EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
                throw new LocalizedValidationException(INVALID_FIELD_VALUE,
                        record.getAsString("fieldType"),
                        getMaxValue(record),
                        fieldFormatEntityDescription.getEntityField("max_value").getDisplayName(),
                        record.getKeyValue());
            }
        }

        @Override
        protected void validateFieldsValues(EntityDTO record) {
            // Runs only when both bounds are filled. validate has already called
            // validateFieldsValueType, so both values have passed the integer check before
            // getIntegerValue converts them.
            if (FALSE.equals(isMinValuesExists(record))) {
                return;
            }

            if (FALSE.equals(isMaxValuesExists(record))) {
                return;
            }

            Integer minValue = CastUtils.getIntegerValue(getMinValue(record));
            Integer maxValue = CastUtils.getIntegerValue(getMaxValue(record));

            // Sameness is tested on the raw stored values before the typed comparison, so bounds
            // that isSame reports equal give VALUES_ARE_THE_SAME. The strict check cannot catch
            // equal values. Then, for min 10 and max 5, the test 10 > 5 is true and
            // MIN_IS_BIGGER_THAN_MAX is thrown, while min 5 and max 10 passes.
            validateMinMAxNumericIsSame(record, getMinValue(record), getMaxValue(record));
            validateNumericMinIsBigger(record, minValue > maxValue);
        }
    },

    DOUBLE(WidgetType.DOUBLE) {
        @Override
        protected void validateFieldsValueType(EntityDTO record) {
            // Unlike NUMBER, only the number-content check is applied and there is no integer
            // check. The FALSE.equals rule and the min-before-max order are the same.
            if (isMinValuesExists(record) && FALSE.equals(CastUtils.isNumberContent(getMinValue(record)))) {
                EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
                throw new LocalizedValidationException(INVALID_FIELD_VALUE,
                        record.getAsString("fieldType"),
                        getMinValue(record),
                        fieldFormatEntityDescription.getEntityField("min_value").getDisplayName(),
                        record.getKeyValue());
            }

            if (isMaxValuesExists(record) && FALSE.equals(CastUtils.isNumberContent(getMaxValue(record)))) {
                EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
                throw new LocalizedValidationException(INVALID_FIELD_VALUE,
                        record.getAsString("fieldType"),
                        getMaxValue(record),
                        fieldFormatEntityDescription.getEntityField("max_value").getDisplayName(),
                        record.getKeyValue());
            }
        }

        @Override
        protected void validateFieldsValues(EntityDTO record) {

            if (FALSE.equals(isMinValuesExists(record))) {
                return;
            }

            if (FALSE.equals(isMaxValuesExists(record))) {
                return;
            }

            Double minValue = CastUtils.getDoubleValue(getMinValue(record));
            Double maxValue = CastUtils.getDoubleValue(getMaxValue(record));

            // Same order as NUMBER, with the strict comparison done on Double values. For parsed
            // bounds 2.5 and 1.0, the test 2.5 > 1.0 is true and the record is rejected.
            validateMinMAxNumericIsSame(record, getMinValue(record), getMaxValue(record));
            validateNumericMinIsBigger(record, minValue > maxValue);
        }
    },

    DATETIME(WidgetType.DATE_TIME) {
        @Override
        protected void validateFieldsValueType(EntityDTO record) {
            // Each bound is checked on its own, so one filled bound is still parsed even when the
            // other is empty.
            validateValue(record, "min_value");
            validateValue(record, "max_value");
        }

        @Override
        protected void validateFieldsValues(EntityDTO record) {
            if (FALSE.equals(isMinValuesExists(record))) {
                return;
            }

            if (FALSE.equals(isMaxValuesExists(record))) {
                return;
            }

            DateTime minDateTime = CastUtils.getDateTime(getMinValue(record));
            DateTime maxDateTime = CastUtils.getDateTime(getMaxValue(record));

            // Both bounds already passed validateValue before this point. The message values are
            // converted with CastUtils.toType to the record's fieldType. That fieldType must name
            // a SystemDataType constant, or Enum.valueOf throws IllegalArgumentException.
            if (CommonUtils.isSame(maxDateTime, minDateTime)) {
                EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
                throw new LocalizedValidationException(VALUES_ARE_THE_SAME,
                        CastUtils.toType(getMinValue(record), SystemDataType.valueOf(record.getAsString("fieldType"))),
                        fieldFormatEntityDescription.getEntityField("min_value").getDisplayName(),
                        CastUtils.toType(getMaxValue(record), SystemDataType.valueOf(record.getAsString("fieldType"))),
                        fieldFormatEntityDescription.getEntityField("max_value").getDisplayName(),
                        record.getKeyValue());
            }

            // Checked after sameness, so equal instants report VALUES_ARE_THE_SAME and only a min
            // strictly later than max reaches this error.
            if (minDateTime.isAfter(maxDateTime)) {
                EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
                throw new LocalizedValidationException(MIN_IS_BIGGER_THAN_MAX,
                        CastUtils.toType(getMinValue(record), SystemDataType.valueOf(record.getAsString("fieldType"))),
                        fieldFormatEntityDescription.getEntityField("min_value").getDisplayName(),
                        CastUtils.toType(getMaxValue(record), SystemDataType.valueOf(record.getAsString("fieldType"))),
                        fieldFormatEntityDescription.getEntityField("max_value").getDisplayName(),
                        record.getKeyValue());
            }
        }

        // Empty fields are skipped. Any exception from getDateTime, of whatever kind, is turned
        // into INVALID_FIELD_VALUE for that field.
        private void validateValue(EntityDTO record, String fieldName)  {

            if (record.isFieldEmpty(fieldName)) {
                return;
            }

            try {
                CastUtils.getDateTime(record.get(fieldName));
            } catch (Exception e) {
                throwInvalidDateValueException(record, fieldName);
            }

        }

        // Unlike the numeric messages, the rejected value is passed in its string form, and the
        // label comes from the field name given.
        private void throwInvalidDateValueException(EntityDTO record, String fieldName) {
            throw new LocalizedValidationException(INVALID_FIELD_VALUE,
                    record.getAsString("fieldType"),
                    record.getAsString(fieldName),
                    getFieldFormatEntityDescription().getEntityField(fieldName).getDisplayName(),
                    record.getKeyValue());
        }
    },

    /**
     * Delegates both checks to DATETIME, so date bounds are parsed with the same getDateTime call
     * and compared as DateTime instants.
     */
    DATE(WidgetType.DATE) {
        @Override
        protected void validateFieldsValueType(EntityDTO record) {
            DATETIME.validateFieldsValueType(record);
        }

        @Override
        protected void validateFieldsValues(EntityDTO record) {
            DATETIME.validateFieldsValues(record);
        }
    },

    /**
     * Delegates in the same way, so a change to DATETIME's checks affects DATETIME, DATE and TIME
     * alike.
     */
    TIME(WidgetType.TIME) {
        @Override
        protected void validateFieldsValueType(EntityDTO record) {
            DATETIME.validateFieldsValueType(record);
        }

        @Override
        protected void validateFieldsValues(EntityDTO record) {
            DATETIME.validateFieldsValues(record);
        }
    };

    /**
     * Key that validate uses to choose the constant for a record.
     */
    private final WidgetType widgetType;

    MinMAxFieldFormatValidatorEnum(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public static void validate(EntityDTO record) {
        validateEntityType(record);
        WidgetType fromEntityWidgetType = WidgetType.fromString(record.getAsString("widgetType"));

        // Constants are scanned in declaration order and the first one with an equal widget type
        // is taken. With no match DEFAULT is used, so a widget type without its own constant is
        // accepted unchecked.
        MinMAxFieldFormatValidatorEnum validator = Arrays.stream(MinMAxFieldFormatValidatorEnum.values())
                .filter(v -> v.widgetType.equals(fromEntityWidgetType))
                .findFirst()
                .orElse(DEFAULT);

        // Type checks run first so that validateFieldsValues can convert bounds without handling
        // unparseable text.
        validator.validateFieldsValueType(record);
        validator.validateFieldsValues(record);
    }

    protected abstract void validateFieldsValueType(EntityDTO record);

    protected abstract void validateFieldsValues(EntityDTO record);

    /**
     * The emptiness check comes first. The table name is compared ignoring case, so "fieldformat"
     * is accepted, while a null name fails.
     */
    private static void validateEntityType(EntityDTO record) {
        if (CommonUtils.isEmpty(record)) {
            throw new LocalizedValidationException(RECORD_IS_EMPTY, MinMAxFieldFormatValidatorEnum.class.getSimpleName());
        }
        if (Objects.isNull(record.getTableName())
                || FALSE.equals(record.getTableName().equalsIgnoreCase("FIELDFORMAT"))) {
            throw new LocalizedValidationException(NOT_ALLOWED_ENTITY_TYPE,
                    MinMAxFieldFormatValidatorEnum.class.getSimpleName(),
                    record.getTableName());
        }
    }


    /**
     * Fetched from the CacheManager singleton only when a message needs a field's display name, so
     * a record that passes never touches the cache here.
     */
    private static EntityDescription getFieldFormatEntityDescription() {
        return CacheManager.getInstance().getEntityDescription("FIELDFORMAT");
    }

    /**
     * True only when isFieldEmpty reports false.
     */
    private static boolean isMinValuesExists(EntityDTO record) {
        return FALSE.equals(record.isFieldEmpty("min_value"));
    }

    private static boolean isMaxValuesExists(EntityDTO record) {
        return FALSE.equals(record.isFieldEmpty("max_value"));
    }

    private static Object getMinValue(EntityDTO record) {
        return record.get("min_value");
    }

    private static Object getMaxValue(EntityDTO record) {
        return record.get("max_value");
    }

    /**
     * Compares the values exactly as stored, not parsed. The message carries min value, min label,
     * max value, max label and record key, in that order.
     */
    private static void validateMinMAxNumericIsSame(EntityDTO record,
                                                   Object minValue,
                                                   Object maxValue) {
        if (CommonUtils.isSame(minValue, maxValue)) {
            EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
            throw new LocalizedValidationException(VALUES_ARE_THE_SAME,
                    getMinValue(record),
                    fieldFormatEntityDescription.getEntityField("min_value").getDisplayName(),
                    getMaxValue(record),
                    fieldFormatEntityDescription.getEntityField("max_value").getDisplayName(),
                    record.getKeyValue());
        }
    }

    /**
     * Receives the result of the caller's typed comparison, so one message path serves both
     * Integer and Double bounds.
     */
    private static void validateNumericMinIsBigger(EntityDTO record, boolean isBigger) {
        if (isBigger) {
            EntityDescription fieldFormatEntityDescription = getFieldFormatEntityDescription();
            throw new LocalizedValidationException(MIN_IS_BIGGER_THAN_MAX,
                    getMinValue(record),
                    fieldFormatEntityDescription.getEntityField("min_value").getDisplayName(),
                    getMaxValue(record),
                    fieldFormatEntityDescription.getEntityField("max_value").getDisplayName(),
                    record.getKeyValue());
        }
    }

    /**
     * Message keys passed as the first argument of LocalizedValidationException.
     */
    public static final class LocalizationKey {

        public static final String RECORD_IS_EMPTY = "MinMAxFieldFormatValidatorEnum.recordIsEmpty";
        public static final String NOT_ALLOWED_ENTITY_TYPE = "MinMAxFieldFormatValidatorEnum.notAllowedEntityType";

        /**
         * Followed by fieldType, the rejected value, the bound's display name and the record key.
         */
        public static final String INVALID_FIELD_VALUE = "MinMAxFieldFormatValidatorEnum.invalidValueInField";
        public static final String VALUES_ARE_THE_SAME = "MinMAxFieldFormatValidatorEnum.valuesAreTheSame";
        public static final String MIN_IS_BIGGER_THAN_MAX = "MinMAxFieldFormatValidatorEnum.minIsBiggerThanMax";
    }
}
