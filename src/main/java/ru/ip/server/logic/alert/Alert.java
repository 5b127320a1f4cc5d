package ru.ip.server.logic.alert;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.deamon.job.LogicObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DeamonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Rule object for one alert definition. Matching records get an active ALERTLOG row per alert and
 * entity, and the alert is scheduled as a single daemon job.
 */
public class Alert {
	private static final Log log = Log.getLogger(Alert.class.getName());

	/* Alert Properties */
	private Integer alertId;
	private String displayName;
	private Integer entityTypeId;
	private String firstTimeCalculation;
	private String nextTimeCalculation;
	private String alertCondition;
	private String alertScript;
	private Boolean isActive;
	private String alertLevel;
	private Integer repeatInterval;

	public static final String ALERT_TIME_VAR_NAME = "alertTime";

	/**
	 * Only rows with isactive=1 match, so deactivated logs are never found, updated or counted by
	 * the lookups below.
	 */
	private static final String ENTITY_ALERT_LOG_QUERY = "alertId=:alrtid and entityTypeId=:etid and entityid=:eid and isactive=1";

	public Alert(Integer alertDefId) {
		EntityDTO alertDTO = QueryUtils.getRecordById(
				EntityNameConstants.ALERT, alertDefId);
		setContents(alertDTO);
	}

	/**
	 * Deactivate existing Alert Logs for a given entity record.
	 * 
	 * @param entityTypeId
	 * @param entityId
	 */
	private void deactivateAlertLog(Integer entityTypeId, Integer entityId) {
		Map<String, Object> bindingMap = new HashMap<String, Object>();
		bindingMap.put("alrtid", alertId);
		bindingMap.put("etid", entityTypeId);
		bindingMap.put("eid", entityId);
		// Every active log for this alert and record is cleared, not just the first, in case more
		// than one was inserted.
		List<EntityDTO> alertLogs = QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG).where(ENTITY_ALERT_LOG_QUERY)
				.bind(bindingMap).getRecordList();

		// A null list means nothing to deactivate.
		if (alertLogs == null) {
			return;
		}

