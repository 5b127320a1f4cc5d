-- Bootstrap of the server's database: what the server reads from the first start on.
--
-- Run it once, as a PostgreSQL superuser, in an empty database made for the server (start.sh does both when the
-- database named in config/system.properties is absent; the start test does it in a database of its own).
--
-- What it makes:
--   * the role of the system workspace, "system_user" (= dbUserName; its password = dbPassword), and its schema
--     "system". Each workspace has a schema named after its short name and a role <short_name>_user whose
--     search_path is "<short_name>, system, template", so that the unqualified SQL of the code resolves;
--   * the three tables mapped by JPA (ipworkspace, ipentitytype, ipentityfield) and workspace 1 "system";
--   * the system entity types that the start, the daemons, the class library compile and the login, session and
--     logout read: one ipentitytype row each, its ipentityfield rows, and (made from those rows, at the end) its
--     table and its sequence <table>__seq;
--   * the data rows the start needs: the role ADMINISTRATOR; and the user a person logs in as (README), with its
--     role, the role's default menu and the user's time zone;
--   * the other tables that SystemUtils.deleteObsoleteSettings cleans at every start (only the columns it reads).
--
-- To add an entity type: add its ipentitytype row and its fields (section 4); the generator in section 5 makes its
-- table and sequence. Names are stored in lower case; booleans are integer 0/1.

SET client_min_messages = warning;

-- 1. Role and schema of the system workspace ---------------------------------------------------------------------

DO $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'system_user') THEN
        CREATE ROLE "system_user" LOGIN PASSWORD 'ipserver';
    END IF;
END
$$;
ALTER ROLE "system_user" SET search_path = system, template;

CREATE SCHEMA system AUTHORIZATION "system_user";

-- Everything below is owned by the system workspace's role.
SET ROLE "system_user";
SET search_path = system;

-- 2. The tables mapped by JPA (database/table/single) ------------------------------------------------------------

CREATE TABLE ipworkspace (
    workspace_id      integer PRIMARY KEY,
    is_active         integer,
    short_name        varchar(255) NOT NULL UNIQUE,
    displayname       varchar(255),
    manager           integer,
    newsfeed_id       integer,
    calendar          integer,
    status            varchar(255),
    user_count        integer,
    portal_user_count integer,
    tariff_name       varchar(255),
    deployment_status varchar(255),
    created_by_id     integer,
    created_time      timestamp,
    updated_by_id     integer,
    updated_time      timestamp
);

CREATE TABLE ipentitytype (
    entitytype_id               integer PRIMARY KEY,
    table_name                  varchar(255) NOT NULL,
    pk_field_name               varchar(255),
    is_abstract                 integer NOT NULL DEFAULT 0,
    is_active                   integer NOT NULL DEFAULT 1,
    is_audit_on                 integer NOT NULL DEFAULT 0,
    sql_table_main              varchar(255),
    sql_table_attr              varchar(255),
    display_name                varchar(255),
    short_name                  varchar(255),
    base_entitytype_id          integer,
    fcount_integer              integer NOT NULL DEFAULT 0,
    fcount_double               integer NOT NULL DEFAULT 0,
    fcount_boolean              integer NOT NULL DEFAULT 0,
    fcount_string               integer NOT NULL DEFAULT 0,
    fcount_text                 integer NOT NULL DEFAULT 0,
    fcount_datetime             integer NOT NULL DEFAULT 0,
    fcount_date                 integer NOT NULL DEFAULT 0,
    fcount_time                 integer NOT NULL DEFAULT 0,
    is_text_search_on           integer NOT NULL DEFAULT 0,
    workspace_id                integer NOT NULL DEFAULT 1,
    active_condition            text,
    ds_type                     varchar(255) NOT NULL DEFAULT 'table',
    sql_query                   text,
    list_display_calculation    text,
    details_display_calculation text,
    is_workflow_on              integer NOT NULL DEFAULT 0,
    workflow_calculation_type   varchar(255),
    default_workflow            varchar(255),
    workflow_calculation        text,
    delete_strategy             varchar(255) NOT NULL DEFAULT 'do_nothing',
    is_individual_history       integer NOT NULL DEFAULT 0,
    created_by_id               integer,
    created_time                timestamp,
    updated_by_id               integer,
    updated_time                timestamp,
    UNIQUE (workspace_id, table_name)
);

CREATE SEQUENCE ipentityfield__seq;

CREATE TABLE ipentityfield (
    entityfield_id            integer PRIMARY KEY DEFAULT nextval('system.ipentityfield__seq'),
    entitytype_id             integer NOT NULL,
    field_name                varchar(255) NOT NULL,
    workspace_id              integer NOT NULL DEFAULT 1,
    field_type                varchar(255) NOT NULL,
    sql_table_name            varchar(255),
    sql_field_name            varchar(255),
    sql_batch                 integer DEFAULT 0,
    is_active                 integer NOT NULL DEFAULT 1,
    is_audit_on               integer NOT NULL DEFAULT 0,
    is_visible                integer NOT NULL DEFAULT 1,
    is_read_only              integer NOT NULL DEFAULT 0,
    is_searchable             integer NOT NULL DEFAULT 1,
    field_format_id           integer,
    search_field_format_id    integer,
    display_name              varchar(255),
    default_group             varchar(255),
    default_value             text,
    default_value_calculation text,
    is_virtual                integer NOT NULL DEFAULT 0,
    is_required               integer NOT NULL DEFAULT 0,
    is_indexed                integer NOT NULL DEFAULT 0,
    unitofmeasure_id          integer,
    is_array                  integer NOT NULL DEFAULT 0,
    short_name                varchar(255),
    text_search_boost_factor  double precision,
    is_in_list                integer NOT NULL DEFAULT 1,
    is_word_wrap_on           integer NOT NULL DEFAULT 0,
    link_definition           text,
    calculation_definition    text,
    tooltip                   text,
    created_by_id             integer,
    created_time              timestamp,
    updated_by_id             integer,
    updated_time              timestamp,
    UNIQUE (entitytype_id, field_name)
);

