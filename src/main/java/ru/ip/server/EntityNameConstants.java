/*
 * Names the system entities: many have an Integer id and a String name, while some have only one
 * of the two. Pairs are mostly linked by identifier alone, such as ACCESSGROUP (9) and
 * ACCESSGROUP_NAME ("AccessGroup"), but several break that pattern, so go by the values. Two
 * names, COMMENT_NAME and EMAIL_IN_NAME, are computed through CommonUtils.toSystemCase when the
 * class initializes, so their text depends on that method. The class carries a SystemTableName
 * annotation whose name equals the DISPLAY_RELATION value.
 */
package ru.ip.server;

import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.utils.CommonUtils;

@SystemTableName(name = "DisplayRelation")
public class EntityNameConstants {

    private EntityNameConstants() {
        // Throws on any instantiation, including through reflection; the class only holds static
        // values.
        throw new IllegalStateException("EntityNameConstants");
    }

    /**
     * Declarations run roughly alphabetically by entity up to WORKSPACEMODULE, not by id, so check
     * any new id against every Integer in the class; the ids currently declared are all distinct.
     */
    public static final Integer ACCESSGROUP = 9;

    public static final String ACCESSGROUP_NAME = "AccessGroup";

    public static final Integer ACCESSGROUPUSER = 10;

    public static final String ACCESSGROUPUSER_NAME = "AccessGroupUser";

    public static final Integer ALERT = 44;

    public static final String ALERT_NAME = "alert";

    public static final Integer ALERTLOG = 45;

    public static final String ALERTLOG_NAME = "alertlog";

    public static final Integer ATTACHMENT = 31;

    public static final String ATTACHMENT_NAME = "attachment";

    public static final Integer BUTTON = 33;

    public static final String BUTTON_NAME = "button";

    public static final Integer BUTTONRULE = 35;

    public static final String BUTTONRULE_NAME = "buttonrule";

    /**
     * Calendar entities use the 333 to 339 range; CALENDARDAY and CALENDAREVENTTYPE have no
     * constant with a _NAME suffix.
     */
    public static final Integer CALENDAR = 333;

    public static final String CALENDAR_NAME = "calendar";

    public static final Integer CALENDARDAY = 334;

    /**
     * Holds "calendardaybreak"; nothing in the code ties this value to CALENDARDAY.
     */
    public static final String CALENDAR_DAY_BREAK = "calendardaybreak";

    public static final Integer CALENDAREVENT = 335;

    public static final String CALENDAREVENT_NAME = "calendarevent";

    public static final Integer CALENDAREVENTMAPPING = 338;

    public static final String CALENDAREVENTMAPPING_NAME = "calendareventmapping";

    public static final Integer CALENDAREVENTTYPE = 339;

    public static final Integer CLASSLIBRARY = 321;

    public static final String CLASSLIBRARY_NAME = "classlibrary";

    public static final String CLASSLIBRARY_FOLDER_NAME = "classlibrary_folder";

    public static final Integer SYS_COMMENT = 309;

    /**
     * Because the value comes from a method call, this is not a compile-time constant. It cannot
     * appear in a switch case label or an annotation value, and it is set only when the class
     * initializes.
     */
    public static final String COMMENT_NAME = CommonUtils.toSystemCase("comment");

    public static final Integer COPYLOG = 353;

    public static final String CUSTOMER_REGISTRATION = "customerregistration";

    public static final String DASHBOARD_DISPLAY_RELATION = "DashboardDisplayRelation";

    public static final String DASHBOARD_DISPLAY_RELATION_ENTRY = "DashboardDisplayRelationEntry";

    public static final String DASHBOARD_FIELD = "DASHBOARDFIELD";

    public static final Integer DASHBOARDREPORT = 210;

    public static final Integer DASHBOARDTYPE = 209;

    public static final String DASHBOARDTYPE_NAME = "DashboardType";

    /**
     * The id identifier is spelled DEAMONINFO while the name below is DAEMON_INFO with the value
     * "deamonInfo", so a search by one spelling misses the other. DEAMONJOB and DAEMON_JOB_NAME
     * differ the same way.
     */
    public static final Integer DEAMONINFO = 17;

    public static final String DAEMON_INFO = "deamonInfo";

    public static final Integer DEAMONJOB = 13;

