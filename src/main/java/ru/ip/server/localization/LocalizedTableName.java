/*
 * Lists the table names that group localized entries. Each constant stores its text after
 * CommonUtils.toSystemCase, and getName exposes that stored text for keys and queries.
 */
package ru.ip.server.localization;

import ru.ip.server.utils.CommonUtils;

public enum LocalizedTableName {
    BUTTON("button"),
    ENTITY_TYPE("ENTITYTYPE"),
    ENTITY_FIELD("ENTITYFIELD"),
    ENTITY_FIELD_TOOLTIP("ENTITYFIELD_tooltip"),
    SEARCH_FIELD("DisplaySearchField"),
    DASHBOARD_FIELD("DASHBOARDFIELD"),
    MENU("MENU"),
    FIELD_FORMAT("FIELDFORMAT"),
    WEB_STATIC("_web_client"),
    SYSTEM_MESSAGE("_server_message"),
    DISPLAY_FORM_WIDGET_LABEL("_display_form_widget_label"),
    DISPLAY_FORM_SECTION_LABEL("_display_form_section_label"),
    ;

    private final String name;

    LocalizedTableName(String inpName) {
        this.name = CommonUtils.toSystemCase(inpName);
    }

    public String getName() {
        return name;
    }

    /**
     * Подбор LocalizedTableName из текста
     *
     * @param text - имя таблицы (без учёта регистра)
     * @return LocalizedTableName или null
     */
    public static LocalizedTableName fromString(String text) {
        // Null or empty text gives null, while text matching no constant throws
        // IllegalArgumentException. Matching ignores case against the stored name.
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (LocalizedTableName item : LocalizedTableName.values()) {
            if (text.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("LocalizedTableName with text " + text + " not found");
    }
}
