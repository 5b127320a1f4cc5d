package ru.ip.server.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;

/**
 * Static helpers over the work_schedule_status table, one row per table name and record id pair;
 * status holds SCH_STATUS_* values and threadStatus holds THREAD_STATUS_* values.
 */
public class WorkScheduleStatusUtils {

    private static final Log log = Log.getLogger(WorkScheduleStatusUtils.class);

    /**
     * The pattern is passed to grep -P, so it is matched as a Perl regex against every line of ps
     * aux output; awk then takes the second column, the PID, of each match.
     */
    private static final String KILL_COMMAND_TEMPLATE = "kill $(ps aux | grep -P '%s' | awk '{print $2}')";

    public static final String WORK_SCHEDULE_STATUS = "work_schedule_status";

    //Значения поля status
    public static final String SCH_STATUS_NOT_STARTED = "NOT_STARTED";
    /**
     * The status value is "INPROGRESS" without an underscore, while THREAD_STATUS_IN_PROGRESS is
     * "IN_PROGRESS"; the two are not interchangeable in comparisons.
     */
    public static final String SCH_STATUS_IN_PROGRESS = "INPROGRESS";
    public static final String SCH_STATUS_SUCCESS = "SUCCESS";
    public static final String SCH_STATUS_ERROR = "ERROR";

    public static final String SCH_STATUS_LIMIT_EXCEEDED = "LIMIT_EXCEEDED";

    //Значения поля threadStatus
    public static final String THREAD_STATUS_NOT_STARTED = "NOT_STARTED";
    public static final String THREAD_STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String THREAD_STATUS_STOPPED = "STOPPED";
    public static final String THREAD_STATUS_ERROR = "ERROR";

    private static final String ILLEGAL_PROGRESS_VALUE = "Illegal progress value %s";
    private static final String WORK_SCHEDULE_RECORD_NOT_FOUND = "Can't set progress %s for %s with id=%s: work schedule status record not found (Use start(tableName, recordId) method)";

    private WorkScheduleStatusUtils() {
    }

    /**
     * Удаляет прогресс для объекта с recordId записи по имени таблицы tableName
     *
     * @param tableName - Имя таблицы объекта для которого выводится прогресс
     * @param recordId  - идентификатор передаваемого объекта по параметру id
     */
    @SuppressWarnings("all")
    private static void deleteProgress(String tableName, Integer recordId) {
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("tname", tableName);
        bindingMap.put("eid", recordId);

        EntityDTO progressRecord = QueryUtils.select()
                .from(WORK_SCHEDULE_STATUS)
                .where("entitytype=:tname and entityid=:eid")
                .bind(bindingMap)
                .getRecord();
        if (progressRecord != null) {
            progressRecord.doDelete();
        }
    }

    /////////////// ---> Setters

    /**
     * Устанавливает статус NOT_STARTED, прогресс 0 и идентификатор потока для tableName:recordId (имя задачи и идентификатор записи)
     *
     * @param tableName - Имя таблицы объекта для которого выводится прогресс
     * @param recordId  - идентификатор передаваемого объекта по параметру id
     * @param threadId  - идентификатор потока
     */
    @SuppressWarnings("unused")
    public static void setNotStartedProgress(String tableName, Integer recordId, long threadId) {
        setProgress(tableName, recordId, THREAD_STATUS_NOT_STARTED, 0, threadId);
    }