-- 3. Workspace 1: the system workspace (Constants.SYSTEM_WORKSPACE_ID); its short name is its schema ------------

INSERT INTO ipworkspace (workspace_id, is_active, short_name, displayname, status)
VALUES (1, 1, 'system', 'System', 'ACTIVE');

-- 4. System entity types (ids as in EntityNameConstants; 401 to 407 are free ids) --------------------------------
--    table_name: the logical name the code uses, lower case; sql_table_main: its table in schema "system".

INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (1,   'entitytype',             'entitytypeid',             'ipentitytype',           'Entity type'),
    (2,   'entityfield',            'entityfieldid',            'ipentityfield',          'Entity field'),
    (50,  'workspace',              'workspaceid',              'ipworkspace',            'Workspace'),
    (3,   'user',                   'userid',                   'ipuser',                 'User'),
    (7,   'role',                   'roleid',                   'iprole',                 'Role'),
    (5,   'entitytyperule',         'entitytyperuleid',         'ipentitytype_iprule',    'Entity type rule'),
    (44,  'alert',                  'alertid',                  'ipalert',                'Alert'),
    (20,  'entitynotification',     'entitynotificationid',     'ipentitynotification',   'Entity notification'),
    (338, 'calendareventmapping',   'calendareventmappingid',   'ipcalendareventmapping', 'Calendar event mapping'),
    (13,  'deamonjob',              'deamonjobid',              'ipdeamonjob',            'Daemon job'),
    (17,  'deamoninfo',             'deamoninfoid',             'ipdeamoninfo',           'Daemon'),
    (18,  'usersession',            'usersessionid',            'ipusersession',          'User session'),
    (15,  'emailout',               'emailoutid',               'ipemailout',             'Outgoing e-mail'),
    (321, 'classlibrary',           'classlibraryid',           'ipclasslibrary',         'Class library'),
    (401, 'textindexqueue',         'textindexqueueid',         'iptextindexqueue',       'Text index queue'),
    (402, 'displaylistaggregation', 'displaylistaggregationid', 'displaylistaggregation_b0', 'Display list aggregation');

-- Login, session and logout (security/AuthService.java, SecurityUtils.java, SessionManager.java, RoleModuleLoader.java)
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (21,  'menu',           'menuid',         'ipmenu',         'Menu'),
    (403, 'loginhistory',   'loginhistoryid', 'iploginhistory', 'Login history'),
    (404, 'timezone',       'timezoneid',     'iptimezone',     'Time zone'),
    (405, 'userrole',       'userroleid',     'ipuserrole',     'Role of a user'),
    (406, 'sys_rolemodule', 'rolemoduleid',   'iprolemodule',   'Licence module of a role'),
    (407, 'kafkatopic',     'kafkatopicid',   'ipkafkatopic',   'Kafka topic of a mobile device');

UPDATE ipentitytype SET short_name = 'system.' || table_name;

