package ru.ip.server.thirdparty.grapth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Breadth-first search over the directed edges of a {@link Graph}.
 */
public class BFSAlgorithm {

    private BFSAlgorithm() {
    }

    /**
     * Returns a shortest path (fewest edges) from one node to another, both ends included, e.g.
     * [0, 2, 5]; a path from a node to itself is that node alone. An empty list means the target
     * cannot be reached. Both nodes must lie in 0..getNodeCount()-1.
     */
    public static List<Integer> getPath(Graph graph, int from, int to) {
        // previous[n] is the node n was first reached from; -1 while n is unvisited.
        int[] previous = new int[graph.getNodeCount()];
        Arrays.fill(previous, -1);
        // from is its own predecessor, which marks it visited, ends the path walk below and makes
        // from == to reachable at once.
        previous[from] = from;
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(from);
        // Stops once to is reached; breadth-first order first reaches each node over a fewest-edge
        // path.
        while (!queue.isEmpty() && previous[to] < 0) {
            int node = queue.poll();
            for (int next : graph.adjList.get(node)) {
                if (previous[next] < 0) {
                    previous[next] = node;
                    queue.add(next);
                }
            }
        }
        if (previous[to] < 0) {
            return new ArrayList<>();
        }
        List<Integer> path = new ArrayList<>();
        // Walks predecessors back from to until from, then reverses into from-to order.
        for (int node = to; node != from; node = previous[node]) {
            path.add(node);
        }
        path.add(from);
        Collections.reverse(path);
        return path;
    }
}