    public static final String DAEMON_JOB_NAME = "deamonjob";

    public static final String DISPLAY = "Display";

    /**
     * The suffix pattern is reversed here: DISPLAY holds the name and DISPLAY_ID holds the id 12.
     */
    public static final Integer DISPLAY_ID = 12;

    public static final String DISPLAY_LIST_AGGREGATION = "DisplayListAggregation";

    /**
     * Some values start with sys_ while their identifiers do not, as here and in
     * DISPLAY_COLOR_RELATION, ROLE_MODULE_NAME, WORKSPACE_INTEGRATION and WORKSPACE_REQUEST; the
     * prefix is part of the value.
     */
    public static final String DISPLAY_LIST_GROUPING = "sys_displaylistgrouping";

    public static final String DISPLAY_ACCESS_MAP = "displayaccessmap";

    public static final String DISPLAY_FIELD_MAPPING = "displayfieldmapping";

    public static final String DISPLAY_COLOR_RELATION = "sys_display_color_relation";

    public static final String LOGIN_HISTORY = "LoginHistory";

    public static final String DISPLAY_RELATION = "DisplayRelation";

    public static final String DISPLAY_RELATION_ENTRY = "DisplayRelationEntry";

    public static final String DISPLAY_SEARCH_FIELD = "DisplaySearchField";

    public static final String DISPLAY_USER_SETTINGS = "DisplayUserSettings";

    public static final String DISPLAY_USER_SUBSCRIPTION = "DisplayUserSubscription";

    /**
     * Pairs with EMAIL_OUT_NAME. EMAIL_IN_NAME has no id in this class and, like COMMENT_NAME, is
     * computed by CommonUtils.toSystemCase.
     */
    public static final Integer SYS_EMAILOUT = 15;

    public static final String EMAIL_OUT_NAME = "EmailOut";

    public static final String EMAIL_IN_NAME = CommonUtils.toSystemCase("EmailIn");

    public static final Integer ENTITYACCESSMAP = 8;

    public static final String ENTITY_ACCESS_MAP_NAME = "entityaccessmap";

    public static final Integer ENTITYATTACHMENT = 32;

    public static final Integer ENTITYBUTTON = 34;

    public static final String ENTITYBUTTON_NAME = "ENTITYBUTTON";

    public static final Integer ENTITYCONSTRAINT = 316;

    public static final String ENTITYCONSTRAINT_NAME = "ENTITYCONSTRAINT";

    public static final Integer ENTITYCONSTRAINTENTRY = 317;

    public static final String ENTITYCONSTRAINTENTRY_NAME = "ENTITYCONSTRAINTENTRY";

    public static final Integer ENTITYFIELD = 2;

    public static final String ENTITYFIELD_NAME = "ENTITYFIELD";

    public static final Integer ENTITYFIELDMAPPING = 219;

    public static final String ENTITYFIELDMAPPING_NAME = "entityfieldmapping";

    public static final Integer ENTITYNOTIFICATION = 20;

    public static final String ENTITYNOTIFICATION_NAME = "entitynotification";

    /**
     * Id only; ENTITYRECONCILIATION_NAME, declared further down, uses a different spelling from
     * this identifier.
     */
    public static final Integer ENTITYRECONSILIATION = 29;

    public static final Integer ENTITYRULE = 5;

    /**
     * The value "entitytyperule" does not repeat the identifier, so copy the value, not the
     * identifier, when writing this name elsewhere.
     */
    public static final String ENTITYRULE_NAME = "entitytyperule";

    public static final Integer ENTITYTRANSITIONLOG = 258;

    public static final String ENTITYTRANSITIONLOG_NAME = "entitytransitionlog";

    public static final Integer ENTITYTRANSITIONVOTE = 257;

    public static final String ENTITY_TRANSITION_WAIT = "entitytransitionwait";

    /**
     * ENTITYTYPE holds id 1, the lowest here; ids 2 to 10 go to ENTITYFIELD, USER, RULE,
     * ENTITYRULE, FIELDFORMAT, ROLE, ENTITYACCESSMAP, ACCESSGROUP and ACCESSGROUPUSER.
     */
    public static final Integer ENTITYTYPE = 1;

    public static final String ENTITYTYPE_NAME = "ENTITYTYPE";

