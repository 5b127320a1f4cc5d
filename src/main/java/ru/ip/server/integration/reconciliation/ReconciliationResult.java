/*
 * Carries the outcome of one reconciliation lookup: a status code, the matched record and the
 * merge strategy to apply to it.
 */
package ru.ip.server.integration.reconciliation;

import ru.ip.server.entity.EntityDTO;

public class ReconciliationResult {
	private ReconciliationResultCode resultCode;
	private EntityDTO entity;
	private MergeType mergeType;
	
	/**
	 * The default is not found, no entity and DO_NOTHING. Lookups change the entity and strategy
	 * only when exactly one record is found.
	 */
	public ReconciliationResult () { 
		resultCode = ReconciliationResultCode.RECORD_NOT_FOUND;
		entity = null;
		mergeType = MergeType.DO_NOTHING;
	}

	public ReconciliationResult (ReconciliationResultCode resultCode, EntityDTO entity, MergeType mergeType) {
		this.resultCode = resultCode;
		this.mergeType = mergeType;
		this.entity = entity;
	}

	public ReconciliationResultCode getResultCode() {
		return resultCode;
	}

	public void setResultCode(ReconciliationResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public EntityDTO getEntity() {
		return entity;
	}

	public void setEntity(EntityDTO entity) {
		this.entity = entity;
	}

	public MergeType getMergeType() {
		return mergeType;
	}

	public void setMergeType(MergeType mergeType) {
		this.mergeType = mergeType;
	}

	@Override
	public String toString() {
		return "ReconciliationResult [resultCode=" + resultCode + ", mergeType=" + mergeType + ", entity=" + entity	+ "]";
	}
	
}