-- Fields: (entity type, field name, field type, column). Field types are SystemDataType names.

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- entitytype: the columns of system.ipentitytype
    (1, 'entitytypeid',              'INTEGER', 'entitytype_id'),
    (1, 'tablename',                 'STRING',  'table_name'),
    (1, 'pkfieldname',               'STRING',  'pk_field_name'),
    (1, 'isabstract',                'BOOLEAN', 'is_abstract'),
    (1, 'isauditon',                 'BOOLEAN', 'is_audit_on'),
    (1, 'sqltablemain',              'STRING',  'sql_table_main'),
    (1, 'sqltableattr',              'STRING',  'sql_table_attr'),
    (1, 'displayname',               'STRING',  'display_name'),
    (1, 'baseentitytypeid',          'INTEGER', 'base_entitytype_id'),
    (1, 'fcountinteger',             'INTEGER', 'fcount_integer'),
    (1, 'fcountdouble',              'INTEGER', 'fcount_double'),
    (1, 'fcountboolean',             'INTEGER', 'fcount_boolean'),
    (1, 'fcountstring',              'INTEGER', 'fcount_string'),
    (1, 'fcounttext',                'INTEGER', 'fcount_text'),
    (1, 'fcountdatetime',            'INTEGER', 'fcount_datetime'),
    (1, 'fcountdate',                'INTEGER', 'fcount_date'),
    (1, 'fcounttime',                'INTEGER', 'fcount_time'),
    (1, 'istextsearchon',            'BOOLEAN', 'is_text_search_on'),
    (1, 'activecondition',           'TEXT',    'active_condition'),
    (1, 'dstype',                    'STRING',  'ds_type'),
    (1, 'sqlquery',                  'TEXT',    'sql_query'),
    (1, 'listdisplaycalculation',    'TEXT',    'list_display_calculation'),
    (1, 'detailsdisplaycalculation', 'TEXT',    'details_display_calculation'),
    (1, 'isworkflowon',              'BOOLEAN', 'is_workflow_on'),
    (1, 'workflowcalculationtype',   'STRING',  'workflow_calculation_type'),
    (1, 'defaultworkflow',           'STRING',  'default_workflow'),
    (1, 'workflowcalculation',       'TEXT',    'workflow_calculation'),
    (1, 'deletestrategy',            'STRING',  'delete_strategy'),
    (1, 'isindividualhistory',       'BOOLEAN', 'is_individual_history'),
    -- entityfield: the columns of system.ipentityfield
    (2, 'entityfieldid',             'INTEGER', 'entityfield_id'),
    (2, 'entitytypeid',              'INTEGER', 'entitytype_id'),
    (2, 'fieldname',                 'STRING',  'field_name'),
    (2, 'fieldtype',                 'STRING',  'field_type'),
    (2, 'sqltablename',              'STRING',  'sql_table_name'),
    (2, 'sqlfieldname',              'STRING',  'sql_field_name'),
    (2, 'sqlbatch',                  'INTEGER', 'sql_batch'),
    (2, 'isauditon',                 'BOOLEAN', 'is_audit_on'),
    (2, 'isvisible',                 'BOOLEAN', 'is_visible'),
    (2, 'isreadonly',                'BOOLEAN', 'is_read_only'),
    (2, 'issearchable',              'BOOLEAN', 'is_searchable'),
    (2, 'fieldformatid',             'INTEGER', 'field_format_id'),
    (2, 'searchfieldformatid',       'INTEGER', 'search_field_format_id'),
    (2, 'displayname',               'STRING',  'display_name'),
    (2, 'defaultgroup',              'STRING',  'default_group'),
    (2, 'defaultvalue',              'TEXT',    'default_value'),
    (2, 'defaultvaluecalculation',   'TEXT',    'default_value_calculation'),
    (2, 'isvirtual',                 'BOOLEAN', 'is_virtual'),
    (2, 'isrequired',                'BOOLEAN', 'is_required'),
    (2, 'isindexed',                 'BOOLEAN', 'is_indexed'),
    (2, 'unitofmeasureid',           'INTEGER', 'unitofmeasure_id'),
    (2, 'isarray',                   'BOOLEAN', 'is_array'),
    (2, 'textsearchboostfactor',     'DOUBLE',  'text_search_boost_factor'),
    (2, 'isinlist',                  'BOOLEAN', 'is_in_list'),
    (2, 'iswordwrapon',              'BOOLEAN', 'is_word_wrap_on'),
    (2, 'linkdefinition',            'TEXT',    'link_definition'),
    (2, 'calculationdefinition',     'TEXT',    'calculation_definition'),
    (2, 'tooltip',                   'TEXT',    'tooltip'),
    -- workspace: the columns of system.ipworkspace
    (50, 'workspaceid',              'INTEGER', 'workspace_id'),
    (50, 'displayname',              'STRING',  'displayname'),
    (50, 'manager',                  'INTEGER', 'manager'),
    (50, 'newsfeedid',               'INTEGER', 'newsfeed_id'),
    (50, 'calendar',                 'INTEGER', 'calendar'),
    (50, 'status',                   'STRING',  'status'),
    (50, 'user_count',               'INTEGER', 'user_count'),
    (50, 'portal_user_count',        'INTEGER', 'portal_user_count'),
    (50, 'tariff_name',              'STRING',  'tariff_name'),
    (50, 'deploymentstatus',         'STRING',  'deployment_status'),
    -- user (security/User.java, utils/UserUtils.java)
    (3, 'userid',                    'INTEGER',  'user_id'),
    (3, 'loginname',                 'STRING',   'login_name'),
    (3, 'loginpass',                 'STRING',   'login_pass'),
    (3, 'fullname',                  'STRING',   'full_name'),
    (3, 'email',                     'STRING',   'email'),
    (3, 'roleid',                    'INTEGER',  'role_id'),
    (3, 'status',                    'STRING',   'status'),
    (3, 'emailstatus',               'STRING',   'email_status'),
    (3, 'confirmationcode',          'STRING',   'confirmation_code'),
    (3, 'failedloginattempts',       'INTEGER',  'failed_login_attempts'),
    (3, 'unlocktime',                'DATETIME', 'unlock_time'),
    (3, 'passwordexpirationdate',    'DATETIME', 'password_expiration_date'),
    (3, 'lastactivity',              'DATETIME', 'last_activity'),
    (3, 'loginpassresetcount',       'INTEGER',  'login_pass_reset_count'),
    (3, 'timezone',                  'STRING',   'time_zone'),
    (3, 'localization',              'STRING',   'localization'),
    (3, 'authtype',                  'STRING',   'auth_type'),
    (3, 'access_expired_date',       'DATETIME', 'access_expired_date'),
    (3, 'avatar_file',               'INTEGER',  'avatar_file'),
    (3, 'ismanual',                  'BOOLEAN',  'is_manual'),
    -- role (security/Role.java); the start reads the role ADMINISTRATOR by its short name
    (7, 'roleid',                    'INTEGER', 'role_id'),
    (7, 'displayname',               'STRING',  'display_name'),
    (7, 'defmenuid',                 'INTEGER', 'def_menu_id'),
    (7, 'navmenuid',                 'INTEGER', 'nav_menu_id'),
    (7, 'isportalaccessonly',        'BOOLEAN', 'is_portal_access_only'),
    (7, 'subsystemname',             'STRING',  'subsystem_name'),
    -- entitytyperule: the rules of each event (cache/EntityRuleCache.java)
    (5, 'entitytyperuleid',          'INTEGER', 'entitytyperule_id'),
    (5, 'entitytypeid',              'INTEGER', 'entitytype_id'),
    (5, 'ruleid',                    'INTEGER', 'rule_id'),
    (5, 'eventid',                   'INTEGER', 'event_id'),
    (5, 'sortorder',                 'INTEGER', 'sort_order'),
    -- alert (cache/EntityAlertCache.java, logic/alert/Alert.java)
    (44, 'alertid',                  'INTEGER', 'alert_id'),
    (44, 'entitytypeid',             'INTEGER', 'entitytypeid'),
    (44, 'displayname',              'STRING',  'display_name'),
    (44, 'alertcondition',           'TEXT',    'alert_condition'),
    (44, 'alertscript',              'TEXT',    'alert_script'),
    (44, 'alertlevel',               'STRING',  'alert_level'),
    (44, 'firsttimecalculation',     'TEXT',    'first_time_calculation'),
    (44, 'nexttimecalculation',      'TEXT',    'next_time_calculation'),
    (44, 'repeatinterval',           'INTEGER', 'repeat_interval'),
    (44, 'isrequireattention',       'BOOLEAN', 'is_require_attention'),
    -- entitynotification (cache/EntityNotificationCache.java)
    (20, 'entitynotificationid',     'INTEGER', 'entitynotification_id'),
    (20, 'entitytypeid',             'INTEGER', 'entitytype_id'),
    (20, 'eventid',                  'INTEGER', 'event_id'),
    (20, 'transitionid',             'INTEGER', 'transition_id'),
    (20, 'ifcondition',              'TEXT',    'if_condition'),
    (20, 'notificationid',           'INTEGER', 'notification_id'),
    -- calendareventmapping (calendar/CalendarEventMapping.java)
    (338, 'calendareventmappingid',   'INTEGER', 'calendareventmapping_id'),
    (338, 'entitytypeid',             'INTEGER', 'entitytype_id'),
    (338, 'ifcondition',              'TEXT',    'if_condition'),
    (338, 'calendarid',               'INTEGER', 'calendar_id'),
    (338, 'calendaridcalculation',    'TEXT',    'calendar_id_calculation'),
    (338, 'mappingcalculation',       'TEXT',    'mapping_calculation'),
    (338, 'eventrecordcalculation',   'TEXT',    'event_record_calculation'),
    (338, 'startfieldname',           'STRING',  'start_field_name'),
    (338, 'endfieldname',             'STRING',  'end_field_name'),
    (338, 'titlefieldname',           'STRING',  'title_field_name'),
    (338, 'colorcode',                'STRING',  'color_code'),
    (338, 'colorcodeinactive',        'STRING',  'color_code_inactive'),
    (338, 'eventtype',                'STRING',  'event_type'),
    (338, 'daytype',                  'STRING',  'day_type'),
    (338, 'isdragndropon',            'BOOLEAN', 'is_drag_n_drop_on'),
    (338, 'dragndropcondition',       'TEXT',    'drag_n_drop_condition'),
    (338, 'resizecondition',          'TEXT',    'resize_condition'),
    (338, 'parenteventidcalculation', 'TEXT',    'parent_event_id_calculation'),
    -- deamonjob (deamon/DaemonThread.java, deamon/job, utils/DeamonUtils.java)
    (13, 'deamonjobid',              'INTEGER',  'deamonjob_id'),
    (13, 'deamonname',               'STRING',   'deamon_name'),
    (13, 'jobname',                  'STRING',   'job_name'),
    (13, 'jobstatus',                'STRING',   'job_status'),
    (13, 'jobexpiration',            'DATETIME', 'job_expiration'),
    (13, 'jobrepeattype',            'STRING',   'job_repeat_type'),
    (13, 'jobrepeatinterval',        'INTEGER',  'job_repeat_interval'),
    (13, 'jobrepeatexpiration',      'DATETIME', 'job_repeat_expiration'),
    (13, 'schedule_type',            'STRING',   'schedule_type'),
    (13, 'retrycount',               'INTEGER',  'retry_count'),
    (13, 'entitytypeid',             'INTEGER',  'entitytype_id'),
    (13, 'entityid',                 'INTEGER',  'entity_id'),
    (13, 'logicobject',              'STRING',   'logic_object'),
    (13, 'logicobjectid',            'INTEGER',  'logic_object_id'),
    (13, 'logicobjectshortname',     'STRING',   'logic_object_short_name'),
    -- deamonInfo (deamon/DaemonList.java, deamon/DaemonThread.java)
    (17, 'deamoninfoid',             'INTEGER',  'deamoninfo_id'),
    (17, 'deamonname',               'STRING',   'deamon_name'),
    (17, 'wakeupinterval',           'INTEGER',  'wakeup_interval'),
    (17, 'isparticularapprun',       'BOOLEAN',  'is_particular_app_run'),
    (17, 'isbaselogic',              'BOOLEAN',  'is_base_logic'),
    (17, 'status',                   'STRING',   'status'),
    (17, 'lastactivitydate',         'DATETIME', 'last_activity_date'),
    -- usersession (security/Session.java, security/SessionManager.java, security/ActiveSessionCache.java)
    (18, 'usersessionid',            'INTEGER',  'usersession_id'),
    (18, 'userid',                   'INTEGER',  'user_id'),
    (18, 'token',                    'TEXT',     'token'),
    (18, 'expiration',               'DATETIME', 'expiration'),
    (18, 'ipaddress',                'STRING',   'ip_address'),
    (18, 'lastactivity',             'DATETIME', 'last_activity'),
    -- EmailOut (integration/email/SendEmailThread.java, utils/NotificationUtils.java)
    (15, 'emailoutid',               'INTEGER',  'emailout_id'),
    (15, 'toaddresses',              'TEXT',     'to_addresses'),
    (15, 'ccaddresses',              'TEXT',     'cc_addresses'),
    (15, 'subject',                  'TEXT',     'subject'),
    (15, 'body',                     'TEXT',     'body'),
    (15, 'attachmentids',            'TEXT',     'attachment_ids'),
    (15, 'sentstatus',               'STRING',   'sent_status'),
    (15, 'senttime',                 'DATETIME', 'sent_time'),
    (15, 'retrycount',               'INTEGER',  'retry_count'),
    (15, 'expirationtime',           'DATETIME', 'expiration_time'),
    -- classlibrary (classlibrary/ClassLibrary.java): one nested class of Lib per row
    (321, 'classlibraryid',          'INTEGER', 'classlibrary_id'),
    (321, 'displayname',             'STRING',  'display_name'),
    (321, 'definition',              'TEXT',    'definition'),
    -- TextIndexQueue (search/text/TextIndexQueue.java)
    (401, 'textindexqueueid',        'INTEGER', 'textindexqueue_id'),
    (401, 'entitytypeid',            'INTEGER', 'entitytype_id'),
    (401, 'entityid',                'INTEGER', 'entity_id'),
    (401, 'updatestatus',            'STRING',  'update_status'),
    (401, 'updatetype',              'STRING',  'update_type'),
    -- DisplayListAggregation (presentation/DisplayDescription.java, startup/DefaultContent.java)
    (402, 'displaylistaggregationid', 'INTEGER', 'displaylistaggregation_id'),
    (402, 'displaysettingsid',        'INTEGER', 'displaysettings_id'),
    (402, 'aggregatefunction',        'STRING',  'aggregate_function'),
    (402, 'fieldname',                'STRING',  'field_name'),
    (402, 'showoverallresult',        'BOOLEAN', 'show_overall_result'),
    (402, 'mark',                     'STRING',  'mark'),
    (402, 'is_from_mark',             'BOOLEAN', 'is_from_mark');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- MENU (logic/menu/MenuItem.java): the role's default menu gives the href answered at login
    (21, 'menuid',                   'INTEGER', 'menu_id'),
    (21, 'parentmenuid',             'INTEGER', 'parent_menu_id'),
    (21, 'menuname',                 'STRING',  'menu_name'),
    (21, 'menutype',                 'STRING',  'menu_type'),
    (21, 'href',                     'STRING',  'href'),
    (21, 'ifcondition',              'TEXT',    'if_condition'),
    (21, 'sortorder',                'INTEGER', 'sort_order'),
    -- LoginHistory (SecurityUtils.addLoginHistory); the token is a JWT of several hundred characters
    (403, 'loginhistoryid',          'INTEGER', 'loginhistory_id'),
    (403, 'eventname',               'STRING',  'event_name'),
    (403, 'userid',                  'INTEGER', 'user_id'),
    (403, 'ipaddress',               'STRING',  'ip_address'),
    (403, 'token',                   'TEXT',    'token'),
    -- TimeZone (calendar/TimeZone.java): looked up by short name = the user's timeZone; offset in minutes
    (404, 'timezoneid',              'INTEGER', 'timezone_id'),
    (404, 'displayname',             'STRING',  'display_name'),
    (404, 'gmtoffset',               'INTEGER', 'gmt_offset'),
    -- USERROLE (SecurityUtils.checkAccessExpired): the roles granted to a user, with their expiry
    (405, 'userroleid',              'INTEGER',  'userrole_id'),
    (405, 'userid',                  'INTEGER',  'user_id'),
    (405, 'roleid',                  'INTEGER',  'role_id'),
    (405, 'access_expired_date',     'DATETIME', 'access_expired_date'),
    -- sys_rolemodule (security/RoleModuleLoader.java): the licence modules of a role
    (406, 'rolemoduleid',            'INTEGER', 'rolemodule_id'),
    (406, 'roleid',                  'INTEGER', 'role_id'),
    (406, 'modulename',              'STRING',  'module_name'),
    -- kafkatopic (AuthService.getOrCreateKafkaTopicId): one topic per user and mobile device
    (407, 'kafkatopicid',            'INTEGER', 'kafkatopic_id'),
    (407, 'userid',                  'INTEGER', 'user_id'),
    (407, 'deviceid',                'STRING',  'device_id'),
    (407, 'isnew',                   'BOOLEAN', 'is_new');

