/*
 * Models a CI type built from one citype record, with its active parameters loaded at construction
 * in sortOrder and kept in a map keyed by parameter name. Parameter lookups by name or by id throw
 * instead of returning null. Static helpers resolve a CI type id from a short name, a record, a
 * table or an entity type id; the entity-type route demands exactly one active match. getById and
 * getCiTypeTableNameById fetch instances through CITypeCache for the current workspace.
 */
package ru.ip.server.module.cms.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.module.cms.cache.CITypeCache;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CIType {

    /**
     * Used both as the table name for direct queries and as the entity kind in short-name lookups.
     */
    public static final String CI_TYPE = "citype";
    public static final String CI_TYPE_SHORTNAME_FIELD = "citype_shortname";
    public static final String UNKNOWN_IMAGE = "unknown.svg";

    Integer id;
    String shortName;
    Integer entityTypeId;
    String displayName;
    String icon; //иконка CIType
    String activeItemsQuery; //условие для отбора действительных записей (напр. "enddate is null")

    //параметры
    Map<String, CITypeParam> ciTypeParams = new LinkedHashMap<>();

    /**
     * Called only from the constructor. An empty icon falls back to UNKNOWN_IMAGE, and an empty
     * active-items condition falls back to "1=1", which matches every row. It then queries the
     * active citypeparams rows of this type by sortOrder and keys each by parameter name. A
     * repeated name replaces the earlier object but keeps the first position, since LinkedHashMap
     * keeps the original insertion order.
     */
    private void setContents(EntityDTO ciTypeDTO) {
        this.id = ciTypeDTO.getId();
        this.shortName = ciTypeDTO.getShortName();
        this.displayName = ciTypeDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        this.icon = CommonUtils.emptySub(ciTypeDTO.getAsString("icon"), CIType.UNKNOWN_IMAGE);
        this.activeItemsQuery = CommonUtils.emptySub(ciTypeDTO.getAsString("activeItemsQuery"), "1=1");
        this.entityTypeId = ciTypeDTO.getAsInteger("entitytype");

        //загрузка параметров
        List<EntityDTO> ciTypeParamDTOList = QueryUtils.select().from("citypeparams")
          .where("isActive=1 and ciType=:c_tp")
          .bind("c_tp", this.id)
          .orderBy("sortOrder")
          .getRecordList();
        ciTypeParamDTOList.forEach(ciTypeParamDTO -> {
            CITypeParam ciTypeParam = new CITypeParam(ciTypeParamDTO);
            this.ciTypeParams.put(ciTypeParam.getParamName(), ciTypeParam); //добавляем параметры типа
        });
    }

    public CIType(EntityDTO ciTypeDTO) {
        setContents(ciTypeDTO);
    }

    public Integer getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    /**
     * The table is looked up through the entity description cache on every call. A CI type without
     * an entity type raises ValidationException rather than returning null.
     */
    public String getTableName() {
        if (entityTypeId != null) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            return entityDescription.getTableName();
        }
        throw new ValidationException("Для тика КЕ " + this.id +" не задана таблица с данными.");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }

    public String getActiveItemsQuery() {
        return activeItemsQuery;
    }

    /**
     * Returns the internal map, so caller changes alter this object, which CITypeCache hands to
     * every caller of getById.
     */
    public Map<String, CITypeParam> getCiTypeParams() {
        return ciTypeParams;
    }

    public List<Integer> getAllCITypeParamIds() {
        return ciTypeParams.values().stream().map(CITypeParam::getId).collect(Collectors.toList());
    }

    /**
     * Keeps only parameters whose getSkipVisualization() is false, still in sortOrder.
     */
    public List<Integer> getVisibleCITypeParamIds() {
        return ciTypeParams.values().stream()
                .filter(tp -> !tp.getSkipVisualization())
                .map(CITypeParam::getId).collect(Collectors.toList());
    }

    /**
     * The name goes through CommonUtils.toSystemCase before the map lookup. An unknown name throws
     * ServerException.
     */
    public CITypeParam getCITypeParam(String paramName) {
        CITypeParam ciTypeParam = ciTypeParams.get(CommonUtils.toSystemCase(paramName));
        if (ciTypeParam == null) {
            throw new ServerException("Параметр типа КЕ name='" + paramName + "' не совместим и типом КЕ " + shortName + " (id="+ id +")");
        }
        return ciTypeParam;
    }

    /**
     * A linear scan that compares ids with CommonUtils.isSame. The first match in sortOrder wins,
     * and no match throws ServerException.
     */
    public CITypeParam getCITypeParam(Integer ciTypeParamId) {
        Optional<CITypeParam> ciTypeParam = ciTypeParams.values().stream()
          .filter(tParam -> CommonUtils.isSame(ciTypeParamId, tParam.getId()))
          .findFirst();
        if (ciTypeParam.isPresent()) {
            return ciTypeParam.get();
        }
        throw new ServerException("Параметр типа КЕ id=" + ciTypeParamId + " не совместим и типом КЕ " + shortName + " (id="+ id +")");
    }

    public static Integer getCITypeIdByShortName(String ciTypeShortName) {
        return CacheManager.getInstance().getEntityIdByShortName(CIType.CI_TYPE, ciTypeShortName);
    }

    /**
     * A record carrying citype_shortname is resolved by that short name, and an empty value there
     * is a validation error. Otherwise the type comes from the record's entity type, which must
     * map to exactly one active CI type.
     */
    public static Integer getCITypeIdByRecord(EntityDTO ciRecord) {
        // возможно передача ключевого слова для определения типа КЕ
        if (ciRecord.hasField(CI_TYPE_SHORTNAME_FIELD)) {
            String shortName = ciRecord.getAsString(CI_TYPE_SHORTNAME_FIELD);
            if (CommonUtils.isEmpty(shortName)) {
                throw new ValidationException("Укажите Тип КЕ в поле " + CI_TYPE_SHORTNAME_FIELD);
            }
            return getCITypeIdByShortName(shortName);
        }
        return getCiTypeIdByEntityTypeId(ciRecord.getEntityTypeId());
    }

    /**
     * name is used twice: as the table to read record ciId from, and as the fallback short name.
     * For example, with name "host" and ciId 7, a row holding citype_shortname "vm" resolves "vm".
     * If the row is absent, lacks that value or the read fails, "host" is resolved. A failed
     * resolution becomes a ServerException naming the short name tried.
     */
    public static Integer getCiTypeIdByInternalNames(String name, Integer ciId) {
        String ciTypeShortName = name;
        // возможно передача короткого имени Типа из таблицы, с которой работаем в данный момент в API
        try {
            EntityDTO ciRecord = QueryUtils.getRecordById(name, ciId);
            if (!CommonUtils.isEmpty(ciRecord) && !ciRecord.isFieldEmpty(CIType.CI_TYPE_SHORTNAME_FIELD)) {
                ciTypeShortName = ciRecord.getAsString(CIType.CI_TYPE_SHORTNAME_FIELD);
            }
        } catch (Exception ignored) { }

        try {
            return getCITypeIdByShortName(ciTypeShortName);
        } catch (Exception exception) {
            throw new ServerException("Тип КЕ с системным именем '" + ciTypeShortName + "' не найден");
        }
    }

    @Deprecated
    public static Integer getCiTypeIdByTableName(String tableName) {
        Integer entityTypeId = CacheManager.getInstance().getEntityDescription(tableName).getEntityTypeId();
        return getCiTypeIdByEntityTypeId(entityTypeId);
    }

    /**
     * Queries citype directly on every call, bypassing CITypeCache. Zero active matches and more
     * than one are both ValidationExceptions, so a returned id always comes from a single row.
     */
    public static Integer getCiTypeIdByEntityTypeId(Integer entityTypeId) {
        List<EntityDTO> ciTypeDTOList = QueryUtils.select().from(CIType.CI_TYPE)
          .where("entityType=:_et_id and isActive=1")
          .bind("_et_id", entityTypeId)
          .getRecordList();
        if (CommonUtils.isEmpty(ciTypeDTOList)) {
            throw new ValidationException("Тип КЕ для таблицы entityTypeId=" + entityTypeId +
              " не найден (определение типов КЕ см в таблице citype).");
        }

        if (CommonUtils.size(ciTypeDTOList) > 1) {
            throw new ValidationException("Невозможно установить однозначное соответствие таблицы entityTypeId=" +
              entityTypeId + " и Типа КЕ. Таблице соответствует " + CommonUtils.size(ciTypeDTOList) + " типов КЕ.");
        }
        return ciTypeDTOList.get(0).getId();
    }

    /**
     * The type is loaded through CITypeCache, so it is looked up in the current workspace. A null
     * id, or a type without an entity type, raises ValidationException.
     */
    public static String getCiTypeTableNameById(Integer ciTypeId) {
        if (ciTypeId == null) {
            throw new ValidationException("Не передан id Типа КЕ");
        }
        CIType ciType = getById(ciTypeId);
        if (ciType.getEntityTypeId() == null) {
            throw new ValidationException("Для типа КЕ " + ciTypeId + " не определена таблица с данными");
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(ciType.getEntityTypeId());
        return entityDescription.getTableName();
    }

    /**
     * Served by the shared cache for the current workspace, so the result may be up to five
     * seconds old. Load failures surface as ServerException.
     */
    public static CIType getById(Integer ciTypeId) {
        return CITypeCache.getInstance().get(ciTypeId);
    }
}
