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

-- The role belongs to the whole PostgreSQL server: it is changed only where it differs (another database of the
-- server may be made from this script at the same time).
DO $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'system_user') THEN
        CREATE ROLE "system_user" LOGIN PASSWORD 'ipserver';
    END IF;
    IF NOT EXISTS (SELECT 1 FROM pg_db_role_setting s JOIN pg_roles r ON r.oid = s.setrole
                   WHERE r.rolname = 'system_user' AND s.setdatabase = 0
                     AND s.setconfig = ARRAY['search_path=system, template']) THEN
        ALTER ROLE "system_user" SET search_path = system, template;
    END IF;
    -- A new workspace gets its own role and schema from the system connection (WorkspaceUtils.initWorkspace).
    IF NOT (SELECT rolsuper FROM pg_roles WHERE rolname = 'system_user') THEN
        ALTER ROLE "system_user" SUPERUSER;
    END IF;
END
$$;

CREATE SCHEMA system AUTHORIZATION "system_user";
-- The schema of the template workspace (Constants.TEMPLATE_WORKSPACE_ID), which every workspace role is granted to
-- read (WorkspaceUtils.READ_ACCESS_SCHEMAS).
CREATE SCHEMA template AUTHORIZATION "system_user";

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
    is_abstract                 integer DEFAULT 0,
    is_active                   integer DEFAULT 1,
    is_audit_on                 integer DEFAULT 0,
    sql_table_main              varchar(255),
    sql_table_attr              varchar(255),
    display_name                varchar(255),
    short_name                  varchar(255),
    base_entitytype_id          integer,
    fcount_integer              integer DEFAULT 0,
    fcount_double               integer DEFAULT 0,
    fcount_boolean              integer DEFAULT 0,
    fcount_string               integer DEFAULT 0,
    fcount_text                 integer DEFAULT 0,
    fcount_datetime             integer DEFAULT 0,
    fcount_date                 integer DEFAULT 0,
    fcount_time                 integer DEFAULT 0,
    is_text_search_on           integer DEFAULT 0,
    workspace_id                integer DEFAULT 1,
    active_condition            text,
    ds_type                     varchar(255) DEFAULT 'table',
    sql_query                   text,
    list_display_calculation    text,
    details_display_calculation text,
    is_workflow_on              integer DEFAULT 0,
    workflow_calculation_type   varchar(255),
    default_workflow            varchar(255),
    workflow_calculation        text,
    delete_strategy             varchar(255) DEFAULT 'do_nothing',
    is_individual_history       integer DEFAULT 0,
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
    workspace_id              integer DEFAULT 1,
    field_type                varchar(255) NOT NULL,
    sql_table_name            varchar(255),
    sql_field_name            varchar(255),
    sql_batch                 integer DEFAULT 0,
    is_active                 integer DEFAULT 1,
    is_audit_on               integer DEFAULT 0,
    is_visible                integer DEFAULT 1,
    is_read_only              integer DEFAULT 0,
    is_searchable             integer DEFAULT 1,
    field_format_id           integer,
    search_field_format_id    integer,
    display_name              varchar(255),
    default_group             varchar(255),
    default_value             text,
    default_value_calculation text,
    is_virtual                integer DEFAULT 0,
    is_required               integer DEFAULT 0,
    is_indexed                integer DEFAULT 0,
    unitofmeasure_id          integer,
    is_array                  integer DEFAULT 0,
    short_name                varchar(255),
    text_search_boost_factor  double precision,
    is_in_list                integer DEFAULT 1,
    is_word_wrap_on           integer DEFAULT 0,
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

-- Script-facing integrations with outside systems: Kafka, MDM bus, 1C, SAP, Zadarma, the SBRF client, another server, HTTP requests
-- (utils/KafkaUtils.java, integration/kafka, utils/HttpRequestUtils.java, logic/request, integration/v2, integration/mdm)
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (730, 'kafkadatasettings',             'kafkadatasettingsid',             'ipkafkadatasettings',              'Kafka data settings'),
    (731, 'sys_kafkalinkeddatasettings',   'kafkalinkeddatasettingsid',       'ipkafkalinkeddatasettings',        'Kafka linked data settings'),
    (732, 'dataforkafka',                  'dataforkafkaid',                  'dataforkafka_b0',                  'Data for Kafka'),
    (733, 'sys_mandatorysentdataforkafka', 'mandatorysentdataforkafkaid',     'sys_mandatorysentdataforkafka_b0', 'Data a user must receive from Kafka'),
    (734, 'httprequest',                   'httprequestid',                   'iphttprequest',                    'HTTP request'),
    (735, 'requestauthorization',          'requestauthorizationid',          'iprequestauthorization',           'Authorization of HTTP requests'),
    (736, 'httpheader',                    'httpheaderid',                    'iphttpheader',                     'Header of an HTTP request'),
    (737, 'integrationscript',             'integrationscriptid',             'ipintegrationscript',              'Integration script'),
    (738, 'integrationmappingscript',      'integrationmappingscriptid',      'ipintegrationmappingscript',       'Mapping of an integration script'),
    (739, 'integrationentitymapping',      'integrationentitymappingid',      'ipintegrationentitymapping',       'Integration mapping of a table'),
    (740, 'integrationfieldmapping',       'integrationfieldmappingid',       'ipintegrationfieldmapping',        'Integration mapping of a field'),
    (741, 'entityxmlmapping',              'entityxmlmappingid',              'ipentityxmlmapping',               'XML mapping of a table (MDM)'),
    (742, 'entityxmlmappingfield',         'entityxmlmappingfieldid',         'ipentityxmlmappingfield',          'XML mapping of a field (MDM)'),
    (743, 'integration_log',               'integration_logid',               'ipintegration_log',                'Log of an integration script run');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- kafkaDataSettings (KafkaDataSettings, KafkaDataProcessor, KafkaDataSettingsSystemLogic)
    (730, 'kafkadatasettingsid',              'INTEGER', 'kafkadatasettings_id'),
    (730, 'tablename',                        'STRING',  'table_name'),
    (730, 'datafilter',                       'TEXT',    'data_filter'),
    (730, 'consumertype',                     'STRING',  'consumer_type'),
    (730, 'userid',                           'INTEGER', 'user_id'),
    (730, 'usergroup',                        'STRING',  'user_group'),
    (730, 'consumersfields',                  'STRING',  'consumers_fields'),
    (730, 'consumersgroupsfields',            'STRING',  'consumers_groups_fields'),
    (730, 'sortorder',                        'INTEGER', 'sort_order'),
    -- sys_kafkaLinkedDataSettings (KafkaLinkedDataSettings)
    (731, 'kafkalinkeddatasettingsid',        'INTEGER', 'kafkalinkeddatasettings_id'),
    (731, 'settingsid',                       'INTEGER', 'settings_id'),
    (731, 'tablename',                        'STRING',  'table_name'),
    (731, 'datafilter',                       'TEXT',    'data_filter'),
    (731, 'fieldname',                        'STRING',  'field_name'),
    (731, 'linktype',                         'STRING',  'link_type'),
    (731, 'linkeddataquery',                  'TEXT',    'linked_data_query'),
    (731, 'sortorder',                        'INTEGER', 'sort_order'),
    -- dataforkafka (DataForKafka; KafkaDataProcessor reads its columns by name)
    (732, 'dataforkafkaid',                   'INTEGER', 'dataforkafka_id'),
    (732, 'displayname',                      'STRING',  'display_name'),
    (732, 'recordtable',                      'STRING',  'record_table'),
    (732, 'recordid',                         'INTEGER', 'record_id'),
    (732, 'action',                           'STRING',  'action'),
    (732, 'datafield',                        'TEXT',    'data'),
    -- sys_mandatorysentdataforkafka (KafkaDataSender, KafkaDataProcessor read its columns by name)
    (733, 'mandatorysentdataforkafkaid',      'INTEGER', 'mandatorysentdataforkafka_id'),
    (733, 'userid',                           'INTEGER', 'userid'),
    (733, 'recordtable',                      'STRING',  'record_table'),
    (733, 'recordid',                         'INTEGER', 'record_id'),
    -- HttpRequest (RequestProperty)
    (734, 'httprequestid',                    'INTEGER', 'httprequest_id'),
    (734, 'displayname',                      'STRING',  'display_name'),
    (734, 'url',                              'TEXT',    'url'),
    (734, 'httpmethod',                       'STRING',  'http_method'),
    (734, 'body',                             'TEXT',    'body'),
    (734, 'isauthorization',                  'BOOLEAN', 'is_authorization'),
    (734, 'requestauthorization',             'STRING',  'request_authorization'),
    -- RequestAuthorization (RequestAuthorization)
    (735, 'requestauthorizationid',           'INTEGER', 'requestauthorization_id'),
    (735, 'displayname',                      'STRING',  'display_name'),
    (735, 'authorizationtype',                'STRING',  'authorization_type'),
    (735, 'authorizationlogin',               'STRING',  'authorization_login'),
    (735, 'authorizationpassword',            'STRING',  'authorization_password'),
    (735, 'authorizationheader',              'STRING',  'authorization_header'),
    (735, 'tokenjavacode',                    'TEXT',    'token_java_code'),
    -- HttpHeader (RequestHeader)
    (736, 'httpheaderid',                     'INTEGER', 'httpheader_id'),
    (736, 'request',                          'STRING',  'request'),
    (736, 'header_name',                      'STRING',  'header_name'),
    (736, 'header_value',                     'TEXT',    'header_value'),
    -- IntegrationScript (IntegrationScript)
    (737, 'integrationscriptid',              'INTEGER', 'integrationscript_id'),
    (737, 'displayname',                      'STRING',  'display_name'),
    (737, 'callingtype',                      'STRING',  'calling_type'),
    (737, 'launchcondition',                  'TEXT',    'launch_condition'),
    (737, 'integration_logs_condition',       'BOOLEAN', 'integration_logs_condition'),
    (737, 'integration_full_logs_condition',  'BOOLEAN', 'integration_full_logs_condition'),
    (737, 'custom_type',                      'STRING',  'custom_type'),
    (737, 'custom_external_system',           'STRING',  'custom_external_system'),
    (737, 'logs',                             'TEXT',    'logs'),
    -- IntegrationMappingScript (IntegrationMappingScript)
    (738, 'integrationmappingscriptid',       'INTEGER', 'integrationmappingscript_id'),
    (738, 'displayname',                      'STRING',  'display_name'),
    (738, 'integrationscript',                'STRING',  'integration_script'),
    (738, 'integrationorder',                 'INTEGER', 'integration_order'),
    (738, 'datagettype',                      'STRING',  'data_get_type'),
    (738, 'pathtofile',                       'STRING',  'path_to_file'),
    (738, 'request',                          'STRING',  'request'),
    (738, 'integrationentitymapping',         'STRING',  'integration_entity_mapping'),
    (738, 'datastructure',                    'STRING',  'data_structure'),
    (738, 'datatransformationtype',           'STRING',  'data_transformation_type'),
    (738, 'datatransformationnode',           'STRING',  'data_transformation_node'),
    (738, 'datatransformationcode',           'TEXT',    'data_transformation_code'),
    (738, 'parentintegrationmappingscript',   'STRING',  'parent_integration_mapping_script'),
    (738, 'doafterparent',                    'BOOLEAN', 'do_after_parent'),
    (738, 'isarraydataforoneobject',          'BOOLEAN', 'is_array_data_for_one_object'),
    (738, 'multiplerequestscondition',        'TEXT',    'multiple_requests_condition'),
    (738, 'multiplerequestslooppreventcount', 'INTEGER', 'multiple_requests_loop_prevent_count'),
    -- IntegrationEntityMapping (IntegrationEntityMapping)
    (739, 'integrationentitymappingid',       'INTEGER', 'integrationentitymapping_id'),
    (739, 'displayname',                      'STRING',  'display_name'),
    (739, 'tablename',                        'STRING',  'table_name'),
    (739, 'isabstract',                       'BOOLEAN', 'is_abstract'),
    (739, 'integrationrootname',              'STRING',  'integration_root_name'),
    (739, 'reconciliationtype',               'STRING',  'reconciliation_type'),
    (739, 'reconciliationquery',              'TEXT',    'reconciliation_query'),
    (739, 'mergestrategytype',                'INTEGER', 'merge_strategy_type'),
    (739, 'code_before_reconciliation',       'TEXT',    'code_before_reconciliation'),
    (739, 'code',                             'TEXT',    'code'),
    (739, 'data_skip_condition',              'TEXT',    'data_skip_condition'),
    (739, 'record_skip_condition',            'TEXT',    'record_skip_condition'),
    -- IntegrationFieldMapping (IntegrationFieldMapping)
    (740, 'integrationfieldmappingid',        'INTEGER', 'integrationfieldmapping_id'),
    (740, 'integrationentitymapping',         'STRING',  'integration_entity_mapping'),
    (740, 'integrationfieldorder',            'INTEGER', 'integration_field_order'),
    (740, 'mappingtype',                      'STRING',  'mapping_type'),
    (740, 'integrationlinkfieldname',         'STRING',  'integration_link_field_name'),
    (740, 'systemfieldname',                  'STRING',  'system_field_name'),
    (740, 'reconciliationfield',              'BOOLEAN', 'reconciliation_field'),
    (740, 'requiredfield',                    'BOOLEAN', 'required_field'),
    (740, 'datemask',                         'STRING',  'date_mask'),
    (740, 'referencemapping',                 'STRING',  'reference_mapping'),
    (740, 'key_type_table',                   'STRING',  'key_type_table'),
    (740, 'strategy_of_not_found',            'STRING',  'strategy_of_not_found'),
    (740, 'key_type_search_field_name',       'STRING',  'key_type_search_field_name'),
    (740, 'key_type_value_field_name',        'STRING',  'key_type_value_field_name'),
    -- entityxmlmapping (integration/mdm/EntityXmlMapping)
    (741, 'entityxmlmappingid',               'INTEGER', 'entityxmlmapping_id'),
    (741, 'displayname',                      'STRING',  'display_name'),
    (741, 'entitytype_name',                  'STRING',  'entitytype_name'),
    (741, 'outercatalogid',                   'STRING',  'outer_catalog_id'),
    (741, 'xmlns',                            'STRING',  'xmlns'),
    (741, 'listitemextname',                  'STRING',  'list_item_ext_name'),
    (741, 'is_base_mapping',                  'BOOLEAN', 'is_base_mapping'),
    -- entityxmlmappingfield (integration/mdm/EntityXmlMappingField)
    (742, 'entityxmlmappingfieldid',          'INTEGER', 'entityxmlmappingfield_id'),
    (742, 'x_m_l_conf',                       'INTEGER', 'x_m_l_conf'),
    (742, 'entityfield_name',                 'STRING',  'entityfield_name'),
    (742, 'property_name',                    'STRING',  'property_name'),
    (742, 'property_type',                    'STRING',  'property_type'),
    (742, 'iskeyfield',                       'BOOLEAN', 'is_key_field'),
    (742, 'sortorder',                        'INTEGER', 'sort_order'),
    -- integration_log (IntegrationScript.createIntegrationLogEntity)
    (743, 'integration_logid',                'INTEGER',  'integration_log_id'),
    (743, 'integration_type',                 'STRING',   'integration_type'),
    (743, 'external_system',                  'STRING',   'external_system'),
    (743, 'status',                           'STRING',   'status'),
    (743, 'start_date',                       'DATETIME', 'start_date'),
    (743, 'finish_date',                      'DATETIME', 'finish_date'),
    (743, 'error_message',                    'TEXT',     'error_message'),
    (743, 'execution_log',                    'TEXT',     'execution_log');

