/*
 * Holds section and field names used by the form classes, each in English and Russian.
 * DashboardForm names its default section with the Russian dashboard-view name. The history field
 * names reuse the history section names. The two lists gather both language variants of the
 * overview and history section names.
 */
package ru.ip.server.logic.forms2;

import java.util.Arrays;
import java.util.List;

public class FormConstants {
    private FormConstants() {
    }

    public final static String DETAILS_OVERVIEW_SECTION_NAME_EN = "Overview";
    public static final String DETAILS_OVERVIEW_SECTION_NAME_RU = "Общая информация";
    public final static String DETAILS_HISTORY_SECTION_NAME_EN = "History";
    public static final String DETAILS_HISTORY_SECTION_NAME_RU = "История";
    public static final String DASHBOARD_VIEW_SECTION_NAME_EN = "Reports";
    public static final String DASHBOARD_VIEW_SECTION_NAME_RU = "Представления";
    public static final String SEARCH_FORM_SECTION_NAME_RU = "Поиск";
    public final static String SEARCH_FORM_SECTION_NAME_EN = "Search";
    public final static String HISTORY_FIELD_NAME_RU = DETAILS_HISTORY_SECTION_NAME_RU;
    public final static String HISTORY_FIELD_NAME_EN = DETAILS_HISTORY_SECTION_NAME_EN;

    public final static List<String> DETAILS_OVERVIEW_SECTION_NAMES = Arrays.asList(
            DETAILS_OVERVIEW_SECTION_NAME_EN,
            DETAILS_OVERVIEW_SECTION_NAME_RU
    );

    public final static List<String> DETAILS_HISTORY_SECTION_NAMES = Arrays.asList(
            FormConstants.DETAILS_HISTORY_SECTION_NAME_EN,
            FormConstants.DETAILS_HISTORY_SECTION_NAME_RU
    );
}
