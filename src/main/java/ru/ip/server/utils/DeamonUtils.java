/*
 * Creates, looks up and deletes daemon job records, each tying an optional entity type and entity
 * to a logic object such as an alert or rule, run by a named daemon. The schedule methods only fix
 * the job type and logic object type and hand over to scheduleJob. That method takes the workspace
 * from the current context, resolves the daemon's short name, skips one-off jobs already waiting
 * and inserts the job. A logic object is given by numeric id or by short name, and the same
 * numeric test picks both the stored field and the duplicate query. getJob and deleteJob share one
 * condition builder.
 */
package ru.ip.server.utils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.deamon.job.JobType;
import ru.ip.server.deamon.job.LogicObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class DeamonUtils {

	private static final Log log = Log.getLogger(DeamonUtils.class);
	
	public static final String DEFAULT_DAEMON_NAME = "default";
	public static final String ALERT_DAEMON_NAME = "alert";	

	/**
	 * A null entity type or entity id must match a null column, which the CASE forms handle
	 * instead of comparing with null. The status parameter is lowercased before comparison.
	 */
	private static final String CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_ID = 
			  "jobRepeatType=:_j_type"
			+ " and (case when :_et_id is null then entityTypeId is null else entityTypeId = :_et_id end)"
			+ " and (case when :_e_id is null then entityId is null else entityId = :_e_id end)"
			+ " and deamonName->deamonname =:_d_name"
			+ " and logicObject=:_l_obj"
			+ " and logicObjectId=:_l_obj_id_or_name"
			+ " and jobStatus=lower(:_j_status)";
	
	/**
	 * Same conditions as the id query, except that the logic object is matched on its short name.
	 */
	private static final String CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_NAME = 
			  "jobRepeatType=:_j_type"
			+ " and (case when :_et_id is null then entityTypeId is null else entityTypeId = :_et_id end)"
			+ " and (case when :_e_id is null then entityId is null else entityId = :_e_id end)"
			+ " and deamonName->deamonname = :_d_name"
			+ " and logicObject=:_l_obj"
			+ " and logicObjectShortName=:_l_obj_id_or_name"
			+ " and jobStatus=lower(:_j_status)";

	private DeamonUtils() {
	}
	
	/**
	 * A name that CommonUtils.isEmpty reports as empty raises IllegalArgumentException.
	 */
	private static void validateDaemonName(String daemonName) {
		if (CommonUtils.isEmpty(daemonName)) {
			throw new IllegalArgumentException("daemonName couldn't be NULL");
		}
	}	
	
	/**
	 * One-off job; it is skipped when a waiting one-off job with the same keys already exists.
	 */
	public static void scheduleSingleJob(Integer entityTypeId, Integer entityId, String daemonName,
			Timestamp expirationTime, LogicObjectType logicObject, Object logicObjectIdOrName) {				
		scheduleJob(entityTypeId, entityId, JobType.ONCE, daemonName, expirationTime, logicObject, logicObjectIdOrName, null);
	}
	
	public static void scheduleSingleAlert(Integer entityTypeId, Integer entityId, String daemonName,
			Timestamp expirationTime, Object alertIdOrName) {
		scheduleJob(entityTypeId, entityId, JobType.ONCE, daemonName, expirationTime, LogicObjectType.ALERT, alertIdOrName, null);
	}	
	
	public static void scheduleSingleRule(Integer entityTypeId, Integer entityId, String daemonName,
			Timestamp expirationTime, Object ruleIdOrName) {
		scheduleJob(entityTypeId, entityId, JobType.ONCE, daemonName, expirationTime, LogicObjectType.RULE, ruleIdOrName, null);
	}	
	
	/**
	 * Repeatable jobs carry repeatInterval and bypass the duplicate check, so scheduling one twice
	 * stores two jobs.
	 */
	public static void scheduleRepeatableJob(Integer entityTypeId, Integer entityId, String daemonName,
			Timestamp expirationTime, LogicObjectType logicObject, Object logicObjectIdOrName, Integer repeatInterval) {
		scheduleJob(entityTypeId, entityId, JobType.REGULARLY, daemonName, expirationTime, logicObject, logicObjectIdOrName, repeatInterval);
	}
	
	public static void scheduleRepeatableAlert(Integer entityTypeId, Integer entityId, String daemonName,
			Timestamp expirationTime, Object logicObjectIdOrName, Integer repeatInterval) {
		scheduleJob(entityTypeId, entityId, JobType.REGULARLY, daemonName, expirationTime, LogicObjectType.ALERT, logicObjectIdOrName, repeatInterval);
	}	
	
	/**
	 * repeatInterval is stored as given, and it is null for the one-off variants.
	 */
	public static void scheduleJob(Integer entityTypeId, Integer entityId, JobType jobType, String daemonName,
			Timestamp expirationTime, LogicObjectType logicObject, Object logicObjectIdOrName, Integer repeatInterval) {
		Integer workspaceId = ContextUtils.getWorkspaceId();
		// The job stores the short name resolved for the current workspace, not the name passed
		// in.
		String daemonShortName = CacheManager.getInstance().getDaemonShortName(workspaceId, daemonName);
		validateDaemonName(daemonName);
		// Only jobs still in the NEW status count as duplicates, so a one-off job in any other
		// status does not block a new one.
		if (jobType == JobType.ONCE) {
			if (hasDuplicates(entityTypeId, entityId, jobType, daemonName, logicObject, logicObjectIdOrName)) {
				log.info("Skip duplicated DaemonJob for "
					+ "entityTypeId=" + entityTypeId
					+ ", entityId=" + entityId
					+ ", daemonName=" + daemonName
					+ ", logicObject=" + logicObject
					+ ", logicObjectIdOrName=" + logicObjectIdOrName);				
				return;
			}
		}
		EntityDTO job = new EntityDTO(EntityNameConstants.DEAMONJOB);
		job.set("entityTypeId", entityTypeId);
		job.set("entityId", entityId);
		job.set("jobRepeatType", jobType.getName());
		job.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
		job.set("deamonName", daemonShortName);
		job.set("jobRepeatInterval", repeatInterval);
		job.set("jobExpiration", expirationTime);
		job.set("logicObject", logicObject.getName());
		// Numeric content is stored as logicObjectId and anything else as logicObjectShortName;
		// exactly one of the two fields is set.
		if (CastUtils.isNumberContent(logicObjectIdOrName)) {
			job.set("logicObjectId",  logicObjectIdOrName);
		} else {
			job.set("logicObjectShortName", logicObjectIdOrName);
		}
		job.doInsert();		
	}

	/**
	 * The daemon name is bound as passed and compared through the job's deamonName reference.
	 */
	private static Boolean hasDuplicates(Integer entityTypeId, Integer entityId, JobType jobType, String daemonName,
			LogicObjectType logicObject, Object logicObjectIdOrName) {
		Map<String, Object> bindings = new HashMap<>();
		bindings.put("_j_type", jobType.getName());
		bindings.put("_d_name", daemonName);
		bindings.put("_l_obj", logicObject.getName());
		bindings.put("_j_status", JobStatus.NEW.getName());
		
		String checkQuery = CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_NAME;
		// Numeric content selects the id query and binds an integer; any other value is bound as a
		// string against the short-name column.
		if (CastUtils.isNumberContent(logicObjectIdOrName)) {
			checkQuery = CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_ID;
			bindings.put("_l_obj_id_or_name", CastUtils.getIntegerValue(logicObjectIdOrName));
		} else {
			bindings.put("_l_obj_id_or_name", CastUtils.getStringValue(logicObjectIdOrName));
		}

		Integer cnt = QueryUtils
				.select()
				.from(EntityNameConstants.DEAMONJOB)
				.where(checkQuery)
				.bind("_et_id", entityTypeId, SystemDataType.INTEGER)
				.bind("_e_id", entityId, SystemDataType.INTEGER)
				.bind(bindings)			
				.getCount();
		return cnt > 0;
	}

	/**
	 * Values are concatenated straight into the condition. A null entity type or entity id is
	 * tested with IS NULL, since "= null" matches no row.
	 */
	private static String getJobQuery(Integer entityTypeId, Integer entityId, LogicObjectType logicObject,
			Integer logicObjectId) {
		// Example: entityTypeId 5, entityId null and logicObjectId 7 give "ENTITYTYPEID=5 AND
		// ENTITYID IS NULL AND LOGICOBJECTID=7 AND LOGICOBJECT='…'", with the logic object's name
		// inside the quotes.
		String jobQuery = "ENTITYTYPEID" + (entityTypeId == null ? " IS NULL" : "=" + entityTypeId) + 
				" AND ENTITYID" + (entityId == null ? " IS NULL" : "=" + entityId) +
				" AND LOGICOBJECTID=" + logicObjectId +
				" AND LOGICOBJECT='" + logicObject.getName() + "'";
		return jobQuery;
	}

	/**
	 * Deletes every job that matches the condition, which may be more than one.
	 */
	public static void deleteJob(Integer entityTypeId, Integer entityId, LogicObjectType logicObject,
			Integer logicObjectId) {
		DBFactory.getInstance().getCompositeTableDAO()
			.deleteRecordsByQuery(EntityNameConstants.DEAMONJOB, 
					getJobQuery(entityTypeId, entityId, logicObject, logicObjectId));			
	}

	/**
	 * Removes all jobs of one entity, whatever their logic object or daemon.
	 */
	public static void deleteAllJobs(Integer entityTypeId, Integer entityId) {
		String deleteSql = "ENTITYTYPEID=" + entityTypeId + 
				" AND ENTITYID=" + entityId;
		DBFactory.getInstance().getCompositeTableDAO()
			.deleteRecordsByQuery(EntityNameConstants.DEAMONJOB, deleteSql);
	}
	
	/**
	 * Uses the same condition as deleteJob, so it finds what deleteJob would remove.
	 */
	public static EntityDTO getJob(Integer entityTypeId, Integer entityId, LogicObjectType logicObject,
			Integer logicObjectId) {		
		return QueryUtils.select()
			.from(EntityNameConstants.DEAMONJOB)
			.where(getJobQuery(entityTypeId, entityId, logicObject, logicObjectId))
			.getRecord();
	}
 
}
