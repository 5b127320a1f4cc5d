/*
 * Fills defaults on daemon job records before they are stored and derives a readable job name.
 * beforeInsert resolves the daemon short name through CacheManager, sets status, expiration,
 * repeat type and schedule type, then calls setJobName. beforeUpdate only calls setJobName, so
 * these defaults are applied once, at insert. The after hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.deamon.job.JobType;
import ru.ip.server.deamon.job.ScheduleType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

@SystemTableName(name = "deamonjob")
public class DaemonJobSystemLogic implements SystemLogicInterface {

	public static final String JOB_STATUS_FIELD = "jobStatus";
	public static final String LOGIC_OBJECT_FIELD = "logicObject";
	public static final String LOGIC_OBJECT_SHORTNAME_FIELD = "logicObjectShortName";
	public static final String LOGIC_OBJECT_ID_FIELD = "logicObjectId";
	public static final String DAEMON_NAME_FIELD = "deamonName";
	public static final String JOB_NAME_FIELD = "jobName";
	public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
	public static final String ENTITY_ID_FIELD = "entityId";
	public static final String JOB_REPEAT_TYPE_FIELD = "jobRepeatType";
	public static final String JOB_REPEAT_INTERVAL_FIELD = "jobRepeatInterval";
	public static final String JOB_REPEAT_EXPIRATION_FIELD = "jobRepeatExpiration";
	public static final String JOB_EXPIRATION_FIELD = "jobExpiration";
	public static final String RETRY_COUNT_FIELD = "retryCount";
	public static final String SCHEDULE_TYPE = "schedule_type";

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		// An empty daemon name is replaced by "default" before the cache lookup, and the stored
		// value becomes whatever short name the cache returns.
		String daemonShortName = CacheManager.getInstance().getDaemonShortName(
				CommonUtils.emptySub(entityDTO.getAsString(DAEMON_NAME_FIELD), "default"));
		entityDTO.set(DAEMON_NAME_FIELD, daemonShortName);
		entityDTO.setIfEmpty(JOB_STATUS_FIELD, JobStatus.NEW.getName());
		entityDTO.setIfEmpty(JOB_EXPIRATION_FIELD, CommonUtils.getCurrentTimestamp());
		entityDTO.setIfEmpty(JOB_REPEAT_TYPE_FIELD, JobType.ONCE.getName());
		// A missing repeat interval overrides any given repeat type: a record sent as REGULARLY
		// without an interval is stored as ONCE and, by the branch below, loses its schedule type.
		if (entityDTO.getAsInteger(JOB_REPEAT_INTERVAL_FIELD) == null) {
			entityDTO.set(JOB_REPEAT_TYPE_FIELD, JobType.ONCE.getName());
		}
		JobType jobType = JobType.fromString(entityDTO.getAsString(JOB_REPEAT_TYPE_FIELD));
		// ONCE always clears schedule_type; REGULARLY keeps a given schedule type or takes the
		// default; any other type leaves the field as sent.
		if (JobType.ONCE.equals(jobType)) {
			entityDTO.set(SCHEDULE_TYPE, null);
		} else if (JobType.REGULARLY.equals(jobType)) {
			entityDTO.setIfEmpty(SCHEDULE_TYPE, ScheduleType.getDefaultType().name());
		}
		setJobName(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {
	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		setJobName(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
	}

	/**
	 * Builds the name only when jobName is empty, so a name set by the caller survives both insert
	 * and update. Example: logicObject "Report", an empty short name, logicObjectId 7 and entityId
	 * 12 give "Report 7 for entityId=12".
	 */
	private void setJobName(EntityDTO entityDTO) {
		if (entityDTO.isFieldEmpty(DaemonJobSystemLogic.JOB_NAME_FIELD)) {
			String setDisplayName = entityDTO.getAsString(DaemonJobSystemLogic.LOGIC_OBJECT_FIELD) + " " +
					CommonUtils.emptySub(entityDTO.getAsString(DaemonJobSystemLogic.LOGIC_OBJECT_SHORTNAME_FIELD),
							entityDTO.getAsString(DaemonJobSystemLogic.LOGIC_OBJECT_ID_FIELD));
			if (!entityDTO.isFieldEmpty(DaemonJobSystemLogic.ENTITY_ID_FIELD))
				setDisplayName += " for entityId=" + entityDTO.getAsInteger(DaemonJobSystemLogic.ENTITY_ID_FIELD);
			entityDTO.set(DaemonJobSystemLogic.JOB_NAME_FIELD, setDisplayName);
		}
	}
}
