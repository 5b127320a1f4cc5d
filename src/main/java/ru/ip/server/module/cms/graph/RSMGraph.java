/*
 * Collects directed relations between configuration items and finds paths between them by rsm id.
 * Relations keep insertion order, and duplicates are dropped according to CIRelation equality.
 * Each path search rebuilds its edge list from the current set.
 */
package ru.ip.server.module.cms.graph;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.module.cms.RSMUtils;
import ru.ip.server.module.cms.model.CIRelation;
import ru.ip.server.utils.GraphUtils;

public class RSMGraph {

    private final Set<CIRelation> ciRelations = new LinkedHashSet<>();

    public void addRelation(CIRelation ciRelation) {
        ciRelations.add(ciRelation);
    }

    public void addRelations(Collection<CIRelation> ciRelations) {
        this.ciRelations.addAll(ciRelations);
    }

    /**
     * Returns the live set, so changes made by the caller change the graph.
     */
    public Set<CIRelation> getCiRelations() {
        return ciRelations;
    }

    /**
     * Each relation becomes an (up, down) pair in insertion order, so edges are directed; the
     * search itself is done by GraphUtils.
     */
    public List<String> getPath(String fromRsmId, String toRsmId) {
        List<Pair<String, String>> relations = ciRelations.stream()
                .map(ciRelation -> Pair.of(ciRelation.getFromRsmId(), ciRelation.getToRsmId()))
                .collect(Collectors.toList());

        return GraphUtils.getPath(relations, fromRsmId, toRsmId);
    }

    /**
     * Both ends are turned into rsm ids with RSMUtils first, then searched as strings.
     */
    public List<String> getPath(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        return getPath(RSMUtils.getRsmId(fromTypeId, fromId), RSMUtils.getRsmId(toTypeId, toId));
    }
}
