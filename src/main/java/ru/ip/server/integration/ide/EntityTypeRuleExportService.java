package ru.ip.server.integration.ide;

import java.util.List;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.EventType;

/**
 * Класс для выгрузки правил обработки событий в классы Java.
 */
public class EntityTypeRuleExportService extends EntityRuleExportService implements WorkspaceCodeExportInterface {
    /**
     * Конструктор установит нужные для работы свойства
     */
    public EntityTypeRuleExportService() {
        // The base class reads these fields, so they must be set before any export method runs.
        classPackage = getClassPackage();
        classNameRuleSuffix = getClassNameRuleSuffix();
        // These are column names in the rows returned by selectRulesQuery; they must match the
        // query's select list.
        eventIdFieldName = "eventid";
        entityIdFieldName = "entitytypeid";
        entityNameFieldName = "tablename";
    }

    public static String getClassPackage() {
        return "EntityTypeRule";
    }

    public static String getClassNameRuleSuffix() {
        return "_Rules";
    }

    /**
     * Возвращает путь к директории, в которой находятся экспортируемые классы
     * @return Имя директории
     */
    @Override
    protected String getClassDirectory() {
        // The directory name is the package name, so exportCodeToDirectory returns the same folder
        // it wrote into.
        return getClassPackage();
    }

    /**
     * Возвращает строку запроса, который получает записи с правилами
     * @param workspaceId Id воркспейса, результаты в котором нужно получить
     * @return Строка запроса
     */
    @Override
    protected String selectRulesQuery(Integer workspaceId) {
        // The base class groups rows by comparing each row to the previous one, so ORDER BY
        // entitytypeid, eventid is required; sortorder then ruleid keeps rule order stable within
        // an event.
        return
                "SELECT entitytipe.tablename,\n" +
                "    entitytipe.entitytypeid,\n" +
                "    relation.eventid,\n" +
                "    rules.shortname,\n" +
                "    rules.displayname,\n" +
                "    rules.ifcondition,\n" +
                "    rules.script\n" +
                "FROM system.v_entitytyperule AS relation\n" +
                "    INNER JOIN system.v_entitytype AS entitytipe ON relation.entitytypeid = entitytipe.entitytypeid\n" +
                "    INNER JOIN system.v_rule AS rules ON relation.ruleid = rules.ruleid\n" +
                "WHERE relation.isactive = 1\n" +
                "    AND entitytipe.isactive = 1\n" +
                "    AND entitytipe.isAbstract = 0\n" +
                "    AND entitytipe.dstype = 'table'\n" +
                "    AND entitytipe.workspaceid = " + workspaceId +
                "\n    AND rules.isactive = 1\n" +
                "    AND rules.isui = 0\n" +
                "    AND rules.ruletype = 'code'\n" +
                "ORDER BY entitytypeid,\n" +
                "   eventid,\n" +
                "   relation.sortorder,\n" +
                "   rules.ruleid";
    }

    /**
     * Генерирует метод-обработчик события из списка его правил
     * @param eventType Id события
     * @param rules правила события
     * @return код метода-обработчика
     */
    @Override
    protected String rulesToEventHandler(Integer eventType, List<EntityDTO> rules) {
        FormatLineStringBuilder codeMethod = new FormatLineStringBuilder("\t");
        //Заголовок метода с именем события
        String methodHeader = "public static void %s(EntityDTO record, EntityDTO oldrecord) throws Exception {\n";
        // The method name comes from the event id; each rule is added as its own region inside
        // this method.
        codeMethod.appendf(methodHeader, eventIdToHumanNames(eventType));
        //Каждое правило выгружаем отдельным регионом
        for (EntityDTO rule : rules) {
            // Regions carry their own indentation, so the "\t" prefix is not added to them.
            codeMethod.appendWithoutPrefix(ruleToCodeRegion(rule));
        }
        codeMethod.append("}");
        return codeMethod.toString();
    }

    /**
     * Возвращает имя метода-обработчика для события
     * @param eventId Id события которое необходимо обработать
     * @return имя метода-обработчика
     */
    private String eventIdToHumanNames(Integer eventId) {
        //Возвращаем событие в зависимости от полученного eventId
        if (EventType.ON_DISPLAY.equals(eventId)) {
            return "onOpen";
        }
        if (EventType.BEFORE_CREATE.equals(eventId)) {
            return "beforeInsert";
        }
        if (EventType.AFTER_CREATE.equals(eventId)) {
            return "afterInsert";
        }
        if (EventType.BEFORE_UPDATE.equals(eventId)) {
            return "beforeUpdate";
        }
        if (EventType.AFTER_UPDATE.equals(eventId)) {
            return "afterUpdate";
        }
        if (EventType.BEFORE_DELETE.equals(eventId)) {
            return "beforeDelete";
        }
        if (EventType.AFTER_DELETE.equals(eventId)) {
            return "afterDelete";
        }
        //Если не совпало ни с одним событием
        return eventId + "UNKNOWN";
    }

}