    public static final String EXPORT_DATA_NAME = "exportdata";

    public static final String EXPORT_DATA_ENTRY_NAME = "exportdataentry";

    public static final String FIELD_ACCESS_MAP = "fieldaccessmap";

    public static final Integer FIELDFORMAT = 6;

    public static final String FIELDFORMAT_NAME = "FIELDFORMAT";

    public static final Integer FIELDRECONSILIATION = 30;

    /**
     * The value is spelled "fieldreconcliaction", which differs from the identifier's spelling.
     */
    public static final String FIELDRECONSILIATION_NAME = "fieldreconcliaction";

    public static final Integer SYS_HISTORY = 24;

    /**
     * There is one generic "history" name, matched by id SYS_HISTORY (24), plus the
     * _history-suffixed names below, which have no ids in this class.
     */
    public static final String HISTORY_NAME = "history";

    public static final String RULE_HISTORY_NAME = "rule_history";

    public static final String ENTITY_FIELD_HISTORY_NAME = "entityfield_history";

    public static final String USER_HISTORY_NAME = "user_history";

    public static final String CLASS_LIBRARY_HISTORY_NAME = "classlibrary_history";

    public static final Integer KM_ARTICLE = 348;

    public static final String KM_ARTICLE_NAME = "km_article";

    public static final Integer KM_TAG = 347;

    public static final String LOCALIZATION_NAME = "localization";

    public static final String LOCALIZEDNAME_NAME = "localizedName";

    public static final Integer MENU = 21;

    public static final String MENU_NAME = "MENU";

    public static final Integer MODULE = 350;

    public static final String MODULE_NAME = "module";

    public static final Integer NEWSFEED = 341;

    public static final String NEWSFEED_NAME = "newsfeed";

    public static final Integer NEWSFEEDSETTINGS = 342;

    public static final String NEWSFEED_SETTINGS_NAME = "newsfeedSettings";

    public static final Integer NOTIFICATION = 19;

    public static final String NOTIFICATION_NAME = "notification";

    public static final Integer NOTIFICATIONRECIPIENT = 331;

    public static final String NOTIFICATIONRECIPIENT_NAME = "notificationrecipient";

    /**
     * PUBLICATION, PUBLICATIONREADLOG and REPORTBUTTON hold names without a _NAME suffix and have
     * no ids here.
     */
    public static final String PUBLICATION = "PUBLICATION";

    public static final String PUBLICATIONREADLOG = "PUBLICATIONREADLOG";

    public static final String REPORTBUTTON = "REPORTBUTTON";

    /**
     * Apart from REPORTBUTTON, the report entities have ids only: REPORTTYPE 152, REPORTFIELD 153,
     * REPORTRELATIONENTRY 218 and REPORTRELATION 325.
     */
    public static final Integer REPORTFIELD = 153;

    public static final Integer REPORTRELATION = 325;

    public static final Integer REPORTRELATIONENTRY = 218;

    public static final Integer REPORTTYPE = 152;

    public static final Integer ROLE = 7;

    public static final String ROLE_NAME = "role";

    public static final String ROLE_MODULE_NAME = "sys_rolemodule";

    public static final Integer RULE = 4;

    public static final String RULE_NAME = "RULE";

    public static final Integer SYSPARAM = 16;

    public static final String TEXT_INTEX_QUEUE = "TextIndexQueue";

    public static final String TIME_ZONE = "TimeZone";

    public static final Integer USER = 3;

    public static final String USER_NAME = "USER";

    public static final String USERROLE = "USERROLE";

    public static final Integer USERSESSION = 18;

    public static final String USER_MESSAGE = "usermessage";

    /**
     * Workflow ids are 40, 41, 42, 253 and 236. WORKFLOWTRANSITIONRULE_NAME sits above, while
     * WORKFLOWTRANSITIONRULE is declared after ENTITY_WORKFLOW_NAME.
     */
    public static final Integer WORKFLOW = 40;

    public static final String WORKFLOW_NAME = "Workflow";

    public static final Integer WORKFLOWSTEP = 41;

    public static final String WORKFLOWSTEP_NAME = "workflowstep";

    public static final String WORKFLOWTRANSITIONRULE_NAME = "workflowtransitionrule";

