/*
 * Loads one row of the IntegrationScript table by its short name and exposes its settings: display
 * name, calling type, launch condition and the active top-level mapping scripts. The constructor
 * reads everything once, so later edits to the row are not seen by an existing instance. canLaunch
 * evaluates the stored launch condition against the row. updateLog records a run: it always writes
 * the log text back to the row, then, depending on two flags read at construction, also attaches
 * the log as a text file and inserts an integration_log record.
 */
package ru.ip.server.integration.v2.script;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.IntegrationStatus;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

public class IntegrationScript {

    /**
     * Format with one %s, filled with the short name that matched no row.
     */
    private static final String NOT_EXISTED_INTEGRATION_SCRIPT_SHORT_NAME_ERROR_MESSAGE = "Сценарий входящих интеграций c внутренним именем '%s' не найден.";
    /**
     * Format with one %s, filled with the unrecognised calling-type text; shown as a warning when
     * MANUAL is used instead.
     */
    private static final String WRONG_INTEGRATION_CALLING_TYPE_MESSAGE = "Способ вызова интеграции '%s' не найден, выставлен способ интеграции по-умолчанию 'Ручной(manual)";

    /**
     * Field names read from the IntegrationScript row; LOGS and FULL_LOGS are the fields that
     * updateLog writes the log text and the log file attachment to.
     */
    public static final String LAUNCH_CONDITION = "launchCondition";
    public static final String CALLING_TYPE = "callingType";
    public static final String INTEGRATION_LOGS_CONDITION = "integration_logs_condition";
    public static final String INTEGRATION_FULL_LOGS_CONDITION = "integration_full_logs_condition";
    public static final String CUSTOM_TYPE = "custom_type";
    public static final String CUSTOM_EXTERNAL_SYSTEM = "custom_external_system";
    public static final String LOGS = "logs";
    public static final String FULL_LOGS = "fullLogs";

    private final Integer id;
    private final String shortName;
    private final String displayName;
    private final IntegrationCallingType callingType;
    private final String launchCondition;
    private final List<IntegrationMappingScript> integrationMappings;

    /**
     * Source row for every other field, and also the row that updateLog saves to and attaches
     * files under.
     */
    private final EntityDTO integrationScriptDto;
    /**
     * Both flags become false when the row holds null, which turns off the matching part of
     * updateLog.
     */
    private final boolean integrationLogsCondition;
    private final boolean integrationFullLogsCondition;
    /**
     * When set, these replace the type passed to updateLog and the base URL in integration_log
     * records.
     */
    private final String customType;
    private final String customExternalSystem;

    public IntegrationScript(String shortName) {
        this.shortName = shortName;
        // Must run first because every later field is read from this row; a missing short name
        // throws IllegalArgumentException here, so no half-built instance exists.
        this.integrationScriptDto = getIntegrationScriptDtoCheckIfItExists(this.shortName);
        this.id = integrationScriptDto.getKeyValue();
        this.displayName = integrationScriptDto.getAsString(FieldNameConstants.DISPLAY_NAME);
        // An empty or unknown value does not fail construction; it yields MANUAL and adds a
        // warning to the context messages.
        this.callingType = getIntegrationCallingTypeOrElseReturnDefault(integrationScriptDto.getAsString(CALLING_TYPE));
        this.launchCondition = integrationScriptDto.getAsString(LAUNCH_CONDITION);
        // Queried by short name, not by id, matching how the mapping rows reference their script.
        this.integrationMappings = getIntegrationMappings(this.shortName);
        this.integrationLogsCondition = integrationScriptDto.getAsBooleanNullSub(INTEGRATION_LOGS_CONDITION, false);
        this.integrationFullLogsCondition = integrationScriptDto.getAsBooleanNullSub(INTEGRATION_FULL_LOGS_CONDITION, false);
        this.customType = integrationScriptDto.getAsString(CUSTOM_TYPE);
        this.customExternalSystem = integrationScriptDto.getAsString(CUSTOM_EXTERNAL_SYSTEM);
    }

    public Integer getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public IntegrationCallingType getCallingType() {
        return callingType;
    }

    public String getLaunchCondition() {
        return launchCondition;
    }

