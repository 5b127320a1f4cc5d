package ru.ip.server.rest.data;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilder;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.AttachmentDTO;
import ru.ip.server.entity.CommentDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FFPatternType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DebugUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/** DTO для обмена данными между {@link EntityDTO} на клиенте и на сервере */
@Deprecated
public class ClientEntityDTO {

	/**
	 * Deprecated DTO; getJson mutates and returns the same fields map instead of a copy, so
	 * calling it twice repeats the conversion on already converted values.
	 */
	private static final Log log = Log.getLogger(ClientEntityDTO.class.getName());

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    private final Integer entityTypeId;
    private final Object keyFieldValue;
    private final Boolean isReadOnly;

	private final Map<String, Object> fields;

	private ClientEntityDTO(Integer entityTypeId, Map<String, Object> fields, Object pkFieldValue) {
		this.entityTypeId = entityTypeId;
		this.fields = fields;
		this.keyFieldValue = pkFieldValue;
		this.isReadOnly = true;
	}

	private ClientEntityDTO(Integer entityTypeId, Map<String, Object> fields, Object pkFieldValue, Boolean isReadOnly) {
		this.entityTypeId = entityTypeId;
		this.fields = fields;
		this.keyFieldValue = pkFieldValue;
		this.isReadOnly = isReadOnly;
	}

	/** Преобразование полей объекта в Map для отправки на клиент.
	 * @return Поля сущности в виде Map<br>
	 * Значения дат, времени, Clob и proxy-объектов превращаются в строковые значения */
	public Map<String, Object> getJson() {
		for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
			Object fieldValue = entry.getValue();
			if (fieldValue != null) {
				Class<? extends Object> clazz = fieldValue.getClass();
				// Only exact classes match; subclasses of these date types other than those listed
				// stay unconverted.
				if (clazz.equals(Timestamp.class)
				 || clazz.equals(java.util.Date.class)
				 || clazz.equals(java.sql.Date.class)
				 || clazz.equals(java.sql.Time.class)
				   ) {
					this.fields.put(entry.getKey(), CastUtils.getStringValue(fieldValue));
				} else if (clazz.getName().contains("Clob") || clazz.getName().contains("proxy")) {
					this.fields.put(entry.getKey(), CastUtils.getStringValue(fieldValue));
				}
			}
		}

		// The "_$_" prefix marks service keys; toEntityDTO skips them when checking for unknown
		// fields.
		this.fields.put("_$_isReadOnly", this.isReadOnly);
		this.fields.put("_$_pkFieldValue", this.keyFieldValue);

