/*
 * Writes entities of one EntityDescription through Hibernate sessions of its workspace. The list
 * methods set system fields (insert and update only), check the current user's module and basic
 * access, open sessions, run the per-entity work in one transaction per session, commit or roll
 * back, and close sessions in finally. A record is stored as a main batch 0 mapping plus extra
 * batch mappings keyed by the primary key, and array attributes go one row per element through the
 * system session. The session fields are instance state reassigned by openSessions on each call.
 */
package ru.ip.server.database;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLExceptionUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class EntityWriteService {

	/**
	 * Supplies the table name, batch mappings, key field and array fields used by every write.
	 */
	EntityDescription entityDescription;
	Session wsSession;
	/**
	 * Stays null unless the workspace is the system one or array fields exist.
	 */
	Session sysSession = null;
	boolean isSeparateSessions = false;

	public EntityWriteService(EntityDescription entityDescription) {
		this.entityDescription = entityDescription;
	}

	private void openSessions() {
		this.wsSession = HibernateUtil.getSessionFactory(entityDescription.getWorkspaceId()).openSession();
		// In the system workspace one session serves both roles, so no second transaction is
		// started.
		if (CommonUtils.isSame(Constants.SYSTEM_WORKSPACE_ID, entityDescription.getWorkspaceId())) {
			this.sysSession = this.wsSession;
		} else if (!CommonUtils.isEmpty(entityDescription.getArrayFieldList())){
			this.sysSession = HibernateUtil.getSessionFactory(Constants.SYSTEM_WORKSPACE_ID).openSession();
			this.isSeparateSessions = true;
		}
	}

	/**
	 * Closes the workspace session and the system session, which may be the same object or null.
	 */
	private void closeSessions() {
		HibernateUtil.closeSession(wsSession);
		HibernateUtil.closeSession(sysSession);
	}

	public void insertRecord(EntityDTO entityDTO) {
		// A one-element list reuses the transactional batch path for a single entity.
		insertRecords(Stream.of(entityDTO).collect(Collectors.toList()));
	}

	public void insertRecords(List<EntityDTO> entityList) {
		// установить системные поля
		setSystemFields(entityList);
		// проверка доступа
		WorkspaceAccess.validateCurrentUserModuleAccess(entityDescription.getTableName());
		WorkspaceAccess.validateCurrentUserBasicAccess(entityDescription.getTableName(), entityList);
		openSessions();
		// The workspace transaction is started first; a system transaction follows only for a
		// separate session.
		Transaction wsTransaction = wsSession.beginTransaction();
		Transaction sysTransaction = null;
		if (isSeparateSessions) {
			sysTransaction = sysSession.beginTransaction();
		}
		// Tracks the entity being written so the error can name it.
		int index = 0;
		try {
			for (EntityDTO entityDTO: entityList) {
				insertRecordInTransaction(entityDTO);
				index = incrementIndex(index, entityList.size());
			}
			// The workspace transaction is committed before the system one.
			wsTransaction.commit();
			if (isSeparateSessions && sysTransaction != null) {
				sysTransaction.commit();
			}
		} catch (Exception e) {
			wsTransaction.rollback();
			if (isSeparateSessions && sysTransaction != null) {
				sysTransaction.rollback();
			}
			// On any failure both transactions are rolled back and the error is normalized with
			// the entity at index.
			throw SQLExceptionUtils.normalizeInsertUpdateDeleteException(e, entityList.get(index));
		} finally {
			closeSessions();
		}
	}

	/**
	 * Sets creator fields, saves batch 0, reads the primary key back from the saved map, then
	 * saves the other batches and array values.
	 */
	private void insertRecordInTransaction(EntityDTO entityDTO) {
		// установить системные поля
		entityDTO.set(FieldNameConstants.CREATED_BY_ID, ContextUtils.getCurrentUserId());
		entityDTO.set(FieldNameConstants.CREATED_TIME, CommonUtils.getCurrentTimestamp());
		Map<Integer, List<EntityField>> fieldByBatch = entityDescription.getFieldByBatch();
		// сохраняем в основную таблицу
		List<EntityField> batch0Fields = fieldByBatch.get(0);
		Map<String, Object> batch0Map = entityDTO.toMap(batch0Fields);

		// After save the generated key is read from batch0Map, so later batches and array rows use
		// it.
		wsSession.save(entityDescription.getMapping(0), batch0Map);
		int batchCount = fieldByBatch.size();
		String pkFieldName = entityDescription.getKeyFieldName();
		Integer pkFieldValue = CastUtils.getIntegerValue(batch0Map.get(pkFieldName));
		// The key is copied into the DTO so callers see it after insert.
		entityDTO.set(pkFieldName, pkFieldValue);
		// сохраняем доп батчи (обычно доп поля тут)
		Integer batch = 1;
		// For a fieldByBatch of 3 entries, mappings 1 and 2 are saved, each with its batch number
		// and the key.
		while (batch < batchCount) {
			List<EntityField> batchFields = fieldByBatch.get(batch);
			Map<String, Object> batchMap = entityDTO.toMap(batchFields);
			batchMap.put("batch", batch);
			batchMap.put(pkFieldName, pkFieldValue);
			wsSession.save(entityDescription.getMapping(batch), batchMap);
			batch++;
		}
		// сохраняем атрибуты с массивами
		List<EntityField> arrayFieldList = entityDescription.getArrayFieldList();
		for (EntityField eField: arrayFieldList) {
			Collection<?> fieldValueList = CastUtils.getObjectCollection(entityDTO.get(eField.getFieldName()));
			// Null or empty collections are skipped, so no array rows are written for them.
			if (fieldValueList != null && !fieldValueList.isEmpty()) {
				saveOrUpdateArrayFieldValue(entityDTO.getKeyValue(), eField, fieldValueList);
			}
		}
	}

	public void updateRecord(EntityDTO entityDTO) {
		updateRecords(Stream.of(entityDTO).collect(Collectors.toList()));
	}

	public void updateRecords(List<EntityDTO> entityList) {
		// установить системные поля
		setSystemFields(entityList);
		// проверка доступа
		WorkspaceAccess.validateCurrentUserModuleAccess(entityDescription.getTableName());
		// Same flow as insert, but each entity runs through updateRecordInTransaction.
		WorkspaceAccess.validateCurrentUserBasicAccess(entityDescription.getTableName(), entityList);
		openSessions();
		Transaction wsTransaction = wsSession.beginTransaction();
		Transaction sysTransaction = null;
		if (isSeparateSessions) {
			sysTransaction = sysSession.beginTransaction();
		}
		int index = 0;
		try {
			for (EntityDTO entityDTO: entityList) {
				updateRecordInTransaction(entityDTO);
				index = incrementIndex(index, entityList.size());
			}
			wsTransaction.commit();
			if (isSeparateSessions && sysTransaction != null) {
				sysTransaction.commit();
			}
		} catch (Exception e) {
			wsTransaction.rollback();
			if (isSeparateSessions && sysTransaction != null) {
				sysTransaction.rollback();
			}
			throw SQLExceptionUtils.normalizeInsertUpdateDeleteException(e, entityList.get(index));
		} finally {
			closeSessions();
		}
	}

	public void deleteRecord(EntityDTO entityDTO) {
		deleteRecords(Stream.of(entityDTO).collect(Collectors.toList()));
	}

	/**
	 * Deletes set no system fields; only access checks run before the sessions open.
	 */
	public void deleteRecords(List<EntityDTO> entityList) {
		WorkspaceAccess.validateCurrentUserModuleAccess(entityDescription.getTableName());
		WorkspaceAccess.validateCurrentUserBasicAccess(entityDescription.getTableName(), entityList);
		openSessions();
		Transaction wsTransaction = wsSession.beginTransaction();
		Transaction sysTransaction = null;
		if (isSeparateSessions) {
			sysTransaction = sysSession.beginTransaction();
		}
		int index = 0;
		try {
			for (EntityDTO entityDTO: entityList) {
				deleteRecordInTransaction(entityDTO);
				index = incrementIndex(index, entityList.size());
			}
			wsTransaction.commit();
			if (isSeparateSessions && sysTransaction != null) {
				sysTransaction.commit();
			}
		} catch (Exception e) {
			wsTransaction.rollback();
			if (isSeparateSessions && sysTransaction != null) {
				sysTransaction.rollback();
			}
			throw SQLExceptionUtils.normalizeInsertUpdateDeleteException(e, entityList.get(index));
		} finally {
			closeSessions();
		}
	}

	/**
	 * Deletes the row from the main table by key, then from the attribute table, then all array
	 * values.
	 */
	private void deleteRecordInTransaction(EntityDTO entityDTO) {
		EntityField keyField = entityDescription.getKeyEntityField();
		Object pkFieldValue = entityDTO.getKeyValue();
		// удаляем из основной таблицы
		String deleteFromMainTableCommand = "delete from " + entityDescription.getSqlTableMain() +
				" where " + keyField.getSqlFieldName() + "=:_id_value";
		wsSession.createNativeQuery(deleteFromMainTableCommand).setParameter("_id_value", pkFieldValue).executeUpdate();
		// удаляем из доп таблицы, если она есть
		if (entityDescription.getBatchCount() > 1 && entityDescription.getSqlTableAttr() != null) {
			String deleteFromAttrTableCommand = "delete from " + entityDescription.getSqlTableAttr() +
					" where " + keyField.getSqlFieldName() + "=:_id_value";
			wsSession.createNativeQuery(deleteFromAttrTableCommand).setParameter("_id_value", pkFieldValue).executeUpdate();
		}
		// удаляем все поля с массивами
		deleteArrayFieldValue(entityDTO.getEntityTypeId(), entityDTO.getKeyValue(), entityDescription.getArrayFieldList());
	}

	/**
	 * Sets updater fields and rewrites every batch and array field of an existing record.
	 */
	private void updateRecordInTransaction(EntityDTO entityDTO) {
		// установить системные поля
		entityDTO.set(FieldNameConstants.UPDATED_BY_ID, ContextUtils.getCurrentUserId());
		entityDTO.set(FieldNameConstants.UPDATED_TIME, CommonUtils.getCurrentTimestamp());
		Map<Integer, List<EntityField>> fieldByBatch = entityDescription.getFieldByBatch();
		int batchCount = fieldByBatch.size();
		String pkFieldName = entityDescription.getKeyFieldName();
		Object pkFieldValue = entityDTO.getKeyValue();
		// сохраняем в основную таблицу
		List<EntityField> batch0Fields = fieldByBatch.get(0);
		Map<String, Object> batch0Map = entityDTO.toMap(batch0Fields);

		// Batch 0 uses update, so the main row must exist; extra batches use saveOrUpdate, so a
		// missing attribute row is created.
		wsSession.update(entityDescription.getMapping(0), batch0Map);
		// сохраняем доп батчи (обычно доп поля тут)
		Integer batch = 1;
		while (batch < batchCount) {
			List<EntityField> batchFields = fieldByBatch.get(batch);
			Map<String, Object> batchMap = entityDTO.toMap(batchFields);
			batchMap.put("batch", batch);
			batchMap.put(pkFieldName, pkFieldValue);
			wsSession.saveOrUpdate(entityDescription.getMapping(batch), batchMap);
			batch++;
		}
		// сохраняем атрибуты с массивами
		List<EntityField> arrayFieldList = entityDescription.getArrayFieldList();
		for (EntityField eField: arrayFieldList) {
			Collection<?> fieldValueList = CastUtils.getObjectCollection(entityDTO.get(eField.getFieldName()));
			// Unlike insert, this runs for null or empty values too, so old array rows are deleted
			// and none are added.
			saveOrUpdateArrayFieldValue(entityDTO.getKeyValue(), eField, fieldValueList);
		}
	}

	/**
	 * Replaces all stored values of one array field: deletes the old rows, then saves one row per
	 * non-null element.
	 */
	private void saveOrUpdateArrayFieldValue(Integer entityId, EntityField eField, Collection<?> fieldValueList) {
		// удаляем старые значения
		deleteArrayFieldValue(entityDescription.getEntityTypeId(), entityId, eField);
		// добавляем новые
		if (fieldValueList != null) {
			SystemDataType fSdp = eField.getSystemDataType();
			String arrayMapping = "stringarray0";
			// Integer fields use the integer array mapping with values converted; all other types
			// go to the string mapping.
			if (fSdp == SystemDataType.INTEGER) {
				arrayMapping = "integerarray0";
				fieldValueList = CastUtils.getIntegerArray(fieldValueList);
			}
			for (Object fieldValue: fieldValueList) {
				if (fieldValue != null) {
					// даже если работаем с основным workspace, всё равно используем sysSession
					sysSession.save(arrayMapping, getArrayTableMap(entityDescription.getWorkspaceId(), entityDescription.getEntityTypeId(),
							entityId, eField.getFieldName(), fieldValue));
				}
			}
		}
	}


	private void deleteArrayFieldValue(Integer entityTypeId, Integer entityId, List<EntityField> arrayFieldList) {
		// With no array fields there is nothing to delete, and sysSession may be null in that
		// case.
		if (CommonUtils.isEmpty(arrayFieldList)) {
			return;
		}
		for (EntityField eField: arrayFieldList) {
			deleteArrayFieldValue(entityTypeId, entityId, eField);
		}
	}

	private void deleteArrayFieldValue(Integer entityTypeId, Integer entityId, EntityField eField) {
		// Rows are matched by entity type, entity id and field name in the field's own SQL table.
		String DELETE_SQL = "DELETE FROM " + eField.getSqlTableName() +
				" WHERE ENTITYTYPE_ID=:etypeid and ENTITY_ID=:eid and FIELD_NAME=:fldname";
		NativeQuery deleteSql = sysSession.createNativeQuery(DELETE_SQL);
		// Parameters are given explicit Hibernate types so null ids still bind with an integer
		// type.
		deleteSql.setParameter("etypeid", entityTypeId, IntegerType.INSTANCE);
		deleteSql.setParameter("eid", entityId, IntegerType.INSTANCE);
		deleteSql.setParameter("fldname", eField.getFieldName(), StringType.INSTANCE);
		deleteSql.executeUpdate();
	}

	/**
	 * Builds the dynamic-map row for one array element: its own creator, time, random short name
	 * and active flag, plus the link to the owning entity and field.
	 */
	private Map<String, Object> getArrayTableMap(Integer workspaceId, Integer entityTypeId, Integer entityId,
												 String fieldName, Object fieldValue) {
		Map<String, Object> fieldMap = new HashMap<>();
		fieldMap.put("workspaceid", workspaceId);
		fieldMap.put("createdbyid", ContextUtils.getCurrentUserId());
		fieldMap.put("createdtime", CommonUtils.getCurrentTimestamp());
		fieldMap.put("shortname", CommonUtils.getRandomUUIDAsString());
		fieldMap.put("isactive", true);
		// сами поля
		fieldMap.put("entitytypeid", entityTypeId);
		fieldMap.put("entityid", entityId);
		fieldMap.put("fieldname", fieldName);
		fieldMap.put("fieldvalue", fieldValue);
		return fieldMap;
	}

	/**
	 * Marks each entity active, fills workspace id from the context if empty, and gives an empty
	 * short name a random UUID.
	 */
	private void setSystemFields(List<EntityDTO> entityList) {
		Integer currentWorkspaceId = ContextUtils.getWorkspaceId();
		for (EntityDTO entityDTO: entityList) {
			// управляющее поле
			entityDTO.setActiveField();
			// рабочая область
			entityDTO.setIfEmpty(FieldNameConstants.WORKSPACE_ID, currentWorkspaceId);
			// короткое имя
			if (entityDTO.isFieldEmpty(FieldNameConstants.SHORT_NAME)) {
				entityDTO.set(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
			}
		}
	}

	/**
	 * Advances the index but stops at the last position, so the catch stays within the list; for 3
	 * entities it goes 0 to 1 to 2 and stays 2.
	 */
	private int incrementIndex(int index, int listSize) {
		if (index + 1 != listSize) {
			return index+1;
		}
		return index;
	}

}
