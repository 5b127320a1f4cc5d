/*
 * Runs an integration mapping script chosen by short name and reports its outcome as a map. The
 * script record is loaded and, if given, overlaid with caller parameters. It is then wrapped in an
 * IntegrationMappingLogDecorator that counts records and run with the given context. The
 * decorator's field logs and counters are copied into the result.
 */
package ru.ip.server.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.script.IntegrationMappingLogDecorator;
import ru.ip.server.integration.v2.script.IntegrationMappingScript;

public class IntegrationUtils {

    private IntegrationUtils() {}

    /**
     * Выполняет интеграционный маппинг и возвращает лог и количество обработанных записей.
     *
     * @param mappingScriptShortName короткое имя записи IntegrationMappingScript
     * @param customMappingParams  доп. параметры, записываемые в скрипт маппинга
     * @param contextVariables контекст интеграции
     * @return лог (log) и счетчики записей (created, updated, notUpdated, passed, error)
     */
    public static Map<String, Object> loadDataByIntegrationMapping(String mappingScriptShortName,
                                                                   Map<String, Object> customMappingParams,
                                                                   Map<String, Object> contextVariables) {
        EntityDTO integrationMappingScript = QueryUtils.getRecordByShortName("IntegrationMappingScript",
            mappingScriptShortName);
        // Parameters are written onto the loaded record before the script object is built from it,
        // so they take effect in this run.
        if (MapUtils.isNotEmpty(customMappingParams)) {
            integrationMappingScript.setAll(customMappingParams);
        }
        IntegrationMappingLogDecorator integrationMappingLogDecorator =
            new IntegrationMappingLogDecorator(new IntegrationMappingScript(integrationMappingScript),
                new EntityDTO());

        integrationMappingLogDecorator.doIntegrationWithLog(contextVariables);

        HashMap<String, Object> result = new HashMap<>();
        // Field log lines are joined with newlines into a single log string.
        result.put("log", String.join("\n", integrationMappingLogDecorator.getFieldLogs()));
        result.put("created", integrationMappingLogDecorator.getCreatedRecordsCount());
        result.put("updated", integrationMappingLogDecorator.getUpdatedRecordsCount());
        result.put("notUpdated", integrationMappingLogDecorator.getNotUpdatedRecordsCount());
        result.put("passed", integrationMappingLogDecorator.getPassedRecordsCount());
        result.put("error", integrationMappingLogDecorator.getWithErrorsRecordsCount());
        return result;
    }

    public static Map<String, Object> loadDataByIntegrationMapping(String mappingScriptShortName,
                                                                   String filePath,
                                                                   Map<String, Object> contextVariables) {
        // The file path goes in as the only custom parameter, pathToFile; even a null path makes a
        // one-entry map, so it is still written onto the script record.
        return loadDataByIntegrationMapping(mappingScriptShortName, Collections.singletonMap("pathToFile", filePath),
            contextVariables);
    }

}
