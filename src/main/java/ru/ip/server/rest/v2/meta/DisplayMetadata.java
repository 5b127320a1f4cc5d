/*
 * Base metadata for a display: identity, type, title, key and title fields, flags, related
 * displays, search fields, and optional record metadata for the underlying entity. The mode-aware
 * constructor fills the base form definition, related displays and search fields only in FULL
 * mode, so SIMPLE gives a lighter object; the constructor without a mode keeps FULL as the mode
 * yet leaves search fields empty. Subclasses run a constructor and then call setEntity to attach
 * entity metadata. cloneMetaData returns a shallow copy whose collections and entity object are
 * shared with the original.
 */
package ru.ip.server.rest.v2.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayRelation;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DisplayUtils;

public class DisplayMetadata implements IMetadata, Cloneable {

    /**
     * Defaults to FULL; only the mode-aware constructor changes it.
     */
    private DisplayMetadataMode metadataMode = DisplayMetadataMode.FULL;

    /**
     * Stays null until setEntity is called; neither DisplayDescription constructor sets it.
     */
    private RecordMetadata entity;

    private Integer displayId;

    private String displaySettingsName;

    private String keyFieldName;

    private ViewType displayType;

    private String title;

    private String titleField;

    private String kmArticle;

    private String subtitleField;

    private String baseFormDefinition;

    private String descriptionField;

    private Boolean isExportOn;

    private Boolean isReplicated = false;

    private Integer autoRefreshInterval;

    private String legend;

    /**
     * These three flags start false rather than null. Only supportUserSettings is derived from the
     * description; the other two are set by callers.
     */
    private Boolean supportUserSettings = false;

    private Boolean userSettingsApplied = false;

    private Boolean hasUserSettings = false;

    /**
     * Starts empty, not null, so a description without relations gives an empty list.
     */
    private List<DisplayRelation> relatedDisplays = new ArrayList<>();

    /**
     * Remains this empty map in SIMPLE mode and with the constructor that takes no mode.
     */
    private Map<String, Map<String, Object>> searchFields = new HashMap<>();

    public DisplayMetadata() {
    }


    /**
     * Fills only the entity-derived fields, passing the entity's own key field as the external
     * key; every display field stays null or at its default.
     */
    public DisplayMetadata(EntityDescription entityDescription) {
        setEntity(entityDescription, entityDescription.getKeyFieldName());
    }

    public DisplayMetadata(DisplayDescription displayDescription) {
        this.displayId = displayDescription.getDisplayId();
        this.displayType = displayDescription.getViewType();
        this.title = CommonUtils.emptySub(displayDescription.getDisplayNameTemplate(), displayDescription.getDisplayName());
        this.titleField = CommonUtils.toSystemCase(displayDescription.getTitleField());
        this.kmArticle = displayDescription.getKmArticle();
        this.displaySettingsName = displayDescription.getViewName();
        this.keyFieldName = displayDescription.getKeyField();
        this.baseFormDefinition = displayDescription.getBaseFormDefinitionTmp();
        this.descriptionField = displayDescription.getDescriptionField();
        this.isExportOn = displayDescription.getIsExportOn();
        this.isReplicated = displayDescription.getReplicated();
        this.autoRefreshInterval = displayDescription.getAutoRefreshInterval();
        this.legend = displayDescription.getLegend();
        // User settings are supported only for view types accepted by DisplayUserSettings, and
        // only when the description does not opt out through skipUserSettings.
        this.supportUserSettings = DisplayUserSettings.isSupportedViewType(this.displayType) && !displayDescription.skipUserSettings();

        if (!CommonUtils.isEmpty(displayDescription.getDisplaySettingsRelationMap())) {
            // Copied into a new list, so later changes to the description's map do not show up
            // here; the order follows that map's iteration of its values.
            relatedDisplays = new ArrayList<>(displayDescription.getDisplaySettingsRelationMap().values());
        }
    }

