/*
 * Merges an existing record with an incoming record of the same entity type and returns a new
 * EntityDTO. The input checks run first, then the MergeType chooses the rule. DO_NOTHING copies
 * the base record. OVERWRITE takes the incoming fields but keeps the base key and restores audit
 * and system fields from the base. SET_IF_NULL starts from the base and offers incoming values for
 * stored fields through setIfEmpty. KEEP_NOT_NULL lays every non-empty incoming value over the
 * base. Field metadata comes from the cached description of the entity type.
 */
package ru.ip.server.integration.reconciliation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.EntityFieldSystemLogic;
import ru.ip.server.utils.CommonUtils;

public class MergeEngine {
	
	/**
	 * The constructor throws even when reached by reflection, so the class stays a holder of
	 * static members only.
	 */
	private MergeEngine() {
		throw new IllegalStateException("MergeEngine");
	}

	/**
	 * OVERWRITE copies these fields back from the base record, so incoming data cannot change
	 * creation and update audit values or the short name.
	 */
	private static final List<String> IMMUTABLE_SYSTEM_FIELDS = Arrays.asList( 
			FieldNameConstants.CREATED_BY_ID, FieldNameConstants.CREATED_TIME, 
			FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.UPDATED_TIME,
			FieldNameConstants.SHORT_NAME 
			);
	
	public static EntityDTO mergeEntity(EntityDTO baseRecord, EntityDTO newRecord, MergeType mergeType) {
		if (baseRecord == null)
			throw new IllegalArgumentException("mergeEntity: destination is NULL");

		if (newRecord == null)
			throw new IllegalArgumentException("mergeEntity: source is NULL");

		// Both records must share one entity type, because the merged record is built from that
		// type's single description.
		if (!CommonUtils.isSame(baseRecord.getEntityTypeId(), newRecord.getEntityTypeId()))
			throw new IllegalArgumentException(("mergeEntity: tableNames are different! dest: "+baseRecord.getEntityTypeId())+", source: "+newRecord.getEntityTypeId()); 
		
		// A missing strategy is treated as OVERWRITE.
		if (mergeType == null) 
			mergeType = MergeType.OVERWRITE;
		
		// This returns before the entity description is loaded, and the result holds only the base
		// record's fields.
		if (mergeType == MergeType.DO_NOTHING)  
			return new EntityDTO(baseRecord.getEntityTypeId(), baseRecord.getFieldList());
			
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(baseRecord.getEntityTypeId());

		if (mergeType == MergeType.OVERWRITE) {
			// The merge starts from the incoming field list, then takes the base key name and id,
			// so the result still points at the existing record even when the incoming id differs
			// or is absent.
			EntityDTO mergedRecord = new EntityDTO(eDescription, newRecord.getFieldList());	
			mergedRecord.set(baseRecord.getKeyName(), baseRecord.getId());
			// This runs after the key is set and replaces the incoming values of the immutable
			// fields with the base values.
			processPostMergeLogic(mergedRecord, baseRecord);
			return mergedRecord;
			
		} else if (mergeType == MergeType.SET_IF_NULL) {
			EntityDTO mergedRecord = new EntityDTO(eDescription, baseRecord.getFieldList());	
			String keyFieldName = eDescription.getKeyFieldName();			
			
			// Virtual, linked and calculated fields are skipped, so only stored fields are offered
			// from the incoming record.
			eDescription.getEntityFields().stream().               
				filter( (eField) -> {return !eField.isVirtual() && !eField.isLinkedField() && !eField.isCalculatedField();} ).
				forEach((eField)-> {
					mergedRecord.setIfEmpty(eField.getFieldName(),newRecord.get(eField.getFieldName()));
				});			
			// The key is set again after the loop, so the loop cannot replace the base id.
			mergedRecord.set(keyFieldName,baseRecord.getId());
			
			return mergedRecord;
			
		} else if (mergeType == MergeType.KEEP_NOT_NULL) {
			EntityDTO mergedRecord = new EntityDTO(eDescription, baseRecord.getFieldList());	
			// Every incoming key is checked, not just described fields. For example, base
			// {name:"B", code:"X"} and incoming {name:"", code:"Y"} give {name:"B", code:"Y"}. No
			// post-merge restore runs here.
			newRecord.getFieldList().forEach( (f, v)->{ if (!CommonUtils.isEmpty(v)) mergedRecord.set(f, v); } );
			return mergedRecord;
			
		} 
	
		// This is reached only by a constant that none of the branches above handle.
		throw new IllegalArgumentException("mergeEntity: UNKNOWN MERGE TYPE '"+mergeType+"'");
	}

	/**
	 * Destination is the merged record and source is the base record. Each immutable field name is
	 * copied from source over whatever came with the incoming data.
	 */
	private static void processPostMergeLogic(EntityDTO destination, EntityDTO source) {
		List<String> keepFieldNames = getImmutableFields(destination.getTableName());
		if (!CommonUtils.isEmpty(keepFieldNames)) {
			keepFieldNames.forEach(f-> destination.set(f, source.get(f)));
		}
	}

	private static List<String> getImmutableFields(String tableName) {
		// copy immutable fields set
		List<String> immutableFieldNames = new ArrayList<>(IMMUTABLE_SYSTEM_FIELDS);
		
		// Only the ENTITYFIELD table, matched case-insensitively, gets the extra immutable fields.
		if ("ENTITYFIELD".equalsIgnoreCase(tableName))
			immutableFieldNames.addAll(EntityFieldSystemLogic.IMMUTABLE_FIELDS);
		
		// Names pass through CommonUtils.toSystemCase before they are used as keys for get and
		// set.
		return immutableFieldNames.stream().map(CommonUtils::toSystemCase).collect(Collectors.toList());
	}
	
}