		for (EntityDTO alertLog : alertLogs) {
			alertLog.set("ISREQUIREATTENTION", false);
			alertLog.set("isActive", false);
			alertLog.doUpdate();
		}
	}

	/**
	 * Evaluates the condition associated with this Alert and gives boolean
	 * result of evaluation.
	 * 
	 * @param entityDTO
	 * @return
	 */
	public Boolean evalCondition(EntityDTO entityDTO) {
		// Unboxes isActive, so a definition loaded with a null ISACTIVE throws a
		// NullPointerException here.
		if (!isActive)
			return false;

		try {
			return JavaInterpreter.evalCondition(alertCondition, entityDTO, null);
		} catch (Exception e) {
			// Logs the condition and record tag for diagnosis, then rethrows so the caller still
			// sees the failure.
			log.info(getSignature()
					+ " Failed to evaluate Condition '" 
					+ alertCondition
					+ "' for record: " 
					+ EntityDTO.getTag(entityDTO));
			throw e;
		}
	}

	/**
	 * Executes the script code associated with this Alert.
	 * 
	 * @param entityDTO
	 * @param oldEntityDTO
	 */
	public void evalScript(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		try {
			JavaInterpreter.evalScript(alertScript, entityDTO, oldEntityDTO);
		} catch (Exception e) {
			// Same pattern as evalCondition: log the script and record, then rethrow.
			log.info(getSignature()
					+ ": Failed to execute code: '"
					+ alertScript
					+ "' for record: " 
					+ EntityDTO.getTag(entityDTO));
			throw e;
		}
	}

	public String getAlertCondition() {
		return alertCondition;
	}

	public Integer getAlertDefinitionId() {
		return alertId;
	}

	public String getAlertLevel() {
		return alertLevel;
	}

	/**
	 * Looks up the active Alert Log record for the given entity record.
	 * 
	 * @param entityTypeId
	 * @param entityId
	 * @return
	 */
	public EntityDTO getAlertLog(Integer entityTypeId, Integer entityId) {
		Map<String, Object> bindingMap = new HashMap<String, Object>();
		bindingMap.put("alrtid", alertId);
		bindingMap.put("etid", entityTypeId);
		bindingMap.put("eid", entityId);
		// getRecord returns a single row; if duplicates exist, which one comes back depends on
		// QueryUtils.
		EntityDTO alertLog = QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG).where(ENTITY_ALERT_LOG_QUERY)
				.bind(bindingMap).getRecord();

		return alertLog;
	}

	public String getAlertScript() {
		return alertScript;
	}

	/**
	 * Compute the time of an alert for the given record.
	 */
	public Timestamp getAlertTime(String timeCalculation, EntityDTO whRecord) {
		// The expression is evaluated against a ServerDTO wrapper, and its result is read from the
		// variable named by ALERT_TIME_VAR_NAME and cast to a Timestamp.
		ServerDTO serverDTO = new ServerDTO(whRecord);
		return CastUtils.getTimestampValue(JavaInterpreter.evalBase(timeCalculation,
				serverDTO, ALERT_TIME_VAR_NAME));
	}

	public String getDisplayName() {
		return displayName;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public String getFirstTimeCalculation() {
		return firstTimeCalculation;
	}

	public String getNextTimeCalculation() {
		return nextTimeCalculation;
	}

	public Integer getRepeatInterval() {
		return repeatInterval;
	}

	public String getSignature() {
		return "Alert: ID=" + alertId;
	}

	public Boolean hasAlertLog(Integer entityTypeId, Integer entityId) {
		Map<String, Object> bindingMap = new HashMap<String, Object>();
		bindingMap.put("alrtid", alertId);
		bindingMap.put("etid", entityTypeId);
		bindingMap.put("eid", entityId);
		return QueryUtils.select().from(EntityNameConstants.ALERTLOG)
				.where(ENTITY_ALERT_LOG_QUERY).bind(bindingMap).getCount() > 0;
	}

	public Boolean hasAttenedAlertLog(Integer entityTypeId, Integer entityId) {
		Map<String, Object> bindingMap = new HashMap<String, Object>();
		bindingMap.put("alrtid", alertId);
		bindingMap.put("etid", entityTypeId);
		bindingMap.put("eid", entityId);
		// Counts active logs still flagged as requiring attention, meaning the alert fired and
		// nobody has acknowledged it yet.
		return QueryUtils
				.select()
				.from(EntityNameConstants.ALERTLOG)
				.where(ENTITY_ALERT_LOG_QUERY
						+ " AND "
						+ "ISREQUIREATTENTION"
						+ "=1").bind(bindingMap).getCount() > 0;
	}
	
	public Boolean isActive() {
		return isActive;
	}
	
	/**
	 * Log Alert on the record.
	 * 
	 * @param entityTypeId
	 * @param entityId
	 * @param targetAlertTime
	 */
	public void logAlert(Integer entityTypeId, Integer entityId,
			Timestamp targetAlertTime) {
		Map<String, Object> bindingMap = new HashMap<String, Object>();
		bindingMap.put("alrtid", alertId);
		bindingMap.put("etid", entityTypeId);
		bindingMap.put("eid", entityId);
		EntityDTO alertLog = QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG).where(ENTITY_ALERT_LOG_QUERY)
				.bind(bindingMap).getRecord();

		// An existing active log is reused and only re-flagged with the new time, so one record
		// never holds two active logs from this path.
		if (!CommonUtils.isEmpty(alertLog)) {
			alertLog.set("ISREQUIREATTENTION", true);
			alertLog.set("alertTime", targetAlertTime);
			alertLog.doUpdate();
		} else {
			alertLog = new EntityDTO(EntityNameConstants.ALERTLOG);
			alertLog.set("alertId", alertId);
			alertLog.set("entityTypeId", entityTypeId);
			alertLog.set("entityId", entityId);
			alertLog.set("alertTime", targetAlertTime);
			// New logs start active and requiring attention. deactivateAlertLog is what later
			// clears both flags.
			alertLog.set("ISACTIVE", true);
			alertLog.set("ISREQUIREATTENTION", true);
			alertLog.doInsert();
		}
	}

	/**
	 * Execute Alert Script:
	 * - if alert condition is met for given record, log the alert as
	 * requiring attention with the first alert time;
	 * - then execute the script associated with this alert.
	 * 
	 * @param entityDTO
	 */
	public void processAlert(EntityDTO entityDTO) {
		// Inactive alerts neither log nor run their script.
		if (!isActive)
			return;

		if (evalCondition(entityDTO)) {
			// Compute the alert time
			Timestamp targetAlertTime = getAlertTime(firstTimeCalculation,
					entityDTO);
			
			// The log is written before the script runs, so a failing script still leaves the
			// alert logged.
			logAlert(entityDTO.getEntityTypeId(), 
					entityDTO.getKeyValue(), 
					targetAlertTime);

			// Execute associated script.
			JavaInterpreter.evalScript(alertScript, entityDTO, null);
		}
	}
	
	private void removeSchedule(Integer entityTypeId, Integer entityId) {
		DeamonUtils.deleteJob(entityTypeId, entityId, LogicObjectType.ALERT, alertId);
	}

	/**
	 * Schedule the alert if conditions matched:
	 * - evaluate alert conditions before schedule to alert;
	 * - the alert has never occurred for given record: next alert date 
	 * and time come from FIRST TIME CALCULATION; or
	 * - the alert has already occurred and does not require attention: 
	 * next alert date and time come from NEXT TIME CALCULATION.
	 * 
	 * Call DeamonUtils to create, update or delete the schedule entry 
	 * according to the computed alert time.
	 * 
	 * @param entityDTO
	 */
	public void scheduleAlert(EntityDTO entityDTO) {
		if (entityDTO == null) { 
			log.warn(getSignature() + " record is NULL");
			return;
		}

		// Check Alert conditions: if alert conditions not satisfied, skip
		// any scheduling code.
		Boolean evaluatedCondition = evalCondition(entityDTO);
		// evalCondition returns false for inactive alerts, so those take the else branch and lose
		// their logs and jobs.
		if (evaluatedCondition == true) {
			// Calculate alert time for the condition specified.
			Timestamp firstAlertTime = getAlertTime(
					firstTimeCalculation, 
					entityDTO);
			
			EntityDTO alertLog = getAlertLog(
					entityDTO.getEntityTypeId(), 
					entityDTO.getKeyValue());
			
			boolean hasAlertLog = false;
			Boolean logRequiresAttention = false;
			// Only an active log counts. A record whose logs were deactivated is treated as never
			// alerted and uses the first-time calculation again.
			if (!CommonUtils.isEmpty(alertLog)) {
				hasAlertLog = true;
				logRequiresAttention = alertLog.getAsBooleanNullSub("ISREQUIREATTENTION", false);
			} 
			
			// This flag holds ISREQUIREATTENTION. An unacknowledged occurrence
			// blocks any rescheduling until it is cleared.
			if (logRequiresAttention)
				// This alert occurrence requires attention, skip any further scheduling.
				return;
			
			Timestamp alertTime = firstAlertTime;
			
			// After an acknowledged occurrence, the time comes from NEXTTIMECALCULATION. With none
			// configured, the alert fires only once.
			if (hasAlertLog) { // an alert already occurred
				if (CommonUtils.isEmpty(nextTimeCalculation)) {
					log.info("scheduleAlert: alert is ONE TIME ALERT. Skip schedule.");
					return;
				}
				
				alertTime = getAlertTime(nextTimeCalculation, entityDTO);
			}
			
			EntityDTO alertJob = DeamonUtils.getJob(
					entityDTO.getEntityTypeId(),
					entityDTO.getKeyValue(),
					LogicObjectType.ALERT,
					alertId);
			
			// If the expression yields no time and a job exists, the job is deleted. If it yields
			// no time and there is no job, nothing happens.
			if (CommonUtils.isEmpty(alertTime) 
					&& !CommonUtils.isEmpty(alertJob)) {
				// Remove existing JOB (time calculation expression now EVALUATES to EMPTY):
				alertJob.doDelete();
			} else {
				if (!CommonUtils.isEmpty(alertTime)) {
					if (CommonUtils.isEmpty(alertJob) 
							&& !CommonUtils.isEmpty(alertTime)) {
						// Create new job:
						DeamonUtils.scheduleSingleAlert(
								entityDTO.getEntityTypeId(), 
								entityDTO.getKeyValue(), 
								"alert",
								alertTime,
								alertId);
					} else {
						// Modify existing job:
						if (!CommonUtils.isSame(alertTime, 
								alertJob.getAsTimestamp("JOBEXPIRATION"))) {
							alertJob.set("JOBEXPIRATION", alertTime);
							alertJob.set("JOBSTATUS", JobStatus.NEW.getName());
							alertJob.doUpdate();
						}
					}
				}
			}
		} else {
			// If an alert condition is not evaluated as true, deactivate 
			// corresponding alert log entries and remove any pending schedule for it.
			deactivateAlertLog(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());
			removeSchedule(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());
		}
	}
	
	/**
	 * Register a single alert schedule entry through DeamonUtils.
	 * 
	 * @param entityTypeId
	 * @param entityId
	 * @param alertTime
	 */
	private void scheduleFirstTimeAlert(Integer entityTypeId, Integer entityId, Timestamp alertTime) {
		// Both ids are required to identify the target record. The call is skipped with a warning
		// when either is missing.
		if (entityTypeId == null || entityId == null) {
			log.warn("scheduleFirstTimeAlert: " 
					+ getSignature() 
					+ " ignored. recordTag is NULL.");
			return;
		}
		
		// A null time means there is nothing to schedule, so the call is skipped.
		if (alertTime == null) {
			log.warn("scheduleFirstTimeAlert: " 
					+ getSignature() 
					+ " ignored for record " 
					+ entityTypeId
					+ ":"
					+ entityId
					+ ": alertTime is NULL.");
			return;
		}
		
		DeamonUtils.scheduleSingleAlert(entityTypeId, 
				entityId,
				"alert",
				alertTime,
				alertId);
	}

	/**
	 * Set up Alert Parameters from alert entity record.
	 * 
	 * @param alertDTO
	 */
	private void setContents(EntityDTO alertDTO) {
		// The definition's key becomes alertId, which binds every log and job lookup in this
		// class.
		alertId = alertDTO.getKeyValue();
		displayName = alertDTO.getAsString("displayName");
		entityTypeId = alertDTO.getAsInteger("entityTypeId");
		alertCondition = alertDTO.getAsString("ALERTCONDITION");
		alertScript = alertDTO.getAsString("alertScript");
		alertLevel = alertDTO.getAsString("ALERTLEVEL");
		// Left null if the column is null. isActive() then returns null, and
		// evalCondition/processAlert throw on unboxing.
		isActive = alertDTO.getAsBoolean("ISACTIVE");
		firstTimeCalculation = alertDTO.getAsString("FIRSTTIMECALCULATION");
		nextTimeCalculation = alertDTO.getAsString("NEXTTIMECALCULATION");
		repeatInterval = alertDTO.getAsInteger("REPEATINTERVAL");
	}

	@Override
	public String toString() {
		return "Alert [alertDefinitionId=" + alertId + ", displayName="
				+ displayName + ", entityTypeId=" + entityTypeId
				+ ", alertCondition=" + alertCondition + ", alertScript="
				+ alertScript + ", isActive=" + isActive
				+ ", alertLevel=" + alertLevel + "]";
	}
}
