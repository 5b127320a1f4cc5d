/*
 * Validates display list grouping records on insert and update through one beforeSave. It finds
 * the display, copies its workspace id, checks the grouping field against the display's entity
 * type, and resolves and stores the data type of the order-by field. For a VALUES ordering it also
 * checks each listed value against that type. Any failure throws ValidationException and stops the
 * save.
 */
package ru.ip.server.logic.system;

import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayListGrouping;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "sys_displaylistgrouping")
public class DisplayListGroupingSystemLogic implements SystemLogicInterface {

	public static final String DISPLAY_ID = "displayId";
	public static final String FIELD_NAME = "fieldName";
	public static final String ORDER_BY_FIELD = "orderByField";
	public static final String ORDER_DIRECTION = "orderDirection";
	public static final String ORDER_BY_FIELD_TYPE = "orderByFieldType";
	public static final String ORDER_BY_VALUES = "orderByValues";

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		beforeSave(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {

	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		beforeSave(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

	}

	void beforeSave(EntityDTO entityDTO) {
		Integer displayId = entityDTO.getAsInteger(DISPLAY_ID);
		String fieldName = entityDTO.getAsString(FIELD_NAME);
		String orderByFieldDefinition = entityDTO.getAsString(ORDER_BY_FIELD);

		EntityDTO displayDTO = QueryUtils.getRecordById("Display", displayId);
		if (CommonUtils.isEmpty(displayDTO)) {
			throw new ValidationException("Display with id=" + displayId + " not found");
		}
		entityDTO.set(FieldNameConstants.WORKSPACE_ID, displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));

		// The entity type comes from the display, not from the record, so fieldName and
		// orderByField are both checked against the display's entity type.
		Integer entityTypeId = displayDTO.getAsInteger("entityTypeId");
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		EntityField entityField = entityDescription.getEntityField(fieldName);
		if (entityField == null) {
			throw new ValidationException(
				String.format("Field %s not found in entitytype %s", fieldName, entityTypeId));
		}

		SystemDataType fieldType = null;

		// A linked field definition takes its type from the linked field format; a plain name must
		// be a field of the entity type itself.
		if (EntityTypeUtils.isLinkedFieldDefinition(orderByFieldDefinition)) {
			Integer linkedFieldFormatId = EntityTypeUtils.getLinkedFieldFormatId(entityTypeId, orderByFieldDefinition);
			FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(linkedFieldFormatId);
			fieldType = fieldFormat.getSystemDataType();
		} else {
			EntityField orderByEntityField = entityDescription.getEntityField(orderByFieldDefinition);
			if (orderByEntityField == null) {
				throw new ValidationException(
					String.format("Field %s not found in entitytype %s", orderByFieldDefinition, entityTypeId));
			}
			fieldType = orderByEntityField.getSystemDataType();
		}

		// Only a known type other than TEXT and VIRTUAL can be used for ordering; the accepted
		// type's data type is stored in orderByFieldType.
		if (fieldType == null || SystemDataType.TEXT.equals(fieldType) || SystemDataType.VIRTUAL.equals(fieldType)) {
			throw new ValidationException(String.format("Unsupported field type %s for order by field %s",
				fieldType, orderByFieldDefinition));
		}

		entityDTO.set(ORDER_BY_FIELD_TYPE, fieldType.getDataType());

		// Any other direction, or one that resolves to no OrderType, skips the value check.
		DisplayListGrouping.OrderType orderType =
			CommonUtils.searchEnumItemByName(DisplayListGrouping.OrderType.class, entityDTO.getAsString(ORDER_DIRECTION));
		if (DisplayListGrouping.OrderType.VALUES.equals(orderType)) {
			String orderByValues = entityDTO.getAsString(ORDER_BY_VALUES);
			if (CommonUtils.isEmpty(orderByValues)) {
				throw new ValidationException("Please provide orderByValues field");
			}
			// Each listed value must pass CastUtils.isType for the order-by type; the first value
			// that fails stops the save and is named in the message.
			List<String> values = CastUtils.getStringArray(orderByValues);
			for (String value : values) {
				if (!CastUtils.isType(value, fieldType)) {
					throw new ValidationException(String.format("Invalid value %s for type %s", value, fieldType));
				}
			}
		}
	}
}