		return this.fields;
	}

	/** Формирование облегченной копии-Клиеского-Прокси серверного объекта.
	 * @param entity серверный объект для которого формируется копия
	 * @return облегченная копия-прокси серверного объекта {@link ClientEntityDTO} */
    public static ClientEntityDTO fromEntityDTO(EntityDTO entity) {
        return new ClientEntityDTO(entity.getEntityTypeId(), prepareFieldData(entity), entity.getKeyValue(), entity.isReadOnly());
    }

    @Override
    public String toString() {
        return "EntityDTOData [entityTypeId=" + entityTypeId + ", isReadOnly=" + isReadOnly + ", fields=" + fields + "]";
    }

    /** Дополнение полей сущности данными необходимыми для отрисовки на клиенте (вариация {@link EntityDTO#getFieldList()})
     * @param entityDTO сущность
     * @return Map его полей и их значений */
    private static Map<String, Object> prepareFieldData(EntityDTO entityDTO) {
        // Read-only entities are returned with their raw field list and no display values added.
        if (entityDTO.isReadOnly()) {
            return entityDTO.getFieldList();
        }

        Map<String, Object> fieldValueList = new HashMap<String, Object>();
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        Map<String, EntityField> entityFieldListIterator = eDescription.getFieldList();

        List<String> lookupEntitySelectList = new ArrayList<String>();
        // Each field gets a display value according to its format; lookup-entity fields are
        // deferred and resolved in one batched query afterwards.
        for (Map.Entry<String, EntityField> eFieldPair : entityFieldListIterator.entrySet()) {
            String fieldName = eFieldPair.getKey();
            EntityField eField = eFieldPair.getValue();
            Object fieldValue = entityDTO.get(fieldName);
            Object fieldValueNrm = fieldValue;

            // Fields without a description are copied unchanged.
            if (eField != null) {
                FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());
                if (eField.isArray()) {
                	fieldValueNrm = getArrayFieldDefaultDisplayValue(eField, CastUtils.getStringArray(fieldValue), fFormat);
                } else { // Если поле не массив, то тогда оно принадлежит к одной из категорий и формируем отображение взависимости от конкретной категории:
                    // ATTACHMENT
                    if (fFormat.getPatternType() == FFPatternType.ATTACHMENT_LIST
                    		|| WidgetType.ATTACHMENT_LIST.equals(fFormat.getWidgetType()) ) { // формируем поле представляющие собой список аттачей
                    	// Attachment and comment lists are built even when the stored value is
                    	// empty.
                    	fieldValueNrm = AttachmentDTO.getAttachmentInfoList(entityDTO, fFormat, eField.getEntityFieldId());
                    // COMMENT
                    } else if (fFormat.getPatternType() == FFPatternType.COMMENT_LIST
                    		|| WidgetType.COMMENT_LIST.equals(fFormat.getWidgetType()) ){ // формируем поле представляющие собой список коментов
                    	fieldValueNrm = CommentDTO.getCommentDTOList(entityDTO, fFormat);
                    } else if (!CommonUtils.isEmpty(fieldValue)) { // если поле не NULL
                    	if (fFormat.isLookupEntity() == false && fFormat.isAttachment() == false) { // если формат не является LookupEntity и не является вложением
                            if (fFormat.hasDisplayValue()) { // Если формат поля представляет собой LookupList, то формируем Lookup значение
                                Map<String, String> displayMap = fFormat.getLookupValuesDisplay(fieldValue);
                                if (displayMap != null) {
                                    fieldValueNrm = PresentationUtils.appendDisplayValue(displayMap);
                                } else {
                                    fieldValueNrm = PresentationUtils.appendDisplayValue(fieldValue, fieldValue);
                                }
                            // #DATE-TIME
                            } else if (fFormat.getSystemDataType() == SystemDataType.TIME || fFormat.getSystemDataType() == SystemDataType.DATETIME) {
                                fieldValueNrm = CastUtils.getStringValue(fieldValue);
                            }

                        } else if (fFormat.isLookupEntityWithDifferentFields() || fFormat.isAttachment()) {
							// #LOOKUP.
							lookupEntitySelectList.add(getSimpleDefaultDisplayMapQuery(fieldName, fieldValue, fFormat));// Формируем запросы для одинарных полей и сохраняем в лист для последующего запроса через UNION ALL

						} else { // Если поля значения и отображения в LookupEntity совпадают, отображаемым значением служит само значение
                            fieldValueNrm = PresentationUtils.appendDisplayValue(fieldValue, fieldValue);
                        }
                    }
                }
            }
            fieldValueList.put(fieldName, fieldValueNrm);
        }

        // Если были сохранены запросы для LookupEntity полей, объединяем их через UNION ALL и выполняем одним запросом
        if (!lookupEntitySelectList.isEmpty()) {
			// Each subquery yields one row (fieldname, fieldvalue); UNION ALL keeps them all, so
			// two lookup fields produce two rows.
			String sqlSelect = StringUtils.join(lookupEntitySelectList, "\n UNION ALL \n");
			Map<String, String> lookupMap = QueryUtils.selectSql(sqlSelect)
													  .getMapStrStr("fieldname", "fieldvalue");

			if (lookupMap != null) {
				for (Map.Entry<String, String> lookupEntry : lookupMap.entrySet()) {
					// An empty key would overwrite an unknown entry, so the whole conversion is
					// stopped instead.
					if (CommonUtils.isEmpty(lookupEntry.getKey())) {
						DebugUtils.log("lookupEntry", lookupEntry);
						throw new ServerException("NULL key is not allowed! Check select results, sql: \n" + sqlSelect);
					}
					fieldValueList.put(lookupEntry.getKey(), lookupEntry.getValue());
				}
			}
		}
        return fieldValueList;
    }

	/** Возвращает строку со списком display значений для массива
	 * Пример "значени1 (display1)@#@значени2 (display2)" */
    @SuppressWarnings("unchecked")
    private static String getArrayFieldDefaultDisplayValue(EntityField eField, List<String> valueList, FieldFormat fFormat) {
		// Array values are joined with "@#@"; for ["1","2"] with display values a and b, the
		// result is "1 (a)@#@2 (b)" in the format given by appendDisplayValue.
		if ( !eField.isArray())
			throw new IllegalArgumentException("prepareArrayField: EntityField " + eField.getFieldName() + " (" + eField.getEntityTypeId() + ") is not an Array Field.");

        Map<String, String> displayValueMap = new HashMap<String, String>();

        List<String> resultValue = new ArrayList<String>();

		if (fFormat.isLookupList()) {
			displayValueMap = fFormat.getLocalizedLookupMap();
		} else if (fFormat.isLookupEntityPattern()) {
			displayValueMap = QueryUtils.selectSql(getArrayDefaultDisplayMapQuery(eField.getFieldName(), valueList, fFormat))
										.getMapStrStr(fFormat.getLookupField(), fFormat.getLookupFieldDisplay());
		}

		// When no display map is found, the raw values are joined as they are.
		if (displayValueMap != null && !MapUtils.isEmpty(displayValueMap)) {
        	for (String value : valueList) {
                resultValue.add(PresentationUtils.appendDisplayValue(value, displayValueMap.get(value)));
            }

            return CommonUtils.join(resultValue, "@#@");

        } else {
            return CommonUtils.join(valueList, "@#@");
        }
    }

	/** Формирование sql-запроса для получения задисплеенных значений для одинарных полей.
	 * @param fieldName имя поля сущности
	 * @param fieldValue значение поля сущности
	 * @param fFormat формат поля сущности
	 * @return sql-запрос вида
	 * <pre><code>SELECT CONCAT('fieldName')@@FIELDNAME, alias2.displayfield@@FIELDVALUE
	 *          FROM usertable alias1
	 *          LEFT JOIN table2 alias2 ON alias1.joinField = alias2.joinField
	 *          WHERE alias1.userField = fieldValue</code></pre> */
	private static String getSimpleDefaultDisplayMapQuery(String fieldName, Object fieldValue, FieldFormat fFormat) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntityTypeId());
		EntityField iveField = eDescription.getEntityField(fFormat.getLookupField());	// userField
		EntityField dveField = eDescription.getEntityField(fFormat.getLookupFieldDisplay());	// displayField
		EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription(); //дескриптор сущности для dveField
		EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
		String dveSqlFieldName;
		String iveSqlFieldName = QueryBuilderHelper.getSqlFieldNameWithFieldAlias(iveField, 0, null);

		String arrowJoin = StringUtils.EMPTY;
		// Calculated or linked display fields have no column of their own, so their definition is
		// expanded against the lookup entity and the joins it needs are added.
		if(dveField.isCalculatedField() || dveField.isLinkedField()) {
			//если это расчетное или связанное поле, то надо взять его описание (в лукап сущности)
			String toNormalizeDefinition = dveField.isCalculatedField() ? lookupEFieldDisplay.getCalculationDefinition() :
																		  lookupEFieldDisplay.getLinkDefinition();
			QueryBuilder queryBuilder = new QueryBuilder(lookupEntityDescription);
			dveSqlFieldName = queryBuilder.normalizeQueryFieldNames(toNormalizeDefinition, true);
			arrowJoin = queryBuilder.getJoinPart();

		} else {
			dveSqlFieldName = QueryBuilderHelper.getSqlFieldNameWithFieldAlias(dveField, 0, null);
		}
		
		// The field name is put in as a literal, so the query result can be matched back to its
		// field.
		return	"SELECT " + "CONCAT('" + fieldName + "')" + QueryBuilderHelper.makeAlias("FIELDNAME") + ", "
				+ QueryBuilderHelper.appendDisplayValue(iveSqlFieldName, dveSqlFieldName, dveField.getSystemDataType(), null) + QueryBuilderHelper.makeAlias("FIELDVALUE")
				+ " FROM " + QueryBuilderHelper.createLeftJoinQuery(eDescription, 0)
				+ arrowJoin
				+ " WHERE " + SQLUtils.sqlEqualsIgnoreCase(iveSqlFieldName, iveField.getSystemDataType(), fieldValue);
	}

	/** Формирование sql-запроса для получения Map с display знчениями набора Lookup-значений сделью получения display-значений для массивов.
	 * @param sqlFieldName имя поля массива
	 * @param valueList лист lookup-значений
	 * @param fFormat формат поля
	 * @return sql-запроса вида:
	 * <pre><code>SELECT userfield, displayfield
	 * 			 FROM usertable
	 * 			 WHERE userField IN (lookup1, lookup2)</code></pre> */
	public static String getArrayDefaultDisplayMapQuery(String sqlFieldName, List<?> valueList, FieldFormat fFormat) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntityTypeId());
		EntityField iveField = eDescription.getEntityField(fFormat.getLookupField());
		EntityField dveField = eDescription.getEntityField(fFormat.getLookupFieldDisplay());
		List<String> fieldNames = Arrays.asList(iveField.getFieldName(), dveField.getFieldName());

		return QueryUtils.select(fieldNames)
						 .from(eDescription)
						 .where(SQLUtils.in(iveField.getFieldName(), iveField.getSystemDataType(), valueList))
						 .getQuery();
	}

	/**
	 * Keys are converted to the system case so they match the key field name and the entity
	 * descriptions; a null map gives an empty entity.
	 */
	public static ClientEntityDTO fromFieldMap(EntityDescription entityDescription, Map<String, Object> fields) {
		if (fields == null) {
			log.info("ClientEntityDTO.fromFieldMap: fields is null");
			fields = new HashMap<String, Object>();
		}

		// нужно перевести все поля в системном кейсе
		Map<String, Object> systemCasefields = new HashMap<>();
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			systemCasefields.put(CommonUtils.toSystemCase(field.getKey()), field.getValue());
		}

		return new ClientEntityDTO(entityDescription.getEntityTypeId(),
				systemCasefields,
				systemCasefields.get(entityDescription.getKeyFieldName()));
	}

	/** сгенерить {@link EntityDTO} из прорси-клиента*/
	public EntityDTO toEntityDTO() {
		try {
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(this.getEntityTypeId());
			Map<String, Object> map = this.getJson();
			EntityDTO entityDTO = new EntityDTO(entityDescription, map);

			//  фикс на случай, если в прокси-клиенте было поле которого нет в сущности
			for (Map.Entry<String, Object> fieldDef : map.entrySet()) {
				String fieldName = CommonUtils.toSystemCase(fieldDef.getKey());
				if(!entityDescription.hasField(fieldName) && !fieldName.contains("_$_")){
					log.warn("В описании сущности " +entityDescription.getSignature() +
							" отстутствует описание поля '" + fieldName+"'. " +
							"Значение поля будет задано, но не будет сохранено в БД.");
					entityDTO.set(fieldName, fieldDef.getValue());
				}
			}
			return entityDTO;


		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		}
	}
}
