/*
 * Keeps the "cirelation_config" settings free of cycles. Before insert and update, each record
 * becomes a directed edge from an up CI type id to a down one. That edge is joined with the edges
 * of every stored setting, and the whole list goes to GraphUtils.getLoops. If any loop is found,
 * the save is aborted with a ValidationException that lists each loop by the display names of its
 * CI types. On update, one edge equal to the record's stored direction is taken out first, so the
 * record's old values do not count against its new ones.
 */
package ru.ip.server.logic.system.rsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.GraphUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Настройка связей КЕ
 */
@SystemTableName(name = CIRelationConfigSystemLogic.TABLE_NAME)
public class CIRelationConfigSystemLogic implements SystemLogicInterface {

    public static final String TABLE_NAME = "cirelation_config";

    private final static Log log = Log.getLogger(CIRelationConfigSystemLogic.class.getName());

    @Override
    public void beforeInsert(EntityDTO ciRelationConfigDto) {
        validateLoopRecords(ciRelationConfigDto);
    }

    @Override
    public void afterInsert(EntityDTO ciRelationConfigDto) {
    }

    @Override
    public void beforeUpdate(EntityDTO ciRelationConfigDto, EntityDTO oldEntityDto) {
        // The edge to check comes from the new values. The old record supplies the stored edge to
        // leave out.
        Pair<Integer, Integer> upDownIds = getUpDownPair(ciRelationConfigDto);
        validateLoopRecords(upDownIds.getKey(), upDownIds.getValue(), getUpDownPair(oldEntityDto));
    }

    @Override
    public void afterUpdate(EntityDTO ciRelationConfigDto, EntityDTO oldEntityDto) {
    }

    /**
     * Entry for inserts. The record's edge is checked against all stored settings, and no edge is
     * removed.
     */
    public static void validateLoopRecords(EntityDTO ciRelationConfigDto) {
        Pair<Integer, Integer> upDownIds = getUpDownPair(ciRelationConfigDto);
        validateLoopRecords(upDownIds.getKey(), upDownIds.getValue());
    }

    /**
     * Maps a record to an (up, down) pair. "parent_child" keeps ciType as up. "child_parent" swaps
     * the two. Any other or empty relation_type falls back to the parent_child order, and the
     * match ignores case. Example: ciType 5, related_ciType 7 and "CHILD_PARENT" give (7, 5).
     */
    private static Pair<Integer, Integer> getUpDownPair(EntityDTO ciRelationConfigDto) {
        Integer ciTypeId = ciRelationConfigDto.getAsInteger("ciType");
        Integer relatedCITypeId = ciRelationConfigDto.getAsInteger("related_ciType");
        String relationType = ciRelationConfigDto.getAsString("relation_type");
        if ("parent_child".equalsIgnoreCase(relationType)) {
            return Pair.of(ciTypeId, relatedCITypeId);
        } else if ("child_parent".equalsIgnoreCase(relationType)) {
            return Pair.of(relatedCITypeId, ciTypeId);
        } else {
            return Pair.of(ciTypeId, relatedCITypeId);
        }
    }

    /**
     * The new edge is added first, then every stored setting; when the record's stored edge is
     * given (on update), one copy of it is left out so its old direction takes no part in the check.
     */
    public static void validateLoopRecords(Integer upCiTypeId, Integer downCiTypeId) {
        // Passing null leaves every stored edge in place, which is the insert case.
        validateLoopRecords(upCiTypeId, downCiTypeId, null);
    }

    private static void validateLoopRecords(Integer upCiTypeId, Integer downCiTypeId, Pair<Integer, Integer> replacedRelation) {
        List<Pair<Integer, Integer>> relations = new ArrayList<>();
        // The edge under test goes in first. If an update keeps the same direction, remove below
        // drops this element, but an equal stored copy stays, so the graph is the same.
        relations.add(Pair.of(upCiTypeId, downCiTypeId));
        // составим матрицу связей КЕ по существующим связям
        List<EntityDTO> relationConfigs = QueryUtils.select(Arrays.asList("ciType", "related_ciType", "relation_type")).from(CIRelationConfigSystemLogic.TABLE_NAME)
                .getRecordList();
        // Every stored setting is read without any filter, so the record being updated is included
        // with its old values.
        relationConfigs.forEach(relConfig -> relations.add(getUpDownPair(relConfig)));
        if (replacedRelation != null) {
            // Pair equality compares contents, so this removes the first element equal to the old
            // edge. Other equal edges stay in the list.
            relations.remove(replacedRelation);
        }

        List<List<Integer>> loops = GraphUtils.getLoops(relations);
        log.info("loops: " + loops);
        // With no loops the save goes ahead and the name lookup below is skipped.
        if (CommonUtils.isEmpty(loops)) {
            return;
        }
        EntityDescription ciTypeDescription = CacheManager.getInstance().getEntityDescription("citype");
        // The ids from all loops are flattened so that one query fetches every display name.
        List<Integer> ids = loops.stream().flatMap(Collection::stream).collect(Collectors.toList());
        // The map is keyed by the citype key field. An id with no row maps to null, and the
        // joining below prints it as "null".
        Map<Integer, String> typeNameMap = QueryUtils.select().from(ciTypeDescription).whereIds(ids).getMapIntStr(ciTypeDescription.getKeyFieldName(), FieldNameConstants.DISPLAY_NAME);
        List<String> messages = new ArrayList<>();
        for (List<Integer> loop : loops) {
            // Gives one message line per loop, with the names in the order getLoops returned the
            // ids.
            messages.add(loop.stream().map(typeNameMap::get).collect(Collectors.joining(", ")));
        }
        throw new ValidationException("Обнаружены циклические зависимости между настройками связей КЕ: \n" + CommonUtils.join(messages, "\n"));
    }

}
