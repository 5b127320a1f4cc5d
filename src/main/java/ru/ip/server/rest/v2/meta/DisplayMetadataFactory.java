/*
 * Builds the metadata object that describes a display to API clients and then tailors a copy of it
 * to the current user. getCachedMetadata either reads a shared instance from APIv2MetadataCache
 * or, for view types in NON_CACHEABLE_TYPES, builds a new one through getMetadata. Both paths then
 * pass through applyUserSettings, which works on a clone, so the shared instance is left
 * unchanged. getMetadata picks the concrete metadata subclass from the display's view type, and
 * each subclass reads its own fields from the DisplayDescription in its constructor.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class DisplayMetadataFactory {

    // metadata of these view types is built on every request instead of being taken from the cache
    private static final List<ViewType> NON_CACHEABLE_TYPES = Collections.unmodifiableList(
            Arrays.asList(ViewType.SCHEDULER, ViewType.SCHEDULE_PLANNER)
    );

    /**
     * Private so that the class is used only through its static methods.
     */
    private DisplayMetadataFactory() {

    }

    /**
     * Returns a clone in every case, because applyUserSettings clones whatever it receives, so
     * callers may change the result without touching the cache. The cache lookup takes both the
     * display id and the mode.
     */
    public static DisplayMetadata getCachedMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        // For example, a SCHEDULER display skips the cache and is built by getMetadata into a new
        // SchedulerDisplayMetadata.
        DisplayMetadata displayMetadata = !NON_CACHEABLE_TYPES.contains(displayDescription.getViewType()) ?
                APIv2MetadataCache.getInstance().get(displayDescription.getDisplayId(), metadataMode) :
                getMetadata(displayDescription, metadataMode);
        displayMetadata = applyUserSettings(displayMetadata, displayDescription);
        return displayMetadata;
    }

    // check user settings and apply if they exist
    public static DisplayMetadata applyUserSettings(DisplayMetadata displayMetadata, DisplayDescription displayDescription) {
        // This and the search field recalculation run on a copy of the object passed in, which may
        // be the shared cached instance, so per-request values never reach the cached object.
        displayMetadata = displayMetadata.cloneMetaData();
        // The system localized form definition is set first so that a non-empty user-specific
        // definition further down can overwrite it; recalculateSearchFields runs before that
        // overwrite.
        displayMetadata.setBaseFormDefinition(displayDescription.getSystemLocalizedBaseFormDefinition());
        displayMetadata.recalculateSearchFields();

        // Displays that do not support user settings keep only the system values.
        if (!displayMetadata.getSupportUserSettings())
            return displayMetadata;

        // Settings are looked up by the display id and the favorites id taken from the request
        // context.
        Optional<DisplayUserSettings> optionalDisplayUserSettings = DisplayUserSettings.getDisplayUserSettings(displayDescription.getDisplayId(), ContextUtils.getDisplayUserSettingsFavoritesId());
        if (optionalDisplayUserSettings.isPresent()) {
            DisplayUserSettings displayUserSettings = optionalDisplayUserSettings.get();
            // An empty settings object is treated like a missing one and falls through to the
            // check below.
            if (!displayUserSettings.isEmpty()) {
                displayMetadata.setUserSettingsApplied(true);
                displayMetadata.setHasUserSettings(true);
                Optional<String> localizedUserFormDefinition = displayUserSettings.getLocalizedBaseFormDefinition(ContextUtils.getLocalization());
                // A present but empty user form definition leaves the system one in place.
                if (localizedUserFormDefinition.isPresent() && !CommonUtils.isEmpty(localizedUserFormDefinition.get())) {
                    displayMetadata.setBaseFormDefinition(localizedUserFormDefinition.get());
                }
                // Only list displays take ordering, grouping and pinned columns from the user
                // settings. The setters assign whatever the settings return, so the system values
                // are replaced even by a null.
                if (displayMetadata instanceof ListDisplayMetadata) {
                    ((ListDisplayMetadata)displayMetadata).setOrderByFields(displayUserSettings.getOrderByFields());
                    ((ListDisplayMetadata)displayMetadata).setGroupByFields(displayUserSettings.getGroupByFields());
                    ((ListDisplayMetadata)displayMetadata).setPinnedColumnDefinition(displayUserSettings.getPinnedColumnDefinition());
                }
                return displayMetadata;
            }
        }
        // Reached when there are no non-empty settings. With the skip flag set, hasUserSettings is
        // taken from DisplayUserSettings.hasUserSeeings for the display id and current user id;
        // otherwise it keeps the value carried over in the clone.
        if (ContextUtils.getSkipDisplayUserSettings())
            displayMetadata.setHasUserSettings(DisplayUserSettings.hasUserSeeings(displayMetadata.getDisplayId(), ContextUtils.getCurrentUserId()));

        return displayMetadata;
    }

    /**
     * The checks run top to bottom and the first match returns, so a view type that satisfied two
     * predicates would get the earlier class. IFRAME and CUSTOM use constructors without a mode,
     * so their result does not depend on metadataMode.
     */
    public static DisplayMetadata getMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        ViewType viewType = displayDescription.getViewType();

        if (ViewType.isSingleRecordType(viewType)) {
            return new SingleRecordDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isChartType(viewType)) {
            return new ChartDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isStackedBarChart(viewType)) {
            return new StakedBarChardDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isListType(viewType)) {
            return new ListDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isMultiPlotType(viewType)) {
            return new MultiplotDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isCardType(viewType)) {
            return new CardDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isProgressBar(viewType)) {
            return new ProgressBarDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isGantt(viewType)) {
            return new GanttDisplayMetadata(displayDescription, metadataMode);
        } else if (viewType == ViewType.SCHEDULER) {
            return new SchedulerDisplayMetadata(displayDescription, metadataMode);
        } else if (viewType == ViewType.SCHEDULE_PLANNER) {
            return new SchedulePlannerDisplayMetadata(displayDescription, metadataMode);
        } else if (ViewType.isCalendarType(viewType)) {
            return new CalendarDisplayMetadata(displayDescription, metadataMode);
        } else if (viewType == ViewType.GEO_MAP) {
            return new GeoMapDisplayMetadata(displayDescription, metadataMode);
        } else if (viewType == ViewType.NEWS_FEED) {
            return new NewsDisplayMetadata(displayDescription, metadataMode);
        } else if (viewType == ViewType.TILES) {
            return new TilesDisplayMetadata(displayDescription, metadataMode);
        } else if(ViewType.PIVOT_TABLE.equals(viewType)) {
            return new PivotTableMetadata(displayDescription, metadataMode);
        } else if (ViewType.IFRAME.equals(viewType)) {
            return new IFrameDisplayMetadata(displayDescription);
        } else if(ViewType.GAUGE_CHART.equals(viewType)) {
            return new GaugeDisplayMetadata(displayDescription, metadataMode);
        } else if (viewType == ViewType.CUSTOM) {
            return new CustomDisplayMetadata(displayDescription);
        }
        // no specific metadata type for this view type
        return new DisplayMetadata(displayDescription, metadataMode);
    }

}