-- Daemons: scheduled rules and alerts, system mail out and in, maintenance, watch, workspace mail and the Telegram bot
-- (logic/rule, logic/alert, integration/email, integration/workspace, integration/messenger)
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (4,   'rule',                      'ruleid',                     'iprule',                   'Rule'),
    (45,  'alertlog',                  'alertlogid',                 'ipalertlog',               'Alert log'),
    (31,  'attachment',                'attachmentid',               'ipattachment',             'Attachment'),
    (32,  'entityattachment',          'entityattachmentid',         'ipentityattachment',       'Attachment of a record'),
    (690, 'emailin',                   'emailinid',                  'ipemailin',                'Incoming e-mail'),
    (691, 'sys_workspace_integration', 'workspaceintegrationid',     'ipworkspaceintegration',   'Workspace integration'),
    (692, 'interaction',               'interactionid',              'interaction',              'Interaction'),
    (693, 'telegramin',                'telegraminid',               'telegramin',               'Telegram update'),
    (694, 'usermessage',               'usermessageid',              'ipusermessage',            'Message to a user');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name, is_virtual) VALUES
    -- RULE (logic/rule: Rule, CodeRule, DateValidationRuleParamsBuilder, MandatoryFieldsRule; system.iprule in
    -- RuleUtils and ButtonCache)
    (4, 'ruleid',                    'INTEGER',  'rule_id',                 0),
    (4, 'displayname',               'STRING',   'display_name',            0),
    (4, 'ruletype',                  'STRING',   'rule_type',               0),
    (4, 'isui',                      'BOOLEAN',  'is_ui',                   0),
    (4, 'ifcondition',               'TEXT',     'if_condition',            0),
    (4, 'script',                    'TEXT',     'script',                  0),
    (4, 'tablename',                 'STRING',   'table_name',              0),
    (4, 'title',                     'TEXT',     'title',                   0),
    (4, 'titletype',                 'STRING',   'title_type',              0),
    (4, 'mandatory_comments_type',   'STRING',   'mandatory_comments_type', 0),
    (4, 'prefix',                    'STRING',   'prefix',                  0),
    (4, 'validated_field_name',      'STRING',   'validated_field_name',    0),
    (4, 'field_name',                'STRING',   'field_name',              0),
    (4, 'condition_type',            'STRING',   'condition_type',          0),
    (4, 'condition_type_date',       'STRING',   'condition_type_date',     0),
    (4, 'date_value',                'DATETIME', 'date_value',              0),
    (4, 'period_action',             'STRING',   'period_action',           0),
    (4, 'period_unit',               'STRING',   'period_unit',             0),
    (4, 'period_value',              'INTEGER',  'period_value',            0),
    -- alertlog (logic/alert/Alert.java, AlertLogSystemLogic; entitytypeid as SystemUtils and DeleteUtils name it)
    (45, 'alertlogid',               'INTEGER',  'alertlog_id',             0),
    (45, 'alertid',                  'INTEGER',  'alert_id',                0),
    (45, 'entitytypeid',             'INTEGER',  'entitytypeid',            0),
    (45, 'entityid',                 'INTEGER',  'entityid',                0),
    (45, 'alerttime',                'DATETIME', 'alert_time',              0),
    (45, 'isrequireattention',       'BOOLEAN',  'is_require_attention',    0),
    -- attachment (attachment/AttachmentService.java, entity/Attachment.java): the file's storage name is its short name
    (31, 'attachmentid',             'INTEGER',  'attachment_id',           0),
    (31, 'displayname',              'STRING',   'display_name',            0),
    (31, 'extension',                'STRING',   'extension',               0),
    -- entityattachment (entity/EntityAttachment.java: columns as its SQL names them)
    (32, 'entityattachmentid',       'INTEGER',  'entityattachment_id',     0),
    (32, 'entitytypeid',             'INTEGER',  'entity_type_id',          0),
    (32, 'entityid',                 'INTEGER',  'entity_id',               0),
    (32, 'entityfieldid',            'INTEGER',  'entity_field_id',         0),
    (32, 'attachmentid',             'INTEGER',  'attachment_id',           0),
    -- EmailIn (integration/email/EmailUtils.createEmailIn); attachments: the files, linked by entityattachment
    (690, 'emailinid',               'INTEGER',  'emailin_id',              0),
    (690, 'subject',                 'TEXT',     'subject',                 0),
    (690, 'fromaddress',             'TEXT',     'from_address',            0),
    (690, 'toaddress',               'TEXT',     'to_address',              0),
    (690, 'ccaddress',               'TEXT',     'cc_address',              0),
    (690, 'mailid',                  'INTEGER',  'mail_id',                 0),
    (690, 'receiveddate',            'DATETIME', 'received_date',           0),
    (690, 'mailstatus',              'STRING',   'mail_status',             0),
    (690, 'inboxfoldername',         'STRING',   'inbox_folder_name',       0),
    (690, 'body',                    'TEXT',     'body',                    0),
    (690, 'attachments',             'INTEGER',  'attachments',             1),
    -- sys_workspace_integration (integration/workspace/WorkspaceIntegrationServiceFactory.java)
    (691, 'workspaceintegrationid',  'INTEGER',  'workspaceintegration_id', 0),
    (691, 'integrationtype',         'STRING',   'integration_type',        0),
    (691, 'protocol',                'STRING',   'protocol',                0),
    (691, 'remotehost',              'STRING',   'remote_host',             0),
    (691, 'remoteport',              'INTEGER',  'remote_port',             0),
    (691, 'enabletls',               'BOOLEAN',  'enable_tls',              0),
    (691, 'enablessl',               'BOOLEAN',  'enable_ssl',              0),
    (691, 'authenticationrequired',  'BOOLEAN',  'authentication_required', 0),
    (691, 'username',                'STRING',   'user_name',               0),
    (691, 'accesstoken',             'TEXT',     'access_token',            0),
    (691, 'inboxfoldername',         'STRING',   'inbox_folder_name',       0),
    (691, 'dkimdomain',              'STRING',   'dkim_domain',             0),
    (691, 'dkimselector',            'STRING',   'dkim_selector',           0),
    (691, 'dkimrsakey',              'TEXT',     'dkim_rsa_key',            0),
    -- interaction (integration/workspace/TelegramWorkspaceIntegrationService.createInteraction)
    (692, 'interactionid',           'INTEGER',  'interaction_id',          0),
    (692, 'displayname',             'STRING',   'display_name',            0),
    (692, 'treatment',               'STRING',   'treatment',               0),
    (692, 'category',                'STRING',   'category',                0),
    (692, 'description',             'TEXT',     'description',             0),
    (692, 'internal_contact',        'BOOLEAN',  'internal_contact',        0),
    (692, 'message_id',              'INTEGER',  'message_id',              0),
    (692, 'fullname',                'STRING',   'fullname',                0),
    (692, 'deadline',                'DATETIME', 'deadline',                0),
    (692, 'attachments',             'INTEGER',  'attachments',             1),
    -- telegramin: the Telegram updates the bot read (TelegramWorkspaceIntegrationService.createEntityMessage)
    (693, 'telegraminid',            'INTEGER',  'telegramin_id',           0),
    (693, 'update_id',               'INTEGER',  'update_id',               0),
    (693, 'message_id',              'INTEGER',  'message_id',              0),
    (693, 'chat_id',                 'INTEGER',  'chat_id',                 0),
    (693, 'first_name',              'STRING',   'first_name',              0),
    (693, 'last_name',               'STRING',   'last_name',               0),
    (693, 'text',                    'TEXT',     'text',                    0),
    (693, 'reply_text',              'TEXT',     'reply_text',              0),
    (693, 'reply_message_id',        'INTEGER',  'reply_message_id',        0),
    (693, 'callback_query_data',     'STRING',   'callback_query_data',     0),
    (693, 'file_id',                 'STRING',   'file_id',                 0),
    (693, 'file_name',               'STRING',   'file_name',               0),
    -- usermessage: the messages shown to a user (NotificationUtils.sendClientMessage, e.g. the daemons' errors)
    (694, 'usermessageid',           'INTEGER',  'usermessage_id',          0),
    (694, 'userid',                  'INTEGER',  'user_id',                 0),
    (694, 'level',                   'STRING',   'level',                   0),
    (694, 'message',                 'TEXT',     'message',                 0);

-- Domain modules: ITSM, service catalogue, references, CMDB and its resource-service model, planning of recurring activities
-- The modules' own tables (incident, service, citype, ...) are entity types of the workspace that uses the module;
-- these two the code reads in any workspace by their fixed names (module/itsm/ITSMTrialUtils.java,
-- measureunit/MeasureUnit.java, cache/MeasureUnitCache.java: units are cached by id alone).
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (810, 'sys_saas_itsm_usage', 'saasitsmusageid',   'sys_saas_itsm_usage', 'ITSM modules used in trial'),
    (811, 'r_unitofmeasure',     'r_unitofmeasureid', 'r_unitofmeasure',     'Unit of measure');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- sys_saas_itsm_usage: one row per workspace, a flag per module first used (ITSMTrialUtils.*_FIELD_NAME)
    (810, 'saasitsmusageid',   'INTEGER', 'saasitsmusage_id'),
    (810, 'service_desk',      'BOOLEAN', 'service_desk'),
    (810, 'incident_mgmt',     'BOOLEAN', 'incident_mgmt'),
    (810, 'ref_mgmt',          'BOOLEAN', 'ref_mgmt'),
    (810, 'cms_mgmt',          'BOOLEAN', 'cms_mgmt'),
    -- r_unitofmeasure (MeasureUnit: its key, short name and display name)
    (811, 'r_unitofmeasureid', 'INTEGER', 'r_unitofmeasure_id'),
    (811, 'displayname',       'STRING',  'display_name');

-- Define a data model and work with its records through the integration and mobile APIs
-- Field formats, access, constraints, reconciliation, history, array values, the copy log, the buttons and
-- the displays that activation makes
-- (logic/fieldformat/FieldFormat.java, access/*, database/table/EntityConstraint*.java, integration/reconciliation,
-- logic/audit/HistoryEngine.java, database/EntityWriteService.java, utils/CopyLogUtils.java, ButtonUtils.java, DisplayUtils.java,
-- SearchFieldUtils.java);
-- 26, 27 and 28 are the abstract base types whose fields a new entity type copies (utils/EntityTypeUtils.java).
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (6,   'fieldformat',           'fieldformatid',           'ipfieldformat',           'Field format'),
    (8,   'entityaccessmap',       'entityaccessmapid',       'ipentityaccessmap',       'Entity access map'),
    (9,   'accessgroup',           'accessgroupid',           'ipaccessgroup',           'Access group'),
    (10,  'accessgroupuser',       'accessgroupuserid',       'ipaccessgroup_ipuser',    'User of an access group'),
    (316, 'entityconstraint',      'entityconstraintid',      'ipentityconstraint',      'Entity constraint'),
    (317, 'entityconstraintentry', 'entityconstraintentryid', 'ipentityconstraintentry', 'Field of an entity constraint'),
    (29,  'entityreconciliation',  'entityreconciliationid',  'ipentityreconciliation',  'Entity reconciliation rule'),
    (30,  'fieldreconcliaction',   'fieldreconciliationid',   'ipfieldreconcliaction',   'Field reconciliation rule'),
    (24,  'history',               'historyid',               'history',                 'History'),
    (410, 'stringarray',           'stringarrayid',           'ipstringarray',           'String array value'),
    (411, 'integerarray',          'integerarrayid',          'ipintegerarray',          'Integer array value'),
    (12,  'display',               'displaysettingsid',       'display_b0',              'Display'),
    (412, 'displaysearchfield',    'displaysearchfieldid',    'displaysearchfield_b0',   'Search field of a display'),
    (353, 'copylog',               'copylogid',               'ipcopylog',               'Copy log'),
    (34,  'entitybutton',          'entitybuttonid',          'ipentitybutton',          'Button of an entity type');

INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, is_abstract,
                          fcount_integer, fcount_double, fcount_boolean, fcount_string, fcount_text, fcount_datetime,
                          fcount_date, fcount_time) VALUES
    (26, 'data',          'dataid',         NULL, 'Base data type',        1, 10, 5, 5, 10, 5, 5, 5, 2),
    (27, 'reference',     'referenceid',    NULL, 'Base reference',        1, 10, 5, 5, 10, 5, 5, 5, 2),
    (28, 'sys_reference', 'sysreferenceid', NULL, 'Base system reference', 1, 10, 5, 5, 10, 5, 5, 5, 2);

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- FIELDFORMAT (logic/fieldformat/FieldFormat.java, logic/system/FieldFormatSystemLogic.java)
    (6, 'fieldformatid',             'INTEGER', 'field_format_id'),
    (6, 'displayname',               'STRING',  'display_name'),
    (6, 'fieldtype',                 'STRING',  'field_type'),
    (6, 'patterntype',               'STRING',  'pattern_type'),
    (6, 'pattern',                   'TEXT',    'pattern'),
    (6, 'fieldstyle',                'STRING',  'field_style'),
    (6, 'lookupentity',              'STRING',  'lookup_entity'),
    (6, 'lookupviewname',            'STRING',  'lookup_view_name'),
    (6, 'lookupfield',               'STRING',  'lookup_field'),
    (6, 'lookupfielddisplay',        'STRING',  'lookup_field_display'),
    (6, 'lookupfieldicon',           'STRING',  'lookup_field_icon'),
    (6, 'lookupfieldgroup',          'STRING',  'lookup_field_group'),
    (6, 'lookupquery',               'TEXT',    'lookup_query'),
    (6, 'lookuporder',               'STRING',  'lookup_order'),
    (6, 'regex',                     'STRING',  'regex'),
    (6, 'fieldmessage',              'STRING',  'field_message'),
    (6, 'widgettype',                'STRING',  'widget_type'),
    (6, 'widgetstyle',               'STRING',  'widget_style'),
    (6, 'canadd',                    'BOOLEAN', 'can_add'),
    (6, 'candrilldown',              'BOOLEAN', 'can_drill_down'),
    (6, 'newtab',                    'BOOLEAN', 'new_tab'),
    (6, 'issearchable',              'BOOLEAN', 'is_searchable'),
    (6, 'separatethousands',         'BOOLEAN', 'separate_thousands'),
    (6, 'decimalplaces',             'INTEGER', 'decimal_places'),
    (6, 'min_value',                 'STRING',  'min_value'),
    (6, 'max_value',                 'STRING',  'max_value'),
    -- entityaccessmap (access/EntityAccessEntry.java, logic/system/EntityAccessMapSystemLogic.java)
    (8, 'entityaccessmapid',         'INTEGER', 'entityaccessmap_id'),
    (8, 'entitytypeid',              'INTEGER', 'entitytype_id'),
    (8, 'entityname',                'STRING',  'entity_name'),
    (8, 'entityid',                  'INTEGER', 'entity_id'),
    (8, 'entitysn',                  'STRING',  'entity_sn'),
    (8, 'accesscalculation',         'TEXT',    'access_calculation'),
    (8, 'calculationtype',           'STRING',  'calculation_type'),
    (8, 'fieldname',                 'STRING',  'field_name'),
    (8, 'canselect',                 'BOOLEAN', 'can_select'),
    (8, 'cancreate',                 'BOOLEAN', 'can_create'),
    (8, 'canupdate',                 'BOOLEAN', 'can_update'),
    (8, 'candelete',                 'BOOLEAN', 'can_delete'),
    (8, 'cancancel',                 'BOOLEAN', 'can_cancel'),
    (8, 'canselectcondition',        'TEXT',    'can_select_condition'),
    (8, 'cancreatecondition',        'TEXT',    'can_create_condition'),
    (8, 'canupdatecondition',        'TEXT',    'can_update_condition'),
    (8, 'candeletecondition',        'TEXT',    'can_delete_condition'),
    (8, 'cancancelcondition',        'TEXT',    'can_cancel_condition'),
    -- AccessGroup (access/AccessGroup.java): STATIC groups list their users, QUERY groups select them
    (9, 'accessgroupid',             'INTEGER', 'accessgroup_id'),
    (9, 'displayname',               'STRING',  'display_name'),
    (9, 'grouptype',                 'STRING',  'group_type'),
    (9, 'groupquery',                'TEXT',    'group_query'),
    -- AccessGroupUser
    (10, 'accessgroupuserid',        'INTEGER', 'accessgroupuser_id'),
    (10, 'accessgroupid',            'INTEGER', 'accessgroup_id'),
    (10, 'userid',                   'INTEGER', 'user_id'),
    -- ENTITYCONSTRAINT and its fields (database/table/EntityConstraint.java, utils/EntityConstraintUtils.java)
    (316, 'entityconstraintid',      'INTEGER', 'entityconstraint_id'),
    (316, 'entitytypeid',            'INTEGER', 'entitytype_id'),
    (316, 'constrainttype',          'STRING',  'constraint_type'),
    (316, 'displayname',             'STRING',  'display_name'),
    (316, 'isbaselogic',             'BOOLEAN', 'is_base_logic'),
    (316, 'isreconsiliationuniqueconstraint', 'BOOLEAN', 'is_reconsiliation_unique_constraint'),
    (317, 'entityconstraintentryid', 'INTEGER', 'entityconstraintentry_id'),
    (317, 'entitytypeid',            'INTEGER', 'entitytype_id'),
    (317, 'entityconstraintid',      'INTEGER', 'entityconstraint_id'),
    (317, 'fieldname',               'STRING',  'field_name'),
    (317, 'sortorder',               'INTEGER', 'sort_order'),
    (317, 'isbaselogic',             'BOOLEAN', 'is_base_logic'),
    -- entityreconciliation and fieldreconcliaction (integration/reconciliation/ReconciliationEngine.java)
    (29, 'entityreconciliationid',   'INTEGER', 'entityreconciliation_id'),
    (29, 'entitytypeid',             'INTEGER', 'entitytype_id'),
    (29, 'reconciliationtype',       'STRING',  'reconciliation_type'),
    (29, 'reconciliationfieldname',  'STRING',  'reconciliation_field_name'),
    (29, 'reconciliationquery',      'TEXT',    'reconciliation_query'),
    (29, 'ifcondition',              'TEXT',    'if_condition'),
    (29, 'mergestrategycode',        'TEXT',    'merge_strategy_code'),
    (29, 'sortorder',                'INTEGER', 'sort_order'),
    (30, 'fieldreconciliationid',    'INTEGER', 'fieldreconciliation_id'),
    (30, 'entitytypeid',             'INTEGER', 'entity_type_id'),
    (30, 'fieldname',                'STRING',  'field_name'),
    (30, 'fieldvalue',               'STRING',  'field_value'),
    (30, 'resultvalue',              'STRING',  'result_value'),
    (30, 'ifcondition',              'TEXT',    'if_condition'),
    (30, 'goscript',                 'TEXT',    'go_script'),
    (30, 'sortorder',                'INTEGER', 'sort_order'),
    -- history (logic/audit/HistoryEngine.java)
    (24, 'historyid',                'INTEGER', 'history_id'),
    (24, 'entitytypeid',             'INTEGER', 'entitytype_id'),
    (24, 'entityid',                 'INTEGER', 'entity_id'),
    (24, 'entityfieldid',            'INTEGER', 'entityfield_id'),
    (24, 'fieldname',                'STRING',  'field_name'),
    (24, 'eventtype',                'STRING',  'event_type'),
    (24, 'oldvalue',                 'TEXT',    'old_value'),
    (24, 'newvalue',                 'TEXT',    'new_value'),
    (24, 'oldvaluetext',             'TEXT',    'old_value_text'),
    (24, 'newvaluetext',             'TEXT',    'new_value_text'),
    -- the values of array fields (EntityWriteService: mappings stringarray0, integerarray0)
    (410, 'stringarrayid',           'INTEGER', 'stringarray_id'),
    (410, 'entitytypeid',            'INTEGER', 'entitytype_id'),
    (410, 'entityid',                'INTEGER', 'entity_id'),
    (410, 'fieldname',               'STRING',  'field_name'),
    (410, 'fieldvalue',              'TEXT',    'field_value'),
    (411, 'integerarrayid',          'INTEGER', 'integerarray_id'),
    (411, 'entitytypeid',            'INTEGER', 'entitytype_id'),
    (411, 'entityid',                'INTEGER', 'entity_id'),
    (411, 'fieldname',               'STRING',  'field_name'),
    (411, 'fieldvalue',              'INTEGER', 'field_value'),
    -- Display (presentation/DisplayDescription.java, logic/system/DisplaySystemLogic.java)
    (12, 'displaysettingsid',        'INTEGER',  'displaysettings_id'),
    (12, 'entitytypeid',             'INTEGER',  'entitytype_id'),
    (12, 'tablename',                'STRING',   'table_name'),
    (12, 'viewname',                 'STRING',   'view_name'),
    (12, 'displayname',              'STRING',   'display_name'),
    (12, 'displaynametemplate',      'STRING',   'display_name_template'),
    (12, 'displaytype',              'STRING',   'display_type'),
    (12, 'usagetype',                'STRING',   'usage_type'),
    (12, 'selectiontype',            'STRING',   'selection_type'),
    (12, 'accesstype',               'STRING',   'access_type'),
    (12, 'keyfield',                 'STRING',   'key_field'),
    (12, 'userid',                   'INTEGER',  'user_id'),
    (12, 'baseformdefinition',       'TEXT',     'baseformdefinition'),
    (12, 'baseformdefinitiontmp',    'TEXT',     'baseformdefinition_tmp'),
    (12, 'searchformdefinition',     'TEXT',     'search_form_definition'),
    (12, 'searchformdefinitiontmp',  'TEXT',     'search_form_definition_tmp'),
    (12, 'pinned_column_definition', 'TEXT',     'pinned_column_definition'),
    (12, 'filterquery',              'TEXT',     'filter_query'),
    (12, 'addlfilterquery',          'TEXT',     'addl_filter_query'),
    (12, 'groupbyfield',             'STRING',   'group_by_field'),
    (12, 'groupbyfields',            'TEXT',     'group_by_fields'),
    (12, 'orderbyfields',            'TEXT',     'order_by_fields'),
    (12, 'sectionstype',             'STRING',   'sections_type'),
    (12, 'cancreate',                'BOOLEAN',  'can_create'),
    (12, 'cancreatemodal',           'BOOLEAN',  'can_create_modal'),
    (12, 'canupdate',                'BOOLEAN',  'can_update'),
    (12, 'candelete',                'BOOLEAN',  'can_delete'),
    (12, 'canrelate',                'BOOLEAN',  'can_relate'),
    (12, 'isreadonly',               'BOOLEAN',  'is_read_only'),
    (12, 'isexporton',               'BOOLEAN',  'is_export_on'),
    (12, 'is_replicated',            'BOOLEAN',  'is_replicated'),
    (12, 'is_separate_page',         'BOOLEAN',  'is_separate_page'),
    (12, 'is_expanded_legend',       'BOOLEAN',  'is_expanded_legend'),
    (12, 'skipusersettings',         'BOOLEAN',  'skip_user_settings'),
    (12, 'defaultcollapsed',         'BOOLEAN',  'default_collapsed'),
    (12, 'forceredraw',              'BOOLEAN',  'force_redraw'),
    (12, 'autorefreshinterval',      'INTEGER',  'auto_refresh_interval'),
    (12, 'createbuttonlabel',        'STRING',   'create_button_label'),
    (12, 'createmodalbuttonlabel',   'STRING',   'create_modal_button_label'),
    (12, 'detailsdisplayid',         'INTEGER',  'details_display_id'),
    (12, 'detailsdisplayidfield',    'STRING',   'details_display_id_field'),
    (12, 'detailswizardid',          'INTEGER',  'details_wizard_id'),
    (12, 'excel_dataholder_code',    'TEXT',     'excel_dataholder_code'),
    (12, 'km_article',               'STRING',   'km_article'),
    (12, 'legend',                   'TEXT',     'legend'),
    (12, 'hierarchyfield',           'STRING',   'hierarchy_field'),
    (12, 'iconfield',                'STRING',   'icon_field'),
    (12, 'titlefield',               'STRING',   'title_field'),
    (12, 'descriptionfield',         'STRING',   'description_field'),
    (12, 'datefield',                'STRING',   'date_field'),
    (12, 'startdatefield',           'STRING',   'start_date_field'),
    (12, 'enddatefield',             'STRING',   'end_date_field'),
    (12, 'daytypefield',             'STRING',   'day_type_field'),
    (12, 'eventidfield',             'STRING',   'event_id_field'),
    (12, 'groupnumberfield',         'STRING',   'group_number_field'),
    (12, 'seriesfield',              'STRING',   'series_field'),
    (12, 'seriescolorfield',         'STRING',   'series_color_field'),
    (12, 'valuefield',               'STRING',   'value_field'),
    (12, 'valuedescfield',           'STRING',   'value_desc_field'),
    (12, 'xvaluefield',              'STRING',   'x_value_field'),
    (12, 'yvaluefield',              'STRING',   'y_value_field'),
    (12, 'yaxisfield',               'STRING',   'yaxis_field'),
    (12, 'graphtypefield',           'STRING',   'graph_type_field'),
    (12, 'aggregatefunction',        'STRING',   'aggregate_function'),
    (12, 'aggregatefunctionargumentfield', 'STRING', 'aggregate_function_argument_field'),
    (12, 'latitudefield',            'STRING',   'latitude_field'),
    (12, 'longitudefield',           'STRING',   'longitude_field'),
    (12, 'centerlatitude',           'DOUBLE',   'center_latitude'),
    (12, 'centerlongitude',          'DOUBLE',   'center_longitude'),
    (12, 'scale',                    'DOUBLE',   'scale'),
    (12, 'predecessorsfield',        'STRING',   'predecessors_field'),
    (12, 'predecessorlagsfield',     'STRING',   'predecessor_lags_field'),
    (12, 'caneditdatesfield',        'STRING',   'can_edit_dates_field'),
    (12, 'canedititemfield',         'STRING',   'can_edit_item_field'),
    (12, 'caneditlevelfield',        'STRING',   'can_edit_level_field'),
    (12, 'caneditrelationsfield',    'STRING',   'can_edit_relations_field'),
    (12, 'ganttcancreateitem',       'BOOLEAN',  'gantt_can_create_item'),
    (12, 'ganttcanedit',             'BOOLEAN',  'gantt_can_edit'),
    (12, 'ganttcanedititemdates',    'BOOLEAN',  'gantt_can_edit_item_dates'),
    (12, 'ganttcanedititeminterval', 'BOOLEAN',  'gantt_can_edit_item_interval'),
    (12, 'ganttcaneditlevel',        'BOOLEAN',  'gantt_can_edit_level'),
    (12, 'calendarid',               'INTEGER',  'calendar_id'),
    (12, 'calendaridcalculation',    'TEXT',     'calendar_id_calculation'),
    (12, 'calendarstartdatecalculation', 'TEXT', 'calendar_start_date_calculation'),
    (12, 'defaulttimescale',         'STRING',   'default_time_scale'),
    (12, 'disablecalendartimescale', 'BOOLEAN',  'disable_calendar_time_scale'),
    (12, 'newsfeedid',               'INTEGER',  'news_feed_id'),
    (12, 'newsfeedidcalculation',    'TEXT',     'news_feed_id_calculation'),
    -- DisplaySearchField (utils/SearchFieldUtils.java, logic/system/DisplaySearchFieldSystemLogic.java)
    (412, 'displaysearchfieldid',    'INTEGER', 'displaysearchfield_id'),
    (412, 'displaysettingsid',       'INTEGER', 'display_settings_id'),
    (412, 'fieldname',               'STRING',  'field_name'),
    (412, 'displayname',             'STRING',  'display_name'),
    (412, 'fieldformatid',           'INTEGER', 'field_format_id'),
    (412, 'fieldtype',               'STRING',  'field_type'),
    (412, 'defaultvalue',            'TEXT',    'default_value'),
    (412, 'defaultvaluecalculation', 'TEXT',    'default_value_calculation'),
    (412, 'dependfieldcalculation',  'TEXT',    'depend_field_calculation'),
    (412, 'isrequired',              'BOOLEAN', 'is_required'),
    (412, 'isvisible',               'BOOLEAN', 'is_visible'),
    (412, 'isarray',                 'BOOLEAN', 'is_array'),
    (412, 'isreadonly',              'BOOLEAN', 'is_read_only'),
    (412, 'isrecalculatable',        'BOOLEAN', 'is_recalculatable'),
    (412, 'sortorder',               'INTEGER', 'sort_order'),
    -- copylog (utils/CopyLogUtils.java): the copy of each record that a copy made, such as a copied base field
    (353, 'copylogid',               'INTEGER', 'copylog_id'),
    (353, 'sourceentitytypeid',      'INTEGER', 'source_entity_type_id'),
    (353, 'sourceentityid',          'INTEGER', 'source_entity_id'),
    (353, 'destentitytypeid',        'INTEGER', 'dest_entity_type_id'),
    (353, 'destentityid',            'INTEGER', 'dest_entity_id'),
    (353, 'destworkspaceid',         'INTEGER', 'dest_workspace_id'),
    -- ENTITYBUTTON (access/EntityButtons.java): activation copies a base type's buttons (utils/ButtonUtils.java)
    (34, 'entitybuttonid',           'INTEGER', 'entitybutton_id'),
    (34, 'entitytypeid',             'INTEGER', 'entity_type_id'),
    (34, 'buttonid',                 'INTEGER', 'button_id'),
    (34, 'displaymode',              'STRING',  'display_mode'),
    (34, 'ifcondition',              'TEXT',    'if_condition'),
    -- the base types: their key, and the fields every type made from them has besides the common ones
    (26, 'dataid',                   'INTEGER', 'data_id'),
    (26, 'displayname',              'STRING',  'display_name'),
    (26, 'workflowid',               'INTEGER', 'workflow_id'),
    (26, 'workflowstepid',           'INTEGER', 'workflow_step_id'),
    (26, 'workflowstepname',         'STRING',  'workflow_step_name'),
    (27, 'referenceid',              'INTEGER', 'reference_id'),
    (27, 'displayname',              'STRING',  'display_name'),
    (28, 'sysreferenceid',           'INTEGER', 'sys_reference_id'),
    (28, 'displayname',              'STRING',  'display_name');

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

-- SaaS: self-registration and password, workspace requests, billing, public intake, LDAP sign-in
-- (rest/UserRestService.java, utils/NotificationUtils.java, rest/workspace, workspace/WorkspaceDeploymentUtils.java,
-- WorkspaceUtils.java, rest/PaymentRestService.java, payment, rest/custom/SAASClientRestController.java,
-- SDRequirementRestController.java): the workspace requests, the tariff and payments of a workspace, the calendar and
-- news feed a new workspace copies, and the workspaces the code names by id or name: the template of new workspaces
-- (WorkspaceUtils.TEMPLATE_WS_MAP, "ITSM") and the team's own workspace 113 that the public intake writes to.
INSERT INTO ipworkspace (workspace_id, is_active, short_name, displayname, status) VALUES
    (89,  1, 'fkv39o1z', 'ITSM template', 'ACTIVE'),
    (113, 1, 'ipteam',   'IP team',       'ACTIVE');

-- Their roles and schemas, as WorkspaceUtils.initWorkspace makes them (the grants on the system tables in section 6).
DO $$
DECLARE
    ws text;
BEGIN
    FOREACH ws IN ARRAY ARRAY['fkv39o1z', 'ipteam'] LOOP
        IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = ws || '_user') THEN
            EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L', ws || '_user', 'ipserver');
            EXECUTE format('ALTER ROLE %I SET search_path = %I, system, template', ws || '_user', ws);
        END IF;
        EXECUTE format('CREATE SCHEMA %I AUTHORIZATION %I', ws, ws || '_user');
    END LOOP;
END
$$;

-- The tariff of a workspace and its payments (PaymentUtils, WorkspaceSystemLogic)
ALTER TABLE ipworkspace ADD COLUMN price integer, ADD COLUMN subscription_end_date timestamp,
                        ADD COLUMN auto_payment_enabled integer, ADD COLUMN auto_payment_parent integer;

INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name, workspace_id) VALUES
    (650, 'sys_workspace_request', 'workspacerequestid',   'ipworkspacerequest',   'Workspace request',         'system.sys_workspace_request', 1),
    (651, 'payer',                 'payerid',              'ippayer',              'Payer',                     'system.payer',          1),
    (652, 'payment',               'paymentid',            'ippayment',            'Payment',                   'system.payment',        1),
    (653, 'saas_client',           'saas_clientid',        'saas_client',          'SaaS client',               'ipteam.saas_client',    113),
    (654, 'saas_client_action',    'saas_client_actionid', 'saas_client_action',   'Action of a SaaS client',   'ipteam.saas_client_action', 113),
    (655, 'sd_requirement',        'sd_requirementid',     'sd_requirement',       'Requirement from the portal', 'ipteam.sd_requirement', 113);

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name, workspace_id) VALUES
    -- workspace: its tariff (price a user a month) and subscription
    (50,  'price',                 'INTEGER',  'price',                 1),
    (50,  'subscription_end_date', 'DATETIME', 'subscription_end_date', 1),
    (50,  'auto_payment_enabled',  'BOOLEAN',  'auto_payment_enabled',  1),
    (50,  'auto_payment_parent',   'INTEGER',  'auto_payment_parent',   1),
    -- sys_workspace_request (WorkspaceRequestRestController, WorkspaceDeploymentUtils.processNewRequest)
    (650, 'workspacerequestid',    'INTEGER',  'workspacerequest_id',   1),
    (650, 'email',                 'STRING',   'email',                 1),
    (650, 'status',                'STRING',   'status',                1),
    (650, 'confirmationcode',      'STRING',   'confirmation_code',     1),
    (650, 'workspacedisplayname',  'STRING',   'workspace_display_name', 1),
    (650, 'ownerfullname',         'STRING',   'owner_full_name',       1),
    (650, 'encryptedpassword',     'TEXT',     'encrypted_password',    1),
    -- payer (payment/model/Payer.getFieldsMap: its field names; TinkoffIntegration reads the phone)
    (651, 'payerid',               'INTEGER',  'payer_id',              1),
    (651, 'payer_type',            'STRING',   'payer_type',            1),
    (651, 'displayname',           'STRING',   'display_name',          1),
    (651, 'email',                 'STRING',   'email',                 1),
    (651, 'phone',                 'STRING',   'phone',                 1),
    (651, 'inn',                   'STRING',   'inn',                   1),
    (651, 'kpp',                   'STRING',   'kpp',                   1),
    (651, 'legal_address',         'STRING',   'legal_address',         1),
    (651, 'bank_name',             'STRING',   'bank_name',             1),
    (651, 'bic',                   'STRING',   'bic',                   1),
    (651, 'acount_number',         'STRING',   'acount_number',         1),
    (651, 'correspondent_account', 'STRING',   'correspondent_account', 1),
    -- payment (PaymentUtils.insertPaymentRecord, updatePaymentRecord, PaymentRestService.sendInvoice)
    (652, 'paymentid',             'INTEGER',  'payment_id',            1),
    (652, 'displayname',           'STRING',   'display_name',          1),
    (652, 'workspace',             'INTEGER',  'workspace',             1),
    (652, 'payer',                 'INTEGER',  'payer',                 1),
    (652, 'payment_date',          'DATETIME', 'payment_date',          1),
    (652, 'payment_amount',        'INTEGER',  'payment_amount',        1),
    (652, 'payment_method',        'STRING',   'payment_method',        1),
    (652, 'payement_purpose',      'STRING',   'payement_purpose',      1),
    (652, 'month_count',           'INTEGER',  'month_count',           1),
    (652, 'user_count',            'INTEGER',  'user_count',            1),
    (652, 'status',                'STRING',   'status',                1),
    (652, 'isautopayment',         'BOOLEAN',  'is_auto_payment',       1),
    (652, 'parent_payment_id',     'INTEGER',  'parent_payment_id',     1),
    (652, 'payment_url',           'TEXT',     'payment_url',           1),
    (652, 'tinkoff_status',        'STRING',   'tinkoff_status',        1),
    (652, 'tinkoff_payment_id',    'STRING',   'tinkoff_payment_id',    1),
    (652, 'tinkoff_rebill_id',     'STRING',   'tinkoff_rebill_id',     1),
    (652, 'tinkoff_invoice_id',    'STRING',   'tinkoff_invoice_id',    1),
    (652, 'tinkoff_invoice_url',   'TEXT',     'tinkoff_invoice_url',   1),
    -- saas_client, saas_client_action (SAASClientRestController, support/saas/SAASActionClient: what it posts)
    (653, 'saas_clientid',         'INTEGER',  'saas_client_id',        113),
    (653, 'email',                 'STRING',   'email',                 113),
    (653, 'fullname',              'STRING',   'fullname',              113),
    (653, 'company',               'STRING',   'company',               113),
    (653, 'phone',                 'STRING',   'phone',                 113),
    (653, 'title',                 'STRING',   'title',                 113),
    (653, 'orgunit',               'STRING',   'orgunit',               113),
    (653, 'workspace',             'INTEGER',  'workspace',             113),
    (653, 'isworkspaceowner',      'BOOLEAN',  'is_workspace_owner',    113),
    (654, 'saas_client_actionid',  'INTEGER',  'saas_client_action_id', 113),
    (654, 'saas_client_id',        'INTEGER',  'saas_client_id',        113),
    (654, 'actiontype',            'STRING',   'action_type',           113),
    (654, 'source',                'STRING',   'source',                113),
    (654, 'comment',               'TEXT',     'comment',               113),
    (654, 'email',                 'STRING',   'email',                 113),
    (654, 'fullname',              'STRING',   'fullname',              113),
    (654, 'workspace',             'INTEGER',  'workspace',             113),
    -- sd_requirement (SDRequirementRestController)
    (655, 'sd_requirementid',      'INTEGER',  'sd_requirement_id',     113),
    (655, 'displayname',           'STRING',   'display_name',          113),
    (655, 'description',           'TEXT',     'description',           113),
    (655, 'initiatorfullname',     'STRING',   'initiator_full_name',   113),
    (655, 'initiatoremail',        'STRING',   'initiator_email',       113),
    (655, 'planned_finish',        'DATETIME', 'planned_finish',        113),
    (655, 'type',                  'STRING',   'type',                  113),
    (655, 'likecount',             'INTEGER',  'like_count',            113);

-- The template's tables that a workspace made from it reads by name (ModuleUtils.deployModule, WorkspaceCopyUtils):
-- its users (the owner becomes one), work groups and their members (the owner joins each group), the CI types, their
-- parameters, relations and parameter values. Active, from the base reference 27 (workgroup_user: the base data type
-- 26) with its field counts, by which a copy places its fields (CopyUtils.cloneEntityType); no fields but these and
-- their base type's, all in the main table; no records. Their lookups, access and displays: section 6. The fields
-- their administrator adds take the pooled columns of the field counts, in the main table (batch 0) and in the
-- attribute table <table>_b1 (the other batches), as activation makes them (EntityFieldSystemLogic).
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name, workspace_id,
                          base_entitytype_id, fcount_integer, fcount_double, fcount_boolean, fcount_string, fcount_text,
                          fcount_datetime, fcount_date, fcount_time) VALUES
    (656, 'workspace_user', 'workspace_userid', 'workspace_user_b0', 'Workspace user',    'fkv39o1z.workspace_user', 89, 27, 10, 5, 5, 10, 5, 5, 5, 2),
    (657, 'workgroup',      'workgroupid',      'workgroup_b0',      'Work group',        'fkv39o1z.workgroup',      89, 27, 10, 5, 5, 10, 5, 5, 5, 2),
    (658, 'workgroup_user', 'workgroup_userid', 'workgroup_user_b0', 'Work group member', 'fkv39o1z.workgroup_user', 89, 26, 10, 5, 5, 10, 5, 5, 5, 2),
    (659, 'citype',         'citypeid',         'citype_b0',         'CI type',           'fkv39o1z.citype',         89, 27, 10, 5, 5, 10, 5, 5, 5, 2),
    (660, 'citypeparams',   'ciparamsid',       'citypeparams_b0',   'CI type parameter', 'fkv39o1z.citypeparams',   89, 27, 10, 5, 5, 10, 5, 5, 5, 2),
    (661, 'cirelation',     'cirelationid',     'cirelation_b0',     'CI relation',       'fkv39o1z.cirelation',     89, 27, 10, 5, 5, 10, 5, 5, 5, 2),
    (662, 'ciparam',        'ciparamid',        'ciparam_b0',        'CI parameter',      'fkv39o1z.ciparam',        89, 27, 10, 5, 5, 10, 5, 5, 5, 2);
UPDATE ipentitytype SET sql_table_attr = table_name || '_b1' WHERE workspace_id = 89;

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    (656, 'workspace_userid', 'INTEGER', 'workspace_user_id'),
    (656, 'userid',           'INTEGER', 'user_id'),
    (656, 'roleid',           'INTEGER', 'role_id'),
    (656, 'loginname',        'STRING',  'login_name'),
    (656, 'fullname',         'STRING',  'full_name'),
    (656, 'email',            'STRING',  'email'),
    (656, 'status',           'STRING',  'status'),
    (656, 'loginpass',        'STRING',  'login_pass'),
    (656, 'authtype',         'STRING',  'auth_type'),
    (656, 'emailstatus',      'STRING',  'email_status'),
    (656, 'timezone',         'STRING',  'time_zone'),
    (657, 'workgroupid',      'INTEGER', 'workgroup_id'),
    (658, 'workgroup_userid', 'INTEGER', 'workgroup_user_id'),
    (658, 'workgroup',        'INTEGER', 'workgroup'),
    (658, 'userx',            'INTEGER', 'userx'),
    (659, 'citypeid',         'INTEGER', 'citype_id'),
    (659, 'entitytype',       'INTEGER', 'entity_type'),
    (659, 'tablename',        'STRING',  'table_name'),
    (659, 'icon',             'STRING',  'icon'),
    (659, 'activeitemsquery', 'STRING',  'active_items_query'),
    (660, 'ciparamsid',       'INTEGER', 'citypeparams_id'),
    (660, 'citype',           'INTEGER', 'ci_type'),
    (660, 'paramname',        'STRING',  'param_name'),
    (660, 'calculationtype',  'STRING',  'calculation_type'),
    (660, 'calculation',      'TEXT',    'calculation'),
    (660, 'value_format',     'INTEGER', 'value_format'),
    (660, 'fieldtype',        'STRING',  'field_type'),
    (660, 'defaultvalue',     'STRING',  'default_value'),
    (660, 'sortorder',        'INTEGER', 'sort_order'),
    (660, 'unitofmeasure',    'INTEGER', 'unit_of_measure'),
    (660, 'defect_type',      'STRING',  'defect_type'),
    (660, 'defect_calculation_type', 'STRING', 'defect_calculation_type'),
    (661, 'cirelationid',     'INTEGER', 'cirelation_id'),
    (661, 'ci1_format',       'INTEGER', 'ci1_format'),
    (661, 'ci2_format',       'INTEGER', 'ci2_format'),
    (661, 'citype1',          'INTEGER', 'citype1'),
    (661, 'ci1',              'INTEGER', 'ci1'),
    (661, 'citype2',          'INTEGER', 'citype2'),
    (661, 'ci2',              'INTEGER', 'ci2'),
    (662, 'ciparamid',        'INTEGER', 'ciparam_id'),
    (662, 'ci',               'INTEGER', 'ci'),
    (662, 'citype',           'INTEGER', 'ci_type'),
    (662, 'ciparam',          'INTEGER', 'ci_param'),
    (662, 'value',            'STRING',  'value'),
    (662, 'healthindicator',  'STRING',  'health_indicator');
-- and the fields of their base type but its key, as activation copies them (EntityTypeUtils.copyFieldList)
INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name)
SELECT t.entitytype_id, f.field_name, f.field_type, f.sql_field_name
FROM ipentitytype t
JOIN ipentitytype b ON b.entitytype_id = t.base_entitytype_id
JOIN ipentityfield f ON f.entitytype_id = b.entitytype_id AND f.field_name <> b.pk_field_name
WHERE t.workspace_id = 89;

-- Version control of logic, workspace transport and import, customer planning reports
-- (integration/vcs, utils/SVNUtils, integration/ide, support/transport, utils/ImportUtils, export/ImportLog):
-- the logs of these jobs, the records that drive the logic export and import, and the kinds of logic they carry.
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name) VALUES
    (770, 'vcssynclog',             'vcssynclogid',             'ipvcssynclog',             'VCS synchronisation log', 'system.vcssynclog'),
    (771, 'exporttorepository',     'exporttorepositoryid',     'ipexporttorepository',     'Export to repository',    'system.exporttorepository'),
    (772, 'importfromrepository',   'importfromrepositoryid',   'ipimportfromrepository',   'Import from repository',  'system.importfromrepository'),
    (773, 'importlog',              'importlogid',              'importlog_b0',             'Import log',              'system.importlog'),
    (152, 'reporttype',             'reporttypeid',             'ipreporttype',             'Report type',             'system.reporttype'),
    (40,  'workflow',               'workflowid',               'ipworkflow',               'Workflow',                'system.workflow'),
    (42,  'workflowtransition',     'workflowtransitionid',     'ipworkflowtransition',     'Workflow transition',     'system.workflowtransition'),
    (236, 'workflowtransitionrule', 'workflowtransitionruleid', 'ipworkflowtransitionrule', 'Workflow transition rule', 'system.workflowtransitionrule'),
    (35,  'buttonrule',             'buttonruleid',             'ipbuttonrule',             'Rule of a button',        'system.buttonrule'),
    (774, 'exportdata',             'exportdataid',             'ipexportdata',             'Logic export',            'system.exportdata'),
    (775, 'exportdataentry',        'exportdataentryid',        'ipexportdataentry',        'Table of a logic export', 'system.exportdataentry'),
    (776, 'importdata',             'importdataid',             'ipimportdata',             'Logic import',            'system.importdata');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name, is_array) VALUES
    -- classlibrary: the folder a class is exported under (ClassLibraryExportService)
    (321, 'folder',                   'STRING',   'folder',                   0),
    -- vcsSyncLog (VCSSyncLogUtils): one row per push or pull of the class library
    (770, 'vcssynclogid',             'INTEGER',  'vcssynclog_id',            0),
    (770, 'status',                   'STRING',   'status',                   0),
    (770, 'eventtype',                'STRING',   'event_type',               0),
    (770, 'synchronizedversion',      'STRING',   'synchronized_version',     0),
    (770, 'logmessages',              'TEXT',     'log_messages',             0),
    -- EXPORTTOREPOSITORY (SVNUtils.exportLogic): what to export, and how it went; the id lists are arrays
    (771, 'exporttorepositoryid',     'INTEGER',  'exporttorepository_id',    0),
    (771, 'status',                   'STRING',   'status',                   0),
    (771, 'exporttype',               'STRING',   'export_type',              0),
    (771, 'module',                   'INTEGER',  'module',                   0),
    (771, 'workspace',                'INTEGER',  'workspace',                0),
    (771, 'period_start',             'DATETIME', 'period_start',             0),
    (771, 'exportlog',                'TEXT',     'export_log',               0),
    (771, 'exportdate',               'DATETIME', 'export_date',              0),
    (771, 'entitytypes',              'INTEGER',  'entitytypes',              1),
    (771, 'dashboardtypes',           'INTEGER',  'dashboardtypes',           1),
    (771, 'reports',                  'INTEGER',  'reports',                  1),
    (771, 'classlibraries',           'INTEGER',  'classlibraries',           1),
    (771, 'workflows',                'INTEGER',  'workflows',                1),
    (771, 'menus',                    'INTEGER',  'menus',                    1),
    (771, 'roles',                    'INTEGER',  'roles',                    1),
    (771, 'displayids',               'INTEGER',  'displayids',               1),
    -- IMPORTFROMREPOSITORY (SVNUtils.importLogic)
    (772, 'importfromrepositoryid',   'INTEGER',  'importfromrepository_id',  0),
    (772, 'status',                   'STRING',   'status',                   0),
    (772, 'importtype',               'STRING',   'import_type',              0),
    (772, 'period_start',             'DATETIME', 'period_start',             0),
    (772, 'exportlog',                'TEXT',     'export_log',               0),
    (772, 'exportdate',               'DATETIME', 'export_date',              0),
    (772, 'entitytypes',              'INTEGER',  'entitytypes',              1),
    (772, 'dashboardtypes',           'INTEGER',  'dashboardtypes',           1),
    (772, 'reports',                  'INTEGER',  'reports',                  1),
    (772, 'classlibraries',           'INTEGER',  'classlibraries',           1),
    (772, 'workflows',                'INTEGER',  'workflows',                1),
    (772, 'menus',                    'INTEGER',  'menus',                    1),
    (772, 'roles',                    'INTEGER',  'roles',                    1),
    (772, 'displayids',               'INTEGER',  'displayids',               1),
    -- importlog (export/ImportLog): short names changed by an import
    (773, 'importlogid',              'INTEGER',  'importlog_id',             0),
    (773, 'entitytypeid',             'INTEGER',  'entitytype_id',            0),
    (773, 'sourceshortname',          'STRING',   'source_short_name',        0),
    (773, 'destshortname',            'STRING',   'dest_short_name',          0),
    (773, 'destworkspaceid',          'INTEGER',  'dest_workspace_id',        0),
    -- the kinds of logic the export to a repository carries (SVNUtils.exportLogic), and the rules the class
    -- library export to git writes as code (integration/ide)
    (152, 'reporttypeid',             'INTEGER',  'reporttype_id',            0),
    (152, 'displayname',              'STRING',   'display_name',             0),
    (40,  'workflowid',               'INTEGER',  'workflow_id',              0),
    (40,  'displayname',              'STRING',   'display_name',             0),
    (42,  'workflowtransitionid',     'INTEGER',  'workflowtransition_id',    0),
    (42,  'workflowid',               'INTEGER',  'workflow_id',              0),
    (42,  'displayname',              'STRING',   'display_name',             0),
    (42,  'internalname',             'STRING',   'internal_name',            0),
    (42,  'fromstepid',               'INTEGER',  'from_wf_step_id',          0),
    (42,  'tostepid',                 'INTEGER',  'to_wf_step_id',            0),
    (42,  'transitioncondition',      'TEXT',     'transition_condition',     0),
    (236, 'workflowtransitionruleid', 'INTEGER',  'workflowtransitionrule_id', 0),
    (236, 'workflowtransitionid',     'INTEGER',  'workflowtransition_id',    0),
    (236, 'ruleid',                   'INTEGER',  'rule_id',                  0),
    (236, 'runaftertransition',       'BOOLEAN',  'run_after_transition',     0),
    (236, 'sortorder',                'INTEGER',  'sort_order',               0),
    (34,  'sortorder',                'INTEGER',  'sort_order',               0),
    (35,  'buttonruleid',             'INTEGER',  'buttonrule_id',            0),
    (35,  'buttonid',                 'INTEGER',  'button_id',                0),
    (35,  'ruleid',                   'INTEGER',  'rule_id',                  0),
    (35,  'sortorder',                'INTEGER',  'sort_order',               0),
    -- exportdata and its tables (support/transport/model/UnloadScript, ExportUtils.saveLogicExportToAttachment): what
    -- a workspace transport exports, and the file (an attachment) it made; importdata (ImportUtils.importLogicData):
    -- the file to import, and how it went
    (774, 'exportdataid',             'INTEGER',  'exportdata_id',            0),
    (774, 'displayname',              'STRING',   'display_name',             0),
    (774, 'exportallchangedlogicbyperiod', 'BOOLEAN', 'export_all_changed_logic_by_period', 0),
    (774, 'changedlogicbycurrentuser', 'BOOLEAN', 'changed_logic_by_current_user', 0),
    (774, 'periodstart',              'DATETIME', 'period_start',             0),
    (774, 'periodend',                'DATETIME', 'period_end',               0),
    (774, 'exportresultid',           'INTEGER',  'export_result_id',         0),
    (775, 'exportdataentryid',        'INTEGER',  'exportdataentry_id',       0),
    (775, 'exportdataid',             'INTEGER',  'exportdata_id',            0),
    (775, 'entitytypeid',             'INTEGER',  'entitytype_id',            0),
    (775, 'exportquery',              'TEXT',     'export_query',             0),
    (775, 'exportorderquery',         'TEXT',     'export_order_query',       0),
    (775, 'sortorder',                'INTEGER',  'sort_order',               0),
    (775, 'hierarchyfieldname',       'STRING',   'hierarchy_field_name',     0),
    (775, 'hierarchyrootquery',       'TEXT',     'hierarchy_root_query',     0),
    (776, 'importdataid',             'INTEGER',  'importdata_id',            0),
    (776, 'importfileid',             'INTEGER',  'import_file_id',           0),
    (776, 'status',                   'STRING',   'status',                   0),
    (776, 'importlog',                'TEXT',     'import_log',               0),
    (776, 'ignorebrokenlinks',        'BOOLEAN',  'ignore_broken_links',      0);

-- Displays: UI metadata, lists, single records, sub-views, bulk actions, user settings, dashboards, form designer, account
-- (presentation/DisplayDescription.java, DisplayUserSettings.java, DisplayRelation*.java, DisplayListGrouping.java,
-- access/DisplayAccess*.java, report/DashboardDescription.java, report/DashboardField.java, presentation/Dashboard*.java,
-- logic/system/Display*SystemLogic.java, logic/system/Dashboard*SystemLogic.java, support/DeleteUtils.java)
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name) VALUES
    (450, 'displayusersettings',           'displayusersettingsid',           'displayusersettings_b0',
     'Display user settings', 'system.displayusersettings'),
    (451, 'displayrelation',               'displaysettingsrelationid',       'displayrelation_b0',
     'Display relation', 'system.displayrelation'),
    (452, 'displayrelationentry',          'displayrelationentryid',          'displayrelationentry_b0',
     'Field of a display relation', 'system.displayrelationentry'),
    (453, 'displayaccessmap',              'displayaccessmapid',              'displayaccessmap_b0',
     'Display access map', 'system.displayaccessmap'),
    (454, 'sys_displaylistgrouping',       'sys_displaylistgroupingid',       'sys_displaylistgrouping_b0',
     'Grouping of a display list', 'system.sys_displaylistgrouping'),
    (455, 'sys_display_color_relation',    'sys_display_color_relationid',    'sys_display_color_relation_b0',
     'Colour of a display value', 'system.sys_display_color_relation'),
    (209, 'dashboardtype',                 'dashboardtypeid',                 'ipdashboardtype',
     'Dashboard', 'system.dashboardtype'),
    (456, 'dashboardfield',                'dashboardfieldid',                'dashboardfield_b0',
     'Dashboard field', 'system.dashboardfield'),
    (457, 'dashboarddisplayrelation',      'dashboarddisplayrelationid',      'dashboarddisplayrelation_b0',
     'Display of a dashboard', 'system.dashboarddisplayrelation'),
    (458, 'dashboarddisplayrelationentry', 'dashboarddisplayrelationentryid', 'dashboarddisplayrelationentry_b0',
     'Field of a dashboard display', 'system.dashboarddisplayrelationentry'),
    (33,  'button',                        'buttonid',                        'ipbutton',
     'Button', 'system.button');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- DisplayUserSettings: a user's own settings of a display, or one of his favourites (isfavorites, displayname);
    -- list values joined by ";", search values as "name=value;..."
    (450, 'displayusersettingsid',   'INTEGER', 'displayusersettings_id'),
    (450, 'displayid',               'INTEGER', 'display_id'),
    (450, 'userid',                  'INTEGER', 'user_id'),
    (450, 'isfavorites',             'BOOLEAN', 'is_favorites'),
    (450, 'displayname',             'STRING',  'display_name'),
    (450, 'groupbyfield',            'TEXT',    'group_by_field'),
    (450, 'orderbyfield',            'TEXT',    'order_by_field'),
    (450, 'filterquery',             'TEXT',    'filter_query'),
    (450, 'searchfieldvalues',       'TEXT',    'search_field_values'),
    (450, 'baseformdefinition',      'TEXT',    'base_form_definition'),
    (450, 'pinned_column_definition', 'TEXT',   'pinned_column_definition'),
    -- DisplayRelation: the display that opens from a field of a parent display, and its entries
    (451, 'displaysettingsrelationid', 'INTEGER', 'displaysettingsrelation_id'),
    (451, 'parentdisplaysettingsid', 'INTEGER', 'parent_display_settings_id'),
    (451, 'dependdisplaysettingsid', 'INTEGER', 'depend_display_settings_id'),
    (451, 'parentfieldformatid',     'INTEGER', 'parent_field_format_id'),
    (451, 'parentfield',             'STRING',  'parent_field'),
    (451, 'isexpandablelistitems',   'BOOLEAN', 'is_expandable_list_items'),
    (451, 'displayname',             'STRING',  'display_name'),
    (452, 'displayrelationentryid',  'INTEGER', 'displayrelationentry_id'),
    (452, 'displaysettingsrelationid', 'INTEGER', 'displaysettingsrelation_id'),
    (452, 'parentdisplaysettingsid', 'INTEGER', 'parent_display_settings_id'),
    (452, 'dependdisplaysettingsid', 'INTEGER', 'depend_display_settings_id'),
    (452, 'parentfield',             'STRING',  'parent_field'),
    (452, 'dependfield',             'STRING',  'depend_field'),
    (452, 'dependfieldcalculationtype', 'STRING', 'depend_field_calculation_type'),
    (452, 'dependfieldcalculation',  'TEXT',    'depend_field_calculation'),
    (452, 'defaultvalue',            'TEXT',    'default_value'),
    -- displayaccessmap: who sees a display of access type BY_MAP (accessobject: User, AccessGroup, CALCULATEDUSER,
    -- CALCULATEDACCESSGROUP, by short name or by calculation)
    (453, 'displayaccessmapid',      'INTEGER', 'displayaccessmap_id'),
    (453, 'displayid',               'INTEGER', 'display_id'),
    (453, 'accessobject',            'STRING',  'access_object'),
    (453, 'accessobjectsn',          'STRING',  'access_object_sn'),
    (453, 'accesscalculation',       'TEXT',    'access_calculation'),
    -- sys_displaylistgrouping: how the groups of a grouped list are ordered (orderdirection ALPHABETIC or VALUES)
    (454, 'sys_displaylistgroupingid', 'INTEGER', 'sys_displaylistgrouping_id'),
    (454, 'displayid',               'INTEGER', 'display_id'),
    (454, 'fieldname',               'STRING',  'field_name'),
    (454, 'orderbyfield',            'STRING',  'order_by_field'),
    (454, 'orderbyfieldtype',        'STRING',  'order_by_field_type'),
    (454, 'orderdirection',          'STRING',  'order_direction'),
    (454, 'orderbyvalues',           'TEXT',    'order_by_values'),
    -- sys_display_color_relation: the colour of a value in the displays of a view name
    (455, 'sys_display_color_relationid', 'INTEGER', 'sys_display_color_relation_id'),
    (455, 'display',                 'STRING',  'display'),
    (455, 'value',                   'STRING',  'value'),
    (455, 'hexcolor',                'STRING',  'hex_color'),
    -- DashboardType, its search fields (DASHBOARDFIELD), its displays and how its fields fill their search fields
    (209, 'dashboardtypeid',         'INTEGER', 'dashboardtype_id'),
    (209, 'dashboardname',           'STRING',  'dashboard_name'),
    (209, 'displayname',             'STRING',  'display_name'),
    (209, 'displaynametemplate',     'STRING',  'display_name_template'),
    (209, 'baseformdefinition',      'TEXT',    'baseformdefinition'),
    (209, 'baseformdefinitiontmp',   'TEXT',    'baseformdefinition_tmp'),
    (209, 'searchformdefinition',    'TEXT',    'search_form_definition'),
    (209, 'linktoobject',            'STRING',  'link_to_object'),
    (456, 'dashboardfieldid',        'INTEGER', 'dashboardfield_id'),
    (456, 'dashboardtypeid',         'INTEGER', 'dashboardtype_id'),
    (456, 'fieldname',               'STRING',  'field_name'),
    (456, 'displayname',             'STRING',  'display_name'),
    (456, 'fieldformatid',           'INTEGER', 'fieldformat_id'),
    (456, 'defaultvalue',            'TEXT',    'default_value'),
    (456, 'defaultvaluecalculation', 'TEXT',    'default_value_calculation'),
    (456, 'isrequired',              'BOOLEAN', 'is_required'),
    (456, 'isarray',                 'BOOLEAN', 'is_array'),
    (457, 'dashboarddisplayrelationid', 'INTEGER', 'dashboarddisplayrelation_id'),
    (457, 'dashboardid',             'INTEGER', 'dashboard_id'),
    (457, 'displayid',               'INTEGER', 'display_id'),
    (458, 'dashboarddisplayrelationentryid', 'INTEGER', 'dashboarddisplayrelationentry_id'),
    (458, 'dashboarddisplayrelationid', 'INTEGER', 'dashboarddisplayrelation_id'),
    (458, 'dashboardid',             'INTEGER', 'dashboard_id'),
    (458, 'displayid',               'INTEGER', 'display_id'),
    (458, 'dashboardfieldname',      'STRING',  'dashboard_field_name'),
    (458, 'searchfieldname',         'STRING',  'search_field_name'),
    (458, 'defaultvalue',            'TEXT',    'default_value'),
    (458, 'dependfieldcalculationtype', 'STRING', 'depend_field_calculation_type'),
    (458, 'dependfieldcalculation',  'TEXT',    'depend_field_calculation'),
    -- button (logic/forms/Button.java): the buttons a display offers; create, update and delete through a display run
    -- the base buttons by their ids (ExternalLogicEngine)
    (33,  'buttonid',                'INTEGER', 'button_id'),
    (33,  'displayname',             'STRING',  'display_name'),
    (33,  'buttonname',              'STRING',  'button_name'),
    (33,  'workflowtransitionid',    'INTEGER', 'workflowtransition_id'),
    (33,  'keyboardkey',             'STRING',  'keyboard_key'),
    (33,  'imageurl',                'STRING',  'image_url'),
    (33,  'runonhloserver',          'BOOLEAN', 'run_on_hlo_server'),
    (33,  'hloserver',               'STRING',  'hlo_server'),
    (33,  'async',                   'BOOLEAN', 'async'),
    (33,  'saveafterprocess',        'BOOLEAN', 'save_after_process');

-- Full-text and knowledge-base search, notifications, menu and localisation, client-script helpers
-- (search/text, rest/v2/KMRestController.java, rest/v2/NotificationsRestController.java, utils/NotificationUtils.java,
-- utils/NewsUtils.java, logic/notification, localization, rest/v2/LocalizationRestController.java)
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (19,  'notification',               'notificationid',               'ipnotification',               'Notification template'),
    (331, 'notificationrecipient',      'notificationrecipientid',      'ipnotificationrecipient',      'Recipient of an entity notification'),
    (348, 'km_article',                 'km_articleid',                 'ipkmarticle',                  'Knowledge base article'),
    (570, 'publication',                'publicationid',                'ippublication',                'Publication'),
    (571, 'publicationreadlog',         'publicationreadlogid',         'ippublicationreadlog',         'Publication read by a user'),
    (572, 'unsubscribed_notifications', 'unsubscribed_notificationsid', 'ipunsubscribednotifications',  'Notification a user unsubscribed from'),
    (573, 'localization',               'localizationid',               'iplocalization',               'Language'),
    (574, 'localizedname',              'localizednameid',              'localizedname_b0',             'Localized name');
-- The knowledge-base search looks articles up in the text index: their text search is on.
UPDATE ipentitytype SET is_text_search_on = 1 WHERE entitytype_id = 348;

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    -- notification (logic/notification/Notification.java; the view v_notification in NotificationUtils.getUserSubscriptions)
    (19,  'notificationid',                'INTEGER', 'notification_id'),
    (19,  'notificationname',              'STRING',  'notification_name'),
    (19,  'systemname',                    'STRING',  'system_name'),
    (19,  'notificationtype',              'STRING',  'notification_type'),
    (19,  'subject',                       'TEXT',    'subject'),
    (19,  'body',                          'TEXT',    'body'),
    (19,  'message',                       'TEXT',    'message'),
    (19,  'attachmentcalculation',         'TEXT',    'attachment_calculation'),
    (19,  'usercanunsubscribe',            'BOOLEAN', 'user_can_unsubscribe'),
    -- notificationrecipient (logic/notification/NotificationRecipient.java)
    (331, 'notificationrecipientid',       'INTEGER', 'notificationrecipient_id'),
    (331, 'entitynotificationid',          'INTEGER', 'entitynotification_id'),
    (331, 'recipientobjecttype',           'STRING',  'recipient_object_type'),
    (331, 'recipientobjectid',             'INTEGER', 'recipient_object_id'),
    (331, 'recipientcalculation',          'TEXT',    'recipient_calculation'),
    (331, 'excludecurrentuser',            'BOOLEAN', 'exclude_current_user'),
    (331, 'calculationtype',               'STRING',  'calculation_type'),
    (331, 'recipientfield',                'STRING',  'recipient_field'),
    -- km_article (rest/v2/KMRestController.java, utils/KMUtils.java); its tags: section 6
    (348, 'km_articleid',                  'INTEGER', 'km_article_id'),
    (348, 'displayname',                   'STRING',  'display_name'),
    (348, 'parent_article',                'INTEGER', 'parent_article'),
    (348, 'description',                   'TEXT',    'description'),
    -- PUBLICATION, PUBLICATIONREADLOG (utils/NewsUtils.java: columns as its SQL names them)
    (570, 'publicationid',                 'INTEGER',  'publication_id'),
    (570, 'displayname',                   'STRING',   'display_name'),
    (570, 'description',                   'TEXT',     'description'),
    (570, 'isontop',                       'BOOLEAN',  'is_on_top'),
    (570, 'expirationtime',                'DATETIME', 'expiration_time'),
    (571, 'publicationreadlogid',          'INTEGER',  'publicationreadlog_id'),
    (571, 'publicationid',                 'INTEGER',  'publication_id'),
    (571, 'userid',                        'INTEGER',  'user_id'),
    -- unsubscribed_notifications (utils/NotificationUtils.java: field names as its queries name them)
    (572, 'unsubscribed_notificationsid',  'INTEGER', 'unsubscribed_notifications_id'),
    (572, 'notification',                  'INTEGER', 'notification'),
    (572, 'user_id',                       'INTEGER', 'user_id'),
    -- localization: the languages, by short name; localizedName (localization/LocalizedName.java): short name =
    -- <language>.<table>.<internal name>[.<value>], the web client's texts under table _web_client
    (573, 'localizationid',                'INTEGER', 'localization_id'),
    (573, 'displayname',                   'STRING',  'display_name'),
    (574, 'localizednameid',               'INTEGER', 'localizedname_id'),
    (574, 'localization',                  'STRING',  'localization'),
    (574, 'tablename',                     'STRING',  'table_name'),
    (574, 'internalname',                  'STRING',  'internal_name'),
    (574, 'internalvalue',                 'STRING',  'internal_value'),
    (574, 'displayname',                   'TEXT',    'display_name');

-- Global search of knowledge-base articles, news-feed displays
-- The feed a NEWS_FEED display shows (newsFeedId), and the entity types whose history it follows
-- (report/news/NewsFeedDescription.java, NewsFeedSettings.java, cache/NewsFeedDescriptionCache.java: both keyed by
-- newsFeedId); the settings' field names: section 6
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name) VALUES
    (341, 'newsfeed',         'newsfeedid',         'ipnewsfeed',         'News feed'),
    (342, 'newsfeedsettings', 'newsfeedsettingsid', 'ipnewsfeedsettings', 'Entity type of a news feed');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name) VALUES
    (341, 'newsfeedid',           'INTEGER', 'newsfeed_id'),
    (341, 'displayname',          'STRING',  'display_name'),
    (341, 'daysagonumber',        'INTEGER', 'days_ago_number'),
    (341, 'createcolorcode',      'STRING',  'create_color_code'),
    (341, 'updatecolorcode',      'STRING',  'update_color_code'),
    (341, 'commentcolorcode',     'STRING',  'comment_color_code'),
    (341, 'publicationcolorcode', 'STRING',  'publication_color_code'),
    (342, 'newsfeedsettingsid',   'INTEGER', 'newsfeedsettings_id'),
    (342, 'newsfeedid',           'INTEGER', 'newsfeed_id'),
    (342, 'entitytypeid',         'INTEGER', 'entitytype_id'),
    (342, 'titlefieldname',       'STRING',  'title_field_name'),
    (342, 'colorcode',            'STRING',  'color_code');

-- Workflows, buttons, entity rules and wizards
-- (logic/workflow, utils/WorkflowUtils.java, rest/WorkflowRestService.java, rest/v2/WorkflowRestController.java,
-- access/EntityFieldAccessFactory.java, logic/wizard, rest/v2/WizardRestController.java); the columns that raw SQL
-- names (support/DeleteUtils.java, utils/SystemUtils.java, logic/system/Workflow*SystemLogic.java) as it names them.
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name) VALUES
    (41,  'workflowstep',              'workflowstepid',              'ipworkflowstep',              'Workflow step',                  'system.workflowstep'),
    (253, 'workflowtransitionaccess',  'workflowtransitionaccessid',  'ipworkflowtransitionaccess',  'Access to a workflow transition', 'system.workflowtransitionaccess'),
    (257, 'entitytransitionvote',      'entitytransitionvoteid',      'ipentitytransitionvote',      'Vote for a transition',          'system.entitytransitionvote'),
    (258, 'entitytransitionlog',       'entitytransitionlogid',       'ipentitytransitionlog',       'Transition of a record',         'system.entitytransitionlog'),
    (490, 'entitytransitionwait',      'entitytransitionwaitid',      'ipentitytransitionwait',      'Transition awaiting a vote',     'system.entitytransitionwait'),
    (491, 'fieldaccessmap',            'fieldaccessmapid',            'ipfieldaccessmap',            'Field access in a workflow step', 'system.fieldaccessmap'),
    (492, 'wizard',                    'wizardid',                    'ipwizard',                    'Wizard',                         'system.wizard'),
    (493, 'wizard_step',               'wizard_stepid',               'ipwizardstep',                'Wizard step',                    'system.wizard_step'),
    (494, 'wizard_transition',         'wizard_transitionid',         'ipwizardtransition',          'Wizard transition',              'system.wizard_transition'),
    (495, 'wizard_transition_rule',    'wizard_transition_ruleid',    'ipwizardtransitionrule',      'Rule of a wizard transition',    'system.wizard_transition_rule'),
    (496, 'entity_wizard_step',        'entity_wizard_stepid',        'ipentitywizardstep',          'Wizard run on a record',         'system.entity_wizard_step'),
    (497, 'entity_wizard_step_state',  'entity_wizard_step_stateid',  'ipentitywizardstepstate',     'Record in a wizard step',        'system.entity_wizard_step_state'),
    (498, 'wizardentitytransitionlog', 'wizardentitytransitionlogid', 'ipwizardentitytransitionlog', 'Transition of a wizard run',     'system.wizardentitytransitionlog');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name, is_array) VALUES
    -- Workflow (logic/workflow/Workflow.java): its first step by id or short name, the editor's definition (JSON)
    (40,  'firststepid',                'INTEGER', 'first_step_id',                0),
    (40,  'firststepsn',                'STRING',  'first_step_sn',                0),
    (40,  'defaultstepid',              'INTEGER', 'default_step_id',              0),
    (40,  'definition',                 'TEXT',    'definition',                   0),
    -- workflowstep (logic/workflow/Step.java); abstract steps are the editor's templates
    (41,  'workflowstepid',             'INTEGER', 'workflowstep_id',              0),
    (41,  'workflowid',                 'INTEGER', 'workflow_id',                  0),
    (41,  'internalname',               'STRING',  'internal_name',                0),
    (41,  'displayname',                'STRING',  'display_name',                 0),
    (41,  'sortorder',                  'INTEGER', 'sort_order',                   0),
    (41,  'isnotshown',                 'BOOLEAN', 'is_not_shown',                 0),
    (41,  'isabstract',                 'BOOLEAN', 'is_abstract',                  0),
    -- workflowtransition (logic/workflow/Transition.java): MANUAL or AUTOMATIC, voted ANY, ALL or MAJORITY
    (42,  'transitiontype',             'STRING',  'transition_type',              0),
    (42,  'transitionstrategy',         'STRING',  'transition_strategy',          0),
    (42,  'sortorder',                  'INTEGER', 'sort_order',                   0),
    -- workflowtransitionaccess (logic/workflow/TransitionAccess.java): who votes for a transition, and how
    (253, 'workflowtransitionaccessid', 'INTEGER', 'workflowtransitionaccess_id',  0),
    (253, 'transitionid',               'INTEGER', 'transition_id',                0),
    (253, 'workflowid',                 'INTEGER', 'workflow_id',                  0),
    (253, 'accessobject',               'STRING',  'access_object',                0),
    (253, 'accessobjectid',             'INTEGER', 'access_object_id',             0),
    (253, 'accessobjectsn',             'STRING',  'access_object_sn',             0),
    (253, 'accesscalculation',          'TEXT',    'access_calculation',           0),
    (253, 'calculationtype',            'STRING',  'calculation_type',             0),
    (253, 'fieldname',                  'STRING',  'field_name',                   0),
    (253, 'transitionstrategry',        'STRING',  'transition_strategry',         0),
    -- entityTransitionVote, entityTransitionLog, entitytransitionwait (logic/workflow/WorkflowEngine.java)
    (257, 'entitytransitionvoteid',     'INTEGER', 'entitytransitionvote_id',      0),
    (257, 'transitionid',               'INTEGER', 'transition_id',                0),
    (257, 'stepid',                     'INTEGER', 'step_id',                      0),
    (257, 'entitytypeid',               'INTEGER', 'entity_type_id',               0),
    (257, 'entityid',                   'INTEGER', 'entity_id',                    0),
    (257, 'userid',                     'INTEGER', 'user_id',                      0),
    (257, 'accessobject',               'STRING',  'access_object',                0),
    (257, 'accessobjectid',             'INTEGER', 'access_object_id',             0),
    (258, 'entitytransitionlogid',      'INTEGER', 'entitytransitionlog_id',       0),
    (258, 'entitytypeid',               'INTEGER', 'entity_type_id',               0),
    (258, 'entityid',                   'INTEGER', 'entity_id',                    0),
    (258, 'transitionid',               'INTEGER', 'transition_id',                0),
    (490, 'entitytransitionwaitid',     'INTEGER', 'entitytransitionwait_id',      0),
    (490, 'transitionaccessid',         'INTEGER', 'transition_access_id',         0),
    (490, 'transitionid',               'INTEGER', 'transition_id',                0),
    (490, 'transitionstrategy',         'STRING',  'transition_strategy',          0),
    (490, 'stepid',                     'INTEGER', 'step_id',                      0),
    (490, 'entitytypeid',               'INTEGER', 'entity_type_id',               0),
    (490, 'entityid',                   'INTEGER', 'entity_id',                    0),
    (490, 'accessobject',               'STRING',  'access_object',                0),
    (490, 'accessobjectid',             'INTEGER', 'access_object_id',             0),
    (490, 'accessobjectstrategy',       'STRING',  'access_object_strategy',       0),
    -- fieldaccessmap: a field hidden, read-only or required in a workflow step (the record metadata of a step)
    (491, 'fieldaccessmapid',           'INTEGER', 'fieldaccessmap_id',            0),
    (491, 'entityfieldid',              'INTEGER', 'entity_field_id',              0),
    (491, 'workflowstepid',             'INTEGER', 'workflow_step_id',             0),
    (491, 'ishidden',                   'BOOLEAN', 'is_hidden',                    0),
    (491, 'isreadonly',                 'BOOLEAN', 'is_read_only',                 0),
    (491, 'isrequired',                 'BOOLEAN', 'is_required',                  0),
    -- RULE: the fields a mandatory-fields rule requires (logic/rule/mandatory_fields/MandatoryFieldsRule.java)
    (4,   'fieldnames',                 'STRING',  'field_names',                  1),
    -- wizard and its steps (each shows the record in a display), transitions and their rules (logic/wizard)
    (492, 'wizardid',                   'INTEGER', 'wizard_id',                    0),
    (492, 'displayname',                'STRING',  'display_name',                 0),
    (493, 'wizard_stepid',              'INTEGER', 'wizard_step_id',               0),
    (493, 'wizard_id',                  'INTEGER', 'wizard_id',                    0),
    (493, 'displayname',                'STRING',  'display_name',                 0),
    (493, 'wizard_step_type',           'STRING',  'wizard_step_type',             0),
    (493, 'wizard_step_order',          'INTEGER', 'wizard_step_order',            0),
    (493, 'display',                    'INTEGER', 'display',                      0),
    (493, 'automatic_step_calculation', 'TEXT',    'automatic_step_calculation',   0),
    (494, 'wizard_transitionid',        'INTEGER', 'wizard_transition_id',         0),
    (494, 'wizard_id',                  'INTEGER', 'wizard_id',                    0),
    (494, 'displayname',                'STRING',  'display_name',                 0),
    (494, 'wizard_transition_type',     'STRING',  'wizard_transition_type',       0),
    (494, 'transition_order',           'INTEGER', 'transition_order',             0),
    (494, 'from_step_id',               'INTEGER', 'from_step_id',                 0),
    (494, 'to_step_id',                 'INTEGER', 'to_step_id',                   0),
    (494, 'is_last_transition',         'BOOLEAN', 'is_last_transition',           0),
    (494, 'donotshow',                  'TEXT',    'donotshow',                    0),
    (494, 'is_transition_possibility',  'TEXT',    'is_transition_possibility',    0),
    (495, 'wizard_transition_ruleid',   'INTEGER', 'wizard_transition_rule_id',    0),
    (495, 'wizard_transition_id',       'INTEGER', 'wizard_transition_id',         0),
    (495, 'wizard_id',                  'INTEGER', 'wizard_id',                    0),
    (495, 'rule',                       'INTEGER', 'rule',                         0),
    (495, 'order_of_execution',         'INTEGER', 'order_of_execution',           0),
    (495, 'execute_after_transition',   'BOOLEAN', 'execute_after_transition',     0),
    -- a wizard run on a record: its current step, the record as edited in each step (JSON), its transitions
    (496, 'entity_wizard_stepid',       'INTEGER', 'entity_wizard_step_id',        0),
    (496, 'wizard_id',                  'INTEGER', 'wizard_id',                    0),
    (496, 'entitytype_id',              'INTEGER', 'entitytype_id',                0),
    (496, 'entity_id',                  'INTEGER', 'entity_id',                    0),
    (496, 'wizard_step_id',             'INTEGER', 'wizard_step_id',               0),
    (497, 'entity_wizard_step_stateid', 'INTEGER', 'entity_wizard_step_state_id',  0),
    (497, 'entity_wizard',              'INTEGER', 'entity_wizard',                0),
    (497, 'wizard_id',                  'INTEGER', 'wizard_id',                    0),
    (497, 'wizard_step',                'INTEGER', 'wizard_step',                  0),
    (497, 'entitytype_id',              'INTEGER', 'entitytype_id',                0),
    (497, 'entity_id',                  'INTEGER', 'entity_id',                    0),
    (497, 'entity_json',                'TEXT',    'entity_json',                  0),
    (498, 'wizardentitytransitionlogid', 'INTEGER', 'wizardentitytransitionlog_id', 0),
    (498, 'wizard_transition_id',       'INTEGER', 'wizard_transition_id',         0),
    (498, 'wizard_id',                  'INTEGER', 'wizard_id',                    0),
    (498, 'entity_wizard_shortname',    'STRING',  'entity_wizard_shortname',      0);

-- Rules keep their history in a table of their own, which a rule's deletion clears (RuleSystemLogic.afterDelete):
-- rule_history, a copy of the history type, as HistoryCopyUtils.cloneHistoryTable makes one for a type whose
-- individual history is on.
UPDATE ipentitytype SET is_individual_history = 1 WHERE entitytype_id = 4;
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name,
                          base_entitytype_id)
VALUES (499, 'rule_history', 'historyid', 'rule_history', 'History Rule', 'system.rule_history', 24);
INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name)
SELECT 499, field_name, field_type, sql_field_name FROM ipentityfield WHERE entitytype_id = 24 ORDER BY entityfield_id;

-- Lookups, comments, attachments, export (Excel, PDF, Word) and calendars
-- (rest/v2/CommentRestController.java, utils/CommentUtils.java, entity/CommentDTO.java, report/news/NewsFeedService.java,
-- utils/ExportUtils.java, logic/system/DocFormTemplateSystemLogic.java, calendar/*, logic/system/Calendar*SystemLogic.java,
-- rest/v2/ViewRestController.getCalendarData, rest/v2/service/CalendarDataService.java)
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name) VALUES
    (309, 'comment',             'commentid',           'comment',             'Comment',                'system.comment'),
    (530, 'sys_docformtemplate', 'docformtemplateid',   'ipdocformtemplate',   'Document template',      'system.sys_docformtemplate'),
    (333, 'calendar',            'calendarid',          'ipcalendar',          'Calendar',               'system.calendar'),
    (334, 'calendarday',         'calendardayid',       'ipcalendarday',       'Day of a calendar week', 'system.calendarday'),
    (531, 'calendardaybreak',    'calendardaybreakid',  'ipcalendardaybreak',  'Break of a calendar day', 'system.calendardaybreak'),
    (335, 'calendarevent',       'calendareventid',     'ipcalendarevent',     'Calendar event',         'system.calendarevent'),
    (339, 'calendareventtype',   'calendareventtypeid', 'ipcalendareventtype', 'Calendar event type',    'system.calendareventtype');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name, is_array) VALUES
    -- comment: columns as the news feed's SQL names them; avatar_file: the author's avatar (section 6)
    (309, 'commentid',             'INTEGER',  'comment_id',              0),
    (309, 'entitytypeid',          'INTEGER',  'entitytype_id',           0),
    (309, 'entityid',              'INTEGER',  'entity_id',               0),
    (309, 'parentcommentid',       'INTEGER',  'parent_comment_id',       0),
    (309, 'subject',               'TEXT',     'subject',                 0),
    (309, 'comment',               'TEXT',     'comment',                 0),
    (309, 'type',                  'STRING',   'type',                    0),
    (309, 'subtype',               'STRING',   'subtype',                 0),
    (309, 'avatar_file',           'INTEGER',  'avatar_file',             0),
    -- sys_docformtemplate: the template (an attachment, docx or xlsx) of the documents of a record or a list display
    (530, 'docformtemplateid',     'INTEGER',  'docformtemplate_id',      0),
    (530, 'displayname',           'STRING',   'display_name',            0),
    (530, 'systemname',            'STRING',   'system_name',             0),
    (530, 'templatefile',          'INTEGER',  'template_file',           0),
    (530, 'docformat',             'STRING',   'doc_format',              0),
    (530, 'filenametemplate',      'STRING',   'file_name_template',      0),
    -- calendar, its week days and their breaks (calendar/CalendarDescription.java, CalendarDay.java)
    (333, 'calendarid',            'INTEGER',  'calendar_id',             0),
    (333, 'displayname',           'STRING',   'display_name',            0),
    (333, 'timezone',              'STRING',   'time_zone',               0),
    (333, 'allowedeventtypes',     'STRING',   'allowedeventtypes',       1),
    (334, 'calendardayid',         'INTEGER',  'calendarday_id',          0),
    (334, 'calendarid',            'INTEGER',  'calendar_id',             0),
    (334, 'dayofweek',             'INTEGER',  'day_of_week',             0),
    (334, 'displayname',           'STRING',   'display_name',            0),
    (334, 'daytype',               'STRING',   'day_type',                0),
    (334, 'starttime',             'TIME',     'start_time',              0),
    (334, 'endtime',               'TIME',     'end_time',                0),
    (531, 'calendardaybreakid',    'INTEGER',  'calendardaybreak_id',     0),
    (531, 'calendardayid',         'INTEGER',  'calendarday_id',          0),
    (531, 'starttime',             'TIME',     'start_time',              0),
    (531, 'endtime',               'TIME',     'end_time',                0),
    -- calendarevent (calendar/CalendarEvent.java, CalendarEventMapping.syncRecordWithEvent; entitytype_id as
    -- SystemUtils names it)
    (335, 'calendareventid',       'INTEGER',  'calendarevent_id',        0),
    (335, 'calendarid',            'INTEGER',  'calendar_id',             0),
    (335, 'relatedcalendarids',    'INTEGER',  'relatedcalendarids',      1),
    (335, 'displayname',           'STRING',   'display_name',            0),
    (335, 'starttime',             'DATETIME', 'start_time',              0),
    (335, 'endtime',               'DATETIME', 'end_time',                0),
    (335, 'daytype',               'STRING',   'day_type',                0),
    (335, 'eventtype',             'STRING',   'event_type',              0),
    (335, 'repeattype',            'STRING',   'repeat_type',             0),
    (335, 'colorcode',             'STRING',   'color_code',              0),
    (335, 'entitytypeid',          'INTEGER',  'entitytype_id',           0),
    (335, 'entityid',              'INTEGER',  'entity_id',               0),
    (335, 'displaysettingsid',     'INTEGER',  'displaysettings_id',      0),
    (335, 'isdragndropon',         'BOOLEAN',  'is_drag_n_drop_on',       0),
    (335, 'isresizeon',            'BOOLEAN',  'is_resize_on',            0),
    (335, 'parentcalendareventid', 'INTEGER',  'parent_calendarevent_id', 0),
    -- calendareventtype: the types of mapped records' events, by short name (CalendarEventMapping)
    (339, 'calendareventtypeid',   'INTEGER',  'calendareventtype_id',    0),
    (339, 'displayname',           'STRING',   'display_name',            0);

-- Workspaces made from the ITSM template, and a workspace's data copied into another
-- (utils/ModuleUtils.deployModule, utils/CopyUtils.java, workspace/WorkspaceCopyUtils.java): the field mappings between
-- entity types that the module copy carries over.
INSERT INTO ipentitytype (entitytype_id, table_name, pk_field_name, sql_table_main, display_name, short_name) VALUES
    (219, 'entityfieldmapping', 'entityfieldmappingid', 'ipentityfieldmapping', 'Field mapping of entity types', 'system.entityfieldmapping');

INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_field_name, is_array) VALUES
    -- entityfieldmapping (logic/EntityFieldMapping.java, logic/system/EntityFieldMappingSystemLogic.java)
    (219, 'entityfieldmappingid',     'INTEGER',  'entityfieldmapping_id',     0),
    (219, 'sourceentitytypeid',       'INTEGER',  'source_entitytype_id',      0),
    (219, 'destinationentitytypeid',  'INTEGER',  'destination_entitytype_id', 0),
    (219, 'sourcefieldname',          'STRING',   'source_field_name',         0),
    (219, 'destinationfieldname',     'STRING',   'destination_field_name',    0),
    (219, 'mappingcalculation',       'TEXT',     'mapping_calculation',       0),
    (219, 'oninit',                   'BOOLEAN',  'on_init',                   0),
    (219, 'onupdate',                 'BOOLEAN',  'on_update',                 0);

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
--    key column as primary key, booleans as integer, strings as varchar(255)), in the schema of their workspace;
--    the JPA tables above already exist. A type with an attribute table gets the pooled columns of its field counts
--    (<type>_<n>, as EntityTypeUtils.genSqlFieldName names them) in both, the attribute table keyed by key and batch.

DO $$
DECLARE
    t       record;
    columns text;
    pooled  text;
BEGIN
    FOR t IN SELECT e.*, w.short_name AS schema_name
             FROM system.ipentitytype e JOIN system.ipworkspace w ON w.workspace_id = e.workspace_id
             WHERE e.is_abstract = 0 ORDER BY e.entitytype_id LOOP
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

        IF t.sql_table_attr IS NOT NULL THEN
            SELECT string_agg(format('%s_%s %s', c.kind, n, c.sql_type), ', ' ORDER BY c.ord, n)
            INTO pooled
            FROM (VALUES (1, 'integer', 'integer', t.fcount_integer), (2, 'double', 'double precision', t.fcount_double),
                         (3, 'boolean', 'integer', t.fcount_boolean), (4, 'string', 'varchar(255)', t.fcount_string),
                         (5, 'text', 'text', t.fcount_text), (6, 'datetime', 'timestamp', t.fcount_datetime),
                         (7, 'date', 'date', t.fcount_date), (8, 'time', 'time', t.fcount_time)) AS c (ord, kind, sql_type, count)
            CROSS JOIN LATERAL generate_series(0, c.count - 1) AS n;
            columns := columns || ', ' || pooled;
            EXECUTE format('CREATE TABLE %I.%I (%I integer, batch integer, %s, PRIMARY KEY (%3$I, batch))', t.schema_name,
                           t.sql_table_attr, (SELECT sql_field_name FROM system.ipentityfield
                                              WHERE entitytype_id = t.entitytype_id AND field_name = t.pk_field_name), pooled);
        END IF;
        EXECUTE format('CREATE TABLE IF NOT EXISTS %I.%I (%s)', t.schema_name, t.sql_table_main, columns);
        EXECUTE format('CREATE SEQUENCE IF NOT EXISTS %I.%I', t.schema_name, t.sql_table_main || '__seq');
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


-- Define a data model and work with its records through the integration and mobile APIs
-- The base field format of each field type (logic/fieldformat/FieldFormat.java: the ids below 10 are system formats).
-- Each has the widget of its type (logic/fieldformat/WidgetType.java), which sets its display style.
INSERT INTO ipfieldformat (field_format_id, short_name, display_name, field_type, widget_type, workspace_id, is_active)
VALUES
    (1, 'INTEGER',  'Integer',     'INTEGER',  'number',   1, 1),
    (2, 'DOUBLE',   'Decimal',     'DOUBLE',   'double',   1, 1),
    (3, 'BOOLEAN',  'Yes/No',      'BOOLEAN',  'checkbox', 1, 1),
    (5, 'STRING',   'String',      'STRING',   'string',   1, 1),
    (6, 'TEXT',     'Text',        'TEXT',     'textarea', 1, 1),
    (7, 'DATETIME', 'Date & time', 'DATETIME', 'datetime', 1, 1),
    (8, 'DATE',     'Date',        'DATE',     'date',     1, 1),
    (9, 'TIME',     'Time',        'TIME',     'time',     1, 1);

-- The lookup of entity types, as activation makes one for each type (FieldFormatUtils.createLookupFieldFormat):
-- the key of entity fields' entity type, which the delete check joins ("entityTypeId->isActive", DeleteStrategy.java).
INSERT INTO ipfieldformat (field_format_id, short_name, display_name, field_type, widget_type, pattern_type, field_style,
                           lookup_entity, lookup_field, lookup_field_display, can_drill_down, can_add, is_searchable,
                           workspace_id, is_active)
VALUES (10, 'DEFAULT_LOOKUP_system.entitytype', 'Entity type', 'INTEGER', 'autocomplete', 'lookupEntity',
        'autocomplete', 'entitytype', 'entitytypeid', 'displayname', 1, 0, 1, 1, 1);
UPDATE ipentityfield SET field_format_id = 10, search_field_format_id = 10
WHERE entitytype_id = 2 AND field_name = 'entitytypeid';

-- The access groups the code names (access/AccessGroup.java): all users, administrators, workspace owners.
INSERT INTO ipaccessgroup (accessgroup_id, short_name, display_name, group_type, group_query, workspace_id, is_active) VALUES
    (1, 'ALL_USERS',        'All users',        'QUERY',  'select user_id from system.ipuser where is_active = 1', 1, 1),
    (2, 'ADMINISTRATORS',   'Administrators',   'STATIC', NULL, 1, 1),
    (3, 'WORKSPACE_OWNERS', 'Workspace owners', 'STATIC', NULL, 1, 1);

-- The bootstrap admin is an administrator.
INSERT INTO ipaccessgroup_ipuser (accessgroupuser_id, accessgroup_id, user_id, short_name, workspace_id, is_active)
VALUES (1, 2, 1, 'ADMINISTRATORS.admin', 1, 1);

-- Administrators have full access to every system entity type, as activation grants it (utils/AccessUtils.java).
INSERT INTO ipentityaccessmap (entityaccessmap_id, entitytype_id, entity_name, entity_sn, can_select,
                               can_select_condition, can_create, can_update, can_delete, can_cancel, short_name,
                               workspace_id, is_active)
SELECT row_number() OVER (ORDER BY entitytype_id), entitytype_id, 'AccessGroup', 'ADMINISTRATORS', 1, '1=1', 1, 1, 1, 1,
       table_name || '.ADMINISTRATORS', 1, 1
FROM ipentitytype
WHERE is_abstract = 0;

-- New formats get ids from 100 on: the ones below are the code's fixed formats (FieldFormat.java).
SELECT setval('system.ipfieldformat__seq', 99);
SELECT setval('system.ipaccessgroup__seq', (SELECT max(accessgroup_id) FROM ipaccessgroup));
SELECT setval('system.ipaccessgroup_ipuser__seq', (SELECT max(accessgroupuser_id) FROM ipaccessgroup_ipuser));
SELECT setval('system.ipentityaccessmap__seq', (SELECT max(entityaccessmap_id) FROM ipentityaccessmap));
-- Workspace ids 1 and 2 are the system and the template workspace (Constants.java): a new workspace gets 3 on.
SELECT setval('system.ipworkspace__seq', 2);

-- SaaS: self-registration and password, workspace requests, billing, public intake, LDAP sign-in
-- The roles of workspaces 89 and 113 work in their schemas and read the system and template ones
-- (WorkspaceUtils.getGrantAccessCommands); the fields every record has belong to their type's workspace.
DO $$
DECLARE
    ws text;
BEGIN
    FOREACH ws IN ARRAY ARRAY['fkv39o1z', 'ipteam'] LOOP
        EXECUTE format('GRANT ALL PRIVILEGES ON ALL TABLES IN SCHEMA %I TO %I', ws, ws || '_user');
        EXECUTE format('GRANT ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA %I TO %I', ws, ws || '_user');
        EXECUTE format('GRANT USAGE ON SCHEMA system, template TO %I', ws || '_user');
        EXECUTE format('GRANT SELECT ON ALL TABLES IN SCHEMA system, template TO %I', ws || '_user');
    END LOOP;
END
$$;
UPDATE ipentityfield f SET workspace_id = t.workspace_id FROM ipentitytype t
WHERE t.entitytype_id = f.entitytype_id AND f.workspace_id <> t.workspace_id;

-- The role of a workspace's owner (UserRole.WORKSPACE_OWNER, read by its short name).
INSERT INTO iprole (role_id, short_name, display_name, workspace_id, is_active, is_portal_access_only)
VALUES (2, 'WORKSPACE_OWNER', 'Workspace owner', 1, 1, 0);
SELECT setval('system.iprole__seq', (SELECT max(role_id) FROM iprole));

-- The default calendar (Constants.DEFAULT_CALENDAR_ID) that a new workspace copies: its days as CalendarSystemLogic
-- makes them (DayType names), Monday to Friday working from 00:00 to 23:59.
INSERT INTO ipcalendar (calendar_id, short_name, display_name, workspace_id, is_active)
VALUES (1, 'default', 'Default calendar', 1, 1);
INSERT INTO ipcalendarday (calendarday_id, calendar_id, display_name, day_of_week, day_type, start_time, end_time,
                           workspace_id, is_active)
SELECT d, 1, to_char(DATE '2024-01-07' + d, 'FMDay'), d, CASE WHEN d < 6 THEN 'WORKING' ELSE 'NON-WORKING' END,
       CASE WHEN d < 6 THEN TIME '00:00' END, CASE WHEN d < 6 THEN TIME '23:59' END, 1, 1
FROM generate_series(1, 7) AS d;
SELECT setval('system.ipcalendar__seq', 1);
SELECT setval('system.ipcalendarday__seq', 7);
-- The news feed of the template workspace, which a new workspace copies (WorkspaceUtils.createWorkspace).
INSERT INTO ipnewsfeed (newsfeed_id, short_name, display_name, workspace_id, is_active)
VALUES (1, 'fkv39o1z.news', 'News', 89, 1);
UPDATE ipworkspace SET newsfeed_id = 1 WHERE workspace_id = 89;
SELECT setval('system.ipnewsfeed__seq', 1);
-- The template's tables, as activation leaves them (EntityTypeUtils.activateEntityType): a lookup of each
-- (FieldFormatUtils.createLookupFieldFormat), through which a member refers to its group and to its workspace user, a
-- CI type parameter to its CI type (so a copy points it at its own), and a workspace user to its user; full access for
-- all users too (the administrators' is above); their default displays (DisplayUtils.createDisplaySettings), whose
-- forms take the fields of the first section of a record.
INSERT INTO ipfieldformat (field_format_id, short_name, display_name, field_type, widget_type, pattern_type, field_style,
                           lookup_entity, lookup_field, lookup_field_display, can_drill_down, can_add, is_searchable,
                           workspace_id, is_active)
SELECT nextval('system.ipfieldformat__seq'), 'DEFAULT_LOOKUP_' || short_name, display_name, 'INTEGER', 'autocomplete',
       'lookupEntity', 'autocomplete', table_name, pk_field_name, 'displayname', 1, 0, 1, 89, 1
FROM ipentitytype
WHERE workspace_id = 89
ORDER BY entitytype_id;
UPDATE ipentityfield f SET field_format_id = ff.field_format_id, search_field_format_id = ff.field_format_id
FROM ipfieldformat ff
WHERE f.entitytype_id IN (658, 660) AND ff.workspace_id = 89
  AND (f.field_name, ff.lookup_entity) IN (('workgroup', 'workgroup'), ('userx', 'workspace_user'), ('citype', 'citype'));
UPDATE ipentityfield SET field_format_id = 11, search_field_format_id = 11 WHERE entitytype_id = 656 AND field_name = 'userid';
UPDATE ipentityfield SET default_group = 'Общая информация' WHERE workspace_id = 89;
-- A CI type refers to its table through the lookup of entity types, by which a workspace made from the template finds
-- its own (WorkspaceCopyUtils.copyDemoData); a relation's four CI fields are indexed, so that a copy keeps them in the
-- main table, which the tree queries read (CIRelationUtils).
UPDATE ipentityfield SET field_format_id = 10, search_field_format_id = 10 WHERE entitytype_id = 659 AND field_name = 'entitytype';
UPDATE ipentityfield SET is_indexed = 1 WHERE entitytype_id = 661 AND field_name IN ('citype1', 'ci1', 'citype2', 'ci2');
INSERT INTO ipentityaccessmap (entityaccessmap_id, entitytype_id, entity_name, entity_sn, can_select,
                               can_select_condition, can_create, can_update, can_delete, can_cancel, short_name,
                               workspace_id, is_active)
SELECT nextval('system.ipentityaccessmap__seq'), entitytype_id, 'AccessGroup', 'ALL_USERS', 1, '1=1', 1, 1, 1, 1,
       table_name || '.ALL_USERS', 89, 1
FROM ipentitytype
WHERE workspace_id = 89;
INSERT INTO display_b0 (displaysettings_id, entitytype_id, table_name, view_name, display_name, display_type, usage_type,
                        selection_type, access_type, key_field, short_name, workspace_id, is_active)
SELECT nextval('system.display_b0__seq'), t.entitytype_id, t.table_name, t.table_name || d.suffix,
       t.display_name || d.name, upper(d.type), 'DEFAULT', d.selection, 'ANY', t.pk_field_name,
       'fkv39o1z.' || t.table_name || '.' || d.type || '.default', 89, 1
FROM ipentitytype t
CROSS JOIN (VALUES ('details', '_details', ' - Одна запись', NULL), ('list', '', ' - Список записей', 'filter'))
    AS d (type, suffix, name, selection)
WHERE t.workspace_id = 89;
UPDATE display_b0 l SET details_display_id = d.displaysettings_id
FROM display_b0 d
WHERE l.workspace_id = 89 AND l.display_type = 'LIST' AND d.workspace_id = 89 AND d.view_name = l.view_name || '_details';

-- The mails of registration (NotificationUtils: 32 a new confirmation code, 33 the code to restore the password, 41 an
-- invitation to a workspace) and the invitation of a workspace request (WorkspaceDeploymentUtils, by short name), as
-- templates of the notification entity type.
INSERT INTO ipnotification (notification_id, short_name, notification_name, notification_type, subject, body,
                            workspace_id, is_active) VALUES
    (32, 'new_confirmation_code', 'Новый код подтверждения', 'EMAIL', 'Подтверждение адреса электронной почты',
     'Здравствуйте! Код подтверждения адреса [email]: [confirmationCode]', 1, 1),
    (33, 'restore_password', 'Код подтверждения смены пароля', 'EMAIL', 'Смена пароля',
     'Здравствуйте! Код подтверждения смены пароля для [email]: [confirmationCode]', 1, 1),
    (41, 'user_invitation', 'Приглашение в рабочее пространство', 'EMAIL', 'Приглашение в рабочее пространство',
     'Здравствуйте! Вас пригласили в рабочее пространство. Код подтверждения для [email]: [confirmationCode]', 1, 1),
    (42, '9f628810-93a5-1b7d-3c02-fe5745d16f89', 'Заявка на рабочее пространство', 'EMAIL',
     'Заявка на рабочее пространство', 'Здравствуйте! Код подтверждения заявки: [confirmationCode]', 1, 1);
SELECT setval('system.ipnotification__seq', 99);

-- Version control of logic, workspace transport and import, customer planning reports
-- The id lists of the export and import records are array fields: their values are rows of the integer array table.
UPDATE ipentityfield SET sql_table_name = 'ipintegerarray' WHERE entitytype_id IN (771, 772) AND is_array = 1;

-- Displays: UI metadata, lists, single records, sub-views, bulk actions, user settings, dashboards, form designer, account
-- The lookup of displays (FieldFormatUtils.createLookupFieldFormat makes one such for each activated type): the
-- favourites list joins a setting's display through it ("displayId->viewName", UserSettingsRestController).
INSERT INTO ipfieldformat (field_format_id, short_name, display_name, field_type, widget_type, pattern_type, field_style,
                           lookup_entity, lookup_field, lookup_field_display, can_drill_down, can_add, is_searchable,
                           workspace_id, is_active)
VALUES (12, 'DEFAULT_LOOKUP_system.display', 'Display', 'INTEGER', 'autocomplete', 'lookupEntity', 'autocomplete',
        'display', 'displaysettingsid', 'displayname', 1, 0, 1, 1, 1);
UPDATE ipentityfield SET field_format_id = 12, search_field_format_id = 12
WHERE entitytype_id IN (450, 453, 454, 457, 458) AND field_name = 'displayid';
-- The display the account page shows the user and his workspace in (AccountRestController reads it by the name
-- "Display"): the default list of displays, as DisplayUtils.createDisplaySettings makes one.
INSERT INTO display_b0 (displaysettings_id, entitytype_id, table_name, view_name, display_name, display_type, usage_type,
                        selection_type, access_type, key_field, short_name, workspace_id, is_active)
VALUES (nextval('system.display_b0__seq'), 12, 'display', 'display', 'Display - Список записей', 'LIST', 'DEFAULT', 'filter',
        'ANY', 'displaysettingsid', 'system.display.list.default', 1, 1);
-- The base buttons, by the ids and names of ExternalLogicEngine, and the save button of the account page
-- (AccountAccessDto reads it by its short name).
INSERT INTO ipbutton (button_id, button_name, display_name, short_name, workspace_id, is_active) VALUES
    (1,  'BACK',           'Назад',               'back',           1, 1),
    (2,  'CREATE',         'Создать',             'create',         1, 1),
    (3,  'UPDATE',         'Сохранить',           'update',         1, 1),
    (4,  'DELETE',         'Удалить',             'delete',         1, 1),
    (5,  'SEARCH',         'Найти',               'search',         1, 1),
    (8,  'PROCESSANDBACK', 'Сохранить и закрыть', 'processandback', 1, 1),
    (9,  'CLONE',          'Копировать',          'clone',          1, 1),
    (10, 'SAVE_ACCOUNT',   'Сохранить',           'save_account',   1, 1);
SELECT setval('system.ipbutton__seq', 99);
-- The rule whose code the account page runs in the browser when a field changes (onDataChange; a UI rule, so the
-- server never runs it).
INSERT INTO iprule (rule_id, short_name, display_name, rule_type, is_ui, if_condition, workspace_id, is_active)
VALUES (nextval('system.iprule__seq'), 'getinfo_events', 'Account page events', 'code', 1, 'true', 1, 1);

-- Full-text and knowledge-base search, notifications, menu and localisation, client-script helpers
-- The tags of an article: an array field, its values in system.ipstringarray (EntityFieldSystemLogic.setArrayFieldProperties).
INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_table_name, sql_field_name, is_array, display_name,
                           short_name, field_format_id, search_field_format_id)
VALUES (348, 'tags', 'STRING', 'ipstringarray', 'FIELD_VALUE', 1, 'Tags', 'system.km_article.tags', 5, 5);

-- The admin's navigation menu (role.navMenuId, logic/menu/Menu.java): a root group, two groups under it, their items.
INSERT INTO ipmenu (menu_id, parent_menu_id, menu_name, menu_type, href, sort_order, short_name, workspace_id, is_active) VALUES
    (11, NULL, 'Main menu',      'group', NULL,           1, 'main',           1, 1),
    (12, 11,   'Administration', 'group', NULL,           1, 'administration', 1, 1),
    (13, 12,   'Users',          'item',  '#/entity/3',   1, 'admin_users',    1, 1),
    (14, 12,   'Entity types',   'item',  '#/entity/1',   2, 'entity_types',   1, 1),
    (15, 11,   'Knowledge base', 'group', NULL,           2, 'knowledge_base', 1, 1),
    (16, 15,   'Articles',       'item',  '#/entity/348', 1, 'km_articles',    1, 1),
    (17, 15,   'Publications',   'item',  '#/entity/570', 2, 'publications',   1, 1);
UPDATE iprole SET nav_menu_id = 11 WHERE role_id = 1;
SELECT setval('system.ipmenu__seq', (SELECT max(menu_id) FROM ipmenu));

-- The languages, and the web client's texts in each (LocalizationRestController: /codes/, /static/{code}).
INSERT INTO iplocalization (localization_id, short_name, display_name, workspace_id, is_active) VALUES
    (1, 'ru', 'Русский', 1, 1),
    (2, 'en', 'English', 1, 1);
INSERT INTO localizedname_b0 (localizedname_id, localization, table_name, internal_name, display_name, short_name,
                              workspace_id, is_active) VALUES
    (1, 'ru', '_web_client', 'search',        'Поиск',      'ru._web_client.search',        1, 1),
    (2, 'ru', '_web_client', 'notifications', 'Оповещения', 'ru._web_client.notifications', 1, 1),
    (3, 'ru', '_web_client', 'logout',        'Выйти',      'ru._web_client.logout',        1, 1),
    (4, 'en', '_web_client', 'search',        'Search',        'en._web_client.search',        1, 1),
    (5, 'en', '_web_client', 'notifications', 'Notifications', 'en._web_client.notifications', 1, 1),
    (6, 'en', '_web_client', 'logout',        'Log out',       'en._web_client.logout',        1, 1);
SELECT setval('system.iplocalization__seq', (SELECT max(localization_id) FROM iplocalization));
SELECT setval('system.localizedname_b0__seq', (SELECT max(localizedname_id) FROM localizedname_b0));

-- Global search of knowledge-base articles, news-feed displays
-- The fields a news feed follows of an entity type: an array field, its values in system.ipstringarray.
INSERT INTO ipentityfield (entitytype_id, field_name, field_type, sql_table_name, sql_field_name, is_array, display_name,
                           short_name, field_format_id, search_field_format_id)
VALUES (342, 'fieldnames', 'STRING', 'ipstringarray', 'FIELD_VALUE', 1, 'Field names', 'system.newsfeedsettings.fieldnames', 5, 5);
-- The default displays of articles (a global search hit opens its type's details display) and publications (a news
-- item opens its type's list display), as DisplayUtils.createDisplaySettings names them. The system workspace's
-- displays come with the platform: there DisplaySystemLogic.validateViewName takes only "sys_" names. Their fields are
-- in the details form's first section, as EntityFieldSystemLogic puts every field it makes, so that the forms are
-- built when the displays are saved.
UPDATE ipentityfield SET default_group = 'Общая информация' WHERE entitytype_id IN (348, 570);
INSERT INTO display_b0 (displaysettings_id, entitytype_id, table_name, view_name, display_name, display_type, usage_type,
                        selection_type, access_type, key_field, short_name, workspace_id, is_active)
VALUES (nextval('system.display_b0__seq'), 348, 'km_article', 'km_article_details', 'Knowledge base article - Одна запись',
        'DETAILS', 'DEFAULT', NULL, 'ANY', 'km_articleid', 'system.km_article.details.default', 1, 1),
       (nextval('system.display_b0__seq'), 348, 'km_article', 'km_article', 'Knowledge base article - Список записей',
        'LIST', 'DEFAULT', 'filter', 'ANY', 'km_articleid', 'system.km_article.list.default', 1, 1),
       (nextval('system.display_b0__seq'), 570, 'publication', 'publication_details', 'Publication - Одна запись',
        'DETAILS', 'DEFAULT', NULL, 'ANY', 'publicationid', 'system.publication.details.default', 1, 1),
       (nextval('system.display_b0__seq'), 570, 'publication', 'publication', 'Publication - Список записей',
        'LIST', 'DEFAULT', 'filter', 'ANY', 'publicationid', 'system.publication.list.default', 1, 1);
UPDATE display_b0 l SET details_display_id = d.displaysettings_id
FROM display_b0 d
WHERE l.view_name IN ('km_article', 'publication') AND d.view_name = l.view_name || '_details';

-- Workflows, buttons, entity rules and wizards
-- The fields of a mandatory-fields rule: an array field, its values in system.ipstringarray.
UPDATE ipentityfield SET sql_table_name = 'ipstringarray' WHERE entitytype_id = 4 AND field_name = 'fieldnames';

-- Lookups, comments, attachments, export (Excel, PDF, Word) and calendars
-- The array fields of calendars and events: their values are rows of the array tables.
UPDATE ipentityfield SET sql_table_name = 'ipstringarray' WHERE entitytype_id = 333 AND is_array = 1;
UPDATE ipentityfield SET sql_table_name = 'ipintegerarray' WHERE entitytype_id = 335 AND is_array = 1;
-- The lookup of users, as activation makes one for each type (FieldFormatUtils.createLookupFieldFormat): a comment's
-- author, whose avatar the comments show through it ("avatar_file", CommentRestController).
INSERT INTO ipfieldformat (field_format_id, short_name, display_name, field_type, widget_type, pattern_type, field_style,
                           lookup_entity, lookup_field, lookup_field_display, can_drill_down, can_add, is_searchable,
                           workspace_id, is_active)
VALUES (11, 'DEFAULT_LOOKUP_system.user', 'User', 'INTEGER', 'autocomplete', 'lookupEntity', 'autocomplete',
        'user', 'userid', 'fullname', 1, 0, 1, 1, 1);
UPDATE ipentityfield SET field_format_id = 11, search_field_format_id = 11
WHERE entitytype_id = 309 AND field_name = 'createdbyid';
UPDATE ipentityfield SET is_virtual = 1, link_definition = 'createdbyid->avatar_file'
WHERE entitytype_id = 309 AND field_name = 'avatar_file';
-- The comments of a record, by the name the code gives the system format (FieldFormat.DEFAULT_COMMENT_LIST): the
-- format of a record's comment field.
INSERT INTO ipfieldformat (field_format_id, short_name, display_name, field_type, widget_type, pattern_type, field_style,
                           workspace_id, is_active)
VALUES (13, 'COMMENT_LIST', 'Comments', 'VIRTUAL', 'commentList', 'commentList', 'commentList', 1, 1);

-- Daemons: scheduled rules and alerts, system mail out and in, maintenance, watch, workspace mail and the Telegram bot
-- A job's daemon is the short name of its deamonInfo row (DaemonJobSystemLogic); the check for a scheduled job's
-- duplicate joins the daemon through it ("deamonName->deamonname", DeamonUtils).
INSERT INTO ipfieldformat (field_format_id, short_name, display_name, field_type, widget_type, pattern_type, field_style,
                           lookup_entity, lookup_field, lookup_field_display, can_drill_down, can_add, is_searchable,
                           workspace_id, is_active)
VALUES (nextval('system.ipfieldformat__seq'), 'LOOKUP_system.deamoninfo.shortname', 'Daemon', 'STRING', 'autocomplete',
        'lookupEntity', 'autocomplete', 'deamoninfo', 'shortname', 'deamonname', 1, 0, 1, 1, 1);
UPDATE ipentityfield f SET field_format_id = ff.field_format_id, search_field_format_id = ff.field_format_id
FROM ipfieldformat ff
WHERE ff.short_name = 'LOOKUP_system.deamoninfo.shortname' AND f.entitytype_id = 13 AND f.field_name = 'deamonname';

-- The views v_<table> that the code reads by name (KafkaUtils: dataforkafka, kafkadatasettings; the class library
-- export to git, integration/ide: entitytype, entitytyperule, rule, entitybutton, button, buttonrule, workflow,
-- workflowtransition, workflowtransitionrule; notifications and knowledge base: notification,
-- unsubscribed_notifications, km_article): each column under its field name, as DDLEngine.createViewQuery makes the
-- view of a type.
DO $$
DECLARE
    t       record;
    columns text;
BEGIN
    FOR t IN SELECT entitytype_id, table_name, sql_table_main FROM system.ipentitytype
             WHERE table_name IN ('dataforkafka', 'kafkadatasettings', 'entitytype', 'entitytyperule', 'rule',
                                  'entitybutton', 'button', 'buttonrule', 'workflow', 'workflowtransition',
                                  'workflowtransitionrule', 'notification', 'unsubscribed_notifications',
                                  'km_article') LOOP
        SELECT string_agg(format('%I AS %I', f.sql_field_name, f.field_name), ', ' ORDER BY f.entityfield_id)
        INTO columns
        FROM system.ipentityfield f
        WHERE f.entitytype_id = t.entitytype_id AND f.is_array = 0 AND f.is_virtual = 0;

        EXECUTE format('CREATE VIEW system.%I AS SELECT %s FROM system.%I',
                       'v_' || t.table_name, columns, t.sql_table_main);
    END LOOP;
END
$$;

-- 7. The other tables SystemUtils.deleteObsoleteSettings cleans at every start (the columns it reads) --------------

CREATE TABLE ipform                      (form_id integer PRIMARY KEY, form_type varchar(255), entity_id integer);
CREATE TABLE ipimportentity              (importentity_id integer PRIMARY KEY, entity_type_id integer);
CREATE TABLE ipreportfield               (reportfield_id integer PRIMARY KEY, reporttype_id integer);
CREATE TABLE ipdashboardreport           (dashboardreport_id integer PRIMARY KEY, reporttype_id integer,
                                          dashboardtype_id integer);
CREATE TABLE ipreportrelationentry       (reportrelationentry_id integer PRIMARY KEY, depend_report_type_id integer,
                                          parent_report_type_id integer);
CREATE TABLE ipreportrelation            (reportrelation_id integer PRIMARY KEY, destination_report_type_id integer,
                                          source_report_type_id integer);
CREATE TABLE ipreportbutton              (reportbutton_id integer PRIMARY KEY, reporttype_id integer);
CREATE TABLE reportusersettings_b0       (reportusersettings_id integer PRIMARY KEY, report_type_id integer,
                                          user_id integer);
CREATE TABLE ipworkspacemodule           (workspacemodule_id integer PRIMARY KEY, workspace_id integer);

RESET ROLE;
