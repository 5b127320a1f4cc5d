/*
 * Resolves a field that points to a dictionary record. It builds the related record from a nested
 * XML element and looks for an existing row with the same reconciliation fields. It then stores
 * either the found row or the unsaved built record on the parent record. The related mapping is
 * found by the field's external name, and its reconciliation field names drive both the query and
 * the match.
 */
package ru.ip.server.integration.mdm.converter;

import org.w3c.dom.Element;

import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.mdm.EntityXmlMapping;
import ru.ip.server.integration.mdm.EntityXmlMappingField;
import ru.ip.server.integration.mdm.XmlConverter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Маппер для полей записи типа Dictionary
 *
 */
public class DictionaryFieldMapper implements FieldMapper {
    private static final Log log = Log.getLogger(DictionaryFieldMapper.class);

    @Override
	public void mapFields(EntityDTO record, Element element, EntityXmlMappingField field, EntityDescription eDescription) {
		EntityField entityField = eDescription.getEntityFieldOrThrowException(field.getFieldName());
		FieldFormat fieldFormat = entityField.getFieldFormat();
		// Attachment fields are only logged, and execution still continues into the dictionary
		// handling below.
		if (fieldFormat.isAttachment()) {
            log.info("Обработка полей типа Attachment не реализована");
        }

        //код ниже обрабатывает поле, как справочник 
        EntityXmlMapping fieldConf = EntityXmlMapping.getByDisplayEntityName(field.getExtFieldName());
        // Without reconciliation fields there is no way to match an existing row, so the mapping
        // is rejected with ServerException.
        if (CommonUtils.isEmpty(fieldConf.getReconciliationFieldNames())) {
            throw new ServerException(("Поля реконсиляции не определены для меппинга " + fieldConf.getExtEntityName()));
        }
        EntityDTO relatedRecord = new EntityDTO(fieldConf.getTableName());
        XmlConverter.setEntityFields(
            relatedRecord, 
            XmlConverter.getElementByTagName(element, fieldConf.getExtEntityName()), 
            fieldConf
            );
        String query = QueryBuilderHelper.getQuery(relatedRecord, fieldConf.getReconciliationFieldNames());
        EntityDTO existedRecord = QueryUtils.select()
            .from(fieldConf.getTableName())
            .where(query)
            .getRecord();
        // When a row matches, the field gets the value of the format's lookup field and field name
        // + "_dto" gets the whole row. Otherwise only the "_dto" key is set, holding the record
        // built from XML, and the field itself stays unset. For a field "customer" the keys are
        // "customer" and "customer_dto".
        if(!CommonUtils.isEmpty(existedRecord)) {
            record.set(
                entityField.getFieldName(), 
                existedRecord.get(
                    fieldFormat.getLookupField()
                    ));
            record.set(
                entityField.getFieldName() + "_dto", 
                existedRecord
                );
        } else {
            record.set(
                entityField.getFieldName() + "_dto", 
                relatedRecord
                );
        }
	}
}