    /**
     * Устанавливает статус, прогресс и идентификатор потока progress, statusId для tableName:recordId (имя задачи и идентификатор записи)
     *
     * @param tableName  - имя tableName задачи
     * @param recordId   - идентификатор записи recordId
     * @param statusName - имя статуса статус (задачи)
     * @param percent    - значение процента выполнения задачи
     * @param threadId   - идентификатор ThreadId потока
     */
    public static void setProgress(String tableName, Integer recordId, String statusName, Integer percent, Long threadId) {
        // An existing row is reused, so calling this again for the same pair overwrites status and
        // progress instead of adding a second row.
        EntityDTO progressRecord = getStatusRecord(tableName, recordId);

        if (CommonUtils.isEmpty(progressRecord)) {
            progressRecord = new EntityDTO(WORK_SCHEDULE_STATUS);
        }

        progressRecord.set("displayName", tableName + ":" + recordId);
        progressRecord.set("entityType", tableName);
        progressRecord.set("entityId", recordId);
        progressRecord.set("progress", percent);
        progressRecord.set("status", statusName);
        progressRecord.set("model_stop_flag", false);

        // A null threadId leaves any stored threadId and hostName as they are; start() relies on
        // this when it passes null.
        if (threadId!=null) {
            progressRecord.set("threadId", threadId);
            progressRecord.set("hostName",
                    SystemProperties.getInstance().getClusterNodeLocalAddress());
        }
        // A missing or negative threadId means no worker thread is attached, so threadStatus is
        // forced back to NOT_STARTED whatever it was.
        if (progressRecord.isFieldEmpty("threadId") || progressRecord.getAsInteger("threadId") < 0) {
            progressRecord.set("threadStatus", THREAD_STATUS_NOT_STARTED);
        } else if (THREAD_STATUS_NOT_STARTED.equalsIgnoreCase(progressRecord.getAsString("threadStatus")) && percent >= 0 && percent < 100) {
            progressRecord.set("threadStatus", THREAD_STATUS_IN_PROGRESS);

        }

        // Checked last so an ERROR status always wins over the threadStatus set above and also
        // raises the stop flag.
        if (SCH_STATUS_ERROR.equalsIgnoreCase(statusName)) {
            progressRecord.set("threadStatus", THREAD_STATUS_ERROR);
            progressRecord.set("model_stop_flag", true);
        }

        // A record without an id has not been stored yet, so it is inserted; otherwise the row
        // read above is updated.
        if (progressRecord.getId() == null) {
            progressRecord.doInsert();
        } else {
            progressRecord.doUpdate();
        }
        log.info("setNotStartedProgress status='" + statusName + "' with progress = " + percent + "for entitytype='" + tableName + "' with entityid=" + recordId);
    }

    public static void setProgress(String tableName, Integer recordId, Integer percent) {
        // Progress must be within 0..100 inclusive; null is rejected before any lookup.
        if (percent == null || percent < 0 || percent > 100) {
            throw new IllegalArgumentException(String.format(ILLEGAL_PROGRESS_VALUE, percent));
        }

        EntityDTO progressRecord = getStatusRecord(tableName, recordId);
        if (CommonUtils.isEmpty(progressRecord)) {
            throw new IllegalStateException(String.format(WORK_SCHEDULE_RECORD_NOT_FOUND, percent, tableName, recordId));
        }

        String currentStatus = progressRecord.getAsString("status");
        // Finished rows (ERROR or SUCCESS) cannot go back to INPROGRESS here; the row has to be
        // deleted or restarted through start().
        if (SCH_STATUS_ERROR.equalsIgnoreCase(currentStatus) || SCH_STATUS_SUCCESS.equalsIgnoreCase(currentStatus)) {
            throw new IllegalStateException("Can't change work schedule status for " + tableName + " with id=" + recordId + " from '" + currentStatus + "' to '" + SCH_STATUS_IN_PROGRESS + "'. Remove old status or start progress using start(tableName, recordId) method.");
        }

        progressRecord.set("status", SCH_STATUS_IN_PROGRESS);
        progressRecord.set("progress", percent);
        progressRecord.doUpdate();
    }

    /**
     * @param tableName имя entity (задачи)
     * @param recordId  идентификатор записи
     * @deprecated Заменен методом interruptProgress
     */
    @Deprecated
    public static void stopProgress(String tableName, Integer recordId) {
        interruptProgress(tableName, recordId);
    }

