/*
 * Holds one localizedName record as an immutable value and loads it straight from the database by
 * short name, without any cache. A failed lookup returns the shared EMPTY instance instead of
 * null, which lets LocalizedNamesCache store misses, since a Guava loader may not return null.
 */
package ru.ip.server.localization;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.LocalizedNameSystemLogic;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class LocalizedName {
    private final String shortName;
    private final String localization;
    private final String tableName;
    private final String internalName;
    private final String displayName;

    /**
     * Sentinel with short name none and every other field null, so reading getDisplayName on a
     * miss gives null.
     */
    public static final LocalizedName EMPTY = new LocalizedName();

    public LocalizedName(EntityDTO localizationNameDTO) {
        this.shortName = localizationNameDTO.getShortName();
        this.localization = localizationNameDTO.getAsString("localization");
        this.tableName = localizationNameDTO.getAsString("tableName");
        this.internalName = localizationNameDTO.getAsString("internalName");
        this.displayName = localizationNameDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
    }

    private LocalizedName() {
        this.shortName = "none";
        this.localization = null;
        this.tableName = null;
        this.internalName = null;
        this.displayName = null;
    }

    /**
     * Builds the short name from localization, table name and internal name through
     * LocalizedNameSystemLogic, then queries by it.
     */
    public static LocalizedName getLocalizedName(String localization, String tableName, String internalName) {
        String shortNameToSearch = LocalizedNameSystemLogic.generateShortName(localization, tableName, internalName);
        return getLocalizedNameByShortName(shortNameToSearch);
    }

    /**
     * An empty or absent record gives EMPTY rather than null.
     */
    public static LocalizedName getLocalizedNameByShortName(String shortNameToSearch) {
        EntityDTO localizationNameDTO = QueryUtils.getRecordByShortName("localizedName", shortNameToSearch);
        if (!CommonUtils.isEmpty(localizationNameDTO)) {
            return new LocalizedName(localizationNameDTO);
        }
        return EMPTY;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLocalization() {
        return localization;
    }

    public String getTableName() {
        return tableName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
