/*
 * Executes one queued job record and writes its outcome back to the job table. process first marks
 * the record PROCESSING. It then runs either a rule or an alert, optionally against one loaded
 * entity record. Afterwards it deletes a one-time job or schedules a regular one again. Failures
 * go to processError, which retries a regular job after each of its first four failures by
 * rescheduling it as RETRYING with a growing retryCount. On the fifth failure it marks the job
 * FAILED and notifies administrators.
 */
package ru.ip.server.deamon.job;

import java.sql.Timestamp;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.deamon.DaemonNotifications;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.alert.Alert;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class DaemonJob {
    private static final int MAX_RETRY_COUNT = 5;
    private static final Log log = Log.getLogger(DaemonJob.class.getName());
    private final EntityDTO jobDTO;
    /**
     * Captured when the object is built. With FIXED_RATE the next run is counted from this moment,
     * not from when the logic finished.
     */
    private final Timestamp startTimestamp;

    /**
     * Конструктор
     *
     * @param jobDTO данные
     */
    public DaemonJob(EntityDTO jobDTO) {
        this.jobDTO = jobDTO;
        this.startTimestamp = CommonUtils.getCurrentTimestamp();
    }

    /**
     * Запустить выполнение задания
     */
    public void process() {
        if (CommonUtils.isEmpty(this.jobDTO)) {
            return;
        }
        Integer workspaceId = this.jobDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // When the workspace database is down, no status is written, so the record keeps whatever
        // state it had.
        if (HibernateUtil.isSessionFactoryUp(workspaceId)) {
            try {
                // PROCESSING is saved before the logic runs, so if the logic hangs the record
                // stays in that state.
                setStatus(JobStatus.PROCESSING);
                processLogic();
                deleteOrReschedule(); // удаляем или переносим в очереди
            } catch (Exception e) {
                log.error("Failed to process job #" + this.jobDTO.getKeyValue() + ": " + ExceptionUtils.getCauseMessage(e), e);
                processError(e);
            }
        } else {
            // Если БД с указанным workspaceId недоступна, то пытаться обработать задание бесполезно. Закончить выполнение.
            log.warn("Hibernate SessionFactory is down for workspaceId: " + workspaceId + ". Try again later...");
        }
    }

    /**
     * Обработка бизнес-логики
     */
    private void processLogic() {
        // A null logicObject yields a null type and falls through to the warning branch.
        // Unrecognised text throws IllegalArgumentException, which is handled as a job failure.
        LogicObjectType logicObjectType = LogicObjectType.fromString(this.jobDTO.getAsString("logicObject"));
        // The rule or alert is looked up by short name when one is set, otherwise by numeric id.
        Object logicObjectId = this.jobDTO.getAsString("logicObjectShortName");
        if (CommonUtils.isEmpty(logicObjectId)) {
            logicObjectId = this.jobDTO.getAsInteger("logicObjectId");
        }
        Integer entityTypeId = this.jobDTO.getAsInteger("entityTypeId");
        Integer entityId = this.jobDTO.getAsInteger("entityId");
        EntityDTO entityDTO = null;
        String jobDescription = "daemonJob #" + this.jobDTO.getKeyValue() + " " + logicObjectType + " with id=" + logicObjectId;
        // An entity is loaded only when both ids are set; otherwise the rule or alert receives
        // null as its record.
        if (entityTypeId != null && entityId != null) {
            jobDescription += " for entityTypeId=" + entityTypeId + " and entityId=" + entityId;
            entityDTO = QueryUtils.select().from(entityTypeId).whereId(entityId).getRecord();
            if (CommonUtils.isEmpty(entityDTO)) {
                throw new ServerException("Record with id=" + entityId + " not found in entityTypeId=" + entityTypeId);
            }
        }
        log.info("Start processing " + jobDescription);
        if (logicObjectType == LogicObjectType.RULE && logicObjectId != null) {
            Rule rule = CacheManager.getInstance().getRuleByIdOrName(logicObjectId);
            // The script runs only when the condition holds. A false condition still counts as a
            // successful run.
            if (rule.evalCondition(entityDTO, null)) {
                rule.evalScript(entityDTO, null);
            }
        } else if (logicObjectType == LogicObjectType.ALERT && logicObjectId != null) {
            Alert alert = CacheManager.getInstance().getAlertByIdOrName(logicObjectId);
            alert.processAlert(entityDTO);
        } else {
            // An unknown type is only logged, so the job is still deleted or rescheduled as if it
            // had succeeded.
            log.warn("Unknown jobType for " + jobDescription);
        }
        log.info("Stop processing " + jobDescription);
    }

    /**
     * Устанавливает состояние задания
     *
     * @param jStatus состояние
     */
    private void setStatus(JobStatus jStatus) {
        this.jobDTO.set("jobStatus", jStatus.getName());
        DatabaseUtils.directUpdate(this.jobDTO);
    }

    /**
     * Удаляет или размещает задачу в очереди
     */
    private void deleteOrReschedule() {
        JobType jobType = JobType.fromString(this.jobDTO.getAsString("jobRepeatType"));
        if (jobType == JobType.ONCE) {
            log.trace(() -> "Removing Job #" + this.jobDTO.getKeyValue());
            DatabaseUtils.directDelete(this.jobDTO);
        } else if (jobType == JobType.REGULARLY) {
            // A successful run resets retryCount to 0 and sets the status to REPEAT.
            rescheduleJob(JobStatus.REPEAT, 0);
        } else {
            // Reached when jobRepeatType is null. The job is parked as INACTIVE instead of being
            // deleted.
            log.warn("Unknown repeatType '" + jobType + "' for Job #" + this.jobDTO.getKeyValue());
            this.jobDTO.set("jobStatus", JobStatus.INACTIVE.getName());
            DatabaseUtils.directUpdate(this.jobDTO);
        }
    }

    /**
     * Размещает в очереди на повторение задачу
     *
     * @param status     статус
     * @param retryCount номер попытки
     */
    private void rescheduleJob(JobStatus status, int retryCount) {
        Long jobRepeatInterval = this.jobDTO.getAsLong("jobRepeatInterval");
        Timestamp jobRepeatExpiration = this.jobDTO.getAsTimestamp("jobRepeatExpiration");
        ScheduleType scheduleType = ScheduleType.fromString(this.jobDTO.getAsString("schedule_type"));
        // Null, empty or unrecognised schedule types fall back to FIXED_DELAY. For example,
        // suppose a job is constructed at 10:00:00 and its logic ends at 10:00:40. With FIXED_RATE
        // it is next due at 10:00:00 plus the interval; with FIXED_DELAY, at 10:00:40 plus the
        // interval.
        Timestamp nextTimeStartTimestamp = ScheduleType.FIXED_RATE.equals(scheduleType) ? this.startTimestamp : CommonUtils.getCurrentTimestamp(); // если задание периодическое, то его запускаем через интервал от старта в случае FIXED_RATE

        // A missing interval, or a base time later than jobRepeatExpiration, retires the job as
        // INACTIVE. The check uses the base time, not the computed next run, and <= lets a base
        // time equal to the expiration pass.
        if (jobRepeatInterval != null && (jobRepeatExpiration == null || nextTimeStartTimestamp.getTime() <= jobRepeatExpiration.getTime())) {
            this.jobDTO.set("retryCount", retryCount);
            this.jobDTO.set("jobStatus", status.getName());
            this.jobDTO.set("jobExpiration", CommonUtils.addTime(nextTimeStartTimestamp, jobRepeatInterval));
            log.info("Rescheduled job " + this.jobDTO.getId() + " at " + this.jobDTO.getAsDateTime("jobExpiration"));
        } else {
            this.jobDTO.set("jobStatus", JobStatus.INACTIVE.getName());
        }
        DatabaseUtils.directUpdate(this.jobDTO);
    }

    /**
     * Обработка ошибок
     *
     * @param exception ошибка
     */
    private void processError(Exception exception) {
        // One-time jobs and jobs with no repeat type fail at once, with no retry and no
        // notification.
        if (JobType.fromString(this.jobDTO.getAsString("jobRepeatType")) != JobType.REGULARLY) {
            setStatus(JobStatus.FAILED);
            return;
        }
        if (!CacheManager.getInstance().getEntityDescription(EntityNameConstants.DEAMONJOB).hasField("retryCount")) { // retryCount не предусмотрен в таблице задач
            setStatus(JobStatus.FAILED);
            return;
        }
        // Trace: a stored 3 becomes 4, which is below MAX_RETRY_COUNT 5, so the job is retried. A
        // stored 4 becomes 5 and the job fails for good. Starting from an empty field, the first
        // four failures are retried.
        int retryCount = CommonUtils.nullSub(this.jobDTO.getAsInteger("retryCount"), 0) + 1;
        if (retryCount < MAX_RETRY_COUNT) {
            // A retry waits the normal repeat interval. If the interval is missing or expired,
            // rescheduleJob marks the job INACTIVE instead.
            rescheduleJob(JobStatus.RETRYING, retryCount);
            return;
        }
        // The counter is cleared, so a later run counts retries from zero again.
        this.jobDTO.set("retryCount", 0);
        this.jobDTO.set("jobStatus", JobStatus.FAILED.getName());
        DatabaseUtils.directUpdate(this.jobDTO);
        sendError(exception);
    }

    /**
     * Отправить уведомление об ошибке администратору
     *
     * @param exception ошибка
     */
    private void sendError(Exception exception) {
        // These keys are what the DaemonJobError notification receives. ERRORMESSAGE is null when
        // the exception has no message.
        EntityDTO entityDTO = new EntityDTO();
        entityDTO.set("DAEMONNAME", this.jobDTO.getAsString("deamonName"));
        entityDTO.set("jobName", this.jobDTO.getAsString("jobName"));
        entityDTO.set("JOBID", this.jobDTO.getKeyValue());
        entityDTO.set("ERRORMESSAGE", exception.getMessage());
        DaemonNotifications.sendToAdministrators("DaemonJobError", entityDTO);
    }
}
