/*
 * Status codes set by ReconciliationEngine lookups.
 */
package ru.ip.server.integration.reconciliation;

public enum ReconciliationResultCode {
	RECORD_NOT_FOUND
	,RECORD_FOUND
	,MULTIPLE_RECORDS_FOUND
	,RECONCILIATION_RULE_NOT_FOUND
}