    /**
     * Прерывает задачу: устанавливает статус ERROR, прогресс 0, флаг остановки и очищает threadStatus для tableName:recordId
     * (имя задачи и идентификатор записи по параметру id). Если записи нет, создаёт её.
     *
     * @param tableName - Имя таблицы объекта для которого выводится прогресс
     * @param recordId  - идентификатор передаваемого объекта по параметру id
     */
    public static void interruptProgress(String tableName, Integer recordId) {
        EntityDTO progressRecord = getStatusRecord(tableName, recordId);


        boolean isNew = false;

        // Unlike setProgress(tableName, recordId, percent) and stop(), interrupting a pair with no
        // row creates one, so a stop flag can be recorded before the task starts.
        if (CommonUtils.isEmpty(progressRecord)) {
            isNew = true;
            progressRecord = new EntityDTO(WORK_SCHEDULE_STATUS);
            progressRecord.set("displayName", tableName + ":" + recordId);
            progressRecord.set("entitytype", tableName);
            progressRecord.set("entityid", recordId);
        }

        //Присваиваем полям фиксированные значения
        progressRecord.set("progress", 0);
        progressRecord.set("status", SCH_STATUS_ERROR);

        progressRecord.set("model_stop_flag", true);
        // threadStatus is cleared rather than set to STOPPED or ERROR.
        progressRecord.set("threadStatus", null);

        if (isNew) {
            progressRecord.doInsert();
        } else {
            progressRecord.doUpdate();
        }
        log.info("stopProgress with status='" + SCH_STATUS_ERROR + "' for entitytype='" + tableName + "' with entityid=" + recordId);
    }

    public static void setThreadStatus(String tableName, Integer recordId, String tStatus) {
        log.info("setThreadStatus status='" + tStatus + "' for entitytype='" + tableName + "' with entityid=" + recordId);
        EntityDTO progressRecord = getStatusRecord(tableName, recordId);
        if (progressRecord != null) {
            progressRecord.set("threadStatus", tStatus);
            progressRecord.doUpdate();
        } else {
            log.warn("WORK_SCHEDULE_STATUS for record " + tableName + ":" + recordId + " not found");
        }

    }

    public static void killRemoteProgress(String hostName, String tableName, Integer entityId) {
        if (hostName == null || hostName.isEmpty()) {
            throw new ValidationException("hostName can't be null");
        }
        try {
            // The table name and id are placed in the URL path as given, and the caller's token is
            // forwarded in X-AUTH so the other node acts for the same user.
            Request request = Request.Get("http://" + hostName + "/json/v2/progress/kill/" + tableName + "/" + entityId)
                    .addHeader("X-AUTH", ContextUtils.getToken());
            HttpResponse response = request.execute().returnResponse();
            HttpRequestUtils.validateHttpCode(response);
            log.info("killRemoteProgress result: httpStatusCode=" + response.getStatusLine().getStatusCode() +
                    ", content: " + HttpRequestUtils.getResponseEntityAsString(response));
        } catch (Exception e) {
            log.error("Failed to kill remote process. " + "Remote host: " + hostName
                    + ", tableName=" + tableName + ", entityId=" + entityId, e);
        }
    }

    public static void killLocalProgress(String tableName, Integer recordId) {
        // Only the table name "request", in any case, looks for "request" on the process command
        // line; every other table looks for "windowId".
        String paramName = "request".equalsIgnoreCase(tableName) ? "request" : "windowId";
        // Lookaheads require "model", the parameter name and the id anywhere on the line in any
        // order. The id must not touch another digit, so id 12 does not match a line holding 123.
        String killRegexp = "^(?=.*model)(?=.*" + paramName + ")(?=.*(?<![0-9])" + recordId + "(?![0-9]))";
        try {
            OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
            osCommandExecutor.exec(String.format(KILL_COMMAND_TEMPLATE, killRegexp), "./");
        } catch (Exception e) {
            log.error("Failed to kill remote process. ProcessRegexp=" + killRegexp, e);
        }
    }

    /**
     * Создаёт или обновляет запись статуса для переданной задачи и идентификатора записи со статусом INPROGRESS
     *
     * @param tableName - имя задачи (entity)
     * @param recordId  - идентификатор записи entityId
     */
    public static void start(String tableName, Integer recordId) {
        // Progress is reset to 0 and the stop flag to false; threadId and hostName stay as they
        // were because null is passed.
        create(tableName, recordId, SCH_STATUS_IN_PROGRESS);
    }

