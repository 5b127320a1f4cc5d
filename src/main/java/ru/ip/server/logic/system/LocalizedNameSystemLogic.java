/*
 * Validates localized-name rows and builds their keys; each row gives the text for one interface
 * object in one language. Before insert and update, beforeSave checks the required fields and
 * checks that the named object exists. It also puts web-static and system-message rows in the
 * system workspace and rebuilds shortName from the language, table, internal name and, for some
 * tables, the internal value. After an insert, or after an update that changes displayName,
 * resetCache drops the cached entry under that same key. For field formats it also drops the
 * format's cached texts. The public generateShortName overloads compute the same key for other
 * callers.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.localization.LocalizedTableName;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "localizedName")
public class LocalizedNameSystemLogic implements SystemLogicInterface {

    public static final String LOCALIZATION_FIELD = "localization";
    public static final String TABLE_NAME_FIELD = "tableName";
    public static final String INTERNAL_NAME_FIELD = "internalName";
    public static final String INTERNAL_VALUE_FIELD = "internalValue";


    /**
     * For these tables the internal value becomes part of the key, so several rows can share one
     * internal name, for example the list items of one field format.
     */
    public static final List<LocalizedTableName> SHORT_NAME_WITH_INTERNAL_VALUE_TABLE_NAMES = Arrays.asList(
            LocalizedTableName.FIELD_FORMAT,
            LocalizedTableName.DISPLAY_FORM_SECTION_LABEL,
            LocalizedTableName.DISPLAY_FORM_WIDGET_LABEL
    );

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Inserts and updates share one validation and key rebuild, so any shortName the caller
        // supplies is replaced.
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        resetCache(entityDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // The cache is cleared only when displayName changes. The key used is computed from the
        // updated record.
        if (!CommonUtils.isSame(entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME), oldEntityDTO.getAsString(FieldNameConstants.DISPLAY_NAME))) {
            resetCache(entityDTO);
        }
    }

    private void beforeSave(EntityDTO entityDTO) {
        LocalizedTableName localizedTableName = LocalizedTableName.fromString(entityDTO.getAsString(TABLE_NAME_FIELD));
        String localization = entityDTO.getAsString(LOCALIZATION_FIELD);
        String internalName = entityDTO.getAsString(INTERNAL_NAME_FIELD);
        String internalValue = entityDTO.getAsString(INTERNAL_VALUE_FIELD);

        // The required values are checked in this order: language, table, internal name. The first
        // missing one raises a ValidationException with its own message.
        if (CommonUtils.isEmpty(localization)) {
            throw new ValidationException("Укажите язык интерфейса");
        }
        if (CommonUtils.isEmpty(localizedTableName)) {
            throw new ValidationException("Укажите название объекта настройки");
        }
        if (CommonUtils.isEmpty(internalName)) {
            throw new ValidationException("Укажите системное имя объекта настройки");
        }
        // Field-format rows must also name the list value they translate, because that value
        // becomes part of their key.
        if (localizedTableName == LocalizedTableName.FIELD_FORMAT) {
            if (CommonUtils.isEmpty(internalValue)) {
                throw new ValidationException("Укажите значение для локализации элемента списка для формата поля");
            }
        }
        // These two kinds are not bound to a lookup object, so they are placed in the system
        // workspace and validateInternalName skips them.
        if (localizedTableName == LocalizedTableName.WEB_STATIC || localizedTableName == LocalizedTableName.SYSTEM_MESSAGE) {
            entityDTO.set(FieldNameConstants.WORKSPACE_ID, Constants.SYSTEM_WORKSPACE_ID);
        }
        // If the target object is missing, this throws before shortName is overwritten.
        validateInternalName(localizedTableName, internalName);
        entityDTO.set(FieldNameConstants.SHORT_NAME, generateShortName(localization, localizedTableName, internalName, internalValue));
    }


    public static String generateShortName(String localization, String tableName, String internalName) {
        return generateShortName(localization, tableName, internalName, null);
    }

    /**
     * Core key builder. It joins, with dots, the language, table name and internal name, then the
     * internal value with spaces turned into hyphens when that value is non-empty, and passes the
     * result through toSystemCase.
     */
    public static String generateShortName(String localization, String tableName, String internalName,
                                           String internalValue) {
        List<String> nameParts = Stream.of(localization, tableName, internalName).collect(Collectors.toList());
        // A null or empty value adds no part, so ("ru", "t", "x", "") and ("ru", "t", "x", null)
        // produce the same key.
        if (internalValue != null && !internalValue.isEmpty()) {
            nameParts.add(internalValue.replace(" ", "-"));
        }
        // For example, ("ru", "t", "x", "a b") joins to ru.t.x.a-b before toSystemCase is applied.
        return CommonUtils.toSystemCase(CommonUtils.join(nameParts, "."));
    }

    public static String generateShortName(String localization, LocalizedTableName tableName, String internalName,
                                            String internalValue) {
        // Tables outside SHORT_NAME_WITH_INTERNAL_VALUE_TABLE_NAMES drop the internal value, so
        // their rows with the same language and internal name share one key.
        if (SHORT_NAME_WITH_INTERNAL_VALUE_TABLE_NAMES.contains(tableName)) {
            return generateShortName(localization, tableName.getName(), internalName, internalValue);
        }
        return generateShortName(localization, tableName.getName(), internalName, null);
    }


    /**
     * Gives the same key as the four-argument form with no internal value, whatever the table.
     */
    public static String generateShortName(String localization, LocalizedTableName tableName,
                                           String internalName) {
        return generateShortName(localization, tableName.getName(), internalName, null);
    }

    /**
     * Checks that internalName is the shortName of an existing record. Web-static and
     * system-message names are not looked up.
     */
    private void validateInternalName(LocalizedTableName localizedTableName, String internalName) {
        if (Arrays.asList(LocalizedTableName.WEB_STATIC, LocalizedTableName.SYSTEM_MESSAGE)
                .contains(localizedTableName)) {
            return;
        }

        if (CommonUtils.isEmpty(internalName)) {
            throw new ValidationException("InternalName can't be null");
        }

        EntityDTO objectRecord;

        // Tooltips are looked up among ENTITYFIELD records, and section and widget labels among
        // Display records. All other tables are searched under their own name.
        if (localizedTableName == LocalizedTableName.ENTITY_FIELD_TOOLTIP) {
            objectRecord = QueryUtils.getRecordByShortName("ENTITYFIELD", internalName);

        } else if (localizedTableName == LocalizedTableName.DISPLAY_FORM_SECTION_LABEL
                || localizedTableName == LocalizedTableName.DISPLAY_FORM_WIDGET_LABEL) {
            objectRecord = QueryUtils.getRecordByShortName("Display", internalName);

        } else {
            objectRecord = QueryUtils.getRecordByShortName(localizedTableName.getName(), internalName);
        }


        // If no record matches, the save is rejected with a message naming the table and the
        // shortName that was not found.
        if (CommonUtils.isEmpty(objectRecord)) {
            throw new ValidationException(localizedTableName.getName() + " with shortName='" + internalName + "' not found.");
        }
    }

    private void resetCache(EntityDTO record) {
        // Rebuilds the key with the same generateShortName call that beforeSave uses, so the cache
        // entry removed belongs to this row.
        LocalizedTableName localizedTableName = LocalizedTableName.fromString(record.getAsString(TABLE_NAME_FIELD));
        String localization = record.getAsString(LOCALIZATION_FIELD);
        String internalName = record.getAsString(INTERNAL_NAME_FIELD);
        String internalValue = record.getAsString(INTERNAL_VALUE_FIELD);

        // Field formats also keep localized texts inside their cached format object, which is told
        // to drop its texts for this language.
        if (LocalizedTableName.FIELD_FORMAT == localizedTableName) {
            CacheManager.getInstance().getFieldFormat(internalName).resetLocalization(localization);
        }

        LocalizationService.getInstance().removeCache(
                generateShortName(localization, localizedTableName, internalName, internalValue)
        );
    }
}
