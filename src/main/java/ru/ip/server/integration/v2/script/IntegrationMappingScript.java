package ru.ip.server.integration.v2.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.IntegrationConverter;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.request.RequestProperty;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TextFileReaderUtils;

/**
 * Код отображения интеграции
 */
public class IntegrationMappingScript implements IntegrationMappingScriptInterface {
    private static final String UNKNOWN_DATA_GET_TYPE_MESSAGE = "Неизвестный способ получения данных: ";
    private static final String FILE_PATH_IS_NOT_SET_MESSAGE = "Не указан путь к файлу для способа получения данных Файл(file)";
    private static final String COULD_NOT_LOAD_DATA_FROM_HTTP_MESSAGE
            = "Не удалось получить данные из запроса(httpRequest) с shortName '%s', по причине: %s";
    private static final String COULD_NOT_LOAD_DATA_FROM_FILE_MESSAGE
            = "Не удалось получить данные из файла по пути '%s', по причине: %s";
    private static final String DEFAULT_MULTIPLE_REQUEST_CONDITION = "false";
    private static final Integer DEFAULT_MULTIPLE_LOOP_PREVENT_COUNT = 100;

    public static final String INTEGRATION_ORDER = "integrationOrder";
    public static final String DATA_GET_TYPE = "dataGetType";
    public static final String PATH_TO_FILE = "pathToFile";
    public static final String INTEGRATION_ENTITY_MAPPING = "integrationEntityMapping";
    public static final String DATA_STRUCTURE = "dataStructure";
    public static final String DATA_TRANSFORMATION_TYPE = "dataTransformationType";
    public static final String DATA_TRANSFORMATION_NODE = "dataTransformationNode";
    public static final String DATA_TRANSFORMATION_CODE = "dataTransformationCode";
    public static final String PARENT_INTEGRATION_MAPPING_SCRIPT = "parentIntegrationMappingScript";
    public static final String DO_AFTER_PARENT = "doAfterParent";
    public static final String INTEGRATION_SCRIPT = "integrationScript";
    public static final String REQUEST = "request";
    public static final String IS_ARRAY_DATA_FOR_ONE_OBJECT = "isArrayDataForOneObject";
    public static final String MULTIPLE_REQUESTS_CONDITION = "multipleRequestsCondition";
    public static final String MULTIPLE_REQUESTS_LOOP_PREVENT_COUNT = "multipleRequestsLoopPreventCount";

    /**
     * Код
     */
    private final String shortName;

    /**
     * Наименование
     */
    private final String displayName;

    /**
     * Скрипт интеграции
     */
    private final String integrationScript;

    /**
     * Порядок обработки
     */
    private final Integer integrationOrder;

    /**
     * Способ получения данных
     */
    private final IntegrationDataGetType dataGetType;

    /**
     * Путь к файлу фнешней системы
     */
    private final String pathToFile;

    /**
     * Код запроса
     */
    private final String request;

    /**
     * Отображение данных внешней системы
     */
    private final IntegrationEntityMapping integrationEntityMapping;

    /**
     * Структура данных
     */
    private final IntegrationDataType dataStructure;

    /**
     * Тип наобработки полученных данных
     */
    private final IntegrationDataTransformationType transformationType;

    /**
     * Узел наобработки полученных данных
     */
    private final String transformationNode;

    /**
     * Код наобработки полученных данных
     */
    private final String transformationCode;


    /**
     * Связанные Коды отображения интеграции
     */
    private final List<IntegrationMappingScript> coupledIntegrationMappingScripts;

    /**
     * Родительский Код отображения интеграции
     */
    private final String parentIntegrationMappingScript;

    /**
     * Выполнить после выполнения родительского стсрипта
     */
    private final Boolean doAfterParent;

    /**
     * Условие для выполнения отработки скрипта в цикле
     */
    private final String multipleRequestsCondition;

    /**
     * Количество повторений для предотвращения бесконечного цикла
     */
    private final Integer multipleRequestsLoopPreventCount;

    /**
     * Весь массив данных внешней системы соответствует одному объекту системы
     */
    private final Boolean isArrayDataForOneObject;

