/*
 * Resolves user-facing labels and messages into the language of a localization, returning a
 * built-in default when localization is off, no translation exists or the lookup fails. Most
 * lookups turn a localization code, a LocalizedTableName and an internal name into a short name
 * via LocalizedNameSystemLogic and read it through the shared LocalizedNamesCache. System messages
 * take a template from SystemLocalizationHolder, which a database entry can override. Web-client
 * strings come as a whole map per localization from WebStaticLocalizationCache.
 */
package ru.ip.server.localization;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.SystemProperties;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.logic.system.LocalizedNameSystemLogic;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.report.DashboardField;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public class LocalizationService {
    private static final Log log = Log.getLogger(LocalizationService.class);

    /**
     * Read once when the singleton is built, so later changes to the system property do not reach
     * this instance. When false, the WithDefault, widget, section and field-format methods return
     * their default argument without any lookup.
     */
    private final boolean isLocalizationOn;

    private LocalizationService() {
        this.isLocalizationOn = SystemProperties.getInstance().getIsLocalizationOn();
    }

    private static final LocalizationService INSTANCE = new LocalizationService();

    public static LocalizationService getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the localization code from the current user. With no user, or a localization that is
     * null or empty, it returns null rather than a default, and it does not check isLocalizationOn
     * itself.
     */
    public String getLocalizedName(LocalizedTableName localizedTableName, String internalName) {
        String localization = Optional.ofNullable(ContextUtils.getCurrentUser()).map(User::getLocalization).orElse(null);
        if (localization != null && !localization.isEmpty()) {
            return getLocalizedName(localization, localizedTableName, internalName);
        }
        return null;
    }

    /**
     * Any exception from key generation or the cache yields null. A cached miss also yields null,
     * because LocalizedName.EMPTY carries a null display name.
     */
    public String getLocalizedName(String localization, LocalizedTableName tableName, String internalName) {
        try {
            LocalizedName localizedName = LocalizedNamesCache.getInstance().get(localization, tableName, internalName);
            return Optional.ofNullable(localizedName).map(LocalizedName::getDisplayName).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lookup result and the default both go to CommonUtils.emptySub, which picks the returned
     * value. If anything in that chain throws, the failure is logged and defaultDisplayName is
     * returned.
     */
    public String getLocalizedNameWithDefault(LocalizedTableName tableName,
                                              String internalName,
                                              String defaultDisplayName) {
        if (!isLocalizationOn) {
            return defaultDisplayName;
        }

        try {
            return CommonUtils.emptySub(getLocalizedName(tableName, internalName), defaultDisplayName);
        } catch (Exception e) {
            log.error("Failed getLocalizedNameWithDefault for tableName=" + tableName
                    + ", internalName=" + internalName
                    + ". Exception: " + ExceptionUtils.getCauseMessage(e));
            return defaultDisplayName;
        }
    }

    /**
     * Each typed overload passes the object's short name as the internal name and its own display
     * name as the default. For example, a Button with short name save and display name Save shows
     * Save when no BUTTON translation exists; Menu uses getMenuName instead.
     */
    public String getLocalizedName(EntityDescription entityDescription) {
        return getLocalizedNameWithDefault(LocalizedTableName.ENTITY_TYPE, entityDescription.getShortName(), entityDescription.getDisplayName());
    }

    public String getLocalizedName(EntityField entityField) {
        return getLocalizedNameWithDefault(LocalizedTableName.ENTITY_FIELD, entityField.getShortName(), entityField.getDisplayName());
    }

    public String getLocalizedName(SearchField searchField) {
        return getLocalizedNameWithDefault(LocalizedTableName.SEARCH_FIELD, searchField.getShortName(), searchField.getDisplayName());
    }

    public String getLocalizedName(Button button) {
        return getLocalizedNameWithDefault(LocalizedTableName.BUTTON, button.getShortName(), button.getDisplayName());
    }

    public String getLocalizedName(DashboardField dashboardField) {
        return getLocalizedNameWithDefault(LocalizedTableName.DASHBOARD_FIELD, dashboardField.getShortName(), dashboardField.getDisplayName());
    }

    public String getLocalizedName(Menu menu) {
        return getLocalizedNameWithDefault(LocalizedTableName.MENU, menu.getShortName(), menu.getMenuName());
    }

    /**
     * The localization code is passed in rather than taken from the user. The field format short
     * name plus the internal value form the key, so each value of a format can carry its own
     * label; an EMPTY result falls back to defaultDisplayValue.
     */
    public String getLocalizedFieldFormatValue(String localization, String fieldFormatShortName, String internalValue, String defaultDisplayValue) {
        if (!isLocalizationOn) {
            return defaultDisplayValue;
        }

        String shortName = LocalizedNameSystemLogic.generateShortName(localization, LocalizedTableName.FIELD_FORMAT, fieldFormatShortName, internalValue);
        LocalizedName localizedName = LocalizedNamesCache.getInstance().get(shortName);
        return Optional.ofNullable(localizedName).map(LocalizedName::getDisplayName).orElse(defaultDisplayValue);
    }

    /**
     * Keys by display short name and widget name under DISPLAY_FORM_WIDGET_LABEL. A missing entry,
     * or a logged exception, yields defaultDisplayValue.
     */
    public String getLocalizedDisplayWidgetLabel(String localization,
                                                 String displayShortName,
                                                 String widgetName,
                                                 String defaultDisplayValue) {
        if (!isLocalizationOn) {
            return defaultDisplayValue;
        }

        try {
            String shortName = LocalizedNameSystemLogic.generateShortName(localization, LocalizedTableName.DISPLAY_FORM_WIDGET_LABEL,
                    displayShortName, widgetName);
            return Optional.ofNullable(LocalizedNamesCache.getInstance().get(shortName)).map(LocalizedName::getDisplayName).orElse(defaultDisplayValue);
        } catch (Exception e) {
            log.error("Failed getLocalizedDisplayWidgetLabel for localization=" + localization
                    + ", displayShortName=" + displayShortName
                    + ", widgetName=" + widgetName
                    + ". Exception: " + ExceptionUtils.getCauseMessage(e));
            return defaultDisplayValue;
        }
    }

    /**
     * Same flow as the widget label, keyed by section name under DISPLAY_FORM_SECTION_LABEL.
     */
    public String getLocalizedDisplaySectionLabel(String localization,
                                                  String displayShortName,
                                                  String sectionName,
                                                  String defaultDisplayValue) {
        if (!isLocalizationOn) {
            return defaultDisplayValue;
        }

        try {
            String shortName = LocalizedNameSystemLogic.generateShortName(localization, LocalizedTableName.DISPLAY_FORM_SECTION_LABEL, displayShortName, sectionName);
            return Optional.ofNullable(LocalizedNamesCache.getInstance().get(shortName)).map(LocalizedName::getDisplayName).orElse(defaultDisplayValue);
        } catch (Exception e) {
            log.error("Failed getLocalizedDisplaySectionLabel for localization=" + localization
                    + ", displayShortName=" + displayShortName
                    + ", sectionName=" + sectionName
                    + ". Exception: " + ExceptionUtils.getCauseMessage(e));
            return defaultDisplayValue;
        }
    }

    /**
     * The JSON template for the context localization, or for the default language, becomes the
     * fallback. A SYSTEM_MESSAGE entry for the user's localization replaces it, and the result is
     * null when neither source has the message.
     */
    public String getLocalizedSystemMessage(String systemMessageName) {
        String defaultMessage = SystemLocalizationHolder.getInstance().getLocalizedMessageTemplate(systemMessageName, ContextUtils.getLocalization());

        return getLocalizedNameWithDefault(LocalizedTableName.SYSTEM_MESSAGE, systemMessageName, defaultMessage);
    }

    /**
     * The chosen template is filled with String.format, so Record %s not found with args [42]
     * gives Record 42 not found. If formatting throws, such as %d with a string or a null
     * template, the unformatted template is returned with the args appended, e.g. Value %d ([x]).
     */
    public String getLocalizedSystemMessage(String systemMessageName, Object... args) {
        String defaultMessage = SystemLocalizationHolder.getInstance().getLocalizedMessageTemplate(systemMessageName, ContextUtils.getLocalization());

        String localizedName = getLocalizedNameWithDefault(LocalizedTableName.SYSTEM_MESSAGE, systemMessageName, defaultMessage);

        try {
            return String.format(localizedName, args);
        } catch (Exception e) {
            log.error("Failed generate LocalizedSystemMessage for " + systemMessageName + " (" + localizedName + ") with args: " + Arrays.toString(args), e);
            return localizedName + " (" + Arrays.toString(args) + ")";
        }
    }

    /**
     * Returns internal name to display name pairs of active web-client strings; a load failure
     * surfaces as ServerException from the cache.
     */
    public Map<String, String> getWebStatic(String localizationCode) {
        Map<String, String> cacheMap = WebStaticLocalizationCache.getInstance().get(localizationCode);
        return cacheMap;
    }

    /**
     * Evicts one entry from LocalizedNamesCache only, so the next read reloads it from the
     * database; web-client maps are left as they are.
     */
    public void removeCache(String localizedShortName) {
        LocalizedNamesCache.getInstance().remove(localizedShortName);
    }
}
