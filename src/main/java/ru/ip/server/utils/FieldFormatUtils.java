/*
 * Static helpers for field formats. They create default autocomplete lookup formats for entity
 * tables, resolve a format's data type and display values through the CacheManager caches, and
 * fall back to a simple per-type format when a lookup by id or name fails. A second group builds
 * and parses the "key:value;key:value" patterns of list formats and produces the patterns of eight
 * built-in system lists from enum values. Further helpers check list keys against a data type,
 * localize list values, build a union SQL over all widget types, and find field formats that
 * duplicate a given one on the fields its widget type cares about. Calls share no state beyond the
 * logger and the caches read through CacheManager.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.localization.LocalizedTableName;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.workspace.WorkspaceRequestStatus;

/**
 * Утилиты для работы с форматами столбцов
 */
public class FieldFormatUtils {

  /**
   * Shared logger. getDisplayValue(String, Object) writes warnings to it and
   * getFieldFormatByIdOrDataType writes errors.
   */
  private static final Log log = Log.getLogger(FieldFormatUtils.class.getName());

  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private FieldFormatUtils() {
  }

  /**
   * Doubles each single quote so the value fits inside a quoted SQL literal, e.g. it's becomes
   * it''s. Null is returned as null.
   */
  private static String escapeSqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Если для новой таблицы есть поле ПК и отображаемое название, то автоматически создаем простой формат для типа Справочник
   *
   * @param entityType Описание сущности
   */
  public static void createLookupFieldFormat(EntityDTO entityType) {
    // The table gets a format only if both its primary-key field and the display-name field are
    // registered in ENTITYFIELD, because the new format looks up by the first and shows the
    // second.
    Integer entityTypeId = entityType.getAsInteger("entityTypeId");
    String kpFieldNameSql = "entityTypeId=" + entityTypeId + " and fieldName='" + escapeSqlLiteral(entityType.getAsString("pkFieldName")) + "'";
    String displayNameSql = "entityTypeId=" + entityTypeId + " and fieldName='" + FieldNameConstants.DISPLAY_NAME + "'";

    if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, kpFieldNameSql) && QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, displayNameSql)) {
      // The short name is built from the entity's short name, e.g. "Client" gives
      // "DEFAULT_LOOKUP_Client". The existence check on the next line makes repeated calls for the
      // same entity create at most one format.
      String fieldFormatShortName = "DEFAULT_LOOKUP_" + entityType.getAsString("shortName");
      if (!QueryUtils.isExist(EntityNameConstants.FIELDFORMAT, "shortName='" + escapeSqlLiteral(fieldFormatShortName) + "'")) {
        createLookupFieldFormat(entityType.getAsString("tableName"), entityType.getAsString("pkFieldName"), entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID), fieldFormatShortName);
      }
    }
  }

  /**
   * Builds an active AUTOCOMPLETE format that looks up lookupField in lookupEntity and shows the
   * display-name field. It is inserted at once and the stored record is returned.
   */
  public static EntityDTO createLookupFieldFormat(String lookupEntity, String lookupField, Integer workspaceId, String shortName) {
    EntityDTO fieldFormat = new EntityDTO(EntityNameConstants.FIELDFORMAT);
    fieldFormat.set(FieldNameConstants.IS_ACTIVE, Boolean.valueOf(true));
    fieldFormat.set("widgetType", WidgetType.AUTOCOMPLETE.getName());
    fieldFormat.set("lookupEntity", lookupEntity);
    fieldFormat.set("lookupField", lookupField);
    fieldFormat.set("lookupFieldDisplay", FieldNameConstants.DISPLAY_NAME);
    // CommonUtils.nullSub chooses between the given workspace id and the current context's
    // workspace id.
    fieldFormat.set(FieldNameConstants.WORKSPACE_ID, CommonUtils.nullSub(workspaceId, ContextUtils.getWorkspaceId()));
    fieldFormat.set(FieldNameConstants.SHORT_NAME, shortName);
    fieldFormat.doInsert();
    return fieldFormat;
  }

  /**
   * The order of checks matters: attachments count as INTEGER even if other flags are set. Lookup
   * formats take the type of the referenced field in the lookup entity, not their own type.
   * Virtual joins are VIRTUAL. Every other format uses its own fieldType.
   */
  public static SystemDataType getSystemDataType(Integer fieldFormatId) {
    FieldFormat ff = CacheManager.getInstance().getFieldFormat(fieldFormatId);
    if (ff.isAttachment()) {
      return SystemDataType.INTEGER;
    } else if (ff.isLookupEntity()) {
      // Берем тип данных поля справочника
      EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(ff.getLookupEntity());
      // getEntityFieldOrThrowException throws if the lookup entity has no field named by the
      // format's lookupField.
      String rawDataType = eDescription.getEntityFieldOrThrowException(ff.getLookupField()).getFieldType();
      return SystemDataType.fromString(rawDataType);
    } else if (ff.isVirtualJoin()) {
      return SystemDataType.VIRTUAL;
    }
    return SystemDataType.fromString(ff.getFieldType());
  }

  /**
   * Returns a WHERE condition on the entitytype_id column, using the entity type id taken from the
   * cached description of tableName.
   */
  public static String getLooupEntityFieldQuery(String tableName) {
    EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
    return "entitytype_id=" + eDescription.getEntityTypeId();
  }

  /**
   * Возвращает первый попавшийся id формата для поиска по справочнику, используемый по умолчанию.
   *
   * @param tableName наименование справочника
   * @return Id ФП
   */
  public static Integer getDefaultLookupFieldFormatId(String tableName) {
    // The query has no ORDER BY, so when several autocomplete formats point at the same table, the
    // database's row order decides which id comes first.
    List<Integer> ffIds = QueryUtils.select("fieldFormatId")
            .from(EntityNameConstants.FIELDFORMAT)
            .where("widgetType='" + WidgetType.AUTOCOMPLETE.getName() + "' and lookupEntity='" + escapeSqlLiteral(tableName) + "'")
            .getIntegerList();
    if (ffIds == null || ffIds.isEmpty()) {
      return null;
    } else {
      return ffIds.get(0);
    }
  }

  /**
   * Простые поля: не ссылка, не макрос, не autoincrement
   *
   * @param fieldFormatId Id ФП
   * @return Простое поле
   */
  public static Boolean isSimpleField(Integer fieldFormatId) {
    // A format counts as simple when its pattern type is empty. The result is boxed Boolean.
    FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
    return CommonUtils.isEmpty(fFormat.getPatternType());
  }

  /**
   * Возвращает значение для отображения по исходному значению и формату
   *
   * @param ffShortName Имя ФП
   * @param srcValue    Исходное значение
   * @return Display Value
   */
  public static String getDisplayValue(String ffShortName, Object srcValue) {
    // Any failure, whether an unknown short name or a failed lookup, is logged as a warning and
    // the raw source value is returned as a string, so callers always get something to show.
    try {
      FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(ffShortName);
      Object dispValue = fFormat.getLookupValueDisplay(srcValue);
      return CastUtils.getStringValue(dispValue);
    } catch (Exception e) {
      log.warn("Failed to load displayValue for ffShortName=" + ffShortName + " and sourceValue='" + srcValue + "': " + ExceptionUtils.getCauseMessage(e));
      return CastUtils.getStringValue(srcValue);
    }
  }

  /**
   * Возвращает значение для отображения по исходному значению и формату
   *
   * @param ffId     Id ФП
   * @param srcValue Исходное значение
   * @return Display Value
   */
  public static String getDisplayValue(Integer ffId, Object srcValue) {
    // Unlike the short-name overload, this one catches nothing: a missing format or a failing
    // lookup propagates to the caller.
    FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(ffId);
    Object dispValue = fFormat.getLookupValueDisplay(srcValue);
    return CastUtils.getStringValue(dispValue);
  }

  public static FieldFormat getFieldFormatByIdOrDataType(Object idOrShortName, SystemDataType dataType) {
    // Accepts either an id or a short name. On any exception it logs the error and returns the
    // simple format for dataType instead. A null dataType then makes
    // getSimpleFieldFormatIdByDataType throw IllegalArgumentException out of the catch block.
    try {
      return CacheManager.getInstance().getFieldFormatByIdOrName(idOrShortName);
    } catch (Exception exception) {
      log.error("FieldFormat with id/name=" + idOrShortName + " not found. Using simple format for dataType=" + dataType, exception);
      return CacheManager.getInstance().getFieldFormat(getSimpleFieldFormatIdByDataType(dataType));
    }
  }

  /**
   * Maps each basic data type to its built-in simple format id. VIRTUAL maps to DEFAULT_HISTORY.
   * Null and any type without a branch throw IllegalArgumentException.
   */
  public static Integer getSimpleFieldFormatIdByDataType(SystemDataType dataType) {
    if (dataType == null) {
      throw new IllegalArgumentException("dataType can't be null");
    } else if (dataType == SystemDataType.INTEGER) {
      return FieldFormat.INTEGER;
    } else if (dataType == SystemDataType.DOUBLE) {
      return FieldFormat.DOUBLE;
    } else if (dataType == SystemDataType.BOOLEAN) {
      return FieldFormat.BOOLEAN;
    } else if (dataType == SystemDataType.STRING) {
      return FieldFormat.STRING;
    } else if (dataType == SystemDataType.DATETIME) {
      return FieldFormat.DATETIME;
    } else if (dataType == SystemDataType.DATE) {
      return FieldFormat.DATE;
    } else if (dataType == SystemDataType.TIME) {
      return FieldFormat.TIME;
    } else if (dataType == SystemDataType.TEXT) {
      return FieldFormat.TEXT;
    } else if (dataType == SystemDataType.VIRTUAL) {
      return FieldFormat.DEFAULT_HISTORY;
    } else {
      throw new IllegalArgumentException("Can't get simple fieldFormat for dataType=" + dataType);
    }
  }

  /**
   * Converts the raw type name with SystemDataType.fromString and then uses the enum overload.
   */
  public static Integer getSimpleFieldFormatIdByDataType(String dataType) {
    return getSimpleFieldFormatIdByDataType(SystemDataType.fromString(dataType));
  }

  /***
   * Формирует шаблон пар key:value для системных СС
   *
   * @param lookupValues - мап значений
   * @return - шаблон для поля pattern формата столбца
   */
  public static String generatePatternByLookupValues(Map<String, String> lookupValues) {
    // Inverse of parseLookupListValues and keeps the map's iteration order, e.g. {1=Yes, 2=No}
    // gives "1:Yes;2:No". An empty map gives an empty string.
    return lookupValues.entrySet().stream()
            .map(e -> e.getKey() + ":" + e.getValue())
            .collect(Collectors.joining(";"));
  }

  /**
   * По шаблону pattern парсим данные в мап key:value
   *
   * @return Мап ключи-значения
   */
  public static Map<String, String> parseLookupListValues(String pattern) {
    // LinkedHashMap keeps the pattern's order. For a repeated key, the later pair's value wins.
    Map<String, String> valuesMap = new LinkedHashMap<>();
    if ((pattern == null) || (pattern.isEmpty())) {
      return valuesMap;
    } else {
      // String.split drops trailing empty pieces, so "a;b;" yields two pairs. An empty piece
      // between separators, as in "a;;b", becomes the pair with key "" and value "".
      Stream.of(pattern.split(";")).forEach(pairItem -> {
        String[] splitListPair = pairItem.split(":");
        // A bare item is its own value, e.g. "A;B" gives {A=A, B=B}, which is the form system list
        // patterns take. "a:" also splits to one piece, because the empty tail is dropped.
        if (splitListPair.length == 1) {
          valuesMap.put(CastUtils.getStringValue(splitListPair[0]), splitListPair[0]);
        } else if (splitListPair.length == 2) {
          valuesMap.put(CastUtils.getStringValue(splitListPair[0]), splitListPair[1]);
        } else if (splitListPair.length == 3) {
          valuesMap.put(CastUtils.getStringValue(splitListPair[0]), splitListPair[1]);
        }
      });
      return valuesMap;
    }
  }

  /**
   * Определяет системные списки
   *
   * @param shortName - короткое имя формата
   * @return - является ли системным списком
   */
  public static boolean isSystemLookupList(String shortName) {
    // The list is rebuilt on each call. It names the same eight system lists that
    // initSystemLookupListPattern handles, and both sides are converted with
    // CommonUtils.toSystemCase before the lookup.
    List<String> systemLookupShortNames = Stream.of(
            "WidgetType", "WidgetTypeAll", "WidgetStyle", "LocalizedTableName", "9936ff4c-f673-47ac-8d41-24b6d06b0432", "LicenseModuleName", "WorkspaceRequestStatus", "WorkspaceIntegrationType")
            .map(CommonUtils::toSystemCase)
            .collect(Collectors.toList());
    return systemLookupShortNames.contains(CommonUtils.toSystemCase(shortName));
  }

  /**
   * Инициализирует шаблон по shortName
   *
   * @param shortName - короткое имя формата
   * @return - шаблон значений системного списка или null, если список не системный
   */
  public static String initSystemLookupListPattern(String shortName) {
    // Names are matched ignoring case. Each branch joins enum names with ";" and no ":", so
    // parseLookupListValues maps every name to itself. Only names available for adding appear
    // here, while WidgetTypeAll lists every widget type.
    if ("WidgetType".equalsIgnoreCase(shortName)) {
      return Stream.of(WidgetType.values())
              .filter(WidgetType::getAvailableForAdd)
              .map(WidgetType::getName)
              .sorted()
              .collect(Collectors.joining(";"));
    } else if ("WidgetTypeAll".equalsIgnoreCase(shortName)) {
      return Stream.of(WidgetType.values())
              .map(WidgetType::getName)
              .sorted()
              .collect(Collectors.joining(";"));
    } else if ("WidgetStyle".equalsIgnoreCase(shortName)) {
      return Stream.of(WidgetStyle.values())
              .map(WidgetStyle::getName)
              .sorted()
              .collect(Collectors.joining(";"));
    } else if ("LocalizedTableName".equalsIgnoreCase(shortName)) {
      return Stream.of(LocalizedTableName.values())
              .map(LocalizedTableName::getName)
              .sorted()
              .collect(Collectors.joining(";"));
    } else if ("9936ff4c-f673-47ac-8d41-24b6d06b0432".equalsIgnoreCase(shortName)) {
      // This identifier maps to the names of all ViewType values, sorted.
      return Stream.of(ViewType.values())
              .map(ViewType::getName)
              .sorted()
              .collect(Collectors.joining(";"));
    } else if ("LicenseModuleName".equalsIgnoreCase(shortName)) {
      return Stream.of(LicenseModule.values())
              .map(LicenseModule::getModuleName)
              .sorted()
              .collect(Collectors.joining(";"));
    } else if ("WorkspaceRequestStatus".equalsIgnoreCase(shortName)) {
      // The two workspace lists use the enum constant names in declaration order and are not
      // sorted, unlike the branches above.
      return Stream.of(WorkspaceRequestStatus.values())
              .map(WorkspaceRequestStatus::name)
              .collect(Collectors.joining(";"));
    } else if ("WorkspaceIntegrationType".equalsIgnoreCase(shortName)) {
      return Stream.of(WorkspaceIntegrationType.values())
              .map(WorkspaceIntegrationType::name)
              .collect(Collectors.joining(";"));
    } else {
      return null;
    }
  }

  /**
   * Only the keys are checked against dataType; values are free text. A null or empty map fails
   * with a ValidationException before any key is tested.
   */
  public static void validateLookupListValuesTypes(Map valuesMap, SystemDataType dataType) {
    if ((valuesMap == null) || (MapUtils.isEmpty(valuesMap))) {
      throw new ValidationException("Значения списка не заданы");
    }
    for (Object o : valuesMap.keySet()) {
      if (!CastUtils.isType(o, dataType)) {
        throw new ValidationException("Значение " + o + " не соответствует типу данных " + dataType);
      }
    }
  }

  /**
   * Получение локального лукап мапы для формата {По мапе, локализация, ключ формата} => Возвращается локализованная мапа
   */
  public static Map<String, String> getLocalizedLookupValues(String localization, String ffShortName, Map<String, String> originalLookupMap) {
    Map<String, String> localizedMap = new LinkedHashMap<>();
    // Keeps the original keys and their order. Each value is replaced by what LocalizationService
    // returns for this localization, format short name and key, with the original value also
    // passed in.
    originalLookupMap.forEach((k, v) -> localizedMap.put(k,LocalizationService.getInstance().getLocalizedFieldFormatValue(localization, ffShortName, k, v)));
    return localizedMap;
  }

  /**
   * Формирует строку запроса на создание временного словаря для системного списка WidgetType
   */
  public static String getWidgetTypesViewSql() {
    List<String> unionParts = new ArrayList<>();
    // One SELECT per widget type, with its name and its availability flag converted by
    // CastUtils.getIntegerValue. For two types the result reads "select '<name1>' as widget_type,
    // ... as is_available\n union all \n select '<name2>' ...".
    Arrays.stream(WidgetType.values()).forEach(widgetType -> unionParts.add("select '" + widgetType.getName() + "' as widget_type, " + CastUtils.getIntegerValue(widgetType.getAvailableForAdd()) + " as is_available"));

    return CommonUtils.join(unionParts, "\n union all \n");
  }

  /**
   * Проверка записи формата поля на дублирование
   *
   * @param ffRecord Запись формата
   * @return Записи, которые совпадают
   */
  public static List<EntityDTO> checkForDuplicates(EntityDTO ffRecord) {
    // The table name is compared ignoring case. A record from any other table fails here before
    // any query runs.
    if (!ffRecord.getTableName().equalsIgnoreCase("FIELDFORMAT")) {
      throw new ValidationException("Запись для проверки дубликатов форматов поля должна быть таблицы Формат поля(fieldFormat)");
    }
    List<String> comparedFields = getComparedFields(ffRecord);

    // Matches are searched in workspace 1 and in the current workspace. QueryBuilderHelper builds
    // the condition from ffRecord's values for the compared fields only, so formats that differ in
    // other fields still count as duplicates.
    return QueryUtils.getRecordList("FIELDFORMAT", "workspaceId in ( 1, " + ContextUtils.getWorkspaceId() + ") and (" + QueryBuilderHelper.getQuery(ffRecord, comparedFields) + ")");
  }

  private static List<String> getComparedFields(EntityDTO ffRecord) {
    // Chooses which columns decide whether two formats are duplicates. widgetType is always the
    // first column, and widget types without their own case fall to the default, which compares
    // only widgetType.
    WidgetType widgetType = WidgetType.fromString(ffRecord.getAsString("widgetType"));

    switch (widgetType) {
      case NUMBER:
      case COMBOBOX:
      case COMBOBOX_WITH_ICON:
      case BUTTON:
      case ATTACHMENT:
        return Arrays.asList("widgetType", "pattern");

      case DOUBLE:
        return Arrays.asList("widgetType", "pattern", "separateThousands", "decimalPlaces");

      case DATE_TIME:
      case DATE:
      case TIME:
      case REG_EX:
        return Arrays.asList("widgetType", "regex");

      case TEXT:
        return Arrays.asList("widgetType", "widgetStyle");

      case AUTOCOMPLETE:
      case SOFT_AUTOCOMPLETE:
        // Lookup widgets compare the full lookup setup: source table, key, display field, order,
        // filter and the search, drill-down and add flags.
        return Arrays.asList("widgetType", "lookupEntity", "lookupField", "lookupFieldDisplay", "lookupOrder", "lookupQuery", "isSearchable", "canDrillDown", "canAdd");

      case AUTOCOMPLETE_TREE:
      case AUTOCOMPLETE_GRID:
        // Tree and grid autocompletes compare the same setup as the plain autocompletes, plus the
        // view they show.
        return Arrays.asList("widgetType", "lookupEntity", "lookupField", "lookupFieldDisplay", "lookupOrder", "lookupQuery", "isSearchable", "canDrillDown", "canAdd", "lookupViewName");

      case SUBGRID:
        // Для подгрида может быть множество viewName, но пока сравнивается одно
        return Arrays.asList("widgetType", "lookupViewName", "lookupEntity", "lookupOrder", "lookupQuery");

      case ATTACHMENT_LIST:
        return Arrays.asList("widgetType", "lookupOrder", "lookupQuery", "pattern");

      case COMMENT_LIST:
        return Arrays.asList("widgetType", "lookupOrder", "lookupQuery");

      case LINK_TO_RECORD:
        return Arrays.asList("widgetType", "newTab");

      case CONCATENATION:
        return Arrays.asList("widgetType", "lookupViewName");

      case CHECKBOX_LIST:
      case RADIO_LIST:
        return Arrays.asList("widgetType", "pattern", "widgetStyle");

      case SUBVIEW:
        return Arrays.asList("widgetType", "lookupViewName", "lookupQuery");

      default:
        return Collections.singletonList("widgetType");
    }
  }
}
