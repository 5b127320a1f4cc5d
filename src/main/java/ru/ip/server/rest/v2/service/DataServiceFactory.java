/*
 * Maps a view type to a newly created ViewDataService that loads data for that kind of view, so
 * each call gets its own instance. Branches are tested top to bottom and the first match wins.
 * Type predicates and exact comparisons are mixed, so a type matching more than one check goes to
 * the earliest branch. A type that matches nothing raises a ServerException.
 */
package ru.ip.server.rest.v2.service;

import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.ViewType;

public class DataServiceFactory {

    /**
     * The class is used only through its static method.
     */
    private DataServiceFactory() {
    }

    public static ViewDataService getDataService(ViewType viewType) {
        // Order is significant: the general chart predicate is tested before the stacked-bar and
        // gauge predicates. If those predicates overlap for some type, moving these branches
        // changes which service that type receives.
        if (ViewType.isPlainListType(viewType)) {
            return new EnhancedListDataService();
        } else if (ViewType.isTreeListType(viewType)) {
            return new TreeListDataService();
        } else if (ViewType.isChartType(viewType)) {
            return new ChartDataService();
        } else if (ViewType.isStackedBarChart(viewType)) {
            return new StackedBarChartDataService();
        } else if (ViewType.isGaugeChart(viewType)) {
            return new GaugeChartDataService();
        } else if (ViewType.isMultiPlotType(viewType)) {
            return new MultiPlotDataService();
        } else if (ViewType.isCardType(viewType)) {
            return new CardDataService();
        } else if (ViewType.GANTT.equals(viewType)) {
            return new GanttDataService();
        } else if (ViewType.SCHEDULE_PLANNER.equals(viewType)) {
            return new SchedulePlannerDataService();
        } else if (ViewType.isCalendarType(viewType)) {
            return new CalendarDataService();
        } else if (ViewType.GEO_MAP.equals(viewType)) {
            return new GeoMapDataService();
        } else if (ViewType.isProgressBar(viewType)) {
            return new ProgressBarDataService();
        } else if (ViewType.NEWS_FEED.equals(viewType)) {
            return new NewsDataService();
        } else if (ViewType.GLOBAL_SEARCH.equals(viewType)) {
            return new GlobalSearchDataService();
        } else if (ViewType.TILES.equals(viewType)) {
            return new TilesDataService();
        } else if (ViewType.CARD_LIST.equals(viewType)) {
            return new CardListDataService();
        } else if (ViewType.CATALOG.equals(viewType)) {
            return new CatalogDataService();
        } else if (ViewType.PIVOT_TABLE.equals(viewType)) {
            return new PivotTableDataService();
        } else if (ViewType.IFRAME.equals(viewType)) {
            return new IFrameDataService();
        } else if (viewType == ViewType.CUSTOM) {
            return new CustomDataService();
        } else {
            // The message reports that the given view type is not supported by the application
            // server.
            throw new ServerException("Тип отображения " + viewType + " не поддерживается сервером приложений.");
        }
    }

}