    /**
     * Конструктор класса
     *
     * @param integrationMappingScriptDto Запись из БД
     */
    public IntegrationMappingScript(EntityDTO integrationMappingScriptDto) {
        shortName = integrationMappingScriptDto.getShortName();
        displayName = integrationMappingScriptDto.getAsString(FieldNameConstants.DISPLAY_NAME);
        integrationScript = integrationMappingScriptDto.getAsString(INTEGRATION_SCRIPT);
        integrationOrder = integrationMappingScriptDto.getAsInteger(INTEGRATION_ORDER);
        // An unknown or empty data get type fails construction here, so dataGetType is never null
        // later on.
        dataGetType = setDataGetType(integrationMappingScriptDto.getAsString(DATA_GET_TYPE));
        pathToFile = integrationMappingScriptDto.getAsString(PATH_TO_FILE);
        request = integrationMappingScriptDto.getAsString(REQUEST);

        integrationEntityMapping =
                new IntegrationEntityMapping(integrationMappingScriptDto.getAsString(INTEGRATION_ENTITY_MAPPING));

        // An unknown or empty structure falls back to JSON instead of failing.
        dataStructure = setDataStructure(integrationMappingScriptDto.getAsString(DATA_STRUCTURE));

        // An unknown or empty transformation type falls back to DEFAULT, which lets file data be
        // streamed as is.
        transformationType = setDataTransformationType(integrationMappingScriptDto.getAsString(DATA_TRANSFORMATION_TYPE));
        transformationNode = integrationMappingScriptDto.getAsString(DATA_TRANSFORMATION_NODE);
        transformationCode = integrationMappingScriptDto.getAsString(DATA_TRANSFORMATION_CODE);

        // Each construction runs a database query for active child scripts of this script, and
        // each child builds its own children the same way, so the whole tree loads eagerly. A
        // cycle in the parent links would recurse without end.
        coupledIntegrationMappingScripts = setCoupledIntegrationMappingScripts();
        // This must stay after setCoupledIntegrationMappingScripts and before setDoAfterParent.
        // The child query only needs shortName and integrationScript, but setDoAfterParent reads
        // this field and forces false while it is still unset.
        parentIntegrationMappingScript = integrationMappingScriptDto.getAsString(PARENT_INTEGRATION_MAPPING_SCRIPT);
        // With no parent script set, doAfterParent is always false, whatever the record says.
        doAfterParent = setDoAfterParent(integrationMappingScriptDto.getAsBooleanNullSub(DO_AFTER_PARENT, false));
        // This flag is taken from the record as is, whether or not a parent script is set.
        isArrayDataForOneObject = integrationMappingScriptDto.getAsBooleanNullSub(IS_ARRAY_DATA_FOR_ONE_OBJECT, false);

        // An empty condition becomes the string "false", which isMultipleRequestsCondition treats
        // as "never repeat" without calling the interpreter.
        multipleRequestsCondition = CommonUtils.emptySub(integrationMappingScriptDto.getAsString(MULTIPLE_REQUESTS_CONDITION), DEFAULT_MULTIPLE_REQUEST_CONDITION);
        // An empty count falls back to 100 iterations.
        multipleRequestsLoopPreventCount = CommonUtils.emptySub(integrationMappingScriptDto.getAsInteger(MULTIPLE_REQUESTS_LOOP_PREVENT_COUNT), DEFAULT_MULTIPLE_LOOP_PREVENT_COUNT);
    }

    @Override
    public InputStream getData(Map<String, Object> contextVariables) {
        return getData(null, contextVariables);
    }

    @Override
    public InputStream getData(EntityDTO parentRecord, Map<String, Object> contextVariables) {
        if (getDataGetType().equals(IntegrationDataGetType.FILE)) {
            try {
                return getDataFromFile();
            } catch (IOException e) {
                // Checked I/O errors are wrapped with the file path. A missing path surfaces as
                // IllegalArgumentException, not ServerException.
                throw new ServerException(String.format(COULD_NOT_LOAD_DATA_FROM_FILE_MESSAGE, pathToFile, e.getMessage()));
            }
        } else if (getDataGetType().equals(IntegrationDataGetType.HTTP)) {
            try {
                return getDataFromHTTP(parentRecord, contextVariables);
            } catch (IOException | URISyntaxException e) {
                throw new ServerException(String.format(COULD_NOT_LOAD_DATA_FROM_HTTP_MESSAGE, request, e.getMessage()));
            }
        } else {
            // This branch is reached only if the enum gains a value beyond FILE and HTTP, because
            // an unknown type was already rejected in the constructor.
            throw new IllegalArgumentException(UNKNOWN_DATA_GET_TYPE_MESSAGE + dataGetType.getName());
        }
    }

    @Override
    public IntegrationReader getReader(InputStream data) {
        return dataStructure.getDataReader(integrationEntityMapping.getIntegrationRootName(), data);
    }

    @Override
    public Element readNext(IntegrationReader reader) {
        return reader.getNext();
    }