    /**
     * Sets the same fields as the constructor without a mode, apart from the FULL-only block
     * below; a new field added to one constructor needs adding to the other as well.
     */
    public DisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode displayMetadataMode) {

        this.metadataMode = displayMetadataMode;
        this.displayId = displayDescription.getDisplayId();
        this.displayType = displayDescription.getViewType();
        this.title = CommonUtils.emptySub(displayDescription.getDisplayNameTemplate(), displayDescription.getDisplayName());
        this.titleField = CommonUtils.toSystemCase(displayDescription.getTitleField());
        this.kmArticle = displayDescription.getKmArticle();
        this.displaySettingsName = displayDescription.getViewName();
        this.keyFieldName = displayDescription.getKeyField();
        this.descriptionField = displayDescription.getDescriptionField();
        this.isExportOn = displayDescription.getIsExportOn();
        this.isReplicated = displayDescription.getReplicated();
        this.autoRefreshInterval = displayDescription.getAutoRefreshInterval();
        this.legend = displayDescription.getLegend();
        this.supportUserSettings = DisplayUserSettings.isSupportedViewType(this.displayType) && !displayDescription.skipUserSettings();

        // In SIMPLE mode, baseFormDefinition stays null, relatedDisplays an empty list and
        // searchFields an empty map.
        if (this.metadataMode == DisplayMetadataMode.FULL) {
            this.baseFormDefinition = displayDescription.getBaseFormDefinitionTmp();

            if (!CommonUtils.isEmpty(displayDescription.getDisplaySettingsRelationMap())) {
                relatedDisplays = new ArrayList<>(displayDescription.getDisplaySettingsRelationMap().values());
            }

            searchFields = getSearchFieldsMetadata(displayDescription);
        }
    }

    /**
     * Returns an empty map when the description has no search fields. Entries are inserted in
     * ascending sort order, so when two search fields share a name, the one with the higher sort
     * order wins.
     */
    private Map<String, Map<String, Object>> getSearchFieldsMetadata(DisplayDescription displayDescription) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (!CommonUtils.isEmpty(displayDescription.getSearchFieldMap())) {
            displayDescription.getSearchFieldMap().values()
                    .stream()
                    .sorted(Comparator.comparingInt(SearchField::getSortOrder))
                    .forEach(r -> result.put(r.getFieldName(), RecordMetadata.getSearchFieldProperties(r)));
        }
        return result;
    }

    public String getApiVersion() {
        return "v2";
    }

    public DisplayMetadataMode getMetadataMode() {
        return metadataMode;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public ViewType getDisplayType() {
        return displayType;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleField() {
        return titleField;
    }

    public String getSubtitleField() {
        return subtitleField;
    }

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public String getDisplaySettingsName() {
        return displaySettingsName;
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }

    public Boolean getSupportUserSettings() {
        return supportUserSettings;
    }

    public String getDescriptionField() {
        return descriptionField;
    }

    public Boolean getIsExportOn() {
        return isExportOn;
    }

    public Boolean getIsReplicated() {
        return isReplicated;
    }

    public RecordMetadata getEntity() {
        return entity;
    }

    public void setEntity(RecordMetadata recordMetadata) {
        this.entity = recordMetadata;
    }

    /**
     * extKeyFieldName goes only to RecordMetadata, while keyFieldName is resolved by emptySub from
     * its current value and the entity's key field. The subtitle field always comes from the
     * entity through DisplayUtils.
     */
    public void setEntity(EntityDescription entityDescription, String extKeyFieldName) {
        this.keyFieldName = CommonUtils.emptySub(this.keyFieldName, entityDescription.getKeyFieldName());
        this.entity = new RecordMetadata(entityDescription, extKeyFieldName);
        this.subtitleField = DisplayUtils.getSubtitleField(entityDescription);
    }

    /**
     * Same as the overload above, but the RecordMetadata is built only for the given field names.
     */
    public void setEntity(EntityDescription entityDescription,
                          String extKeyFieldName,
                          Collection<String> fieldNames) {
        this.keyFieldName = CommonUtils.emptySub(this.keyFieldName, entityDescription.getKeyFieldName());
        this.entity = new RecordMetadata(entityDescription, extKeyFieldName, fieldNames);
        this.subtitleField = DisplayUtils.getSubtitleField(entityDescription);
    }

    public Integer getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    public String getLegend() {
        return legend;
    }

    public List<DisplayRelation> getRelatedDisplays() {
        return relatedDisplays;
    }

    public Map<String, Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public String getKmArticle() {
        return kmArticle;
    }

    public Boolean getUserSettingsApplied() {
        return userSettingsApplied;
    }

    /**
     * Set by callers after construction; never derived from the description.
     */
    public void setUserSettingsApplied(Boolean userSettingsApplied) {
        this.userSettingsApplied = userSettingsApplied;
    }

    public Boolean getHasUserSettings() {
        return hasUserSettings;
    }

    public void setHasUserSettings(Boolean hasUserSettings) {
        this.hasUserSettings = hasUserSettings;
    }

    /**
     * Rebuilds the search fields from the description currently held by CacheManager, replacing
     * any earlier value, so this fills them even on a SIMPLE instance.
     */
    public void recalculateSearchFields() {
        this.searchFields = getSearchFieldsMetadata(CacheManager.getInstance().getDisplayDescription(this.displayId));
    }

    /**
     * Allows the form definition to be replaced after construction, for example on a copy made by
     * cloneMetaData.
     */
    public void setBaseFormDefinition(String baseFormDefinition) {
        this.baseFormDefinition = baseFormDefinition;
    }

    /**
     * Calls Object.clone, which succeeds because this class and its subclasses implement
     * Cloneable; the copy is shallow.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Reassigning a field through a setter on the copy leaves the original untouched, but changing
     * the shared entity, list or map affects both. If clone ever failed, the original object
     * itself would be returned.
     */
    public DisplayMetadata cloneMetaData() {
        try {
            return (DisplayMetadata) this.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

}