-- Administration: data-model designer, class library, consoles, cluster and daemon control, long-running processes, platform update
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name) VALUES
    (610, 'work_schedule_status',          'work_schedule_statusid',          'work_schedule_status',
     'Progress of a long-running process', 'system.work_schedule_status'),
    (611, 'javaexec',                      'javaexecid',                      'ipjavaexec',
     'Java exec', 'system.javaexec'),
    (612, 'javaexeclog',                   'javaexeclogid',                   'ipjavaexeclog',
     'Java exec log', 'system.javaexeclog'),
    (613, 'external_application',          'external_applicationid',          'ipexternalapplication',
     'External application', 'system.external_application'),
    (614, 'external_application_exec_log', 'external_application_exec_logid', 'ipexternalapplicationexeclog',
     'External application run', 'system.external_application_exec_log'),
    (615, 'datamodelschema',               'datamodelschemaid',               'ipdatamodelschema',
     'Data model schema', 'system.datamodelschema');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- work_schedule_status (utils/WorkScheduleStatusUtils.java, rest/v2/ProgressBarRestController.java): one row per
    -- table name and record id; the model stand-in (stubs/skewed_graph) writes progress and status into it
    (610, 'work_schedule_statusid',  'INTEGER',  'work_schedule_status_id'),
    (610, 'displayname',             'STRING',   'display_name'),
    (610, 'entitytype',              'STRING',   'entity_type'),
    (610, 'entityid',                'INTEGER',  'entity_id'),
    (610, 'status',                  'STRING',   'status'),
    (610, 'progress',                'INTEGER',  'progress'),
    (610, 'threadid',                'INTEGER',  'thread_id'),
    (610, 'hostname',                'STRING',   'host_name'),
    (610, 'threadstatus',            'STRING',   'thread_status'),
    (610, 'model_stop_flag',         'BOOLEAN',  'model_stop_flag'),
    -- javaexec, javaexeclog (threadpool/RunnableJavaExec.java, support/javaexec/JavaExecLog.java)
    (611, 'javaexecid',              'INTEGER',  'javaexec_id'),
    (611, 'displayname',             'STRING',   'display_name'),
    (611, 'javacode',                'TEXT',     'java_code'),
    (611, 'status',                  'STRING',   'status'),
    (611, 'runtime',                 'DATETIME', 'run_time'),
    (611, 'stoptime',                'DATETIME', 'stop_time'),
    (611, 'threadid',                'INTEGER',  'thread_id'),
    (611, 'logmessages',             'TEXT',     'log_messages'),
    (612, 'javaexeclogid',           'INTEGER',  'javaexeclog_id'),
    (612, 'javaexecid',              'INTEGER',  'javaexec_id'),
    (612, 'itemtype',                'STRING',   'item_type'),
    (612, 'logline',                 'TEXT',     'log_line'),
    -- external_application (utils/AnyLogicUtils.java, external/ExternalAppsUtils.java): short name = the application
    -- name; applicationnodes = the nodes (host:port, comma-separated) that may run it
    (613, 'external_applicationid',  'INTEGER',  'external_application_id'),
    (613, 'displayname',             'STRING',   'display_name'),
    (613, 'applicationnodes',        'TEXT',     'application_nodes'),
    (613, 'memoryexeclimit',         'INTEGER',  'memory_exec_limit'),
    -- external_application_exec_log (external/ModelRestController.java): one row per run asked by another node
    (614, 'external_application_exec_logid', 'INTEGER', 'external_application_exec_log_id'),
    (614, 'status',                  'STRING',   'status'),
    (614, 'sourcenode',              'STRING',   'source_node'),
    (614, 'destinationnode',         'STRING',   'destination_node'),
    -- datamodelschema (rest/v2/DataModelSchemaRestController.java): definition = the schema as JSON
    (615, 'datamodelschemaid',       'INTEGER',  'datamodelschema_id'),
    (615, 'displayname',             'STRING',   'display_name'),
    (615, 'definition',              'TEXT',     'definition');

