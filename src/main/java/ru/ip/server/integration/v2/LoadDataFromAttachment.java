/*
 * Imports a file attachment into a table. The constructor reads a mapping definition and an
 * attachment id from a control record, and loadData picks a reader from the file's name ending.
 * Each element read is checked against the data skip condition, converted into a new record paired
 * with any matching stored one, checked against the record skip condition and then saved. Counters
 * track each outcome, and a failure in one record is logged without stopping the load. After the
 * loop, whether it succeeded or not, the log lines and a summary are written to the control
 * record's log field and that record is updated.
 */
package ru.ip.server.integration.v2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.integration.v2.script.IntegrationDataType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class LoadDataFromAttachment {
    private static final String ATTACHMENT = "attachment";
    private static final String MAPPING = "mapping";
    private static final String LOG = "log";

    private static final String READ_FILE_ERROR_MESSAGE = "Загрузка данных прервана при на этапе чтения файла по причине: ";
    private static final String FAILED_LOAD_DATA_ERROR_MESSAGE = "Загрузка данных прервана по причине: ";
    private static final String PASSED_RECORD_WARN_MESSAGE = "Преобразование данных с порядковым номером '%d' привело к ошибке по причине : '%s'";

    private final EntityDTO entityRecord;
    private final IntegrationEntityMapping entityMapping;
    private final Attachment fileAttachment;

    /**
     * Messages in the order they were added; logLoad joins them with newlines into the log field.
     */
    private final List<String> logs = new LinkedList<>();

    /**
     * sourceDataCount counts every element taken from the reader, and each such element ends in at
     * most one of the other five counters; so when the loop runs to completion, created + updated
     * + unchanged + skipped + with errors equals it.
     */
    private int sourceDataCount = 0;
    private int createdRecordsCount = 0;
    private int updatedRecordsCount = 0;
    private int notUpdatedRecordsCount = 0;
    private int passedRecordsCount = 0;
    private int withErrorsRecordsCount = 0;


    /**
     * The mapping is parsed from the record's mapping field, and the attachment is built from the
     * integer id in its attachment field; the same record later receives the log.
     */
    public LoadDataFromAttachment(EntityDTO entityRecord){
        this.entityMapping = new IntegrationEntityMapping(entityRecord.getAsString(MAPPING));
        this.fileAttachment = new Attachment(entityRecord.getAsInteger(ATTACHMENT));
        this.entityRecord = entityRecord;
    }

    public final void loadData(){

        logs.add("Загрузка данных из файла:");
        // The whole attachment is held in memory and wrapped as a stream, and try-with-resources
        // closes it before logLoad runs.
        try(InputStream data = new ByteArrayInputStream(fileAttachment.getDataAsByteArray())) {
            final IntegrationReader reader = getReader(data);

            while (reader.hasNext()){
                // The count goes up before getNext, so an element whose read fails is still in the
                // processed total; such a failure is outside the inner try and ends the whole load
                // through the outer catches.
                sourceDataCount++;
                final Element element = reader.getNext();
                try {
                    // The first skip check sees only the raw element, before any conversion or
                    // lookup of stored records.
                    if (entityMapping.getDataSkipCondition(element)) {
                        passedRecordsCount++;
                        continue;
                    }

                    final Pair<EntityDTO, Optional<EntityDTO>> pair = mapData(element);

                    // The second skip check sees the converted record and the matching stored
                    // record, or null when none was found; the last argument is always null here.
                    if (entityMapping.getRecordSkipCondition(element, pair.getKey(), pair.getValue().orElse(null), null)) {
                        passedRecordsCount++;
                        continue;
                    }

                    saveData(pair);

                } catch (Exception e) {
                    // a failed record is logged and counted, the load goes on with the next one
                    logs.add(String.format(PASSED_RECORD_WARN_MESSAGE, element.getOrder().orElse(sourceDataCount), e.getMessage()));
                    withErrorsRecordsCount++;
                }
            }
        } catch (IOException e) {
            // A read failure or a whole-load failure ends the loop, but the counts gathered so far
            // are still summarized by logLoad below.
            logs.add(READ_FILE_ERROR_MESSAGE + e.getMessage());
        } catch (RuntimeException e){
            logs.add(FAILED_LOAD_DATA_ERROR_MESSAGE + e.getMessage());
        }

        // This runs after either catch as well, so the control record gets its log unless an
        // exception not caught above escapes.
        logLoad();
    }

    private void logLoad(){
        logs.add(String.format("В таблице '%s' " +
                        "Обработано [%d] записей, из них " +
                        "Создано [%d] " +
                        "Обновлено [%d] " +
                        "Без изменений [%d]  " +
                        "Пропущено [%d] " +
                        "С ошибками [%d]",
                entityMapping.getTableName(),
                sourceDataCount,
                createdRecordsCount,
                updatedRecordsCount,
                notUpdatedRecordsCount,
                passedRecordsCount,
                withErrorsRecordsCount

        ));

        // Overwrites the log field with all collected messages, then persists the control record.
        entityRecord.set(LOG, String.join("\n", logs));
        entityRecord.doUpdate();
    }

    private void saveData(Pair<EntityDTO, Optional<EntityDTO>> pair){
        // The record is unchanged only when a stored record exists and the new one equals it; with
        // no stored record this is false and the record goes on to be saved.
        if (pair.getRight().map(r -> pair.getLeft().isEquals(r)).orElse(false)){
            notUpdatedRecordsCount++;
            return;
        }

        // a record without a key value is new
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(pair.getKey().getKeyValue()))) {
            pair.getKey().doInsert();
            createdRecordsCount++;
        } else {
            // A key value means an update: audit fields are filled only where empty, using the
            // current user and the current time, before doUpdate.
            pair.getKey().setIfEmpty(FieldNameConstants.CREATED_BY_ID, ContextUtils.getCurrentUserId());
            pair.getKey().setIfEmpty(FieldNameConstants.UPDATED_BY_ID, ContextUtils.getCurrentUserId());
            pair.getKey().setIfEmpty(FieldNameConstants.CREATED_TIME, new Date());
            pair.getKey().setIfEmpty(FieldNameConstants.UPDATED_TIME, new Date());
            pair.getKey().doUpdate();
            updatedRecordsCount++;
        }
    }

    private Pair<EntityDTO, Optional<EntityDTO>> mapData(Element element){
        // The null parent means top-level records are converted without an enclosing record,
        // unlike the nested conversions in the field mappers.
        return IntegrationConverter.toEntityDTOWithOldRecord(element, null, entityMapping);
    }

    private IntegrationReader getReader(InputStream data){
        // The reader type is chosen from the display name's ending, and an unknown ending throws
        // ValidationException naming the file; the chosen type builds a reader for the mapping's
        // root element name over the stream.
        return IntegrationDataType.fromFileEnding(fileAttachment.getDisplayName()).orElseThrow(()
                -> new ValidationException(String.format("Неподдерживаемый тип файла '%s'", fileAttachment.getDisplayName())))
                .getDataReader(entityMapping.getIntegrationRootName(), data);
    }
}
