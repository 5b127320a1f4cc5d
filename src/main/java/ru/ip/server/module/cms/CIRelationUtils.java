/*
 * Stores and queries directed parent-child links between configuration items, where each item is a
 * pair of type id and record id, held in the "cirelation" entity. Adding a link is idempotent: the
 * exact four-field match is counted first and the insert is skipped when one exists, while removal
 * deletes every match. Tree queries fill real table and column names from the cached entity
 * description into the recursive SQL templates. The "up" template must then be bound with the up
 * base bindings, and the "down" template with the down ones. The validation and path methods
 * scroll or list these trees and pass the links they collect to RSMGraph to render a route.
 */
package ru.ip.server.module.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.apache.commons.text.StringSubstitutor;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.module.cms.graph.RSMGraph;
import ru.ip.server.module.cms.model.CIRelation;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CIRelationUtils {
    /**
     * Cap on rows read by each validation method; once more than 1000 tree rows have been
     * scrolled, the walk stops with "Too many iterations" instead of finishing.
     */
    static private final int MAX_RECURSIVE_COUNT = 1000;
    static final public String CI_RELATION = "cirelation";
    static final public String UP_CI_TYPE = "citype1";
    static final public String UP_CI = "ci1";
    static final public String DOWN_CI_TYPE = "citype2";
    static final public String DOWN_CI = "ci2";
    /**
     * Matches one exact up/down pair; its named parameters are filled only by
     * getCIFullQueryBaseBinding, so the names here and there must stay in step.
     */
    static final private String CI_FULL_QUERY = UP_CI_TYPE + "=:_c_t_1 and " + UP_CI + "=:_c_id_1 and " + DOWN_CI_TYPE + "=:_c_t_2 and " + DOWN_CI + "=:_c_id_2";
    /**
     * Column aliases produced by the final select of both tree templates; every tree row is read
     * back through these names.
     */
    static final public String TREE_UP_TYPE_FIELD = "uptype";
    static final public String TREE_UP_CI_FIELD = "upci";
    static final public String TREE_DOWN_TYPE_FIELD = "downtype";
    static final public String TREE_DOWN_CI_FIELD = "downci";
    static final public String TREE_LEVEL_FIELD = "level";
    // Recursive walk from a starting CI towards its parents; {placeholders} are replaced with real table/field names
    static final private String UP_RELATIONS_TREE_BASE_SQL_QUERY =
            "with recursive r as(\n" +
            "  select t0.{upTypeField} uptype, t0.{upCIField} upci, t0.{downTypeField} downtype, t0.{downCIField} downci, 1 as level from {sqlTableName} t0\n" +
            "  where t0.{downCIField}=:_start_down_ci_id and t0.{downTypeField}=:_start_down_type_id \n" +
            "  union all\n" +
            "  select t1.{upTypeField} uptype, t1.{upCIField} upci, t1.{downTypeField} downtype, t1.{downCIField} downci, r.level + 1 AS level from {sqlTableName} t1\n" +
            "    join r on t1.{downTypeField} = r.uptype and t1.{downCIField} = r.upci\n" +
            "),\n" +
            "tblParent as\n" +
            "(\n" +
            "  select uptype, upci, downtype, downci, level from r\n" +
            "  union\n" +
            "  select r.uptype, r.upci, r.downtype, r.downci, r.level from r join tblParent on r.uptype = tblParent.downtype and r.upci = tblParent.downci \n" +
            ")\n" +
            "select uptype, upci, downtype, downci, level from tblParent"
            ;
    // Recursive walk from a starting CI towards its children; {placeholders} are replaced with real table/field names
    static final private String DOWN_RELATIONS_TREE_BASE_SQL_QUERY =
            "with recursive r as(\n" +
            "  select t0.{upTypeField} uptype, t0.{upCIField} upci, t0.{downTypeField} downtype, t0.{downCIField} downci, 1 as level from {sqlTableName} t0\n" +
            "  where t0.{upCIField}=:_start_up_ci_id and t0.{upTypeField}=:_start_up_type_id \n" +
            "  union all\n" +
            "  select t1.{upTypeField} uptype, t1.{upCIField} upci, t1.{downTypeField} downtype, t1.{downCIField} downci, r.level + 1 AS level from {sqlTableName} t1\n" +
            "    join r on t1.{upTypeField} = r.downtype and t1.{upCIField} = r.downci\n" +
            "),\n" +
            "tblParent as\n" +
            "(\n" +
            "  select uptype, upci, downtype, downci, level from r\n" +
            "  union\n" +
            "  select r.uptype, r.upci, r.downtype, r.downci, r.level from r join tblParent on r.downtype = tblParent.uptype and r.downci = tblParent.upci \n" +
            ")\n" +
            "select uptype, upci, downtype, downci, level from tblParent"
            ;

    private CIRelationUtils() {
    }

    /**
     * Derives each side's type id from its record through CIType and delegates to the id-based
     * overload.
     */
    static public void addRelation(EntityDTO upEntity, EntityDTO downEntity) {
        addRelation(CIType.getCITypeIdByRecord(upEntity), upEntity.getId(),
                CIType.getCITypeIdByRecord(downEntity), downEntity.getId());
    }

    /**
     * Uses the given relation record as is: its four fields drive the duplicate check, and that
     * same DTO is inserted only when no identical link exists.
     */
    static public void addRelation(EntityDTO ciRelationDTO) {
        Map<String, Object> bindings = getCIFullQueryBaseBinding(
                ciRelationDTO.getAsInteger(UP_CI_TYPE), ciRelationDTO.getAsInteger(UP_CI),
                ciRelationDTO.getAsInteger(DOWN_CI_TYPE), ciRelationDTO.getAsInteger(DOWN_CI)
        );
        // A count above zero means the exact link is already stored, so the call ends without
        // inserting.
        if (QueryUtils.select().from(CI_RELATION).where(CI_FULL_QUERY)
                .bind(bindings)
                .getCount() > 0) {
            return;
        }
        ciRelationDTO.doInsert();
    }

    /**
     * Short names are resolved to "citype" record ids through the cache before delegating.
     */
    static public void addRelation(String upCiTypeShortName, Integer upId, String downCiTypeShortName, Integer downId) {
        Integer upCiTypeId = CacheManager.getInstance()
                .getEntityIdByShortName("citype", upCiTypeShortName);
        Integer downCiTypeId = CacheManager.getInstance()
                .getEntityIdByShortName("citype", downCiTypeShortName);
        addRelation(upCiTypeId, upId, downCiTypeId, downId);
    }

    static public void addRelation(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        // Duplicate check on all four values; linking A to B twice leaves one row.
        Map<String, Object> bindings = getCIFullQueryBaseBinding(upCiTypeId, upCiId, downCiTypeId, downCiId);
        if (QueryUtils.select().from(CI_RELATION).where(CI_FULL_QUERY)
                .bind(bindings)
                .getCount() > 0) {
            return;
        }
        EntityDTO ciRelation = new EntityDTO(CI_RELATION);
        ciRelation.set(UP_CI_TYPE, upCiTypeId);
        ciRelation.set(UP_CI, upCiId);
        ciRelation.set(DOWN_CI_TYPE, downCiTypeId);
        ciRelation.set(DOWN_CI, downCiId);
        ciRelation.doInsert();
    }

    /**
     * Parameters with suffix 1 describe the up side and those with suffix 2 the down side,
     * matching CI_FULL_QUERY.
     */
    static private Map<String, Object> getCIFullQueryBaseBinding(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId){
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_c_t_1", upCiTypeId);
        bindings.put("_c_id_1", upCiId);
        bindings.put("_c_t_2", downCiTypeId);
        bindings.put("_c_id_2", downCiId);
        return bindings;
    }

    /**
     * Resolves type ids from the records, as addRelation does, then removes by ids.
     */
    static public void removeRelation(EntityDTO upEntity, EntityDTO downEntity) {
        removeRelation(CIType.getCITypeIdByRecord(upEntity), upEntity.getId(),
                CIType.getCITypeIdByRecord(downEntity), downEntity.getId());
    }

    /**
     * Short names are resolved through the cache, mirroring the add overload.
     */
    static public void removeRelation(String upCiTypeShortName, Integer upId, String downCiTypeShortName, Integer downId) {
        Integer upCiTypeId = CacheManager.getInstance()
                .getEntityIdByShortName("citype", upCiTypeShortName);
        Integer downCiTypeId = CacheManager.getInstance()
                .getEntityIdByShortName("citype", downCiTypeShortName);
        removeRelation(upCiTypeId, upId, downCiTypeId, downId);
    }

    /**
     * Deletes every stored row that matches all four values, so duplicates go together; with no
     * match nothing happens.
     */
    static public void removeRelation(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        Map<String, Object> bindings = getCIFullQueryBaseBinding(upCiTypeId, upCiId, downCiTypeId, downCiId);
        List<EntityDTO> relations = QueryUtils.select().from(CI_RELATION).where(CI_FULL_QUERY)
                .bind(bindings)
                .getRecordList();
        relations.forEach(EntityDTO::doDelete);
    }

    /**
     * One level only: rows where the given CI is the down side, returning just the up type and id
     * columns, which are its direct parents.
     */
    static public List<EntityDTO> getUpRelations(Integer ciType, Integer ciId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_c_t_2", ciType);
        bindings.put("_c_id_2", ciId);
        return QueryUtils.select(Arrays.asList(UP_CI_TYPE, UP_CI))
                .from(CI_RELATION).where(DOWN_CI_TYPE + "=:_c_t_2 and " + DOWN_CI + "=:_c_id_2")
                .bind(bindings)
                .getRecordList();
    }

    /**
     * Wraps each direct parent row as a CI built from the up type and up id.
     */
    static public List<CI> getUpRelatedCIs(Integer ciType, Integer ciId) {
        List<EntityDTO> relatedList = getUpRelations(ciType, ciId);
        return relatedList.stream()
                .map(ciRelation -> new CI(ciRelation.getAsInteger(UP_CI_TYPE), ciRelation.getAsInteger(UP_CI)))
                .collect(Collectors.toList());
    }

    /**
     * One level only: rows where the given CI is the up side, returning the down type and id of
     * its direct children.
     */
    static public List<EntityDTO> getDownRelations(Integer ciType, Integer ciId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_c_t_1", ciType);
        bindings.put("_c_id_1", ciId);
        return QueryUtils.select(Arrays.asList(DOWN_CI_TYPE, DOWN_CI))
                .from(CI_RELATION).where(UP_CI_TYPE + "=:_c_t_1 and " + UP_CI + "=:_c_id_1")
                .bind(bindings)
                .getRecordList();
    }

    /**
     * Wraps each direct child row as a CI built from the down type and down id.
     */
    static public List<CI> getDownRelatedCIs(Integer ciType, Integer ciId) {
        List<EntityDTO> relatedList = getDownRelations(ciType, ciId);
        return relatedList.stream()
                .map(ciRelation -> new CI(ciRelation.getAsInteger(DOWN_CI_TYPE), ciRelation.getAsInteger(DOWN_CI)))
                .collect(Collectors.toList());
    }

    /**
     * Groups direct children by type in one SQL query. For example, children (5,10), (5,11) and
     * (7,3) give rows 5→"10,11" and 7→"3", which become {5:[10,11], 7:[3]}. A CI with no children
     * gives an empty map.
     */
    static public Map<Integer, List<Integer>> getDownRelatedCIsGroupByTypeId(Integer ciType, Integer ciId) {
        EntityDescription ciRelationDescription = CacheManager.getInstance().getEntityDescription(CI_RELATION);
        EntityField ciType1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI_TYPE);
        EntityField ci1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI);
        EntityField ciType2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI_TYPE);
        EntityField ci2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI);
        String joinChar = ",";
        // CONCAT with a single argument turns the numeric id into text so that string_agg can join
        // the ids with the comma.
        String sqlQuery = "select " + ciType2.getSqlFieldName() + " typeid, string_agg(CONCAT(" + ci2.getSqlFieldName() + "), '" + joinChar + "') ciids from " + ciRelationDescription.getSqlTableMain() + " where " +
                ciType1.getSqlFieldName() + "=:_ci_type_1 and " + ci1.getSqlFieldName() + "=:_ci_1 group by " + ciType2.getSqlFieldName();
        Map<Integer, String> groupedIds = QueryUtils.selectSql(sqlQuery)
                .bind("_ci_type_1", ciType).bind("_ci_1", ciId)
                .getMapIntStr("typeid", "ciids");
        // Each joined string is split back on the same comma and converted to integers by
        // CastUtils.
        return groupedIds.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> CastUtils.getIntegerArray(Arrays.asList(e.getValue().split(joinChar)))));
    }

    static public String prepareUpRelationsTreeSqlQuery() {
        return prepareRelationsTreeSqlQuery(UP_RELATIONS_TREE_BASE_SQL_QUERY);
    }

    static public String prepareDownRelationsTreeBaseSqlQuery() {
        return prepareRelationsTreeSqlQuery(DOWN_RELATIONS_TREE_BASE_SQL_QUERY);
    }

    /**
     * Replaces the {name} placeholders with the cirelation table and column names from the cached
     * description, using braces as delimiters. Colon parameters such as :_start_up_ci_id are left
     * for binding. A missing field makes getEntityFieldOrThrowException fail before any SQL is
     * built.
     */
    static private String prepareRelationsTreeSqlQuery(String queryTemplate) {
        EntityDescription ciRelationDescription = CacheManager.getInstance().getEntityDescription(CI_RELATION);
        EntityField ciType1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI_TYPE);
        EntityField ci1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI);
        EntityField ciType2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI_TYPE);
        EntityField ci2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI);
        Map<String, String> subsMap = new HashMap<>();
        subsMap.put("sqlTableName", ciRelationDescription.getSqlTableMain());
        subsMap.put("upTypeField", ciType1.getSqlFieldName());
        subsMap.put("upCIField", ci1.getSqlFieldName());
        subsMap.put("downTypeField", ciType2.getSqlFieldName());
        subsMap.put("downCIField", ci2.getSqlFieldName());
        return StringSubstitutor.replace(queryTemplate, subsMap, "{", "}");
    }

    /**
     * The up template seeds on rows whose down side is the start CI, so the start pair goes into
     * the down-side parameters.
     */
    static public Map<String, Object> getUpRelationsBaseBindings(Integer startCiTypeId, Integer startCiId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_start_down_type_id", startCiTypeId);
        bindings.put("_start_down_ci_id", startCiId);
        return bindings;
    }

    /**
     * The down template seeds on rows whose up side is the start CI, so the start pair goes into
     * the up-side parameters.
     */
    static public Map<String, Object> getDownRelationsBaseBindings(Integer startCiTypeId, Integer startCiId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_start_up_type_id", startCiTypeId);
        bindings.put("_start_up_ci_id", startCiId);
        return bindings;
    }

    /**
     * Returns every link on the ancestor side of the start CI; level 1 rows name its direct
     * parents.
     */
    static public List<EntityDTO> getUpRelationsTree(Integer startCiTypeId, Integer startCiId) {
        String sqlQuery = prepareUpRelationsTreeSqlQuery();
        return QueryUtils
                .selectSql(sqlQuery)
                .bind(getUpRelationsBaseBindings(startCiTypeId, startCiId))
                .getRecordList();
    }

    /**
     * Returns every link on the descendant side of the start CI; level 1 rows name its direct
     * children.
     */
    static public List<EntityDTO> getDownRelationsTree(Integer startCiTypeId, Integer startCiId) {
        String sqlQuery = prepareDownRelationsTreeBaseSqlQuery();
        return QueryUtils
                .selectSql(sqlQuery)
                .bind(getDownRelationsBaseBindings(startCiTypeId, startCiId))
                .getRecordList();
    }

    static public List<EntityDTO> getDownRelationsTree(Integer startCiTypeId, Integer startCiId, Integer treeDepth) {
        // The filter is appended to the template's final select and uses a strict "less than". A
        // depth of 2 keeps only level 1 rows, the direct children, and a depth of 1 or less
        // returns nothing.
        String sqlQuery = prepareDownRelationsTreeBaseSqlQuery() + " where " + TREE_LEVEL_FIELD + "<:_tree_depth";
        return QueryUtils
                .selectSql(sqlQuery)
                .bind(getDownRelationsBaseBindings(startCiTypeId, startCiId))
                .bind("_tree_depth", treeDepth)
                .getRecordList();
    }

    /**
     * Walks the ancestor tree and collects ids from whichever end of each link has the target
     * type. For example, for start (3,100) with links (2,50)→(3,100) and (1,7)→(2,50) and target
     * type 2, the first link adds 50 from its up end and the second adds 50 from its down end,
     * giving [50,50]. The start CI itself is included when its own type is the target.
     */
    static public List<Integer> getUpRelatedIDsWithType(Integer startCiTypeId, Integer startCiId, Integer targetTypeId) {
        List<Integer> targetIds = new ArrayList<>();
        String sqlQuery = prepareUpRelationsTreeSqlQuery();
        // Pre-filters in SQL to rows where either end has the target type; the loop below then
        // decides which end or ends to take.
        sqlQuery += " where " + TREE_UP_TYPE_FIELD + "=:_target_type_id or "+ TREE_DOWN_TYPE_FIELD + "=:_target_type_id";
        Map<String, Object> bindings = getUpRelationsBaseBindings(startCiTypeId, startCiId);
        bindings.put("_target_type_id", targetTypeId);
        List<EntityDTO> relations = QueryUtils
                .selectSql(sqlQuery)
                .bind(bindings)
                .getRecordList();
        relations.forEach(r -> {
            if(CommonUtils.isSame(targetTypeId, r.getAsInteger(TREE_UP_TYPE_FIELD))) {
                targetIds.add(r.getAsInteger(TREE_UP_CI_FIELD));
            }
            if(CommonUtils.isSame(targetTypeId, r.getAsInteger(TREE_DOWN_TYPE_FIELD))) {
                targetIds.add(r.getAsInteger(TREE_DOWN_CI_FIELD));
            }
        });
        return targetIds;
    }

    /**
     * Runs the descendant check first, then the ancestor check, so the first one that fails
     * decides the exception.
     */
    static public void validateRecursiveRelations(Integer upCiTypeId, Integer upId, Integer downCiTypeId, Integer downCiId) {
        validateDownRecursiveRelations(upCiTypeId, upId, downCiTypeId, downCiId);
        validateUpRecursiveRelations(upCiTypeId, upId, downCiTypeId, downCiId);
    }

    static public void validateDownRecursiveRelations(Integer upCiTypeId, Integer upId, Integer downCiTypeId, Integer downCiId) {
        // Both values are compared with equals on Integer, so a null up type or up id fails here
        // with NullPointerException.
        if (upCiTypeId.equals(downCiTypeId) && upId.equals(downCiId)) {
            throw new ValidationException("Self reference");
        }
        int count = 0;
        List<CIRelation> relationIds = new ArrayList<>();
        // Items are compared by the string key from RSMUtils.getRsmId rather than by the two
        // integers.
        String toRsmId = RSMUtils.getRsmId(downCiTypeId, downCiId);
        String sqlQuery = prepareDownRelationsTreeBaseSqlQuery();
        // Scrolls the descendant tree of the up CI row by row, so the walk can stop at the first
        // match or at the cap without loading the whole tree.
        ScrollQuery scrollQuery = QueryUtils
                .scroll()
                .selectSql(sqlQuery, Arrays.asList(TREE_UP_TYPE_FIELD, TREE_UP_CI_FIELD, TREE_DOWN_TYPE_FIELD, TREE_DOWN_CI_FIELD, TREE_LEVEL_FIELD))
                .bind(getDownRelationsBaseBindings(upCiTypeId, upId))
                .getScroll();
        while (scrollQuery.hasNext()) {
            EntityDTO relation = scrollQuery.getNext();
            // Every row read so far is kept so that the graph can rebuild the route from the up CI
            // to the down CI when a match is found.
            relationIds.add(new CIRelation(relation.getAsInteger(TREE_UP_TYPE_FIELD), relation.getAsInteger(TREE_UP_CI_FIELD),
                    relation.getAsInteger(TREE_DOWN_TYPE_FIELD), relation.getAsInteger(TREE_DOWN_CI_FIELD)));
            String downRsmId = RSMUtils.getRsmId(relation.getAsInteger(TREE_DOWN_TYPE_FIELD), relation.getAsInteger(TREE_DOWN_CI_FIELD));
            // Fails when the down CI already appears as the down end of a link reachable from the
            // up CI.
            if (toRsmId.equals(downRsmId)) {
                String fromRsmId = RSMUtils.getRsmId(upCiTypeId, upId);
                throw new ValidationException(generateLoopRelationExceptionMessage(relationIds, fromRsmId, toRsmId));
            }
            // Counting happens after the match test, so the 1001st row read throws.
            if (++count > MAX_RECURSIVE_COUNT) {
                throw new ValidationException("Too many iterations");
            }
        }
    }

    /**
     * Walks the ancestor tree of the "from" CI; validateRecursiveRelations passes the up CI as
     * "from" and the down CI as "to".
     */
    static public void validateUpRecursiveRelations(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        // As in the descendant check, a null "from" type or id fails with NullPointerException.
        if (fromTypeId.equals(toTypeId) && fromId.equals(toId)) {
            throw new ValidationException("Self reference");
        }
        int count = 0;
        List<CIRelation> relationIds = new ArrayList<>();
        String toRsmId = RSMUtils.getRsmId(toTypeId, toId);
        String sqlQuery = prepareUpRelationsTreeSqlQuery();
        ScrollQuery scrollQuery = QueryUtils
                .scroll()
                .selectSql(sqlQuery, Arrays.asList(TREE_UP_TYPE_FIELD, TREE_UP_CI_FIELD, TREE_DOWN_TYPE_FIELD, TREE_DOWN_CI_FIELD, TREE_LEVEL_FIELD))
                .bind(getUpRelationsBaseBindings(fromTypeId, fromId))
                .getScroll();
        while (scrollQuery.hasNext()) {
            EntityDTO relation = scrollQuery.getNext();
            // The key for each link's up end comes from RSMTreeService.getRelationPoint, while the
            // target key comes from RSMUtils.getRsmId; a match needs both to yield the same string
            // for the same CI.
            String upRsmId = RSMTreeService.getRelationPoint(relation.getAsInteger(TREE_UP_TYPE_FIELD),
                    relation.getAsInteger(TREE_UP_CI_FIELD));
            relationIds.add(new CIRelation(
                    relation.getAsInteger(TREE_UP_TYPE_FIELD), relation.getAsInteger(TREE_UP_CI_FIELD),
                    relation.getAsInteger(TREE_DOWN_TYPE_FIELD), relation.getAsInteger(TREE_DOWN_CI_FIELD)));
            // Fails when the "to" CI already appears as an ancestor of "from". The message path is
            // then asked from "to" down to "from", following the stored link direction.
            if (toRsmId.equals(upRsmId)) {
                String fromRsmId = RSMUtils.getRsmId(fromTypeId, fromId);
                throw new ValidationException(generateLoopRelationExceptionMessage(relationIds, toRsmId, fromRsmId));
            }
            if (++count > MAX_RECURSIVE_COUNT) {
                throw new ValidationException("Too many iterations");
            }
        }
    }

    /**
     * Builds a graph only from the links read before the failure and joins the route it finds with
     * "->" for the message.
     */
    static private String generateLoopRelationExceptionMessage(List<CIRelation> relationIds, String fromRsmId, String toRsmId) {
        RSMGraph rsmGraph = new RSMGraph();
        rsmGraph.addRelations(relationIds);
        List<String> path = rsmGraph.getPath(fromRsmId, toRsmId);
        return "Loop reference between " + fromRsmId + " and " + toRsmId + ". See relation path " + CommonUtils.join(path, "->");
    }

    /**
     * Keys are type ids and values are record ids in input order, with duplicates kept. For
     * example, (1,5), (2,8), (1,6) give {1:[5,6], 2:[8]}, and an empty input gives an empty map.
     */
    static public Map<Integer, List<Integer>> groupByCiTypeId(List<Pair<Integer, Integer>> ciDefs) {
        Map<Integer, List<Integer>> ciByTypeId = new HashMap<>();
        for (Pair<Integer, Integer> ciDef : ciDefs) {
            if (ciByTypeId.containsKey(ciDef.getKey())) {
                ciByTypeId.get(ciDef.getKey()).add(ciDef.getValue());
                continue;
            }
            List<Integer> ids = new ArrayList<>();
            ids.add(ciDef.getValue());
            ciByTypeId.put(ciDef.getKey(), ids);
        }
        return ciByTypeId;
    }

    /**
     * Loads the whole descendant tree of "from" and stops at the first row whose down end is "to".
     * The path is computed from the links read up to and including that row. If "to" is never
     * reached, the result is an empty list.
     */
    static public List<String> getUpDownPath(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        List<CIRelation> ciRelations = new ArrayList<>();
        List<EntityDTO> downRelations = getDownRelationsTree(fromTypeId, fromId);
        for (EntityDTO downRelation : downRelations) {
            Integer upTypeId = downRelation.getAsInteger(TREE_UP_TYPE_FIELD);
            Integer upId = downRelation.getAsInteger(TREE_UP_CI_FIELD);
            Integer downTypeId = downRelation.getAsInteger(TREE_DOWN_TYPE_FIELD);
            Integer downId = downRelation.getAsInteger(TREE_DOWN_CI_FIELD);
            ciRelations.add(new CIRelation(upTypeId, upId, downTypeId, downId));
            if (downTypeId.equals(toTypeId) && downId.equals(toId)) {
                RSMGraph rsmGraph = new RSMGraph();
                rsmGraph.addRelations(ciRelations);
                return rsmGraph.getPath(fromTypeId, fromId, toTypeId, toId);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Mirror of getUpDownPath over the ancestor tree. It stops when the up end is "to" and asks
     * the graph for the route from "to" down to "from".
     */
    static public List<String> getDownUpPath(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        List<CIRelation> ciRelations = new ArrayList<>();
        List<EntityDTO> upRelations = getUpRelationsTree(fromTypeId, fromId);
        for (EntityDTO upRelation : upRelations) {
            Integer upTypeId = upRelation.getAsInteger(TREE_UP_TYPE_FIELD);
            Integer upId = upRelation.getAsInteger(TREE_UP_CI_FIELD);
            Integer downTypeId = upRelation.getAsInteger(TREE_DOWN_TYPE_FIELD);
            Integer downId = upRelation.getAsInteger(TREE_DOWN_CI_FIELD);
            ciRelations.add(new CIRelation(upTypeId, upId, downTypeId, downId));
            if (upTypeId.equals(toTypeId) && upId.equals(toId)) {
                RSMGraph rsmGraph = new RSMGraph();
                rsmGraph.addRelations(ciRelations);
                return rsmGraph.getPath(toTypeId, toId, fromTypeId, fromId);
            }
        }
        return new ArrayList<>();
    }
}