    /**
     * Создаёт или обновляет запись в таблице прогресса выполнения задач с прогрессом 0.
     *
     * @param tableName имя entity
     * @param recordId  id записи
     * @param status    статус
     */
    private static void create(String tableName, Integer recordId, String status) {
        setProgress(tableName, recordId, status, 0, null);
    }

    /**
     * Удаляет запись о состоянии работы (прогрессе) переданной задачи по имени и id записи
     *
     * @param tableName - имя задачи (string)
     * @param recordId  - значение идентификатора записи (id)
     */
    public static void delete(String tableName, Integer recordId) {
        EntityDTO oldRecord = getStatusRecord(tableName, recordId);
        if (!CommonUtils.isEmpty(oldRecord)) {
            oldRecord.doDelete();
        }
    }

    /**
     * Устанавливает статус SCH_STATUS_SUCCESS и прогресс для задачи = 100% и update записи
     *
     * @param tableName имя entity
     * @param recordId  id записи
     */
    public static void setSuccess(String tableName, Integer recordId) {
        stop(tableName, recordId, 100, SCH_STATUS_SUCCESS);
    }

    /**
     * Устанавливает статус SCH_STATUS_SUCCESS и переданное значение progress для задачи и update записи
     *
     * @param tableName имя entity
     * @param recordId  id записи
     * @param progress  значение прогресса
     */
    public static void setSuccess(String tableName, Integer recordId, Integer progress) {
        stop(tableName, recordId, progress, SCH_STATUS_SUCCESS);
    }

    /**
     * Устанавливает статус SCH_STATUS_ERROR и переданное значение % progress для задачи и update записи
     *
     * @param tableName имя entity
     * @param recordId  id записи
     * @param progress  значение прогресса
     */
    public static void setError(String tableName, Integer recordId, Integer progress) {
        stop(tableName, recordId, progress, SCH_STATUS_ERROR);
    }

    /**
     * Проверяет переданный статус и значение прогресса (0-100) для задачи, очищает threadId и hostName и update записи
     *
     * @param tableName - имя задачи (string)
     * @param recordId  - значение идентификатора записи (id)
     * @param percent   - значение процента (int)
     * @param status    - статус (string)
     */
    public static void stop(String tableName, Integer recordId, Integer percent, String status) {
        // Only SUCCESS or ERROR end a task, in any case; any other value is rejected before the
        // table is read.
        if (!SCH_STATUS_SUCCESS.equalsIgnoreCase(status) && !SCH_STATUS_ERROR.equalsIgnoreCase(status)) {
            throw new IllegalArgumentException("Illegal stop status " + status);
        }

        if (percent == null || percent < 0 || percent > 100) {
            throw new IllegalArgumentException(String.format(ILLEGAL_PROGRESS_VALUE, percent));
        }

        EntityDTO progressRecord = getStatusRecord(tableName, recordId);
        if (CommonUtils.isEmpty(progressRecord)) {
            throw new IllegalStateException(String.format(WORK_SCHEDULE_RECORD_NOT_FOUND, percent, tableName, recordId));
        }

        progressRecord.set("status", status);
        progressRecord.set("progress", percent);
        // Clearing threadId and hostName detaches the finished task from its node; threadStatus is
        // not changed here.
        progressRecord.set("threadId", null);
        progressRecord.set("hostName", null);
        progressRecord.doUpdate();
    }

    ////////////// ---> Return-methods

    /**
     * Возвращает запись из таблицы ScheduleStatus по имени и идентификатору переданной записи
     *
     * @param tableName - имя задачи (entity)
     * @param recordId  - идентификатор записи (entity)
     * @return entityDTO (запись из таблицы статусов)
     */
    public static EntityDTO getStatusRecord(String tableName, Integer recordId) {
        return QueryUtils
                .select()
                .from(WORK_SCHEDULE_STATUS)
                .where("entityType=:e_type and entityId=:e_id")
                .bind("e_type", tableName)
                .bind("e_id", recordId)
                .getRecord();
    }
}
