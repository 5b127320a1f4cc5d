/*
 * Finds an existing record that matches incoming data for one entity type, decides how to merge
 * into it, and rewrites single field values through scripted rules. The constructor loads the
 * active entity rules and the per-field rules once, and reuses them for the life of the instance.
 * reconcileEntity tries each rule whose ifCondition holds and stops at the first one that finds
 * exactly one record. QUERY rules use a resolved where clause and FIELD rules use equality on a
 * configured field. mergeResult then gives the found record, the incoming record and the rule's
 * MergeType to MergeEngine. reconcileFieldValue applies the first field rule whose condition
 * holds.
 */
package ru.ip.server.integration.reconciliation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class ReconciliationEngine {

	private static final Log log = Log.getLogger(ReconciliationEngine.class.getName());

	private Integer entityTypeId;
	/**
	 * Active entity rules for this type, ordered by sortOrder and loaded in setContents.
	 */
	private List<EntityDTO> entityReconciliationRules;
	/**
	 * Field rules grouped under lower-cased field names. Lookups lower-case their argument so that
	 * the keys match.
	 */
	private final Map<String, List<EntityDTO>> fieldReconciliationRules = new HashMap<>();

	public ReconciliationEngine(Integer entityTypeId) {
		setContents(entityTypeId);
	}
	
	public List<EntityDTO> getEntityReconciliationRules() {
		return entityReconciliationRules;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public Map<String, List<EntityDTO>> getFieldReconciliationRules() {
		return fieldReconciliationRules;
	}	

	public Boolean hasFieldReconciliation(String fieldName) {
		fieldName = CommonUtils.toLowerCase(fieldName);
		return fieldReconciliationRules.containsKey(fieldName);
	}
	
	/**
	 * A null result returns the incoming entity unchanged. Otherwise the result should be
	 * RECORD_FOUND, because other results carry a null entity, which mergeEntity rejects.
	 */
	public EntityDTO mergeResult(ReconciliationResult rResult, EntityDTO entityToLoad) {
		if (rResult == null) return entityToLoad;
		
    	EntityDTO currentEntity = rResult.getEntity();
		return MergeEngine.mergeEntity(currentEntity, entityToLoad, rResult.getMergeType());		
	}

	// поиск по правилам реконсилиации для сущности
	public ReconciliationResult reconcileEntity(EntityDTO entity) {
		// Every call needs at least one active entity rule for this type.
		if (CommonUtils.isEmpty(entityReconciliationRules)) throw new IllegalArgumentException("Для таблицы "+entityTypeId+" не найдено ни одного правила реконсилиации.");
				
		ReconciliationResult rResult = new ReconciliationResult();
		// This separates "no rule's condition matched" from "rules ran but found nothing".
		boolean atLeastOneRuleProcessed = false;
		for (EntityDTO reconciliationRule : entityReconciliationRules) {
			String ifCondition = reconciliationRule.getAsString("ifCondition");
			if (JavaInterpreter.evalCondition(ifCondition, new ServerDTO(entity)) ) {
				atLeastOneRuleProcessed = true;
				// The rule type string matches case-insensitively, and an unknown type throws.
				ReconciliationType reconciliationType = ReconciliationType.fromString(reconciliationRule.getAsString("reconciliationType"));
				if (reconciliationType == ReconciliationType.QUERY) {
					rResult = reconcileEntityByQuery(reconciliationRule, entity);
				} else if (reconciliationType == ReconciliationType.FIELD) {
					// A FIELD rule looks up the incoming entity's value in the field named by
					// RECONCILIATIONFIELDNAME.
					rResult = reconcileEntityByValue(reconciliationRule, entity.get(reconciliationRule.getAsString("RECONCILIATIONFIELDNAME")));
				}
				
				// Otherwise rResult keeps the outcome of the last rule that ran. For example, rule
				// 1 MULTIPLE_RECORDS_FOUND then rule 2 RECORD_NOT_FOUND returns RECORD_NOT_FOUND.
				if ( rResult.getResultCode() == ReconciliationResultCode.RECORD_FOUND) return rResult;
			}
		}
		
		if (!atLeastOneRuleProcessed) {
			rResult.setResultCode(ReconciliationResultCode.RECONCILIATION_RULE_NOT_FOUND); 
		}
		
		return rResult;
	}	

	// поиск по правилам реконсилиации для сущности по справочному значению поля. 
	// Если правило по полю для таблицы не найдено возвращается пустой объект
	public ReconciliationResult reconcileEntityByField(Object fieldValue) {
		
		ReconciliationResult rResult = new ReconciliationResult();
		// The rules are queried again on every call instead of using the cached list, and only
		// FIELD rules with a field name are kept. With no rules, the default RECORD_NOT_FOUND
		// result is returned.
		List<EntityDTO> reconciliationRuleList = QueryUtils.select().from(EntityNameConstants.ENTITYRECONSILIATION).
			where("isActive=1 and entityTypeId="+entityTypeId+" and "+
				"RECONCILIATIONTYPE='"+ReconciliationType.FIELD.getName()+"' and "+
				"RECONCILIATIONFIELDNAME is not NULL"
			).orderBy("sortOrder").getRecordList();

			for (EntityDTO reconciliationRule : reconciliationRuleList) {
				rResult =  reconcileEntityByValue(reconciliationRule, fieldValue);
				if (rResult.getResultCode() == ReconciliationResultCode.RECORD_FOUND) return rResult;
			}
		
		return rResult;
	}	
	
	// поиск по правилам реконсилиации для сущности "по запросу" 
	private ReconciliationResult reconcileEntityByQuery(EntityDTO reconciliationRule, EntityDTO entity) {
		ReconciliationResult rResult = new ReconciliationResult();		
    
		// Variables in the rule's query are resolved from the entity, and the result is used as a
		// where clause on this entity type.
		String whereQuery = JavaInterpreter.resolveQueryVars(reconciliationRule.getAsString("reconciliationQuery"), entity);
		
		Integer rRecordCount;
		try {
			rRecordCount =  QueryUtils.getCount(entityTypeId, whereQuery);
		} catch (Exception e) { 
			// Any failure of the count becomes a ServerException that names the query and the rule
			// key.
			throw new ServerException("Не удалось выполнить запрос реконсилиации '"+whereQuery+"' для правила реконсилиации "+reconciliationRule.getKeyValue()+": "+ExceptionUtils.getCauseMessage(e));
		}		

		MergeType mType;		
		// The strategy is worked out before the count, so the missing-strategy warning is logged
		// and added to context messages even when nothing matches.
		Integer mergeStrategyCode =  reconciliationRule.getAsInteger("mergeStrategyCode");
		if (!CommonUtils.isEmpty(mergeStrategyCode)) {
			mType = MergeType.fromInteger(mergeStrategyCode);
		} else {
			String message = "Для правила реконсилиации "+reconciliationRule.getKeyValue()+" не определена стратегия реконсилиации. Используется стратегия по умолчанию '"+(MergeType.OVERWRITE)+"'";
			log.warn(message);
			ContextUtils.addMessage(message, MessageType.WARNING);
			mType = MergeType.OVERWRITE;
		}

		if (rRecordCount == 0) {
			rResult.setResultCode(ReconciliationResultCode.RECORD_NOT_FOUND);
		} else if (rRecordCount == 1) {			    
			EntityDTO sEntity = QueryUtils.getRecord(entityTypeId, whereQuery);				
			if (sEntity != null && !sEntity.isEmpty()) {
				rResult.setResultCode(ReconciliationResultCode.RECORD_FOUND);
				rResult.setEntity(sEntity);
				rResult.setMergeType(mType);
				return rResult;
			}								
		} else {
			// An ambiguous match carries no entity, so it cannot be merged.
			rResult.setResultCode(ReconciliationResultCode.MULTIPLE_RECORDS_FOUND);
		} 
		
		return rResult;
	}

	// поиск по правилам реконсилиации для сущности по значению справочного поля
	private ReconciliationResult reconcileEntityByValue(EntityDTO reconciliationRule, Object fieldValue) {
		ReconciliationResult rResult = new ReconciliationResult();		
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		
		// The field is resolved through the cached description, and SQLUtils.equal turns it and
		// the value into the condition that is counted and fetched.
		EntityField eField = eDescription.getEntityField(reconciliationRule.getAsString("RECONCILIATIONFIELDNAME"));
		String whereQuery = SQLUtils.equal(eField, fieldValue);
		Integer rRecordCount =  QueryUtils.getCount(entityTypeId, whereQuery );
		
		if (rRecordCount == 0) {
			rResult.setResultCode(ReconciliationResultCode.RECORD_NOT_FOUND);
		} else if (rRecordCount == 1) {			    
			EntityDTO sEntity = QueryUtils.getRecord(entityTypeId, whereQuery);				
			if (sEntity != null && !sEntity.isEmpty()) {
				rResult.setResultCode(ReconciliationResultCode.RECORD_FOUND);
				rResult.setEntity(sEntity);
				Integer mergeStrategyCode = reconciliationRule.getAsInteger("mergeStrategyCode");
				// Unlike the query path, a missing strategy falls back to OVERWRITE here without a
				// warning.
				rResult.setMergeType(CommonUtils.isEmpty(mergeStrategyCode) ? MergeType.OVERWRITE : MergeType.fromInteger(mergeStrategyCode));
				return rResult;
			}								
		} else {
			rResult.setResultCode(ReconciliationResultCode.MULTIPLE_RECORDS_FOUND);
		} 
		
		return rResult;
	}
	
	public Object reconcileFieldValue(String fieldName, Object fieldValue, EntityDTO inputLineDTO) {
		// A null value, a null name or a field with no rules returns the value unchanged.
		if (fieldValue == null || fieldName == null) return fieldValue;
		fieldName = CommonUtils.toLowerCase(fieldName);
		
		List<EntityDTO> reconciliationFieldList = fieldReconciliationRules.get(fieldName);
			
		if (reconciliationFieldList == null || reconciliationFieldList.isEmpty()) return fieldValue;
		
		// Rules run in sortOrder. The first rule whose ifCondition holds runs its goScript with
		// fieldValue and inputLine, and its resultValue variable is returned.
		for (EntityDTO fRec : reconciliationFieldList) {
			ServerDTO serverDTO = new ServerDTO();
			serverDTO.set("fieldValue", fieldValue);
			serverDTO.set("inputLine", inputLineDTO);
			if (JavaInterpreter.evalCondition(fRec.getAsString("ifCondition"), serverDTO)) {
				return JavaInterpreter.evalBase(fRec.getAsString("goScript"), serverDTO,"resultValue");
			}
		}
			
		return fieldValue;
	}	


	private void setContents (Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
		// isActive=1 limits loading to active rules, and sortOrder ASC fixes the order in which
		// reconcileEntity tries them.
		entityReconciliationRules = QueryUtils.select().from(EntityNameConstants.ENTITYRECONSILIATION).
		where("isActive=1 and entityTypeId="+(this.entityTypeId)).orderBy("sortOrder ASC" ).getRecordList();
				
		// составление хэшмапа правил по полям
		List<String> fieldNames = QueryUtils.selectSql("select distinct(FIELD_NAME) from ipfieldreconcliaction where IS_ACTIVE=1 and ENTITY_TYPE_ID="
					+ entityTypeId
				).getStringList();
				 
		for (String fieldName : fieldNames) {
			List<EntityDTO> recList =  QueryUtils.select().from(EntityNameConstants.FIELDRECONSILIATION).
			where("isActive=true and entityTypeId="+(this.entityTypeId)+
					" and FIELDNAME='"+fieldName+"'" ).orderBy("sortOrder").getRecordList();

			fieldReconciliationRules.put(CommonUtils.toLowerCase(fieldName), recList); 
		}
	}



	
}
