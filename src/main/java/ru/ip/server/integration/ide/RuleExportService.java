package ru.ip.server.integration.ide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ZipUtils;

/**
 * Класс выгрузки правил обработки событий.
 */
public abstract class RuleExportService implements WorkspaceCodeExportInterface {
    //Разделители начала и конца кода с именем правила
    public static final String SHORTNAME_START = "<sn>";
    /**
     * These markers are written into exported files; RuleImportService searches for the same
     * markers, so changing them breaks import of earlier exports.
     */
    public static final String SHORTNAME_END = "</sn>";
    //Разделители начала и конца кода с условием, в случае которого выполняем скрипт
    public static final String CONDITION_COMMENT = "/*if*/";
    //Разделители начала и конца кода с телом правила
    public static final String BODY_START = "//<body>";
    public static final String BODY_END = "//</body>";
    //Отступы для кода правил в регионах
    public static final String RULE_CODE_INDENT = "\n\t\t\t";

    protected String classPackage;
    protected String classNameRuleSuffix;
    protected String eventIdFieldName;
    protected String entityIdFieldName;
    protected String entityNameFieldName;

    /**
     * Rule shortname mapped to the set of entity names that use it; filled in
     * exportCodeToDirectory and read by ruleToCodeRegion.
     */
    private Map<String, Set<String>> ruleEntities;

    /**
     * Убирает из строки символы новой строки, чтобы в регионе все было только в одну строку
     * @param name исходная строка
     * @return исходная строка, в которой нет переходов на новую строку
     */
    public static String normalizeName(String name) {
        // Null becomes "", so the generated comment is never the text "null".
        return ((String)CommonUtils.nullSub(name, "")).replaceAll("\r\n|\r|\n", " ");
    }

    /**
     * Основной метод выгрузки правил обработки событий в классы Java
     * @param workspaceId Id воркспейса, правила обработки событий которого нужно выгрузить
     * @param exportDirectory директория для выгрузки
     * @return Имя директории с файлами обработчиков событий
     * @throws IOException ошибка
     */
    @Override
    public String exportCodeToDirectory (Integer workspaceId, String exportDirectory) throws IOException {
        //Выбираем записи из системных таблиц
        List<EntityDTO> records = QueryUtils.getRecordList(selectRulesQuery(workspaceId));
        //Здесь для случая одного воркспейса будут сгруппированы правила у объектов по событиям
        //entityId -> eventType -> список правил
        Map<Integer, Map<Integer, List<EntityDTO>>> entityRules = new HashMap<>();
        //Для хранения имени правила и имен сущностей, к которым оно привязано
        ruleEntities = new HashMap<>();
        //Предыдущие обработанные объект метаданных и событие (записи отсортированы запросом)
        int prevEntity = -1;
        int prevEvent = -1;
        //Здесь идет группировка правил по сущностям-событиям
        for (EntityDTO record : records) {
            //Получаем объект метаданных
            Integer curEntity = record.getAsInteger(entityIdFieldName);
            //Если очередной объект метаданных не совпадает с уже обработанным, создаем для него новое поле в мапе
            if (!curEntity.equals(prevEntity)) {
                entityRules.put(curEntity, new LinkedHashMap<>());
                prevEntity = curEntity;
                // The event is reset so that the first event of a new entity always starts a new
                // list.
                prevEvent = -1;
            }
            //Получаем событие
            Integer curEvent = record.getAsInteger(eventIdFieldName);
            //Если очередное событие не совпадает с уже обработанным, создаем для него новое поле в мапе
            if (!curEvent.equals(prevEvent)) {
                entityRules.get(curEntity).put(curEvent, new ArrayList<>());
                prevEvent = curEvent;
            }
            //Добавляем в текущую сущность с текущим событием новую запись с правилом
            entityRules.get(curEntity).get(curEvent).add(record);
            //Получим имя правила
            String ruleShortname = record.getAsString("shortname");
            // и найдем для него набор сущностей
            Set<String> curRule = ruleEntities.computeIfAbsent(ruleShortname, k -> new HashSet<>());
            //Сам добавим имя сущности
            curRule.add(record.getAsString(entityNameFieldName));
        }
        //Для хранения кода классов
        Map<String, String> entityRuleCode = new HashMap<>();
        //Сначала собираем в Hash-коллекцию все сгенеренные логики
        entityRules.forEach((entity, events) -> {
            // ruleEntities has to be filled completely before generation, because each region
            // looks up the full set of entities for its rule.
            String classCode = generateRuleClassCode(classPackage, entity, events);
            entityRuleCode.put(generateClassName(entity), classCode);
        });
        //Создаем папочку, куда будем сохранять файлики
        prepareDirectory(exportDirectory, classPackage);
        //По очереди сохраняем файлики
        for (Map.Entry<String, String> classEntry : entityRuleCode.entrySet()) {
            // A failed write stops the export and its IOException goes to the caller.
            exportClass(classEntry.getKey() + ".java", exportDirectory, classPackage, classEntry.getValue());
        }
        //Вернем имя директории
        return getClassDirectory();
    }

