/*
 * Runs an integration scenario by its short name, executing its mappings in order while collecting
 * logs, record counters and an overall status. execScript loads the scenario and checks canLaunch,
 * then runs execMappings, derives the final status and writes the log back to the scenario. These
 * steps share the instance fields, and nothing resets them, so one engine accumulates counts and
 * logs across calls. Failures set ERROR and store the message instead of propagating.
 */
package ru.ip.server.integration.v2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import ru.ip.server.integration.v2.script.IntegrationLogTypes;
import ru.ip.server.integration.v2.script.IntegrationMappingLogDecorator;
import ru.ip.server.integration.v2.script.IntegrationMappingScript;
import ru.ip.server.integration.v2.script.IntegrationMappingScriptInterface;
import ru.ip.server.integration.v2.script.IntegrationScript;
import ru.ip.server.utils.ContextUtils;

public class IntegrationEngine {

    /**
     * Starts as SUCCESS; the code only ever moves it to PARTIAL or ERROR, never back.
     */
    private IntegrationStatus status = IntegrationStatus.SUCCESS;
    private String errorMessage = "";
    /**
     * Fixed at construction, so every execScript call on this instance writes the same start time
     * to the scenario log.
     */
    private final DateTime startTime = new DateTime();
    private final List<String> logs = new ArrayList<>();
    private int createdRecordsCount = 0;
    private int updatedRecordsCount = 0;
    private int notUpdatedRecordsCount = 0;
    private int passedRecordsCount = 0;
    private int withErrorsRecordsCount = 0;
    private int sourceDataCount = 0;

    public IntegrationEngine() {
    }

    public void execScript(String scriptName) {
        execScript(scriptName, new HashMap<>());
    }

    public void execScript(String scriptName, Map<String, Object> contextVariables) {
        addLog("Начало загрузки сценария интеграции по его shortName: " + scriptName, IntegrationLogTypes.INFO);
        try {
            IntegrationScript integrationScript = new IntegrationScript(scriptName);
            addLog(String.format("Начало интеграции данных по Сценарию: '%s(%s)'",
                    integrationScript.getDisplayName(), scriptName), IntegrationLogTypes.INFO);
            // The display name is also passed to updateLog as its type argument.
            String type = integrationScript.getDisplayName();
                if (checkCanLaunchScript(integrationScript)) {
                    execMappings(integrationScript, contextVariables);
                } else {
                    addLog(String.format("Интеграция по сценарию '%s(%s)' окончена при проверке условия выполнения",
                                    integrationScript.getDisplayName(), scriptName),
                            IntegrationLogTypes.WARNING
                    );
                }
            // Any skipped record turns a success into PARTIAL. This runs after execMappings, which
            // may already have set ERROR; that ERROR is kept.
            status = passedRecordsCount > 0 && status == IntegrationStatus.SUCCESS ?  IntegrationStatus.PARTIAL : status;
            // If loading the scenario throws, this write is skipped and the catch below records
            // ERROR.
            integrationScript.updateLog(IntegrationMappingScriptInterface.buildLog(getLogs()), startTime, status, errorMessage, type);
        } catch (Exception e) {
            // The exception is not rethrown, so the failure shows only in the stored status, the
            // message and the log list.
            status = IntegrationStatus.ERROR;
            errorMessage = e.getMessage();
            addLog(String.format("Загрузка сценария интеграции по shortName '%s' прервана, по причине: %s",
                    scriptName, e.getMessage()), IntegrationLogTypes.ERROR);
        }
    }

    /**
     * Returns the live list, so callers see entries added later.
     */
    public List<String> getLogs() {
        return logs;
    }

    private void execMappings(IntegrationScript integrationScript, Map<String, Object> contextVariables) {
        try {
            addLog(String.format("Начало преобразования данных по Сценарию '%s(%s)'",
                    integrationScript.getDisplayName(), integrationScript.getShortName()),
                    IntegrationLogTypes.INFO);
            // Cache sync is switched off for the whole run, and the finally block switches it back
            // on even when a mapping throws.
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", true);
            addLog("Синхронизация кеша кластера отключена", IntegrationLogTypes.INFO);
            // Mappings run one at a time in ascending integrationOrder, each wrapped in a log
            // decorator. After each one finishes, its field logs and counters are added to the
            // engine totals, and an exception from any mapping stops the rest.
            integrationScript.getIntegrationMappings().stream()
                    .sorted(Comparator.comparingInt(IntegrationMappingScript::getIntegrationOrder))
                    .map(IntegrationMappingLogDecorator::new)
                    .forEachOrdered(i -> {
                        i.doIntegrationWithLog(contextVariables);
                        // Обновляем общие логи и счетчики
                        logs.addAll(i.getFieldLogs());
                        createdRecordsCount += i.getCreatedRecordsCount();
                        updatedRecordsCount += i.getUpdatedRecordsCount();
                        notUpdatedRecordsCount += i.getNotUpdatedRecordsCount();
                        passedRecordsCount += i.getPassedRecordsCount();
                        withErrorsRecordsCount += i.getWithErrorsRecordsCount();
                        sourceDataCount += i.getSourceDataCount();
                    });
            // For example, two mappings reporting 10 and 5 source rows make the total processed
            // count 15.
            addLog(String.format("Конец преобразования данных по Сценарию '%s(%s)', " +
                            "Всего Обработано [%d] записей, из них Создано [%d] " +
                            "Обновлено [%d] Без изменений [%d]  Пропущено [%d] С ошибками [%d]",
                    integrationScript.getDisplayName(),
                    integrationScript.getShortName(),
                    sourceDataCount,
                    createdRecordsCount,
                    updatedRecordsCount,
                    notUpdatedRecordsCount,
                    passedRecordsCount,
                    withErrorsRecordsCount)
            , IntegrationLogTypes.INFO);
        } catch (Exception e) {
            status = IntegrationStatus.ERROR;
            errorMessage = e.getMessage();
            addLog(String.format("Интеграция данных по Сценарию '%s(%s)' прервана по причине: %s",
                    integrationScript.getDisplayName(), integrationScript.getShortName(), e.getMessage()), IntegrationLogTypes.ERROR);
        } finally {
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", false);
            addLog("Синхронизация кеша кластера включена", IntegrationLogTypes.INFO);
        }
    }

    /**
     * A throwing canLaunch is treated like a false answer but also sets ERROR, which execScript
     * then keeps instead of changing it to PARTIAL.
     */
    private Boolean checkCanLaunchScript(IntegrationScript integrationScript) {
        try {
            return integrationScript.canLaunch();
        } catch (Exception e) {
            status = IntegrationStatus.ERROR;
            errorMessage = e.getMessage();
            addLog(String.format("Интеграция данных по Сценарию '%s(%s)' прервана по причине: %s",
                    integrationScript.getDisplayName(), integrationScript.getShortName(), e.getMessage()), IntegrationLogTypes.ERROR);
            return false;
        }
    }

    /**
     * Formatting is delegated to the shared interface helper, which appends to this engine's list.
     */
    private void addLog(String message, IntegrationLogTypes logType) {
        IntegrationMappingScriptInterface.addLog(message, logType, logs);
    }

}