-- The fields every record has (EntityWriteService, FieldNameConstants), added to each type that lacks them.
INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name)
SELECT t.entitytype_id, c.field_name, c.field_type, c.sql_field_name
FROM ipentitytype t
CROSS JOIN (VALUES
    (1, 'isactive',    'BOOLEAN',  'is_active'),
    (2, 'workspaceid', 'INTEGER',  'workspace_id'),
    (3, 'shortname',   'STRING',   'short_name'),
    (4, 'createdbyid', 'INTEGER',  'created_by_id'),
    (5, 'createdtime', 'DATETIME', 'created_time'),
    (6, 'updatedbyid', 'INTEGER',  'updated_by_id'),
    (7, 'updatedtime', 'DATETIME', 'updated_time')
) AS c (n, field_name, field_type, sql_field_name)
WHERE NOT EXISTS (SELECT 1 FROM ipentityfield f
                  WHERE f.entitytype_id = t.entitytype_id AND f.field_name = c.field_name)
ORDER BY t.entitytype_id, c.n;

-- Every field lives in batch 0, in its type's main table; the key field is indexed and read-only; the field format
-- is the base format of the field type (logic/fieldformat/FieldFormat.java).
UPDATE ipentityfield f
SET sql_table_name         = t.sql_table_main,
    display_name           = f.field_name,
    short_name             = t.short_name || '.' || f.field_name,
    is_indexed             = CASE WHEN f.field_name = t.pk_field_name THEN 1 ELSE 0 END,
    is_read_only           = CASE WHEN f.field_name = t.pk_field_name THEN 1 ELSE 0 END,
    field_format_id        = CASE f.field_type WHEN 'INTEGER' THEN 1 WHEN 'DOUBLE' THEN 2 WHEN 'BOOLEAN' THEN 3
                                 WHEN 'STRING' THEN 5 WHEN 'TEXT' THEN 6 WHEN 'DATETIME' THEN 7
                                 WHEN 'DATE' THEN 8 WHEN 'TIME' THEN 9 END,
    search_field_format_id = CASE f.field_type WHEN 'INTEGER' THEN 1 WHEN 'DOUBLE' THEN 2 WHEN 'BOOLEAN' THEN 3
                                 WHEN 'STRING' THEN 5 WHEN 'TEXT' THEN 6 WHEN 'DATETIME' THEN 7
                                 WHEN 'DATE' THEN 8 WHEN 'TIME' THEN 9 END
