package ru.ip.server.thirdparty.grapth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class Graph {

    private final int N;
    List<List<Integer>> adjList = new ArrayList<>();

    /**
     * Each relation is a directed edge from key to value; both ends must lie in 0..nodesCount-1 or
     * the add fails with IndexOutOfBoundsException.
     */
    public Graph(List<Pair<Integer, Integer>> relations, int nodesCount) {
        N = nodesCount;

        // allocate memory for the adjacency list
        for (int i = 0; i < N; i++) {
            adjList.add(new ArrayList<>());
        }

        // add all edges to the directed graph
        relations.forEach(relation -> adjList.get(relation.getKey()).add(relation.getValue()));
    }

    public int getNodeCount(){
        return N;
    }
}
