/*
 * Converts integration source elements into EntityDTO records using an IntegrationEntityMapping,
 * and can pair each result with the existing record it was matched to. Every public entry point
 * ends in data2EntityDTO, where setEntityFields first fills the record through per-field mappers.
 * For a concrete mapping, a script then runs before reconciliation, the table is searched for a
 * matching record, the new data is merged onto it, and a second script runs before save. Abstract
 * mappings skip the lookup and the merge and run only the before-save script.
 */
package ru.ip.server.integration.v2;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.ServerDTO;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.reconciliation.MergeEngine;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.integration.v2.converter.FieldMapperFactory;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class IntegrationConverter {
	

	private final static Log log = Log.getLogger(IntegrationConverter.class);
	
	private IntegrationConverter() {
	}
	
	public static List<Pair<EntityDTO, Optional<EntityDTO>>> toEntityDTOListWithOldRecord(List<Element> elements, EntityDTO parentRecord, String mappingShortName) {
		return elements.stream()
				.map(element -> toEntityDTOWithOldRecord(element, parentRecord, mappingShortName))
				.collect(Collectors.toList());
	}

	public static List<Pair<EntityDTO, Optional<EntityDTO>>> toEntityDTOListWithOldRecord(List<Element> elements, EntityDTO parentRecord, IntegrationEntityMapping integrationEntityMapping) {
		return elements.stream()
				.map(element -> toEntityDTOWithOldRecord(element, parentRecord, integrationEntityMapping))
				.collect(Collectors.toList());
	}

	public static List<EntityDTO> toEntityDTOList(List<Element> elements, EntityDTO parentRecord, IntegrationEntityMapping integrationEntityMapping) {
		return elements.stream()
				.map(element -> toEntityDTO(element, parentRecord, integrationEntityMapping))
				.collect(Collectors.toList());
	}

	/**
	 * Discards the matched old record and keeps only the final record.
	 */
	public static EntityDTO toEntityDTO(Element element, EntityDTO parentRecord, IntegrationEntityMapping integrationEntityMapping) {
		return data2EntityDTO(element, parentRecord, integrationEntityMapping).getKey();
	}


	/**
	 * Builds the mapping from its short name on every call, so the list overload taking a name
	 * constructs one mapping per element.
	 */
	public static Pair<EntityDTO, Optional<EntityDTO>> toEntityDTOWithOldRecord(Element element, EntityDTO parentRecord, String mappingName) {
		IntegrationEntityMapping integrationEntityMapping = new IntegrationEntityMapping(mappingName);
		return toEntityDTOWithOldRecord(element, parentRecord, integrationEntityMapping);
	}
	
	public static Pair<EntityDTO, Optional<EntityDTO>> toEntityDTOWithOldRecord(Element element, EntityDTO parentRecord, IntegrationEntityMapping integrationEntityMapping) {
		return data2EntityDTO(element, parentRecord, integrationEntityMapping);
	}
	
	private static Pair<EntityDTO, Optional<EntityDTO>> data2EntityDTO(Element element, EntityDTO parentRecord, IntegrationEntityMapping integrationEntityMapping) {
		// A concrete mapping needs a table name, because both the EntityDTO constructor and the
		// reconciliation lookup use it.
		if (Boolean.TRUE.equals(!integrationEntityMapping.getAbstract()) && integrationEntityMapping.getTableName() == null) {
			throw new ServerException("Имя таблицы не может быть пустым в справочнике " + integrationEntityMapping.getShortName());
		}
		if (Boolean.TRUE.equals(integrationEntityMapping.getAbstract())) {
			EntityDTO newRecord = new EntityDTO();
			setEntityFields(newRecord, element, integrationEntityMapping);
			// An abstract record has no table and no old record, so the second value of the
			// returned pair is always empty.
			EntityDTO finalRecord = enrichEntityByCode(newRecord, null, parentRecord, integrationEntityMapping.getCodeBeforeSave(), element);
			return Pair.of(finalRecord, Optional.empty());
		} else {
			EntityDTO newRecord = new EntityDTO(integrationEntityMapping.getTableName());
			setEntityFields(newRecord, element, integrationEntityMapping);
			// Order matters here: the before-reconciliation code may change the fields that
			// reconcileEntity then matches on.
			EntityDTO enrichedRecord = enrichEntityByCode(newRecord, null, parentRecord, integrationEntityMapping.getCodeBeforeReconciliation(), element);
			EntityDTO reconciledItem = reconcileEntity(enrichedRecord, parentRecord, integrationEntityMapping);
			// When nothing matched, mergeEntity returns enrichedRecord unchanged, so the result is
			// a new record; otherwise the merge strategy decides which values win.
			EntityDTO recordForMerge = mergeEntity(reconciledItem, enrichedRecord, integrationEntityMapping.getMergeStrategyType());
			// The before-save code receives the matched record as its old record, so scripts can
			// compare old and new values.
			EntityDTO finalRecord = enrichEntityByCode(recordForMerge, reconciledItem, parentRecord, integrationEntityMapping.getCodeBeforeSave(), element);
			// An empty Optional tells the caller that no existing record was found.
			return Pair.of(finalRecord, Optional.ofNullable(reconciledItem));
		}
	}

	/**
	 * Mappers are applied in ascending integrationFieldOrder onto the same entityDTO, and
	 * FieldMapperFactory picks each mapper from the field's mapping type. Required fields are
	 * checked only after every mapper has run.
	 */
	public static void setEntityFields(EntityDTO entityDTO, Element element, IntegrationEntityMapping integrationEntityMapping){
		if(Boolean.TRUE.equals(!integrationEntityMapping.getAbstract()) && entityDTO.getTableName() == null){
			throw new IllegalArgumentException("Имя таблицы не может быть пустым");
		}
		integrationEntityMapping.getFields().stream()
				.sorted(Comparator.comparingInt(IntegrationFieldMapping::getIntegrationFieldOrder))
				.map(field -> Pair.of(field, FieldMapperFactory.getFieldMapper(field.getMappingType())))
				.forEach(pair -> pair.getValue().mapFields(entityDTO, element, pair.getKey()));

		// An abstract mapping checks the link field name and a concrete one checks the system
		// field name. For example, two empty required fields produce one exception that lists both
		// names separated by a comma.
		List<String> emptyRequiredFields = integrationEntityMapping.getFields().stream()
				.filter(IntegrationFieldMapping::getRequiredField)
				.map(i -> Boolean.TRUE.equals(integrationEntityMapping.getAbstract()) ? i.getIntegrationLinkFieldName(): i.getSystemFieldName())
				.filter(fieldName -> CommonUtils.isEmpty(entityDTO.get(fieldName)))
				.collect(Collectors.toList());

		if (!emptyRequiredFields.isEmpty()) {
			throw new IllegalArgumentException(String.format(
					"Обязательные поля [%s] не заполнены при преобразовании записи таблицы '%s' по Справочнику преобразования с кодом '%s'",
					String.join(", ", emptyRequiredFields),
					Boolean.TRUE.equals(integrationEntityMapping.getAbstract()) ? "Абстрактная таблица" : integrationEntityMapping.getTableName(),
					integrationEntityMapping.getShortName()));
		}
	}

	/**
	 * A QUERY mapping resolves the variables in its reconciliation query against the new record
	 * plus parentRecord and fetches one record with that where clause. Any other type builds the
	 * where clause from the new record's values of the reconciliation field names. A null result
	 * is treated as no match by mergeEntity and data2EntityDTO.
	 */
	private static EntityDTO reconcileEntity(EntityDTO entityDTO, EntityDTO parentRecord, IntegrationEntityMapping integrationEntityMapping) {
		if (integrationEntityMapping.getReconciliationType().equals(IntegrationReconciliationType.QUERY)) { // Сопоставление по условию из справочника
			ServerDTO serverDTO = new ServerDTO(entityDTO);
			serverDTO.set("parentRecord", parentRecord);
			String whereQuery = JavaInterpreter.resolveQueryVars(integrationEntityMapping.getReconciliationQuery(), serverDTO);
			return QueryUtils.getRecord(integrationEntityMapping.getTableName(), whereQuery);
		}
		else
			return QueryUtils.select()
					.from(integrationEntityMapping.getTableName())
					.where(QueryBuilderHelper.getQuery(entityDTO, integrationEntityMapping.getReconciliationFieldNames()))
					.getRecord();
	}

	private static EntityDTO mergeEntity(EntityDTO reconciledItem, EntityDTO entityDTO, MergeType mergeStrategyType) {
		if (Objects.nonNull(reconciledItem)) {
			return MergeEngine.mergeEntity(reconciledItem, entityDTO, mergeStrategyType);
		} else {
			return entityDTO;
		}	
	}

	/**
	 * Runs mapping code only when it is non-empty; otherwise the input record is returned as is.
	 * The script sees the record, the old record, parentRecord when it is present, the element,
	 * and the element's raw data as stringData. The value evalBase returns for the name record is
	 * cast back to EntityDTO and becomes the result.
	 */
	private static EntityDTO enrichEntityByCode(EntityDTO entityDTO, EntityDTO oldRecord, EntityDTO parentRecord, String code, Element element){
		if (Boolean.FALSE.equals(CommonUtils.isEmpty(code))) {
			ServerDTO serverDTO = new ServerDTO(entityDTO, oldRecord);
			if(Objects.nonNull(parentRecord)) {
				serverDTO.set("parentRecord", parentRecord);
			}
			serverDTO.set("element", element);
			serverDTO.set("stringData", element.getData());
			return CastUtils.toEntityDTO(JavaInterpreter.evalBase(code, serverDTO, "record"));
		} else {
			return entityDTO;
		}
	}

}
