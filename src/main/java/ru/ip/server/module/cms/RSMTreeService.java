/*
 * Builds the data for a relation tree view rooted at one CI: edges as from/to node keys, CI ids
 * grouped by type, the depth of each node and the number of direct children. It then turns these
 * into item maps carrying health and visible parameters. The constructor registers the root at
 * level 0. buildTree or buildChildren then fills the structures, and getCIItems comes last because
 * it reads the level and children-count maps that those calls fill. Node keys come from
 * RSMUtils.getRsmId, and expandRsmIds entries are split on an underscore into a type id and a CI
 * id.
 */
package ru.ip.server.module.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.measureunit.MeasureUnit;
import ru.ip.server.module.cms.cache.CITypeCache;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.module.cms.model.CITypeParamHealthState;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class RSMTreeService {

  private static final Log log = Log.getLogger(RSMTreeService.class.getName());
  private static final CITypeParamHealthService paramHealthService = new CITypeParamHealthService();

  private final Integer rootCiTypeId;
  private final Integer rootCiId;
  /**
   * One map per added edge, with "from" and "to" node keys; edges are appended as found and never
   * merged.
   */
  private List<Map<String, String>> relations = new ArrayList<>();
  /**
   * CI ids per type, used so that getCIItems queries each type's table once; addTreeCi appends
   * without checking whether the id is already present.
   */
  private Map<Integer, List<Integer>> cisByTypeId = new HashMap<>();
  private List<String> expandRsmIds = new ArrayList<>();
  /**
   * Node key to tree depth; a later addCiLevel for the same node overwrites the earlier value.
   */
  private Map<String, Integer> ciLevelMap = new HashMap<>();
  /**
   * Node key to the number of relation rows in which that node is the upper side; it is replaced
   * as a whole by setChildrenCountMap.
   */
  private Map<String, Integer> ciChildrenCountMap = new HashMap<>();

  public RSMTreeService(Integer rootCiTypeId, Integer rootCiId) {
    this.rootCiTypeId = rootCiTypeId;
    this.rootCiId = rootCiId;
    addTreeCi(this.rootCiTypeId, this.rootCiId);
    addCiLevel(this.rootCiTypeId, this.rootCiId, 0);
  }

  public Integer getRootCiTypeId() {
    return rootCiTypeId;
  }

  public Integer getRootCiId() {
    return rootCiId;
  }

  public List<Map<String, String>> getRelations() {
    return relations;
  }

  public Map<Integer, List<Integer>> getCisByTypeId() {
    return cisByTypeId;
  }

  public List<String> getExpandRsmIds() {
    return expandRsmIds;
  }

  public void setExpandRsmIds(List<String> expandRsmIds) {
    this.expandRsmIds = expandRsmIds;
  }

  /**
   * For each type, selects the collected ids that also pass the type's active-items query, with
   * query variables resolved against an empty ServerDTO. Collected CIs that fail that filter
   * produce no item. Output order follows HashMap iteration, not tree order.
   */
  public List<Map<String, Object>> getCIItems() {
    List<Map<String, Object>> ciItems = new ArrayList<>();
    cisByTypeId.forEach((ciTypeId, ciIds) -> {
      CIType ciType = CITypeCache.getInstance().get(ciTypeId);
      String activeItemsQuery = JavaInterpreter.resolveQueryVars(ciType.getActiveItemsQuery(), new ServerDTO());
      List<EntityDTO> recordList = QueryUtils.select()
          .from(ciType.getTableName())
          .whereIds(ciIds)
          .andWhere(activeItemsQuery)
          .getRecordList();
      recordList.forEach(ciRecord -> ciItems.add(createCIItem(ciType, ciRecord)));
    });
    return ciItems;
  }

  /**
   * Runs one grouped query on the cirelation table per collected type. The tag is the type and CI
   * id joined by an underscore, so type 5, id 42 with three relation rows gives "5_42" mapped to
   * 3. Because the map is rebuilt, this must run after all CIs are added.
   */
  private void setChildrenCountMap() {
    ciChildrenCountMap = new HashMap<>();
    EntityDescription ciRelationDescription = CacheManager.getInstance().getEntityDescription("cirelation");
    EntityField ciType1 = ciRelationDescription.getEntityFieldOrThrowException("citype1");
    EntityField ci1 = ciRelationDescription.getEntityFieldOrThrowException("ci1");
    String queryTemplate = "select concat(" + ciType1.getSqlFieldName() + ", '" + "_" + "', " + ci1.getSqlFieldName() +
        ") tag" +
        ", count(1) cnt" +
        " from " + ciType1.getSqlTableName() + " where " + ciType1.getSqlFieldName() + "=:_ci_type_1" +
        " and " + ci1.getSqlFieldName() + " in (:_ci_1_ids)" +
        " group by " + ciType1.getSqlFieldName() + ", " + ci1.getSqlFieldName();

    cisByTypeId.forEach((ciType, ciIds) -> {
      Map<String, String> stat = QueryUtils.selectSql(queryTemplate)
          .bind("_ci_type_1", ciType)
          .bind("_ci_1_ids", ciIds)
          .getMapStrStr("tag", "cnt");
      stat.forEach((tag, cnt) -> {
        Integer integer = ciChildrenCountMap.put(tag, CastUtils.getIntegerValue(cnt));
      });
    });
  }

  public void buildTree(Integer treeDepth) {
    // Loads the root's down relations, keeping only rows whose level is below treeDepth.
    String sqlQuery = CIRelationUtils.prepareDownRelationsTreeBaseSqlQuery() + " where level<:_tree_depth";
    List<EntityDTO> downUpRelations = QueryUtils.selectSql(sqlQuery)
        .bind(CIRelationUtils.getDownRelationsBaseBindings(rootCiTypeId, rootCiId))
        .bind("_tree_depth", treeDepth)
        .getRecordList();

    downUpRelations.forEach(relation -> {
      Integer upTypeId = relation.getAsInteger("uptype");
      Integer upId = relation.getAsInteger("upci");
      Integer downTypeId = relation.getAsInteger("downtype");
      Integer downId = relation.getAsInteger("downci");
      Integer level = relation.getAsInteger("level");

      // Each row adds its edge, registers the lower CI and records the lower CI's level as given
      // by the query.
      addRelationItem(upTypeId, upId, downTypeId, downId);
      addTreeCi(downTypeId, downId);
      addCiLevel(downTypeId, downId, level);
    });
    // Expanded nodes are handled after the base rows, so a node reached by the query already has
    // its level and its children get that level plus one.
    expandRsmIds.forEach(rsmId -> {
      // An entry must look like "type_id"; without an underscore, rsmIdParts[1] throws
      // ArrayIndexOutOfBoundsException.
      String[] rsmIdParts = rsmId.split("_");
      Integer ciTypeId = CastUtils.getIntegerValue(rsmIdParts[0]);
      Integer ciId = CastUtils.getIntegerValue(rsmIdParts[1]);
      addChildren(ciTypeId, ciId);
    });
    setChildrenCountMap();
  }

  /**
   * Adds only direct children, read from the citype2 and ci2 fields of the down relations. A
   * child's level is the parent's level plus one. A parent with no recorded level counts as 0, so
   * its children get level 1.
   */
  public void addChildren(Integer ciTypeId, Integer ciId) {
    List<EntityDTO> downRelations = CIRelationUtils.getDownRelations(ciTypeId, ciId);
    String ciRsmId = getRelationPoint(ciTypeId, ciId);
    Integer ciLevel = CommonUtils.nullSub(ciLevelMap.get(ciRsmId), 0);
    downRelations.forEach(relation -> {
      Integer downTypeId = relation.getAsInteger("citype2");
      Integer downId = relation.getAsInteger("ci2");

      addRelationItem(ciTypeId, ciId, downTypeId, downId);
      addTreeCi(downTypeId, downId);
      addCiLevel(downTypeId, downId, ciLevel + 1);
    });
  }

  /**
   * Root-only variant: adds the root's direct children at level 1 and then counts children,
   * without the depth-limited query.
   */
  public void buildChildren() {
    addChildren(rootCiTypeId, rootCiId);
    setChildrenCountMap();
  }

  public static String getRelationPoint(Integer ciTypeId, Integer ciId) {
    return RSMUtils.getRsmId(ciTypeId, ciId);
  }

  private void addRelationItem(Integer upTypeId, Integer upCiId, Integer downTypeId, Integer downCiId) {
    Map<String, String> relation = new HashMap<>();
    relation.put("from", getRelationPoint(upTypeId, upCiId));
    relation.put("to", getRelationPoint(downTypeId, downCiId));
    relations.add(relation);
  }

  private void addTreeCi(Integer ciTypeId, Integer ciId) {
    if (cisByTypeId.containsKey(ciTypeId)) {
      cisByTypeId.get(ciTypeId).add(ciId);
    } else {
      cisByTypeId.put(ciTypeId, Stream.of(ciId).collect(Collectors.toList()));
    }
  }

  private void addCiLevel(Integer ciTypeId, Integer ciId, Integer level) {
    ciLevelMap.put(getRelationPoint(ciTypeId, ciId), level);
  }

  public Map<String, Object> createCIItem(CIType ciType, EntityDTO ciRecord) {
    Map<String, Object> ciMap = new HashMap<>();
    String rsmId = getRelationPoint(ciType.getId(), ciRecord.getId());
    ciMap.put("_rsm_id", rsmId);
    ciMap.put("level", ciLevelMap.get(rsmId));
    // The level stays null when the node was never given one, while a missing children count
    // becomes 0.
    ciMap.put("childrenCount", CommonUtils.nullSub(ciChildrenCountMap.get(rsmId), 0));
    ciMap.put("health", getCIItemHealth(ciRecord, ciType));
    ciMap.put("ciTypeName", ciType.getShortName());
    ciMap.put("viewName", ciType.getTableName());
    ciMap.put("id", ciRecord.getId());
    ciMap.put("displayName", ciRecord.getAsString("displayName"));
    ciMap.put("isActive", ciRecord.isActive());
    ciMap.put("icon", ciType.getIcon());

    // Reads this CI's stored values only for the type's visible parameter ids, keyed by parameter
    // id.
    Map<Integer, String> ciParamsMap = QueryUtils.select()
        .from("ciparam")
        .where("ci=:_ci and ciparam in (:_ci_param_ids)")
        .bind("_ci", ciRecord.getId())
        .bind("_ci_param_ids", ciType.getVisibleCITypeParamIds())
        .getMapIntStr("ciparam", "value");

    List<Map<String, Object>> ciParams = new ArrayList<>();
    // A failing parameter is logged and left out, so the item is still returned with the remaining
    // parameters.
    ciParamsMap.forEach((k, v) -> {
      try {
        ciParams.add(createCIParamItem(ciRecord, ciType, k, v));
      } catch (Exception e) {
        log.warn("Exception while building Tree for " + rootCiTypeId + " and id=" + rootCiId + ": "
            + ExceptionUtils.getCauseMessage(e), e); //Такие Exception не влияют на логику работы, поэтому выпадаем в логгирование
      }
    });
    ciMap.put("params", ciParams);
    return ciMap;
  }

  /**
   * Any exception here, such as a type without a "health" parameter or a lookup failure, is logged
   * and yields the UNKNOWN state instead of failing the whole item.
   */
  private String getCIItemHealth(EntityDTO ciRecord, CIType ciType) {
    try {
      CITypeParam healthParam = ciType.getCITypeParam("health");
      EntityDTO param = QueryUtils.select()
          .from("ciparam")
          .where("ci=:_ci and ciparam=:_ci_p_id")
          .bind("_ci", ciRecord.getId())
          .bind("_ci_p_id", healthParam.getId())
          .getRecord();
      return paramHealthService.getParamHealth(ciRecord, healthParam, param.getAsString("value"));
    } catch (Exception e) {
      log.error("Failed calculate health value for ciId " + ciRecord.getId() + " with ciType=" + ciType.getShortName() +
          " : " + ExceptionUtils.getCauseMessage(e), e);
      return CITypeParamHealthState.UNKNOWN.getName();
    }
  }

  private Map<String, Object> createCIParamItem(EntityDTO ciRecord, CIType ciType, Integer ciTypeParmaId, String value) {
    CITypeParam ciTypeParam = ciType.getCITypeParam(ciTypeParmaId);
    Map<String, Object> ciParamMap = new HashMap<>();
    ciParamMap.put("typeParamId", ciTypeParam.getId());
    ciParamMap.put("paramName", ciTypeParam.getParamName());
    ciParamMap.put("displayName", ciTypeParam.getDisplayName());
    ciParamMap.put("value", value);
    ciParamMap.put("health", paramHealthService.getParamHealth(ciRecord, ciTypeParam, value));
    // Starts with the parameter's own field type; if a field format is set, the format's system
    // data type replaces it.
    ciParamMap.put("fieldType", ciTypeParam.getFieldType());
    if (ciTypeParam.getFieldFormatId() != null) {
      FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(ciTypeParam.getFieldFormatId());
      ciParamMap.put("fieldFormat", RecordMetadata.getFieldFormatMetadata(fieldFormat));
      ciParamMap.put("fieldType", fieldFormat.getSystemDataType());
    }
    if (ciTypeParam.getMeasureUnitId() != null) {
      MeasureUnit measureUnit = CacheManager.getInstance().getMeasureUnit(ciTypeParam.getMeasureUnitId());
      ciParamMap.put("measureUnit", measureUnit);
    }

    return ciParamMap;
  }
}
