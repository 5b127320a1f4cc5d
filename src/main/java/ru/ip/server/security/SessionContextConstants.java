package ru.ip.server.security;

public class SessionContextConstants {

    private SessionContextConstants() {
    }

    /**
     * Признак: не применять пользовательские настройки
     */
    public static final String SKIP_DISPLAY_USER_SETTINGS = "skipDisplayUserSettings";

    /** Признак: не применять доп. фильтр
     */
    public static final String SKIP_DISPLAY_ADDL_FILTER = "__skipDisplayDefaultFilter";

    /** не применять сопоставление событий с записями по параметрам - CalendarEvent
     *
     */
    public static final String SKIP_CALENDAR_EVENT_MAPPING = "skipCalendarEventMapping";

    /**
     * Признак: - не выполняется валидация сохраняемой записи
     */
    public static final String SKIP_ENTITY_VALIDATION = "skipEntityValidation";

    /**
     * Признак: URL содержит direct
     */
    public static final String DIRECT_URL = "direct";

    public static final String SKIP_CLUSTER_CACHE_SYNC = "__skipClusterCacheSync";

    public static final String SKIP_CLASS_LIBRARY_COMPILATION = "__skipClassLibraryCompilation";

    public static final String SKIP_VCS_PUSH = "__skipVcsPush";

    public static final String SKIP_SCHEMA_GRANT_PRIVILEGES = "__skipSchemaGrantPrivileges";

    /**
     * Признак: идёт процесс разворачивания пространства
     */
    public static final String IS_WORKSPACE_DEPLOYING = "__is_workspace_deploying";

    /**
     * Признак: идёт импорт выгрузки
     */
    public static final String IS_UNLOAD_IMPORTING = "__isUnloadImporting";

}
