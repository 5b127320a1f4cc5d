package ru.ip.server.integration.ide;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс для выгрузки объектов метаданных в классы Java.
 * Для каждого активного неабстрактного табличного объекта метаданных воркспейса
 * по его полям генерируется класс.
 */
public class EntityTypeExportService implements WorkspaceCodeExportInterface {
    //пакет для выгрузки экспортируемых классов
    private static final String CLASS_PACKAGE  = "ET";
    //Признак выгрузки комментариев
    private boolean exportComments = true;

    public void setExportComments(boolean exportComments) {
        this.exportComments = exportComments;
    }

    /**
     * Экспортировать классы метаданных в папку
     * @param workspaceId идентификатор воркспейса, в котором ищутся объекты метаданных
     * @param exportDirectory папка для выгрузки
     * @return CLASS_PACKAGE имя папки для выгрузки
     * @throws IOException ошибка
     */
    @Override
    public String exportCodeToDirectory(Integer workspaceId, String exportDirectory) throws IOException {
        //Для хранения кода классов
        Map<String, String> classCodeByName = new HashMap<>();
        //Собираем для каждого объекта метаданных строку с кодом класса
        for (EntityDTO entity : getEntityList(workspaceId)) {
            // Header and body are built separately; the header opens the class brace and the body
            // closes it, so both parts are required for a compilable file.
            String classCode = generateClassHeader(entity) + generateClassCode(entity);
            //В HashMap будет мапа, связывающая имя класса и его код
            classCodeByName.put(generateClassName(entity), classCode);
        }
        //Создаем папочку, куда будем сохранять файлы с кодом
        prepareDirectory(exportDirectory, CLASS_PACKAGE);
        //По очереди сохраняем файлы с кодом
        for (Map.Entry<String, String> classEntry : classCodeByName.entrySet()) {
            // A failed write stops the export and its IOException goes to the caller.
            exportClass(classEntry.getKey() + ".java", exportDirectory, CLASS_PACKAGE, classEntry.getValue());
        }
        //Вернем имя пакета
        return CLASS_PACKAGE;
    }

    /**
     * Выгрузка в архив не поддерживается
     * @return пустой массив
     */
    @Override
    public byte[] exportCodeToZipByteArray() {
        // Archive export is not supported here; callers get a zero-length array, not null.
        return new byte[0];
    }

    /**
     * Метод для создания единообразного имени класса.
     * @param entity объект метаданных, имя которого будем использовать в имени класса
     * @return Имя класса
     */
    private String generateClassName(EntityDTO entity) {
        //Возьмем имя таблицы
        String className = entity.getAsString("tablename");
        //Первая буква заглавная, остальные как были
        className = StringUtils.capitalize(className);
        // Only the first letter is changed, e.g. "order_item" becomes "Order_item"; this name is
        // also lowercased into TABLE_NAME, so it must stay in step with classCommonMethods.
        return className;
    }

    /**
     * Метод выбирает объекты метаданных, для которых нужно сгенерировать классы.
     * Выбираем только таблицы, не абстрактные, и обязательно с какого-то одного воркспейса
     * @param workspaceId идентификатор воркспейса, с которого выбираем объекты
     * @return список объектов метаданных
     */
    public static List<EntityDTO> getEntityList(Integer workspaceId) {
        //Делаем запрос на получение записей объектов из системной таблицы объектов
        String whereQuery = "isActive = 1 and isAbstract = 0 and dsType = '" +
                SourceType.TABLE.getName() + "' and workspaceId = " + workspaceId;
        //Сам запрос
        return QueryUtils.getRecordList("ENTITYTYPE", whereQuery);
    }

    /**
     * Метод генерирует заголовочную часть класса.
     * @param entity объект метаданных
     * @return код заголовка класса
     */
    private String generateClassHeader(EntityDTO entity) {
        //Строитель кода
        FormatLineStringBuilder classCode = new FormatLineStringBuilder();
        //Добавим пакет, в который обернем класс
        classCode.appendf("package %s;\n", CLASS_PACKAGE);
        //Добавляем общий набор импортов
        classCode.append(importSection());
        // Добавляем комментарий с именем объекта метаданных
        if (exportComments)
            classCode.append("//" + RuleExportService.normalizeName(entity.getAsString("DisplayName")));
        //Теперь объявим сам класс
        classCode.appendf("public class %s extends EntityDecorator {\n", generateClassName(entity));
        // The class is left open here; generateClassCode appends the members and the closing
        // brace.
        return classCode.toString();
    }