FROM ipentitytype t
WHERE t.entitytype_id = f.entitytype_id;

-- 5. Tables and sequences of the entity types, made from their fields (the same layout as database/ddl/DDLGenerator:
--    key column as primary key, booleans as integer, strings as varchar(255)); the JPA tables above already exist.

DO $$
DECLARE
    t       record;
    columns text;
BEGIN
    FOR t IN SELECT entitytype_id, sql_table_main, pk_field_name FROM system.ipentitytype ORDER BY entitytype_id LOOP
        SELECT string_agg(format('%I %s%s', f.sql_field_name,
                   CASE f.field_type
                       WHEN 'INTEGER'  THEN 'integer'
                       WHEN 'BOOLEAN'  THEN 'integer'
                       WHEN 'DOUBLE'   THEN 'double precision'
                       WHEN 'STRING'   THEN 'varchar(255)'
                       WHEN 'TEXT'     THEN 'text'
                       WHEN 'DATETIME' THEN 'timestamp'
                       WHEN 'DATE'     THEN 'date'
                       WHEN 'TIME'     THEN 'time'
                   END,
                   CASE WHEN f.field_name = t.pk_field_name THEN ' PRIMARY KEY' ELSE '' END),
                   ', ' ORDER BY f.entityfield_id)
        INTO columns
        FROM system.ipentityfield f
        WHERE f.entitytype_id = t.entitytype_id;

        EXECUTE format('CREATE TABLE IF NOT EXISTS system.%I (%s)', t.sql_table_main, columns);
        EXECUTE format('CREATE SEQUENCE IF NOT EXISTS system.%I', t.sql_table_main || '__seq');
    END LOOP;
