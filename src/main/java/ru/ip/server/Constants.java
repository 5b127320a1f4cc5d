/*
 * Collects shared constants for the server: request header names, date and number format patterns,
 * separators for joining and splitting strings, paging and result-size limits, name and id
 * regexes, and fixed workspace and user ids. A few values are built from others when the class
 * initializes. DISPLAY_SPLIT_CHAR quotes DISPLAY_JOIN_CHAR for regex use, the special field names
 * add SPECIAL_FIELD_PREFIX, and both select limits below derive from SELECT_RESULT_MAX_SIZE.
 */
package ru.ip.server;

public class Constants {

    private Constants() {
        // Throwing here, rather than only keeping the constructor private, also stops
        // instantiation through reflection.
        throw new IllegalStateException("Constants");
    }

    public static final String X_AUTH_HEADER_FIELD = "X-AUTH";
    public static final String SECURITY_TOKEN_HEADER_FIELD = "security_token";
    public static final String IS_DAEMON_HEADER_FIELD = "isDaemon";
    /**
     * A String.format pattern: the %s text is wrapped in \Q...\E so a regex matches it literally.
     */
    public static final String FULL_TEXT_QUOTE_REGEX = "\\Q%s\\E";
    public static final String ENV_PARAMS_HEADER_FIELD = "envParams";
    public static final String X_FORWARDED_FOR = "X-Forwarded-For";

    public static final Integer DEFAULT_CALENDAR_ID = 1;
    public static final Integer DEFAULT_NEWSFEED_ID = 1;

    public static final String DEFAULT_TIMEZONE = "GMT";
    public static final String DISPLAY_JOIN_CHAR = "$>$>$";
    /**
     * Evaluates to \Q$>$>$\E, so splitting on it treats each $ as a literal character instead of
     * an end-of-input anchor.
     */
    public static final String DISPLAY_SPLIT_CHAR
            = String.format(Constants.FULL_TEXT_QUOTE_REGEX, DISPLAY_JOIN_CHAR);

    public static final String SERVER_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    public static final String SERVER_TIME_FORMAT = "HH:mm:ss";

    public static final String SERVER_DOUBLE_FORMAT = ".0000";
    public static final String SERVER_INTEGER_FORMAT = "#";

    public static final String COMPLEX_FIELD_NAME_SUFFIX = "_format";

    public static final String UNDEFINED_VALUE = "undefined";

    public static final String ARRAY_JOIN_CHAR = "@#@";

    public static final String CACHE_KEY_SEP_CHAR = ";";

    public static final String ENTITY_TAG_SEP_CHAR = ":";

    public static final String TEMPLATE_EMPTY_STRING = " - ";

    public static final Integer STRING_VAR_CHAR_DEFAULT_SIZE = 255;

    public static final Integer WORKFLOW_TRANSITIONS_THRESHOLD = 5;

    public static final Integer AUTOCOMPLETE_PAGE_LENGTH = 20;

    public static final Integer DEFAULT_LIST_PAGING_SIZE = 50;

    public static final Integer SELECT_RESULT_MAX_SIZE = 10000;

    public static final Integer SELECT_RESULT_WARN_SIZE = 1000;

    public static final Integer API_SELECT_MAX_SIZE = SELECT_RESULT_MAX_SIZE;

    /**
     * With the current values this is 10000 * 10 + 1 = 100001, and it follows any change to
     * SELECT_RESULT_MAX_SIZE.
     */
    public static final Integer SELECT_RESULT_LIST_MAX_SIZE = SELECT_RESULT_MAX_SIZE * 10 + 1;

    public static final String HIBERNATE_SEARCH_CLASS_PACKAGE = "ru.textclass";

    public static final String PACKAGE_CLASS_LIBRARY = "ru.classlibrary";

    public static final String CLASSNAME_CLASS_LIBRARY = "Lib";

    public static final String CLASSNAME_ENTITY = "ET";

    public static final String SPECIAL_FIELD_PREFIX = "_$_";

    /**
     * Evaluates to _$_HIERARCHYCHILDCOUNT; the next line likewise gives _$_is_group_placeholder.
     */
    public static final String ENRICH_FIELD_HIERARCHY_CHILD_COUNT = SPECIAL_FIELD_PREFIX + "HIERARCHYCHILDCOUNT";
    public static final String ENRICH_GROUP_STATS = SPECIAL_FIELD_PREFIX + "is_group_placeholder";

    public static final String SYSTEM_WORKSPACE_USER = "SYSTEM_USER";

    public static final String SYSTEM_WORKSPACE_NAME = "SYSTEM";

    public static final Integer SYSTEM_WORKSPACE_ID = 1;

    public static final Integer TEMPLATE_WORKSPACE_ID = 2;

    public static final String TEMPLATE_WORKSPACE_NAME = "template";

    public static final Integer SYSTEM_USER_ID = 0;

    /**
     * Requires a letter first, then any letters, digits or underscores, with no length limit; the
     * \\_ in the source becomes \_ in the regex, which is an escaped underscore.
     */
    public static final String DISPLAY_NAME_REGEX =  "[a-zA-Z]+[a-zA-Z0-9\\_]*";

    public static final String DISPLAY_ID_REGEX =  "\\d+";

    public static final String DASHBOARD_NAME_REGEX =  "[a-zA-Z]+[a-zA-Z0-9\\_]*";

    public static final String DASHBOARD_ID_REGEX =  "\\d+";

    /**
     * Evaluates to _$_total_count.
     */
    public static final String TOTAL_COUNT_FIELD_NAME = Constants.SPECIAL_FIELD_PREFIX + "total_count";

    public static final String LIC_JAR_NAME = "ip-license-1.4.jar";

    public static final String MD5_HASH = "3a96e8f5f631ae227a0afbafb6143025";

}