    /**
     * Этот метод занимается генерацией кода конструкторов и методов, представляющих поля объекта метаданных.
     * @param entity объект метаданных
     * @return код класса
     */
    public String generateClassCode(EntityDTO entity) {
        //Строитель кода
        FormatLineStringBuilder classCode = new FormatLineStringBuilder();
        //Добавляем общие методы для всех классов
        classCode.append(classCommonMethods(generateClassName(entity)) + "\n");
        //Получим описание объекта метаданных
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entity.getKeyValue());
        //Это функция, которая выберет из списка поля только нефиктивные поля
        //и отсортирует их в алфавитном порядке
        Supplier<Stream<EntityField>> allFields = () -> entityDescription.getFieldList().values().stream()
                .filter(entityField -> !entityField.isVirtual())
                .sorted(Comparator.comparing(EntityField::getFieldName));
        //По очереди строим геттеры для каждого поля
        allFields.get().forEach(field -> classCode.append(generateGetter(field)));
        //По очереди строим сеттеры, но не для вычисляемых и связанных полей
        allFields.get().filter(field -> !field.isCalculatedField() && !field.isLinkedField())
                .forEach(field -> classCode.append(generateSetter(field)));
        //Надо закрыть фигурную скобку
        classCode.appendf("}");
        // The Supplier rebuilds the stream for each pass, since a Java stream can be consumed only
        // once; getters cover every non-virtual field, setters skip calculated and linked ones.
        return classCode.toString();
    }

    /**
     * Сгенерировать геттер для конкретного поля
     * @param field Описание поля объекта метаданных
     * @return код геттера
     */
    private String generateGetter(EntityField field) {
        //Здесь получим метод для геттера
        FormatLineStringBuilder methodCode = new FormatLineStringBuilder("\t");
        //Нам понадобится тип поля и его имя
        String fieldType = field.getFieldType();
        // Field types are switched on as strings in getJavaType, so a null type fails there with
        // an exception.
        String fieldName = field.getFieldName();

        //Первую букву имени поля делаем заглавной
        String capitalizedName = StringUtils.capitalize(fieldName);
        //Добавим комментарий с именем поля
        if (exportComments) {
            // Line breaks in the display name would end the single-line comment early, so
            // normalizeName turns them into spaces.
            String comment = RuleExportService.normalizeName(field.getDisplayName());
            if (field.isLinkedField()) {
                // The link or calculation definition is normalized the same way, so a line break
                // in it cannot break the comment in the generated file.
                comment += String.format(" (%s)", RuleExportService.normalizeName(field.getLinkDefinition()));
            } else if (field.isCalculatedField()) {
                comment += String.format(" (%s)", RuleExportService.normalizeName(field.getCalculationDefinition()));
            }
            // The comment goes straight above the getter, so a reader sees both the display name
            // and how the value is obtained.
            methodCode.append("//" + comment);
        }
        //Здесь определяем сам геттер
        methodCode.appendf("public %s get_%s() {", getJavaType(fieldType), capitalizedName);
        // The read method suffix can differ from the return type: a DATE field is declared Date
        // but is read with getAsDateTime.
        methodCode.appendf("\treturn record.getAs%s(\"%s\");", getMethodSuffix(fieldType), fieldName);
        methodCode.append("}");
        return methodCode.toString();
    }


    /**
     * Сгенерировать сеттер для поля
     * @param field описание поля
     * @return код сеттера
     */
    private String generateSetter(EntityField field) {
        //Здесь пишем код сеттера
        FormatLineStringBuilder methodCode = new FormatLineStringBuilder("\t");
        //Берем далее, как и в геттере, тип и имя
        String fieldType = field.getFieldType();
        String fieldName = field.getFieldName();
        // The capitalized name must match the one used in the getter so that get_X and set_X pair
        // up.
        String capitalizedName = StringUtils.capitalize(fieldName);
        //Добавляем комментарий
        if (exportComments)
            methodCode.append("//" + RuleExportService.normalizeName(field.getDisplayName()));
        // The setter takes the same Java type that the getter returns, e.g. a TEXT field gives
        // set_Name(String fieldValue).
        methodCode.appendf("public void set_%s(%s fieldValue) {", capitalizedName, getJavaType(fieldType));
        // The value goes into the record by the raw field name, without any type conversion.
        methodCode.appendf("\trecord.set(\"%s\", fieldValue);", fieldName);
        methodCode.appendf("}");
        return methodCode.toString();
    }

    /**
     * Метод пишет секцию с импортом
     * @return код блока с импортами
     */
    public static String importSection() {
        // No prefix is used, so the imports stay at top level in every generated class.
        FormatLineStringBuilder classCode = new FormatLineStringBuilder();
        //надо обязательно импортировать базовые классы
        classCode.append(JavaInterpreter.BASE_IMPORT_STRING);
        //Классы для запросов к метаданным
        classCode.append("import ru.ip.server.database.sql.QueryType;");
        // Each generated class extends EntityDecorator, so this import must be present.
        classCode.append("import ru.ip.server.entity.EntityDecorator;");
        //Работа с временем
        classCode.append("import java.sql.Time;");
        return classCode.toString();
    }

    /**
     * Метод добавляет общие методы для всех классов, но не API метаданных
     * @param className название класса
     * @return код методов
     */
    private String classCommonMethods(String className) {
        // This template is shared by all classes; the placeholders are filled in below.
        String code =
                "\tprivate static final String TABLE_NAME = \"specific_entity\";\n" +
                "\n" +
                "\tpublic SpecificEntity() {\n" +
                "\t\tthis.record = new EntityDTO(TABLE_NAME);\n" +
                "\t}\n" +
                "\n" +
                "\tpublic SpecificEntity(EntityDTO record) {\n" +
                "\t\tif (record == null)\n" +
                "\t\t\tthrow new ValidationException(\"Origin record is null!\");\n" +
                "\t\tif (!record.getTableName().equals(TABLE_NAME)) {\n" +
                "\t\t\tString message = \"Using object for table '%s', but table of origin entity is '%s'.\";\n" +
                "\t\t\tthrow new ValidationException(String.format(message, TABLE_NAME, record.getTableName()));\n" +
                "\t\t}\n" +
                "\t\tthis.record = record;\n" +
                "\t}";
        //Заменяем имя таблицы на имя класса в нижнем регистре
        code = code.replace("specific_entity", className.toLowerCase());
        //Подставляем имя класса в конструкторы
        code = code.replace("SpecificEntity", className);

        return code;
    }

    /**
     * Метод возвращает java тип по типу поля
     * @param fieldType тип поля
     * @return java тип, который соответствует типу поля
     */
    private String getJavaType(String fieldType) {
        //Возвращаем java-эквиваленты
        switch (fieldType) {
            // Any integer field becomes Long, no matter how large its values are.
            case "INTEGER": return "Long"; //целые числа представляются как Long
            case "TEXT": return "String"; //в java для строк принято писать String
            case "DATETIME": return "Date"; //дата со временем представляется как Date
            // Any other type name is used in title case, e.g. "BOOLEAN" gives "Boolean"; an empty
            // type string makes substring throw.
            default:
                //первая буква - большая, остальные маленькие
                //соответственно TIME в итоге даст Time, DATE - Date
                return fieldType.substring(0,1).toUpperCase() + fieldType.substring(1).toLowerCase();
        }
    }

    /**
     * Метод возвращает суффикс имени метода получения поля.
     * Для DATE и DATETIME используется DateTime, в остальных случаях - java тип поля
     * @param fieldType тип поля
     * @return суффикс имени метода получения поля
     */
    private String getMethodSuffix(String fieldType) {
        // DATE and DATETIME are both read through getAsDateTime; every other type reads with its
        // Java type name, e.g. getAsLong.
        switch (fieldType) {
            case "DATE":
            case "DATETIME": return "DateTime";
            default:
                return getJavaType(fieldType);
        }
    }
}
