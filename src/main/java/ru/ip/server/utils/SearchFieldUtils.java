/*
 * Creates DisplaySearchField rows, the search filters of a display setting, either from explicit
 * values or copied from entity field definitions. Every creator first checks whether the display
 * setting already has a search field with that name, so a repeated call adds nothing. When no
 * display setting id is given, the LIST-view display setting of the field's entity type is found
 * through SystemUtils.
 */
package ru.ip.server.utils;

import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;

public class SearchFieldUtils {

    private SearchFieldUtils() {
    }

    private static final Log log = Log.getLogger(SearchFieldUtils.class.getName());

    /**
     * Inserts a search field from the given values. It is always required, visible and not an
     * array, with the default sort order. No check is made for a null display setting id.
     */
    public static void createSearchField(Integer displaySettingsId, String fieldName, String displayName, Integer fieldFormatId) {
        if (isSearchFieldExist(displaySettingsId, fieldName)) {
            return;
        }

        EntityDTO searchField = new EntityDTO("DisplaySearchField");
        searchField.set("displaySettingsId", displaySettingsId);
        searchField.set("fieldName", fieldName);
        searchField.set("displayName", displayName);
        searchField.set("fieldFormatId", fieldFormatId);
        searchField.set("isRequired", true);
        searchField.set("isArray", false);
        searchField.set("isVisible", true);
        searchField.set("sortOrder", SearchField.DEFAULT_SORT_ORDER);
        searchField.doInsert();

    }

    /**
     * Creates one search field for each active, searchable field of the entity type. A null
     * display setting creates nothing. Any exception is logged and swallowed, and fields created
     * before the failure stay in place.
     */
    public static void createSearchFieldsByEntityType(Integer entityTypeId, Integer displaySettingsId) {
        try {
            if (displaySettingsId != null) {
                List<EntityDTO> sfList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("isActive=1 and isSearchable=1 and entityTypeId=" + entityTypeId).getRecordList();

                for (EntityDTO sf : sfList) {
                    createSearchFieldByEntityField(sf, displaySettingsId);
                }
            }

        } catch (Exception e) {
            log.error("Failed to create DisplaySearchFields for entityTypeId=" + entityTypeId, e);
        }
    }

    /**
     * Uses the type's LIST display setting. If the type has none, the overload it calls does
     * nothing.
     */
    public static void createSearchFieldsByEntityType(Integer entityTypeId) {
        createSearchFieldsByEntityType(entityTypeId, SystemUtils.getDisplaySettingsIdByEntityTypeId(entityTypeId, ViewType.LIST));
    }

    /**
     * Passes null, so the display setting is resolved from the field's own entity type.
     */
    public static void createSearchFieldByEntityField(EntityDTO entityField) {
        createSearchFieldByEntityField(entityField, null);
    }

    /**
     * Copies one entity field definition into a search field. The display setting falls back to
     * the field type's LIST display setting, and the method returns early if none exists or the
     * name is already present.
     */
    public static void createSearchFieldByEntityField(EntityDTO entityField, Integer displaySettingsId) {
        String fieldName = entityField.getAsString("fieldName");
        if (displaySettingsId == null) {
            displaySettingsId = SystemUtils.getDisplaySettingsIdByEntityTypeId(entityField.getAsInteger("entityTypeId"), ViewType.LIST);
        }

        if (displaySettingsId == null) {
            log.warn("createSearchFieldByEntityField: displaySettingsId is NULL");
            return;
        }

        if (isSearchFieldExist(displaySettingsId, fieldName)) {
            return;
        }

        EntityDTO searchField = new EntityDTO("DisplaySearchField");
        searchField.set("displaySettingsId", displaySettingsId);
        searchField.set("fieldName", entityField.get("fieldName"));
        searchField.set("displayName", entityField.get("displayName"));
        // searchFieldFormatId is passed to CommonUtils.emptySub first, with fieldFormatId as its
        // substitute.
        searchField.set("fieldFormatId", CommonUtils.emptySub(entityField.getAsInteger("searchFieldFormatId"), entityField.getAsInteger("fieldFormatId")));
        searchField.set("defaultValue", entityField.get("defaultValue"));
        searchField.set("fieldType", entityField.get("fieldType"));
        // Null flags become false here. createSearchField instead always sets isRequired to true.
        searchField.set("isRequired", entityField.getAsBooleanNullSub("isRequired", false));
        searchField.set("isVisible", entityField.getAsBooleanNullSub("isVisible", false));
        searchField.set("isArray", entityField.getAsBooleanNullSub("isArray", false));
        searchField.set("defaultValueCalculation", entityField.getAsString("defaultValueCalculation"));
        searchField.set("sortOrder", SearchField.DEFAULT_SORT_ORDER);
        searchField.doInsert();
    }

    /**
     * Matches on both the display setting and the field name. Any count above zero counts as
     * existing.
     */
    private static boolean isSearchFieldExist(Integer displaySettingsId, String fieldName) {
        return QueryUtils.select().
                from("DisplaySearchField").
                where("displaySettingsId=:_ds_id and fieldName=:_f_name").
                bind("_ds_id", displaySettingsId).
                bind("_f_name", fieldName).
                getCount() > 0;
    }
}
