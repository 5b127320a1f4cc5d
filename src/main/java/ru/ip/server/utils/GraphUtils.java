/*
 * Finds a path between two points, and the cyclic groups (strongly connected components), in a
 * directed graph given as a list of (from, to) pairs of arbitrary objects. Both public methods
 * first give each distinct point an integer id with getNodeIdMap and build integer edges from the
 * pairs. They then run BFSAlgorithm or TarjanAlgorithm on those integers and map the resulting ids
 * back through the same bidirectional map. Points act as map values, so they are matched by equals
 * and hashCode.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualLinkedHashBidiMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.thirdparty.grapth.BFSAlgorithm;
import ru.ip.server.thirdparty.grapth.Graph;
import ru.ip.server.thirdparty.grapth.TarjanAlgorithm;

public class GraphUtils {

    private GraphUtils() {}

    /**
     * Ищет путь от fromPoint к toPoint, проходящий по ребрам графа (переданного набора связей).
     *
     * @param relations набор связей в графе (ребра)
     * @param fromPoint точка, из которой начинается поиск
     * @param toPoint точка, в которую пытаемся попасть
     * @param <T> тип данных точки
     * @return список точек, образующих путь, если путь не был найден, то вернется пустой массив
     */
    public static <T> List<T> getPath(List<Pair<T, T>> relations, T fromPoint, T toPoint) {
        // A point that occurs in no relation has no id, so getKey returns null here and
        // getPathInternal yields an empty list.
        BidiMap<Integer, T> nodeIdMap = getNodeIdMap(relations);
        List<Pair<Integer, Integer>> nodeRelations = getNodeIdRelations(relations, nodeIdMap);
        List<Integer> internalPath = getPathInternal(nodeRelations, nodeIdMap.size(),
                                                     nodeIdMap.getKey(fromPoint), nodeIdMap.getKey(toPoint));

        if (CommonUtils.isEmpty(internalPath)) {
            return new ArrayList<>();
        }

        // Ids are translated back in the order BFSAlgorithm returned them.
        return internalPath.stream().map(nodeIdMap::get).collect(Collectors.toList());
    }

    /**
     * @param relations набор связей в графе (ребра)
     * @param <T> тип данных точки
     * @return список точек сильно связанных компонентов (петли)
     */
    public static <T> List<List<T>> getLoops(List<Pair<T, T>> relations) {
        BidiMap<Integer, T> nodeIdMap = getNodeIdMap(relations);

        // Adjacency lists are indexed by node id; ids run contiguously from 0, so the array size
        // equals the number of distinct points.
        List<Integer>[] graph = new List[nodeIdMap.size()];
        for (int i = 0; i < graph.length; i++) {
            graph[i] = new ArrayList<>();
        }

        for (Pair<T, T> relation : relations) {
            int fromId = nodeIdMap.getKey(relation.getKey());
            int toId = nodeIdMap.getKey(relation.getValue());
            graph[fromId].add(toId);
        }

        List<List<Integer>> nodeIdLoops = new TarjanAlgorithm().getStronglyConnectedComponents(graph);

        List<List<T>> loops = new ArrayList<>();
        // Only components with at least two points are kept, so isolated points are not reported
        // as loops.
        nodeIdLoops.stream()
                   .filter(idLoop -> idLoop.size() > 1)
                   .forEach(idLoop -> loops.add(idLoop.stream().map(nodeIdMap::get).collect(Collectors.toList())));

        return loops;
    }

    private static List<Integer> getPathInternal(List<Pair<Integer, Integer>> normalizedRelation, int nodeCount,
                                                 Integer fromNodeId, Integer toNodeId) {
        // Handles an endpoint that is absent from the relations before any Graph is built.
        if (fromNodeId == null || toNodeId == null) {
            return new ArrayList<>();
        }

        Graph graph = new Graph(normalizedRelation, nodeCount);
        return BFSAlgorithm.getPath(graph, fromNodeId, toNodeId);
    }

    private static <T> BidiMap<Integer, T> getNodeIdMap(List<Pair<T, T>> relations) {
        // Ids are assigned in order of first appearance, key before value within each pair:
        // (A,B),(B,C),(C,A) gives A=0, B=1, C=2. Using the current size as the key keeps the ids
        // contiguous from 0.
        BidiMap<Integer, T> nodeIdRsmIdMap = new DualLinkedHashBidiMap<>();
        relations.forEach(ciRelation -> {
            // The containsValue check is needed because a bidirectional map drops the old mapping
            // when the same value is put again, which would renumber the point and leave a gap.
            if (!nodeIdRsmIdMap.containsValue(ciRelation.getKey())) {
                nodeIdRsmIdMap.put(nodeIdRsmIdMap.size(), ciRelation.getKey());
            }
            if (!nodeIdRsmIdMap.containsValue(ciRelation.getValue())) {
                nodeIdRsmIdMap.put(nodeIdRsmIdMap.size(), ciRelation.getValue());
            }
        });
        return nodeIdRsmIdMap;
    }

    private static <T> List<Pair<Integer, Integer>> getNodeIdRelations(List<Pair<T, T>> relations,
                                                                       BidiMap<Integer, T> nodeIdMap) {
        List<Pair<Integer, Integer>> nodeRelations = new ArrayList<>();
        // Every endpoint has an id here because getPath builds the map from this same relations
        // list.
        relations.forEach(ciRelation -> nodeRelations.add(Pair.of(nodeIdMap.getKey(ciRelation.getKey()),
                                                                  nodeIdMap.getKey(ciRelation.getValue()))));
        return nodeRelations;
    }

}