END
$$;

-- 6. Data rows ---------------------------------------------------------------------------------------------------

-- The role of the system context (User.getSystemUser reads it by short name at every start).
INSERT INTO iprole (role_id, short_name, display_name, workspace_id, is_active, is_portal_access_only)
VALUES (1, 'ADMINISTRATOR', 'Administrator', 1, 1, 0);

-- The default menu of the role ADMINISTRATOR: its href is answered at login.
INSERT INTO ipmenu (menu_id, menu_name, menu_type, href, if_condition, sort_order, short_name, workspace_id, is_active)
VALUES (1, 'Users', 'item', '#/entity/3', 'true', 1, 'users', 1, 1);
UPDATE iprole SET def_menu_id = 1 WHERE role_id = 1;

-- The time zone of the bootstrap user (a Joda-Time zone id; offset in minutes).
INSERT INTO iptimezone (timezone_id, short_name, display_name, gmt_offset, workspace_id, is_active)
VALUES (1, 'Europe/Moscow', '(GMT+03:00) Moscow', 180, 1, 1);

-- The user a person logs in as (README): login "admin", e-mail "admin@example.com", password "admin"
-- (bcrypt hash, as SecurityUtils.encryptPassword writes it).
INSERT INTO ipuser (user_id, login_name, login_pass, full_name, email, role_id, status, email_status,
                    failed_login_attempts, login_pass_reset_count, time_zone, localization, auth_type, is_manual,
                    short_name, workspace_id, is_active, created_by_id, created_time)
VALUES (1, 'admin', '$2a$10$gUtSuD9KyreVvEHOLVoiB.i4NucKdYmSwHI.iUmIFORn9xRdRciG2', 'Administrator',
        'admin@example.com', 1, 'REGISTERED', 'CONFIRMED', 0, 0, 'Europe/Moscow', 'ru', 'APPLICATION', 1,
        'admin', 1, 1, 0, LOCALTIMESTAMP);

