package ru.ip.server.localization;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import ru.ip.server.SystemProperties;
import ru.ip.server.logic.forms2.FormConstants;

/**
 * Static helpers for fixed section names, section-name checks, system messages and day and month
 * names.
 */
public class LocalizationUtils {

    public static final String RU_LANG = "ru";
    public static final String EN_LANG = "en";

    private LocalizationUtils() {
    }

    public static String getDetailsOverviewSectionName() {
        // Only "en" (case-insensitive) gives English, and any other default language, including
        // null, gives the Russian text.
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "Overview";
        }
        return "Общая информация";
    }

    public static String getDetailsHistorySectionName() {
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "History";
        }
        return "История";

    }

    public static String getSearchFormSectionName() {
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "Search";
        }
        return "Поиск";
    }

    public static String getHistoryFieldName() {
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "History";
        }
        return "История";
    }

    /**
     * Matches the name against every known overview section name in any language,
     * case-insensitively. A null name matches nothing.
     */
    public static Boolean isOverviewSection(String sectionName) {
        for (String detailsOverviewSectionName : FormConstants.DETAILS_OVERVIEW_SECTION_NAMES) {
            if (detailsOverviewSectionName.equalsIgnoreCase(sectionName)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean isHistorySection(String sectionName) {
        for (String detailsHistorySectionName : FormConstants.DETAILS_HISTORY_SECTION_NAMES) {
            if (detailsHistorySectionName.equalsIgnoreCase(sectionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Возвращается локализованное системное сообщение по имени. Если локализованного сообщения не существует,
     * то оно вычисляется из файла системной локализации.
     *
     * @param systemMessageName - имя системеного сообщения
     * @return локализованное(или нет) сообщение
     */
    public static String getLocalizedSystemMessage(String systemMessageName) {
        return LocalizationService.getInstance().getLocalizedSystemMessage(systemMessageName);
    }

    /**
     * Возвращается локализованное системное сообщение по имени. Если локализованного сообщения не существует,
     * то оно вычисляется из файла системной локализации.
     *
     * @param systemMessageName - имя системеного сообщения
     * @param args              - аргументы системного сообщения
     * @return локализованное(или нет) сообщение
     */
    public static String getLocalizedSystemMessage(String systemMessageName, Object... args) {
        return LocalizationService.getInstance().getLocalizedSystemMessage(systemMessageName, args);
    }

    /**
     * Возвращает локализованное название дня недели на основании его номера
     *
     * @param dayNumber - номер дня в неделе (1 - понедельник, 7 - воскресенье)
     * @return локализованное название дня недели (понедельник, вторник..)
     */
    public static String getLocalizedDayOfWeek(Integer dayNumber) {
        return getLocalizedDayOfWeek(dayNumber, SystemProperties.getInstance().getDefaultLanguage());
    }

    /**
     * Возвращает локализованное название дня недели на основании его номера и языка
     *
     * @param dayNumber - номер дня в неделе (1 - понедельник, 7 - воскресенье)
     * @param language  - код языка
     * @return локализованное название дня недели (понедельник, вторник..)
     */
    public static String getLocalizedDayOfWeek(Integer dayNumber, String language) {
        // Moves today's date to the wanted weekday in the same ISO week (Monday = 1) and asks
        // java.time for its name. If today is Wednesday (3) and dayNumber is 1, delta is -2, which
        // gives Monday.
        LocalDate localDate = LocalDate.now();
        int currentDayOfWeek = localDate.getDayOfWeek().getValue();
        // A null dayNumber throws NullPointerException on unboxing. A value outside 1..7 lands in
        // another week and yields the name of that weekday instead of an error.
        long delta = dayNumber - currentDayOfWeek;
        // актуальный день недели + количество дней, необходимых для получения требуемого дня недели
        localDate = localDate.plusDays(delta);
        DayOfWeek dayOfWeek = localDate.getDayOfWeek();
        // The language code goes straight into a Locale, so an unknown code gives the JVM's
        // fallback names.
        return dayOfWeek.getDisplayName(TextStyle.FULL, new Locale(language));
    }

    /**
     * Возвращает локализованное название месяца на основании его номера и языка

     * @param monthNumber - номер месяца
     * @param language  - код языка
     * @return локализованное название месяца
     */
    public static String getLocalizedMonth(Integer monthNumber, String language) {
        LocalDate localDate = LocalDate.now();
        int currentMonth = localDate.getMonth().getValue();

        // Shifting by months from today, e.g. current month 3 and monthNumber 11 gives +8, which
        // is November. Values outside 1..12 wrap into other years, and null throws on unboxing.
        long delta = monthNumber - currentMonth;
        // актуальный месяц + количество месяцев, необходимых для получения требуемого месяца
        localDate = localDate.plusMonths(delta);
        return localDate.getMonth().getDisplayName(TextStyle.FULL, new Locale(language));


    }

}
