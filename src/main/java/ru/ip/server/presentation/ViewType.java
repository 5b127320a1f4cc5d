/*
 * Enumerates the kinds of presentation a view can have. Each constant carries a lookup code and a
 * Russian display label, and static predicates group the constants into families such as single
 * record, lists, charts, calendar-like views and progress bars. fromString turns text into a
 * constant, and the Jackson annotations give each constant the same code in JSON. The families
 * overlap: GANTT, for example, passes both isCalendarType and isGantt.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Типы отображения
 */
public enum ViewType
{
  @JsonProperty("DETAILS")
  DETAILS("DETAILS", "Одна запись"),

  @JsonProperty("LIST")
  LIST("LIST", "Список записей"),

  @JsonProperty("SIMPLE_LIST")
  SIMPLE_LIST("SIMPLE_LIST", "Простой список"),

  @JsonProperty("TREE_LIST")
  TREE_LIST("TREE_LIST", "Иерархический список"),

  @JsonProperty("BAR_CHART")
  BAR_CHART("BAR_CHART", "Столбчатая диаграмма"),

  @JsonProperty("PIE_CHART")
  PIE_CHART("PIE_CHART", "Круговая диаграмма"),

  @JsonProperty("DONUT_CHART")
  DONUT_CHART("DONUT_CHART", "Вложенная круговая диаграмма"),

  @JsonProperty("STACKED_BAR_CHART")
  STACKED_BAR_CHART("STACKED_BAR_CHART", "Диаграмма с накоплением"),

  @JsonProperty("STACKED_HORIZONTAL_BAR_CHART")
  STACKED_HORIZONTAL_BAR_CHART("STACKED_HORIZONTAL_BAR_CHART", "Горизонтальная диаграмма с накоплением"),

  @JsonProperty("MULTI_PLOT")
  MULTI_PLOT("MULTI_PLOT", "График"),

  @JsonProperty("PIVOT_TABLE")
  PIVOT_TABLE("PIVOT_TABLE", "Сводная таблица"),

  @JsonProperty("CALENDAR")
  CALENDAR("CALENDAR", "Календарь"),

  @JsonProperty("SCHEDULER")
  SCHEDULER("SCHEDULER", "Планировщик"),

  @JsonProperty("SCHEDULE_PLANNER")
  SCHEDULE_PLANNER("SCHEDULE_PLANNER", "Планировщик"),

  @JsonProperty("GANTT")
  GANTT("GANTT", "Диаграмма ганта"),

  @JsonProperty("NEWS_FEED")
  NEWS_FEED("NEWS_FEED", "Новостная лента"),

  @JsonProperty("GLOBAL_SEARCH")
  GLOBAL_SEARCH("GLOBAL_SEARCH", "Глобальный поиск"),

  @JsonProperty("GEO_MAP")
  GEO_MAP("GEO_MAP", "Карта"),

  @JsonProperty("CARD")
  CARD("CARD", "Карточка"),

  @JsonProperty("TILES")
  TILES("TILES", "Плитки"),

  @JsonProperty("LINK")
  LINK("LINK", "Ссылка"),

  @JsonProperty("PROGRESS_BAR_ABS")
  PROGRESS_BAR_ABS("PROGRESS_BAR_ABS", "Индикатор выполнения (в абс величинах)"),

  @JsonProperty("PROGRESS_BAR_PCT")
  PROGRESS_BAR_PCT("PROGRESS_BAR_PCT", "Индикатор выполнения (в % величинах)"),

  @JsonProperty("GAUGE_CHART")
  GAUGE_CHART("GAUGE_CHART", "Датчик (Спидометр)"),

  @JsonProperty("MOBILE_LIST")
  MOBILE_LIST("MOBILE_LIST", "Список записей (мобильный)"),

  @JsonProperty("MOBILE_DETAILS")
  MOBILE_DETAILS("MOBILE_DETAILS", "Одна запись (мобильная)"),
  
  @JsonProperty("CARD_LIST")
  CARD_LIST("CARD_LIST", "Список карт"),
  
  @JsonProperty("CATALOG")
  CATALOG("CATALOG", "Каталог"),
  
  @JsonProperty("IFRAME")
  IFRAME("IFRAME", "IFRAME"),
  
  @JsonProperty("CUSTOM")
  CUSTOM("CUSTOM", "Универсальная настройка отображения");

  /**
   * Lookup code; for every constant it equals the constant's own identifier, so getName() returns
   * the same text as name().
   */
  private final String name;
  /**
   * Human-readable label, read only through the static getDisplayName. SCHEDULER and
   * SCHEDULE_PLANNER share one label, so labels are not unique keys.
   */
  private final String displayName;