    public List<IntegrationMappingScript> getIntegrationMappings() {
        return integrationMappings;
    }

    /**
     * Returns false without evaluating when no condition is stored; otherwise runs the condition
     * through JavaInterpreter with the script row wrapped in a ServerDTO, and a null result also
     * counts as false.
     */
    public boolean canLaunch() {
        if (CommonUtils.isEmpty(launchCondition)) {
            return false;
        }
        return CommonUtils.nullSub(JavaInterpreter.evalCondition(getLaunchCondition(), new ServerDTO(integrationScriptDto)), false);
    }

    /**
     * The LOGS field is overwritten and saved on every call, so it only holds the latest run; type
     * is used for integration_log only when the row has no custom_type. log must be non-null when
     * full logs are on, since its bytes are taken.
     */
    public void updateLog(String log, DateTime startTime, IntegrationStatus status, String errorMessage, String type) {
        integrationScriptDto.set(LOGS, log);
        integrationScriptDto.doUpdate();
        if (integrationFullLogsCondition) {
            createIntegrationLogAttachment(log);
        }
        if (integrationLogsCondition) {
            createIntegrationLogEntity(log, startTime, status, errorMessage, type);
        }
    }

    private EntityDTO getIntegrationScriptDtoCheckIfItExists(String shortName) {
        EntityDTO record = QueryUtils.getRecordByShortName("IntegrationScript", shortName);
        // An empty result is treated as a missing script and reported with the short name.
        if (CommonUtils.isEmpty(record)) {
            throw new IllegalArgumentException(String.format(NOT_EXISTED_INTEGRATION_SCRIPT_SHORT_NAME_ERROR_MESSAGE, shortName));
        }
        return record;
    }

    private IntegrationCallingType getIntegrationCallingTypeOrElseReturnDefault(String inputType) {
        Optional<IntegrationCallingType> integrationCallingType = IntegrationCallingType.fromString(inputType);
        if (!integrationCallingType.isPresent()) {
            ContextUtils.addMessage(String.format(WRONG_INTEGRATION_CALLING_TYPE_MESSAGE, inputType), MessageType.WARNING);
            return IntegrationCallingType.MANUAL;
        }
        return integrationCallingType.get();
    }

    /**
     * Only root mappings (no parent) that are active are returned, each wrapped as an
     * IntegrationMappingScript.
     */
    private List<IntegrationMappingScript> getIntegrationMappings(String integrationScriptShortName) {
        return QueryUtils.select()
                .from("IntegrationMappingScript")
                .where("integrationScript = :issn")
                .andWhere("parentIntegrationMappingScript is null")
                .andWhere(FieldNameConstants.IS_ACTIVE + " = 1")
                .bind("issn", integrationScriptShortName)
                .getRecordList()
                .stream()
                .map(IntegrationMappingScript::new)
                .collect(Collectors.toList());
    }

    private void createIntegrationLogAttachment(String log) {
        // Name is the normalised display name, an underscore, the current time as
        // yyyy-MM-dd_HH-mm-ss and .txt, so two calls within the same second produce the same name.
        String fileName = OSUtils.normalizeFileName(displayName) +
                "_" + CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd_HH-mm-ss") + ".txt";
        // getBytes without a charset encodes with the platform default charset.
        EntityAttachment.addAttachment("IntegrationScript", integrationScriptDto.getId(), FULL_LOGS, fileName, log.getBytes());
    }

    private void createIntegrationLogEntity(String log, DateTime startTime, IntegrationStatus status,
                                            String errorMessage, String type) {
        EntityDescription integration_log = CacheManager.getInstance().getEntityDescription("integration_log");
        EntityDTO logEntity = new EntityDTO(integration_log);
        logEntity.set("start_date", startTime);
        logEntity.set("status", status);
        logEntity.set("integration_type", CommonUtils.nullSub(customType, type));
        logEntity.set("error_message", errorMessage);
        logEntity.set("external_system", CommonUtils.nullSub(customExternalSystem, SystemProperties.getBaseURL()));
        logEntity.set("execution_log", log);
        // finish_date is stamped when the record is inserted, while start_date comes from the
        // caller, so the pair spans the whole run.
        logEntity.set("finish_date", new DateTime());
        logEntity.doInsert();
    }

}