    @Override
    public byte[] exportCodeToZipByteArray () throws IOException {
        // The temp path is tmpdir/schema/package; the export writes the classes into its package
        // folder, which is zipped.
        String exportDirectory = String.join(File.separator, Arrays.asList(ContextUtils.getWorkspaceSchemaName(), classPackage));
        String tempExportDirectory = FilenameUtils.concat(System.getProperty("java.io.tmpdir"), exportDirectory);
        //удалить папку, если такая уже существует
        FileUtils.deleteDirectory(new File(tempExportDirectory));
        // создать папку прежде чем в нее бросить классы
        OSUtils.createDirectory(tempExportDirectory);
        // Сюда уже пойдет выгрузка
        exportCodeToDirectory(ContextUtils.getWorkspaceId(), tempExportDirectory);
        return ZipUtils.zipAndGetByteArray(FilenameUtils.concat(tempExportDirectory, classPackage));
    }

    protected String generateRuleClassCode (String packageName, Integer entityId, Map<Integer, List<EntityDTO>> events) {
        FormatLineStringBuilder classCode = new FormatLineStringBuilder();
        //Объявляем имя пакета, в который закидываем класс с логикой
        classCode.appendf("package %s;\n", packageName);
        //Импортируем базовые классы Java
        classCode.appendf("%s\n", JavaInterpreter.getBaseImportString());
        //Добавим комментарии с описанием объекта метаданных
        classCode.appendf("%s\n", generateEntityBaseComments(entityId));
        //Объявляем сам класс с правилами объекта
        classCode.appendf("public class %s {\n", generateClassName(entityId));
        //Необходимые для корректной работы компилятора поля
        classCode.append("\t// Необходимые для корректной работы компилятора переменные");
        // These static fields are declared so that rule scripts using log, searchFields,
        // updateFields or recordList compile.
        classCode.append("\tprivate static final Log log = Log.getLogger(\"ClassLibraryLogger\");");

        classCode.appendf("\tprivate static Map<String, Object> %s = new HashMap<>();", "searchFields");
        classCode.appendf("\tprivate static Map<String, Object> %s = new HashMap<>();", "updateFields");
        classCode.appendf("\tprivate static List<EntityDTO> %s = new ArrayList<>();\n", "recordList");
        //Привязка событий к методам, их сгруппированные по событиям листы с правилами
        events.forEach((eventId, rules) -> classCode.append(rulesToEventHandler(eventId, rules)));
        //Закрываем класс фигурной скобкой
        classCode.appendf("}");
        return classCode.toString();
    }

    protected String ruleToCodeRegion(EntityDTO rule) {
        String cond = rule.getAsString("ifcondition");
        // One trailing semicolon is removed, because the condition goes inside if (...).
        cond = cond.endsWith(";") ? cond.substring(0, cond.length()-1) : cond;
        FormatLineStringBuilder codeRegion = new FormatLineStringBuilder("\t\t");
        codeRegion.append("//region " + normalizeName(rule.getAsString("displayname")));
        String shortname = rule.getAsString("shortname");
        // Entities come from the map filled by exportCodeToDirectory; calling this before that map
        // is filled throws NullPointerException.
        Set<String> entities = ruleEntities.get(shortname);
        String rulePref = entities.size() > 1 ? "common " : "";
        // The markers around the shortname are how RuleImportService finds the rule again.
        codeRegion.appendf("//%srule %s%s%s", rulePref, SHORTNAME_START, shortname, SHORTNAME_END);
        if(entities.size() > 1)
            codeRegion.append("//entities: " + String.join(", ", entities));
        codeRegion.appendf("if (%s%s%s) {", CONDITION_COMMENT, cond, CONDITION_COMMENT);
        codeRegion.append("\t" + BODY_START);
        // Each line of the script is indented three tabs, e.g. "a;\nb;" becomes "a;\n\t\t\tb;";
        // import strips this indent again.
        codeRegion.append("\t" + rule.getAsString("script").replace("\n", RULE_CODE_INDENT));
        codeRegion.append("\t" + BODY_END);
        codeRegion.append("}");
        codeRegion.append("//endregion");
        return codeRegion.toString();
    }

    /**
     * Возвращает путь директории, в которой находятся экспортируемые классы
     * @return Имя директории
     */
    protected abstract String getClassDirectory();

    /**
     * Возвращает строку запроса, который получает записи с правилами
     * @param workspaceId Id воркспейса, результаты в котором нужно получить
     * @return Строка запроса
     */
    protected abstract String selectRulesQuery(Integer workspaceId);

    /**
     * Возвращает комментарии с описанием объекта метаданных для заголовка класса
     * @return Код комментариев
     */
    protected abstract String generateEntityBaseComments(Integer entityId);

    protected abstract String generateClassName(Integer entityId);

    protected abstract String rulesToEventHandler(Integer eventId, List<EntityDTO> rules);

}