    @Override
    public EntityDTO mapElement(Element element, EntityDTO parentRecord) {
        return IntegrationConverter.toEntityDTO(element, parentRecord, getIntegrationEntityMapping());
    }

    @Override
    public Pair<EntityDTO, Optional<EntityDTO>> mapElementWithOldRecord(Element element, EntityDTO parentRecord) {
        return IntegrationConverter.toEntityDTOWithOldRecord(element, parentRecord, getIntegrationEntityMapping());
    }

    @Override
    public List<Element> readData(IntegrationReader reader) {
        // With the flag set, the whole array becomes a single element and therefore a single
        // record. Otherwise the array is split into one element per item.
        if (Boolean.TRUE.equals(isArrayDataForOneObject)) {
            // Возвращаю список из одного элемента
            return Collections.singletonList(reader.getArrayElements());
        }
        return reader.getArrayElements(1);
    }

    @Override
    public List<EntityDTO> mapData(List<Element> elements, EntityDTO parentRecord) {
        return IntegrationConverter.toEntityDTOList(elements, parentRecord, getIntegrationEntityMapping());
    }

    @Override
    public List<Pair<EntityDTO, Optional<EntityDTO>>> mapDataWithOldRecord(List<Element> elements, EntityDTO parentRecord) {
        return IntegrationConverter.toEntityDTOListWithOldRecord(elements, parentRecord, getIntegrationEntityMapping());
    }

    /**
     * Связанный Код отображения интеграции
     *
     * @param doAfterParent выполнить после выполнения родительского стсрипта
     * @return Код отображения интеграции
     */
    public List<IntegrationMappingScript> getCoupledIntegrationMappingScripts(boolean doAfterParent) {
        // getDoAfterParent never returns null, so equals is safe here. The children split into
        // those run before and those run after this script.
        return coupledIntegrationMappingScripts.stream()
                .filter(i -> i.getDoAfterParent().equals(doAfterParent))
                .collect(Collectors.toList());
    }

    /**
     * Выполнить после выполнения родительского стсрипта
     *
     * @return Выполнить после выполнения родительского стсрипта
     */
    public Boolean getDoAfterParent() {
        return doAfterParent;
    }

    /**
     * Порядок обработки
     *
     * @return Порядок обработки
     */
    public Integer getIntegrationOrder() {
        return integrationOrder;
    }

    /**
     * Отображение данных внешней системы
     *
     * @return Отображение данных внешней системы
     */
    public IntegrationEntityMapping getIntegrationEntityMapping() {
        return integrationEntityMapping;
    }

    /**
     * Код
     *
     * @return Код
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Наименование
     *
     * @return Наименование
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Способ получения данных
     *
     * @return Способ получения данных
     */
    public IntegrationDataGetType getDataGetType() {
        return dataGetType;
    }

    /**
     * Путь к файлу фнешней системы
     *
     * @return Путь к файлу фнешней системы
     */
    public String getPathToFile() {
        return pathToFile;
    }

    /**
     * Структура данных
     *
     * @return Структура данных
     */
    public IntegrationDataType getDataStructure() {
        return dataStructure;
    }

    /**
     * Количество повторений для предотвращения бесконечного цикла
     *
     * @return Количество повторений для предотвращения бесконечного цикла
     */
    public Integer getMultipleRequestsLoopPreventCount() {
        return multipleRequestsLoopPreventCount;
    }

    /**
     * Узел для наобработки данныз
     *
     * @return Узел для наобработки данныз
     */
    public String getTransformationNode() {
        return transformationNode;
    }

    /**
     * Код наобработки данных
     *
     * @return Код наобработки данных
     */
    public String getTransformationCode() {
        return transformationCode;
    }

    @Override
    public Boolean isMultipleRequestsCondition(EntityDTO parentRecord, Map<String, Object> contextVariables) {
        // This compares against the literal "false", so only that exact text skips evaluation. Any
        // other text, even "FALSE", goes to the interpreter.
        if (multipleRequestsCondition.equals(DEFAULT_MULTIPLE_REQUEST_CONDITION)) {
            return false;
        }
        ServerDTO serverDTO = new ServerDTO();
        // The variable parentRecord is bound only when a parent exists, so condition code must not
        // assume it is present. The variable contextVariables is always bound.
        if (Objects.nonNull(parentRecord)) {
            serverDTO.set("parentRecord", parentRecord);
        }
        serverDTO.set("contextVariables", contextVariables);
        return CastUtils.getBooleanValue(JavaInterpreter.evalCondition(multipleRequestsCondition, serverDTO));
    }

