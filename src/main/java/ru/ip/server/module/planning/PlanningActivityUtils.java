package ru.ip.server.module.planning;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.module.cms.cache.CITypeCache;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class PlanningActivityUtils {

    public static final String PLANNED_ACTIVITY_TABLE_NAME = "plannedactivity";
    public static final String PLANNED_ACTIVITY_TEMPLATE_TABLE_NAME = "plannedactivity_template";
    public static final String CI_LAST_PLANNED_DATE = "cilastplanneddate";

    private PlanningActivityUtils() {
    }

    private static final Log log = Log.getLogger(PlanningActivityUtils.class.getName());

    /**
     * Получить объект для итерации по CI, которые еще не были запланированы шаблоном
     *
     * @param template шаблон (PlannedActivityTemplate)
     * @param dateTime время до которого были запланированы активности
     * @return запрос для итерации
     */
    public static ScrollQuery getUnplannedCIsQuery(EntityDTO template, DateTime dateTime) {
        // The window is two seconds wide around dateTime: because the lower bound is exclusive and
        // the upper inclusive, a last planned date within (dateTime-1s, dateTime+1s] counts as
        // planned, so a timestamp that lost its milliseconds in storage still matches.
        return getUnplannedCIsQuery(template, dateTime.minusSeconds(1), dateTime.plusSeconds(1));
    }

    /**
     * Обновить данные по последней запланированной дате
     *
     * @param ciTypeId       id типа КЕ
     * @param ciId           id КЕ
     * @param templateId     id шаблона
     * @param lastDateTime   время последней запланированной активности
     */
    public static void updateCiLastPlannedDate(Integer ciTypeId, Integer ciId, Integer templateId,
                                               DateTime lastDateTime) {
        Map<String, Object> paBindingMap = new HashMap<>();
        paBindingMap.put("_ci_type_id", ciTypeId);
        paBindingMap.put("_ci_id", ciId);
        paBindingMap.put("_template_id", templateId);

        // One row per (ciTypeId, ciId, templateId) is assumed; the first match is updated,
        // otherwise a new row is inserted. Two concurrent callers can both miss and both insert.
        EntityDTO lastDateRecord = QueryUtils.select().from(CI_LAST_PLANNED_DATE)
                .where("ciTypeId=:_ci_type_id and ciId=:_ci_id and templateId=:_template_id")
                .bind(paBindingMap)
                .getRecord();

        if (!CommonUtils.isEmpty(lastDateRecord)) {
            lastDateRecord.set("lastPlannedDate", lastDateTime);
            lastDateRecord.doUpdate();
        } else {
            lastDateRecord = new EntityDTO(CI_LAST_PLANNED_DATE);
            lastDateRecord.set("ciTypeId", ciTypeId);
            lastDateRecord.set("ciId", ciId);
            lastDateRecord.set("templateId", templateId);
            lastDateRecord.set("lastPlannedDate", lastDateTime);
            lastDateRecord.doInsert();
        }
    }

    /**
     * Получить объект для итерации по CI, которые еще не были запланированы шаблоном
     *
     * @param template      шаблон (PlannedActivityTemplate)
     * @param startDateTime время после которого были запланированы активности
     * @param endDateTime   время до которого были запланированы активности
     * @return запрос для итерации
     */
    public static ScrollQuery getUnplannedCIsQuery(EntityDTO template, DateTime startDateTime, DateTime endDateTime) {
        // получаем данные о типе КЕ, для которых генерируется расписание
        if (CommonUtils.isEmpty(template))
            throw new ValidationException("plannedactivity can't be null");

        Integer ciTypeId = template.getAsInteger("ciTypeId");
        if (ciTypeId == null)
            throw new ValidationException("ciTypeId is null for plannedactivity with id=" +
                    template.getId());

        // информация об элементах и типе КЕ
        CIType ciType = CITypeCache.getInstance().get(ciTypeId);
        // ciType is not null-checked; an id missing from the cache fails here rather than with a
        // ValidationException.
        EntityDescription ciEntityDescription =
                CacheManager.getInstance().getEntityDescription(ciType.getTableName());
        EntityDescription lpEntityDescription =
                CacheManager.getInstance().getEntityDescription(CI_LAST_PLANNED_DATE);

        Map<String, Object> paBindingMap = new HashMap<>();
        paBindingMap.put("_ci_type_id", ciType.getId());
        paBindingMap.put("_template_id", template.getId());
        paBindingMap.put("_start_time", CastUtils.getTimestampValue(startDateTime));
        paBindingMap.put("_end_time", CastUtils.getTimestampValue(endDateTime));

        EntityField planEntityField =
                lpEntityDescription.getEntityFieldOrThrowException("lastPlannedDate");
        EntityField ciEntityField =
                lpEntityDescription.getEntityFieldOrThrowException("ciId");
        EntityField tplIdEntityField =
                lpEntityDescription.getEntityFieldOrThrowException("templateId");
        EntityField ctIdEntityField =
                lpEntityDescription.getEntityFieldOrThrowException("ciTypeId");

        // выборка уже запланированных КЕ
        String plannedCiIdsSql =
                "select distinct pa." + ciEntityField.getSqlFieldName() +
                        " from " + ciEntityField.getSqlTableName() +
                        " pa " +
                        " where pa." + ctIdEntityField.getSqlFieldName() + "=:_ci_type_id " +
                        " and pa." + tplIdEntityField.getSqlFieldName() + "=:_template_id " +
                        " and pa." + planEntityField.getSqlFieldName() + ">:_start_time and pa." +
                        planEntityField.getSqlFieldName() + "<=:_end_time";

        // получаем количество уже запланированный объектов
        Integer plannedCount = CastUtils.getIntegerValue(
                QueryUtils
                        .selectSql("select count(*) from (" + plannedCiIdsSql + ") as padst")
                        .bind(paBindingMap)
                        .getSingleObject()
        );

        // формируем запрос для итератора
        ScrollQuery query = QueryUtils
                .scroll(ciEntityDescription.getKeyFieldName())
                .from(ciEntityDescription)
                .where(template.getAsString("ciQuery"));

        // Если установлен список обрабатываемых ciIds, то добавляем в запрос его.
        // Если список пуст, то обрабатываются все.
        if (!CommonUtils.isEmpty(template.getIntegerArray("ciIds"))) {
            // where() is used here and andWhere() below; the ciIds list, when present, limits
            // iteration to those keys only.
            query.where(ciEntityDescription.getKeyFieldName() + " in (:_planned_ci_ids)");
            query.bind("_planned_ci_ids", template.getIntegerArray("ciIds"));
        }

        // если есть уже запланированные КЕ, то добавляем ограничение их исключения из запроса
        if (plannedCount > 0) {
            query.andWhere(ciEntityDescription.getKeyFieldName() + " not in (" + plannedCiIdsSql + ")");
            // The whole map is bound because the subquery text reuses _ci_type_id, _template_id,
            // _start_time and _end_time.
            query.bind(paBindingMap);
        }

        return query;
    }

}
