/*
 * Checks that getStronglyConnectedComponents splits the nodes of an adjacency-list graph into its
 * components. Each node must belong to exactly one component, and each node with no cycle back to
 * itself must form a component of its own.
 */
package ru.ip.server.thirdparty.grapth;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class TarjanAlgorithmTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyNodeIsInExactlyOneStronglyConnectedComponent() {
        // cycle 0->1->2->0, cycle 3<->4 reached from 2, 5 with a self-edge, 6 alone
        int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 3}, {5, 5}, {4, 6}};
        // Java cannot create an array of a generic type, so a raw List array is used, hence the
        // unchecked warning.
        List<Integer>[] graph = new List[7];
        for (int i = 0; i < graph.length; i++) {
            graph[i] = new ArrayList<>();
        }
        for (int[] edge : edges) {
            graph[edge[0]].add(edge[1]);
        }

        List<List<Integer>> result = new TarjanAlgorithm().getStronglyConnectedComponents(graph);
        // Compared as sets, so the order of components and of nodes inside them does not matter.
        Set<Set<Integer>> components = result.stream().map(HashSet::new).collect(Collectors.toSet());

        // Checking the list size catches duplicate components that the conversion to a set would
        // merge.
        assertEquals(4, result.size());

        assertEquals(new HashSet<>(Arrays.asList(
                new HashSet<>(Arrays.asList(0, 1, 2)),
                new HashSet<>(Arrays.asList(3, 4)),
                new HashSet<>(Arrays.asList(5)),
                new HashSet<>(Arrays.asList(6)))), components);
    }
}
