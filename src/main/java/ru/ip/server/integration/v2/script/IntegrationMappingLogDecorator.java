/*
 * Wraps an IntegrationMappingScript to run one mapping pass end to end while counting outcomes and
 * collecting log lines. doIntegrationWithLog pulls data from the script, possibly over several
 * requests, and maps each element. It then skips, inserts, updates or leaves the record, running
 * coupled scripts before and after it through nested decorators whose counters and logs are folded
 * into this one. The other interface methods forward to the wrapped script, with getReader and
 * isMultipleRequestsCondition adding log lines. Counters and logs live on the instance and are
 * never reset, so a second call adds to the first run's totals.
 */
package ru.ip.server.integration.v2.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

import lombok.val;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class IntegrationMappingLogDecorator implements IntegrationMappingScriptInterface {
    private static final String MAPPINGS_LOG_SEPARATOR = "===========================================================================";

    /**
     * sourceDataCount counts every element read, including skipped and failed ones, and every
     * counter also absorbs the totals of coupled scripts.
     */
    private int sourceDataCount = 0;
    private int createdRecordsCount = 0;
    private int updatedRecordsCount = 0;
    private int notUpdatedRecordsCount = 0;
    private int passedRecordsCount = 0;
    private int withErrorsRecordsCount = 0;
    private final IntegrationMappingScript integrationMappingScript;
    /**
     * Log lines in the order added; a coupled script's lines are appended once that script
     * finishes.
     */
    private final List<String> fieldLogs = new LinkedList<>();
    /**
     * Passed to getData, to mapping and to the record skip condition; null for a top-level run.
     */
    private final EntityDTO parentRecord;

    public IntegrationMappingLogDecorator(IntegrationMappingScript integrationMappingScript, EntityDTO parentRecord) {
        this.integrationMappingScript = integrationMappingScript;
        this.parentRecord = parentRecord;
    }

    public IntegrationMappingLogDecorator(IntegrationMappingScript integrationMappingScript) {
        this.integrationMappingScript = integrationMappingScript;
        this.parentRecord = null;
    }

    public void doIntegrationWithLog(Map<String, Object> contextVariables) {
        // Puts the context variables into ContextUtils before the first request; each nested
        // decorator repeats this with the same map.
        ContextUtils.setEnvironmentVars(contextVariables);
        addLog(MAPPINGS_LOG_SEPARATOR, IntegrationLogTypes.INFO);
        addLog(String.format("Начало преобразования данных для справочника '%s(%s)'",
                integrationMappingScript.getIntegrationEntityMapping().getDisplayName(),
                integrationMappingScript.getIntegrationEntityMapping().getShortName()),
                IntegrationLogTypes.INFO);

        // isNoErrors ends the request loop after a read failure or once the request limit is hit;
        // requestsCount counts completed requests.
        boolean isNoErrors = true;
        int requestsCount = 0;
        do {
            // Each pass fetches a fresh stream, and try-with-resources closes it when the pass
            // ends.
            try (val data = getData(parentRecord, contextVariables)){
                val reader = getReader(data);
                while (reader.hasNext()) {
                    // Counted before any skip check, so skipped, failed and abstract elements are
                    // all part of the processed total.
                    sourceDataCount++;
                    val element = readNext(reader);
                    if (integrationMappingScript.getIntegrationEntityMapping().getDataSkipCondition(element)) {
                        passedRecordsCount++;
                        continue;
                    }
                    // An abstract mapping only builds the entity to serve as parent for its
                    // coupled scripts; nothing is stored and no outcome counter changes.
                    if (Boolean.TRUE.equals(integrationMappingScript.getIntegrationEntityMapping().getAbstract())) {
                        val mappedEntity = mapElement(element, parentRecord);
                        callCoupledIntegrationMappingScripts(false, mappedEntity, contextVariables);
                        callCoupledIntegrationMappingScripts(true, mappedEntity, contextVariables);
                        continue;
                    }
                    try {
                        // The right side, when present, is the record that the mapped left side is
                        // compared against below.
                        val pair = mapElementWithOldRecord(element, parentRecord);
                        if (integrationMappingScript.getIntegrationEntityMapping().getRecordSkipCondition(element, pair.getLeft(), pair.getRight().orElse(null), parentRecord)) {
                            passedRecordsCount++;
                            continue;
                        }
                        // Before-phase coupled scripts run ahead of saving, with the mapped entity
                        // as their parent.
                        callCoupledIntegrationMappingScripts(false, pair.getLeft(), contextVariables);
                        // An equal existing record means nothing is written; otherwise an empty
                        // key value marks a new entity to insert, and a filled key means an
                        // update.
                        if (pair.getRight().isPresent() && pair.getLeft().isEquals(pair.getRight().get())) {
                            notUpdatedRecordsCount++;
                        } else if (Boolean.TRUE.equals(CommonUtils.isEmpty(pair.getLeft().getKeyValue()))) {
                            insertIntegrationEntity(pair.getLeft());
                            createdRecordsCount++;
                        } else {
                            updateIntegrationEntity(pair.getLeft());
                            updatedRecordsCount++;
                        }
                        // After-phase coupled scripts run only once the entity is saved or found
                        // unchanged.
                        callCoupledIntegrationMappingScripts(true, pair.getLeft(), contextVariables);
                    } catch (Exception e) {
                        addLog(String.format("Ошибка при обработке данных из интеграции с порядковым номером '%d' из интеграции : %s",
                                element.getOrder().orElse(sourceDataCount), e.getMessage()),
                                IntegrationLogTypes.WARNING);
                        withErrorsRecordsCount++;
                    }
                }
                // Example: with a limit of 3, the third completed request sets isNoErrors to
                // false, and the loop stops even if more data is signalled.
                requestsCount = requestsCount + 1;
                if (integrationMappingScript.getMultipleRequestsLoopPreventCount().equals(requestsCount)) {
                    isNoErrors = false;
                    addLog(String.format("Превышено количество допустимых запросов '%d' для загрузки данных по справочнику '%s(%s)'",
                            integrationMappingScript.getMultipleRequestsLoopPreventCount(),
                            integrationMappingScript.getDisplayName(), integrationMappingScript.getShortName()),
                            IntegrationLogTypes.WARNING);
                }
            } catch (IOException e) {
                // A read failure stops further requests but keeps the counts gathered so far.
                isNoErrors = false;
                addLog(String.format("Не удалось прочитать данные по причине : %s",
                        e.getMessage()),
                        IntegrationLogTypes.WARNING);
            }
        } while (isMultipleRequestsCondition(parentRecord, contextVariables) && isNoErrors);
        // The summary is written only when the abstract flag is exactly false, and its totals
        // include those of all coupled scripts.
        if (Boolean.FALSE.equals(integrationMappingScript.getIntegrationEntityMapping().getAbstract())) {
            addLog(String.format("В таблице '%s' Обработано [%d] записей, из них Создано [%d] Обновлено [%d] Без изменений [%d]  Пропущено [%d] С ошибками [%d]",
                    integrationMappingScript.getIntegrationEntityMapping().getTableName(),
                    sourceDataCount,
                    createdRecordsCount,
                    updatedRecordsCount,
                    notUpdatedRecordsCount,
                    passedRecordsCount,
                    withErrorsRecordsCount),
                    IntegrationLogTypes.INFO);
        }
    }

    @Override
    public InputStream getData(Map<String, Object> contextVariables) {
        return getData(null, contextVariables);
    }

    @Override
    public InputStream getData(EntityDTO parentRecord, Map<String, Object> contextVariables) {
        return integrationMappingScript.getData(parentRecord, contextVariables);
    }

    @Override
    public IntegrationReader getReader(InputStream data) {
        addLog(String.format("Начало чтения данных по связи справочника и сценария '%s(%s)', структуры данных %s",
                integrationMappingScript.getDisplayName(),
                integrationMappingScript.getShortName(),
                integrationMappingScript.getDataStructure()),
                IntegrationLogTypes.INFO);
        return integrationMappingScript.getReader(data);
    }

    @Override
    public Boolean isMultipleRequestsCondition(EntityDTO parentRecord, Map<String, Object> contextVariables) {
        // Any exception from the script's condition is logged and turned into false, which ends
        // the request loop.
        try {
            return integrationMappingScript.isMultipleRequestsCondition(parentRecord, contextVariables);
        } catch (Exception e) {
            addLog(String.format("Не удалось получить результат условия выполнения получения данных в несколько запросов : %s",
                    e.getMessage()),
                    IntegrationLogTypes.WARNING);
        }
        return false;
    }

    /**
     * This and the following overrides pass straight through to the wrapped script without
     * logging.
     */
    @Override
    public Element readNext(IntegrationReader reader) {
        return integrationMappingScript.readNext(reader);
    }

    @Override
    public EntityDTO mapElement(Element element, EntityDTO parentRecord) {
        return integrationMappingScript.mapElement(element, parentRecord);
    }

    @Override
    public Pair<EntityDTO, Optional<EntityDTO>> mapElementWithOldRecord(Element element, EntityDTO parentRecord) {
        return integrationMappingScript.mapElementWithOldRecord(element, parentRecord);
    }

    @Override
    public List<Element> readData(IntegrationReader reader) {
        return integrationMappingScript.readData(reader);
    }

    @Override
    public List<EntityDTO> mapData(List<Element> elements, EntityDTO parentRecord) {
        return integrationMappingScript.mapData(elements, parentRecord);
    }

    @Override
    public List<Pair<EntityDTO, Optional<EntityDTO>>> mapDataWithOldRecord(List<Element> elements, EntityDTO parentRecord) {
        return integrationMappingScript.mapDataWithOldRecord(elements, parentRecord);
    }

    public int getCreatedRecordsCount() {
        return createdRecordsCount;
    }

    public int getUpdatedRecordsCount() {
        return updatedRecordsCount;
    }

    public int getNotUpdatedRecordsCount() {
        return notUpdatedRecordsCount;
    }

    public int getPassedRecordsCount() {
        return passedRecordsCount;
    }

    public int getSourceDataCount() {
        return sourceDataCount;
    }

    public int getWithErrorsRecordsCount() {
        return withErrorsRecordsCount;
    }

    /**
     * Returns the live list, not a copy, so later log lines show up in it too.
     */
    public List<String> getFieldLogs() {
        return fieldLogs;
    }

    /**
     * Hands the message, its level and this instance's list to the interface's static helper.
     */
    private void addLog(String message, IntegrationLogTypes logType) {
        IntegrationMappingScriptInterface.addLog(message, logType, fieldLogs);
    }

    private void insertIntegrationEntity(EntityDTO entityDTO) {
        entityDTO.doInsert();
    }

    private void updateIntegrationEntity(EntityDTO entityDTO) {
        // Audit fields are filled only where empty, using the current user and time, so values set
        // by the mapping are kept.
        entityDTO.setIfEmpty(FieldNameConstants.CREATED_BY_ID, ContextUtils.getCurrentUserId());
        entityDTO.setIfEmpty(FieldNameConstants.UPDATED_BY_ID, ContextUtils.getCurrentUserId());
        entityDTO.setIfEmpty(FieldNameConstants.CREATED_TIME, new Date());
        entityDTO.setIfEmpty(FieldNameConstants.UPDATED_TIME, new Date());
        entityDTO.doUpdate();
    }

    /**
     * The parameter shadows the field, so the entity just mapped becomes the parent of each
     * coupled run.
     */
    private void callCoupledIntegrationMappingScripts(boolean doAfterParent, EntityDTO parentRecord, Map<String, Object> contextVariables) {
        val coupledIntegrationMappingScripts = integrationMappingScript.getCoupledIntegrationMappingScripts(doAfterParent);
        if (!coupledIntegrationMappingScripts.isEmpty()) {
            // Scripts run one at a time in ascending integration order, each in its own decorator;
            // after each finishes, its counters are added to this one's and its log lines
            // appended.
            coupledIntegrationMappingScripts
                .stream()
                .sorted(Comparator.comparingInt(IntegrationMappingScript::getIntegrationOrder))
                .map(i -> new IntegrationMappingLogDecorator(i, parentRecord))
                .forEachOrdered(i -> {
                    i.doIntegrationWithLog(contextVariables);
                    createdRecordsCount = createdRecordsCount + i.getCreatedRecordsCount();
                    updatedRecordsCount = updatedRecordsCount + i.getUpdatedRecordsCount();
                    notUpdatedRecordsCount = notUpdatedRecordsCount + i.getNotUpdatedRecordsCount();
                    passedRecordsCount = passedRecordsCount + i.getPassedRecordsCount();
                    sourceDataCount = sourceDataCount + i.getSourceDataCount();
                    withErrorsRecordsCount = withErrorsRecordsCount + i.getWithErrorsRecordsCount();
                    fieldLogs.addAll(i.getFieldLogs());
                });
        }
    }
}