    public static final Integer WORKFLOWTRANSITION = 42;

    public static final String WORKFLOWTRANSITION_NAME = "workflowtransition";

    public static final Integer WORKFLOWTRANSITIONACCESS = 253;

    public static final String WORKFLOWTRANSITIONACCESS_NAME = "workflowtransitionaccess";

    public static final String ENTITY_WORKFLOW_NAME = "entityworkflow";

    public static final Integer WORKFLOWTRANSITIONRULE = 236;

    public static final String WORKSPACE = "Workspace";

    /**
     * Integer id 50; do not confuse it with Constants.SYSTEM_WORKSPACE_ID (1) or
     * FieldNameConstants.WORKSPACE_ID, which is a field name string. Statically importing this
     * class with FieldNameConstants makes the simple name WORKSPACE_ID ambiguous.
     */
    public static final Integer WORKSPACE_ID = 50;

    public static final String WORKSPACE_INTEGRATION = "sys_workspace_integration";

    public static final String WORKSPACEMODULE = "WORKSPACEMODULE";

    /**
     * Entries from here on are not kept in alphabetical order.
     */
    public static final String ENTITYRECONCILIATION_NAME = "entityreconciliation";

    public static final String CI_TYPE = "citype";

    public static final String CI_TYPE_PARAMS_NAME = "citypeparams";

    public static final String CI_PARAM = "ciparam";

    public static final String ICONS_NAME = "icons";

    public static final String WORKSPACE_USER_NAME = "workspace_user";

    public static final String WORKSPACE_REQUEST = "sys_workspace_request";

    public static final String SYS_FILE_DOWNLOAD_LOG = "sys_file_download_log";

    public static final String SYS_DOC_FORM_TEMPLATE = "sys_docformtemplate";

    public static final String WIZARD_NAME = "wizard";

    public static final String WIZARD_STEP_NAME = "wizard_step";

    public static final String WIZARD_TRANSITION_NAME = "wizard_transition";

    public static final String WIZARD_TRANSITION_RULE_NAME = "wizard_transition_rule";

    public static final String ENTITY_WIZARD_STEP_NAME = "entity_wizard_step";

    public static final String ENTITY_WIZARD_STEP_STATE_NAME = "entity_wizard_step_state";

    public static final String WIZARD_ENTITY_TRANSITION_LOG_NAME = "wizardentitytransitionlog";

    public static final String EXTERNAL_APPLICATION_NAME = "external_application";

    public static final String APPLICATION_NODE_NAME = "application_node";

    public static final String EXTERNAL_APPLICATION_EXEC_LOG_NAME = "external_application_exec_log";

    /**
     * Integration, HTTP and Kafka entities have names only, and their values mix camel case, lower
     * case and the sys_ prefix exactly as written.
     */
    public static final String INTEGRATION_SCRIPT_NAME = "IntegrationScript";

    public static final String INTEGRATION_MAPPING_SCRIPT_NAME = "IntegrationMappingScript";

    public static final String INTEGRATION_ENTITY_MAPPING_NAME = "IntegrationEntityMapping";

    public static final String INTEGRATION_FIELD_MAPPING_NAME = "IntegrationFieldMapping";

    public static final String HTTP_REQUEST = "HttpRequest";

    public static final String REQUEST_AUTHORIZATION = "RequestAuthorization";

    public static final String REQUEST_HEADER = "HttpHeader";

    public static final String KAFKA_DATA_SETTINGS = "kafkaDataSettings";

    public static final String KAFKA_LINKED_DATA_SETTINGS = "sys_kafkaLinkedDataSettings";

    public static final String DATA_FOR_KAFKA = "dataforkafka";

    public static final String MANDATORY_SENT_DATA_FOR_KAFKA = "sys_mandatorysentdataforkafka";

    public static final String KAFKA_TOPIC = "kafkatopic";

    public static final String EXPORT_DATA_LOG = "exportdatalog";

    public static final String DATA_MODEL_SCHEMA = "datamodelschema";

    public static final String PAYMENT = "payment";

    public static final String PAYER = "payer";

    public static final String ELECTRONIC_SIGNED_DATA = "electronic_signed_data";

    public static final String UNSUBSCRIBED_NOTIFICATIONS = "unsubscribed_notifications";
}