  /**
   * Members of the list family read by isListType and getListTypes. It is wider than
   * isPlainListType, adding TREE_LIST, CARD_LIST and CATALOG.
   */
  private static final List<ViewType> LIST_TYPES =
    Arrays.asList(ViewType.LIST,
                  ViewType.SIMPLE_LIST,
                  TREE_LIST,
                  MOBILE_LIST,
                  CARD_LIST,
                  CATALOG);

  ViewType(String name, String displayName)
  {
    this.name = name;
    this.displayName = displayName;
  }

  /**
   * Returns null for null input and throws IllegalArgumentException for text that matches no code.
   * Matching ignores case, so "pie_chart" yields PIE_CHART, and constants are checked in
   * declaration order.
   */
  public static ViewType fromString(String text)
  {
    if (text != null)
    {
      for (ViewType item : ViewType.values())
      {
        if (text.equalsIgnoreCase(item.name))
        {
          return item;
        }
      }
      throw new IllegalArgumentException("No ViewType with text " + text + " found");
    }
    return null;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * Dereferences the argument, so a null viewType throws NullPointerException instead of returning
   * null.
   */
  public static String getDisplayName(ViewType viewType)
  {
    return viewType.displayName;
  }

  public static Boolean isSingleRecordType(ViewType viewType)
  {
    return (viewType == DETAILS || viewType == MOBILE_DETAILS);
  }

  public Boolean isSingleRecordType()
  {
    return (this == DETAILS || this == MOBILE_DETAILS);
  }


  /**
   * Plain negation of the single-record test, so every other constant counts as multiple records,
   * including charts, LINK and IFRAME. A null argument also yields true.
   */
  public static Boolean isMultipleRecordsType(ViewType viewType)
  {
    return !isSingleRecordType(viewType);
  }

  public Boolean isMultipleRecordsType()
  {
    return !isSingleRecordType();
  }

  /**
   * Covers only BAR_CHART, PIE_CHART and DONUT_CHART. The stacked bar kinds, GAUGE_CHART and
   * MULTI_PLOT have their own predicates and give false here.
   */
  public static Boolean isChartType(ViewType viewType)
  {

    return viewType == BAR_CHART || viewType == PIE_CHART || viewType == DONUT_CHART;

  }

  public static boolean isCardType(ViewType viewType)
  {
    return viewType == CARD;
  }

  public static boolean isLinkType(ViewType viewType)
  {
    return viewType == LINK;
  }

  /**
   * Delegates to LIST_TYPES; a null argument gives false because the list holds no null.
   */
  public static Boolean isListType(ViewType viewType)
  {
    return LIST_TYPES.contains(viewType);
  }

  public static Boolean isPlainListType(ViewType viewType)
  {
    return viewType == LIST || viewType == SIMPLE_LIST || viewType == MOBILE_LIST;
  }

  public static Boolean isTreeListType(ViewType viewType)
  {
    return viewType == TREE_LIST;
  }

  public static Boolean isStackedBarChart(ViewType viewType)
  {
    return (viewType == STACKED_BAR_CHART || viewType == STACKED_HORIZONTAL_BAR_CHART);
  }

  public static Boolean isMultiPlotType(ViewType viewType)
  {
    return viewType == MULTI_PLOT;
  }

  /**
   * CALENDAR, SCHEDULER and GANTT count as calendar-like; SCHEDULE_PLANNER does not.
   */
  public static boolean isCalendarType(ViewType viewType)
  {
    return viewType == CALENDAR
             || viewType == SCHEDULER
             || viewType == GANTT;
  }

  public static Boolean isGlobalSearchType(ViewType viewType)
  {
    return viewType == GLOBAL_SEARCH;
  }

  public static Boolean isNewsFeedType(ViewType viewType)
  {
    return viewType == NEWS_FEED;
  }

  public static Boolean isProgressBar(ViewType viewType)
  {
    return viewType == PROGRESS_BAR_ABS
             || viewType == PROGRESS_BAR_PCT;
  }

  public static Boolean isGaugeChart(ViewType viewType)
  {
    return viewType == GAUGE_CHART;
  }

  public static Boolean isGantt(ViewType viewType)
  {
    return viewType == GANTT;
  }

  /**
   * Hands out the shared LIST_TYPES instance itself. The Arrays.asList list rejects add and remove
   * but accepts set, and a set would change isListType for every caller.
   */
  public static List<ViewType> getListTypes()
  {
    return LIST_TYPES;
  }

}