    /**
     * Выполняет запрос к внешней системе и преобразует полученные данные
     *
     * @return входящий поток с данными ответа
     */
    private InputStream getDataFromHTTP(EntityDTO parentRecord, Map<String, Object> contextVariables) throws IOException, URISyntaxException {
        // The context is copied so the caller's map is left unchanged. Parent record fields are
        // added afterwards and override context keys with the same name.
        Map<String, Object> params = new HashMap<>(contextVariables);
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(parentRecord))) {
            params.putAll(parentRecord.getFieldList());
        }
        String responseBody = new RequestProperty(request, params).buildRequest().execute();
        // The transformed text is encoded with the platform default charset through getBytes().
        return new ByteArrayInputStream(
                transformationType.transform(
                        responseBody,
                        getTransformationNode(),
                        getTransformationCode(),
                        getDataStructure()).getBytes());
    }

    /**
     * Получить данные из файла
     * - Если способ преобразования "По умолчанию", то enputStream получает сразу из файла
     * - Если способ преобразования отличается от дефолтного,
     * то читаем в строку, затем преобразуем по заданному типу, а после этого в enputStream
     *
     * @return enputStream
     * @throws IOException ошибка
     */
    private InputStream getDataFromFile() throws IOException {
        // A null path is rejected, but an empty string passes through to the file reader.
        if (Objects.isNull(getPathToFile())) {
            throw new IllegalArgumentException(FILE_PATH_IS_NOT_SET_MESSAGE);
        } else if (transformationType.equals(IntegrationDataTransformationType.DEFAULT)) {
            // With DEFAULT, the file is streamed directly and transformationNode and
            // transformationCode are ignored. The HTTP path always calls transform, even for
            // DEFAULT.
            return TextFileReaderUtils.getInputStreamFromFile(getPathToFile());
        } else {
            return new ByteArrayInputStream(transformationType.transform(
                    TextFileReaderUtils.getStringFromFile(getPathToFile()),
                    getTransformationNode(),
                    getTransformationCode(),
                    getDataStructure()).getBytes());
        }
    }

    /**
     * Получить связанные Коды отображений интеграции
     *
     * @return Коды отображений интеграции
     */
    private List<IntegrationMappingScript> setCoupledIntegrationMappingScripts() {
        // Only active records with this script as parent and the same integration script are
        // selected. Each selected record is built into a full IntegrationMappingScript, which
        // loads its own children in turn.
        return QueryUtils.select()
                .from(IntegrationMappingScript.class.getSimpleName())
                .where(FieldNameConstants.IS_ACTIVE + " = 1")
                .andWhere(PARENT_INTEGRATION_MAPPING_SCRIPT + " = :pims")
                .andWhere(INTEGRATION_SCRIPT + " = :issn")
                .bind("pims", getShortName())
                .bind("issn", integrationScript)
                .getRecordList()
                .stream()
                .map(IntegrationMappingScript::new)
                .collect(Collectors.toList());
    }

    /**
     * Получения объекта {@link IntegrationDataType} по параметру из записи
     *
     * @param paramFromRecord параметр из записи
     * @return {@link IntegrationDataType}
     */
    private IntegrationDataType setDataStructure(String paramFromRecord) {
        return IntegrationDataType.fromString(paramFromRecord).orElse(IntegrationDataType.JSON);
    }

    /**
     * Получить объект {@link IntegrationDataTransformationType}
     * @param inputType строка
     * @return {@link IntegrationDataTransformationType}
     */
    private IntegrationDataTransformationType setDataTransformationType(String inputType) {
        return IntegrationDataTransformationType.fromString(inputType).orElse(IntegrationDataTransformationType.DEFAULT);

    }

    /**
     * This returns the given value only when this script has a parent. Otherwise it returns false.
     */
    private Boolean setDoAfterParent(Boolean asBooleanNullSub) {
        if (CommonUtils.isEmpty(parentIntegrationMappingScript)) {
            return false;
        }
        return asBooleanNullSub;
    }

    /**
     * Получения объекта {@link IntegrationDataGetType} по параметру из записи
     *
     * @param paramFromRecord параметр из записи
     * @return {@link IntegrationDataGetType}
     */
    private IntegrationDataGetType setDataGetType(String paramFromRecord) {
        return IntegrationDataGetType
                .fromString(paramFromRecord)
                .orElseThrow(() -> new IllegalArgumentException(UNKNOWN_DATA_GET_TYPE_MESSAGE + paramFromRecord));
    }
}