-- Its role, with no expiry.
INSERT INTO ipuserrole (userrole_id, user_id, role_id, short_name, workspace_id, is_active)
VALUES (1, 1, 1, 'admin.ADMINISTRATOR', 1, 1);

SELECT setval('system.ipmenu__seq', (SELECT max(menu_id) FROM ipmenu));
SELECT setval('system.iptimezone__seq', (SELECT max(timezone_id) FROM iptimezone));
SELECT setval('system.ipuser__seq', (SELECT max(user_id) FROM ipuser));
SELECT setval('system.ipuserrole__seq', (SELECT max(userrole_id) FROM ipuserrole));

SELECT setval('system.ipworkspace__seq', (SELECT max(workspace_id) FROM ipworkspace));
SELECT setval('system.iprole__seq', (SELECT max(role_id) FROM iprole));

-- 7. The other tables SystemUtils.deleteObsoleteSettings cleans at every start (the columns it reads) --------------

CREATE TABLE ipform                      (form_id integer PRIMARY KEY, form_type varchar(255), entity_id integer);
CREATE TABLE ipentityaccessmap           (entityaccessmap_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE history                     (history_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipentityreconciliation      (entityreconciliation_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipfieldreconcliaction       (fieldreconciliation_id integer PRIMARY KEY, entity_type_id integer);
CREATE TABLE ipentitybutton              (entitybutton_id integer PRIMARY KEY, entity_type_id integer);
CREATE TABLE ipalertlog                  (alertlog_id integer PRIMARY KEY, entitytypeid integer);
CREATE TABLE ipentityfieldmapping        (entityfieldmapping_id integer PRIMARY KEY, source_entitytype_id integer,
                                          destination_entitytype_id integer);
CREATE TABLE ipimportentity              (importentity_id integer PRIMARY KEY, entity_type_id integer);
CREATE TABLE ipentitytransitionvote      (entitytransitionvote_id integer PRIMARY KEY, entity_type_id integer,
                                          user_id integer);
CREATE TABLE ipentitytransitionlog       (entitytransitionlog_id integer PRIMARY KEY, entity_type_id integer);
CREATE TABLE comment                     (comment_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipentityconstraint          (entityconstraint_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipentityconstraintentry     (entityconstraintentry_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipexportdataentry           (exportdataentry_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipcalendarevent             (calendarevent_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipstringarray               (stringarray_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipintegerarray              (integerarray_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipnewsfeedsettings          (newsfeedsettings_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipcopylog                   (copylog_id integer PRIMARY KEY, source_entity_type_id integer,
                                          dest_entity_type_id integer, dest_workspace_id integer);
CREATE TABLE importlog_b0                (importlog_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE ipreporttype                (reporttype_id integer PRIMARY KEY);
CREATE TABLE ipreportfield               (reportfield_id integer PRIMARY KEY, reporttype_id integer);
CREATE TABLE ipdashboardtype             (dashboardtype_id integer PRIMARY KEY, workspace_id integer);
CREATE TABLE ipdashboardreport           (dashboardreport_id integer PRIMARY KEY, reporttype_id integer,
                                          dashboardtype_id integer);
CREATE TABLE ipreportrelationentry       (reportrelationentry_id integer PRIMARY KEY, depend_report_type_id integer,
                                          parent_report_type_id integer);
CREATE TABLE ipreportrelation            (reportrelation_id integer PRIMARY KEY, destination_report_type_id integer,
                                          source_report_type_id integer);
CREATE TABLE ipreportbutton              (reportbutton_id integer PRIMARY KEY, reporttype_id integer);
CREATE TABLE reportusersettings_b0       (reportusersettings_id integer PRIMARY KEY, report_type_id integer,
                                          user_id integer);
CREATE TABLE dashboardfield_b0           (dashboardfield_id integer PRIMARY KEY, dashboardtype_id integer,
                                          field_name varchar(255), fieldformat_id integer);
CREATE TABLE ipaccessgroup               (accessgroup_id integer PRIMARY KEY);
CREATE TABLE ipaccessgroup_ipuser        (accessgroupuser_id integer PRIMARY KEY, accessgroup_id integer,
                                          user_id integer);
CREATE TABLE ipworkspacemodule           (workspacemodule_id integer PRIMARY KEY, workspace_id integer);
CREATE TABLE display_b0                  (displaysettings_id integer PRIMARY KEY, entitytype_id integer);
CREATE TABLE displaysearchfield_b0       (displaysearchfield_id integer PRIMARY KEY, display_settings_id integer);
CREATE TABLE displayusersettings_b0      (displayusersettings_id integer PRIMARY KEY, display_id integer);
CREATE TABLE displayrelation_b0          (displaysettingsrelation_id integer PRIMARY KEY,
                                          parent_display_settings_id integer, depend_display_settings_id integer);
CREATE TABLE displayrelationentry_b0     (displayrelationentry_id integer PRIMARY KEY,
                                          displaysettingsrelation_id integer);
CREATE TABLE dashboarddisplayrelation_b0 (dashboarddisplayrelation_id integer PRIMARY KEY, dashboard_id integer,
                                          display_id integer);

RESET ROLE;
