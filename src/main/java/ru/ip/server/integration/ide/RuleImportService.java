package ru.ip.server.integration.ide;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

/**
 * Импорт правил из файлов с кодом в системную таблицу правил
 */
public class RuleImportService{
    /**
     * The rules are loaded once, when the object is created; the import then compares against this
     * snapshot.
     */
    private final Map<String, EntityDTO> rulesFromDB = getRulesFromDB();

    //Логгер
    private static final Log log = Log.getLogger(ClassLibraryImportService.class.getName());

    public void importRules(String rulesDirectory) throws IOException {
        log.info("START EntityTypeRuleImportService.importRules() from rulesDirectory = " + rulesDirectory);

        ArrayList<String> rulesFiles = getDirectoryFileNames(rulesDirectory);

        for (String rulesFileName : rulesFiles) {
            File file = new File(FilenameUtils.concat(rulesDirectory, rulesFileName));
            String classCode = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            //Находим границы имени, если нет такого, считаем, что правил в файле нет.
            int curIndex = classCode.indexOf(RuleExportService.SHORTNAME_START);
            // The test is > 0, so a marker at position 0 would be read as "no rules in the file".
            while(curIndex > 0) {
                String shortName = extractString(classCode, RuleExportService.SHORTNAME_START, RuleExportService.SHORTNAME_END, curIndex);
                String ifCondition = extractString(classCode, RuleExportService.CONDITION_COMMENT, RuleExportService.CONDITION_COMMENT, curIndex);
                // Three leading tabs or 3×4 spaces are removed after each newline, reversing
                // RULE_CODE_INDENT from export.
                String script = extractString(classCode, RuleExportService.BODY_START, RuleExportService.BODY_END, curIndex)
                        .replaceAll("\n(\t|    ){3}", "\n");

                // The next search starts after the current marker, so every rule in the file is
                // visited exactly once.
                curIndex = classCode.indexOf(RuleExportService.SHORTNAME_START, curIndex+1);

                EntityDTO ruleDB = rulesFromDB.get(shortName);
                if (ruleDB == null)
                    continue;

                if (!(ruleDB.getAsString("ifcondition").trim().equals(ifCondition)
                        && ruleDB.getAsString("script").trim().equals(script))) {
                    log.info("Update Rule " + ruleDB.getKeyValue() + " from git");
                    ruleDB.set("ifcondition", ifCondition);
                    ruleDB.set("script", script);
                    DatabaseUtils.directUpdate(ruleDB);
                }
                // A rule is removed once its newest file is read, changed or not, so the same
                // shortname in an older file, read later, cannot overwrite it.
                rulesFromDB.remove(shortName);
            }
        }
        log.info("FINISH EntityTypeRuleImportService.importRules() from rulesDirectory = " + rulesDirectory);
    }

    /**
     * Возвращает имена файлов директории, начиная с последних измененных
     * @param dir Директория с файлами обработчиков событий
     * @return ArrayList<String> с именами файлов
     */
    private ArrayList<String> getDirectoryFileNames(String dir) {
        Supplier<Stream<Path>> allFiles = () -> {
            try {
                return Files.list(Paths.get(dir)).filter(p -> !Files.isDirectory(p));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        // Newest files come first, so the most recent edit of a shared rule wins against older
        // files.
        Stream<Path> files = allFiles.get().sorted((p1, p2) -> Long.compare((p2.toFile().lastModified()), p1.toFile().lastModified()));
        ArrayList<String> fileList = new ArrayList<>();
        files.forEach(path -> fileList.add(path.getFileName().toString()));
        return fileList;
    }

    /**
     * Загружает активные серверные правила с кодом, сгруппированные по короткому имени
     * @return мапа короткое имя -> запись правила
     */
    private Map<String, EntityDTO> getRulesFromDB() {
        Map<String, EntityDTO> rules = new HashMap<>();
        String whereQuery = "isactive = 1 AND isui = 0 AND ruletype = 'code'";
        List<EntityDTO> rulesList = QueryUtils.getRecordList("rule", whereQuery);
        for (EntityDTO rule : rulesList)
            rules.put(rule.getAsString("shortname"), rule);
        return rules;
    }

    /**
     * Извлекает текст между маркерами, начиная поиск с указанной позиции
     * @param classCode код класса
     * @param startTag маркер начала
     * @param endTag маркер конца
     * @param fromIndex позиция начала поиска
     * @return текст между маркерами без пробелов по краям
     */
    private String extractString(String classCode, String startTag, String endTag, int fromIndex) {
        //Находим границы, если их нет - ошибка
        int startIndex = classCode.indexOf(startTag, fromIndex);
        int endIndex = classCode.indexOf(endTag, startIndex+1);
        // A start index below 1 or any missing end marker stops the import of the whole file with
        // an exception.
        if(startIndex < 1 || endIndex < 1)
            throw new ValidationException("Маркеры начала и конца правила не найдены");

        // The markers themselves are left out and the text is trimmed; the stored value is
        // compared trimmed as well.
        String value = classCode.substring(startIndex + startTag.length(), endIndex);
        return value.trim();
    }
}
