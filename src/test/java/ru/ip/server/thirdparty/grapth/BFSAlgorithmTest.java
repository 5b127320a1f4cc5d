/*
 * Checks BFSAlgorithm.getPath on a six-node directed Graph. The path has the fewest edges, follows
 * edge direction and includes both ends, and it is empty when the target cannot be reached.
 */
package ru.ip.server.thirdparty.grapth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class BFSAlgorithmTest {

    @Test
    public void findsAShortestPathAlongTheEdgeDirection() {
        // 0->1->2->3 and the shortcut 0->4->3; 5 is reached from nowhere
        Graph graph = new Graph(Arrays.asList(Pair.of(0, 1), Pair.of(1, 2), Pair.of(2, 3),
                Pair.of(0, 4), Pair.of(4, 3), Pair.of(5, 0)), 6);

        // Two edges through 4 beat three through 1 and 2.
        assertEquals(Arrays.asList(0, 4, 3), BFSAlgorithm.getPath(graph, 0, 3));
        assertEquals(Arrays.asList(1, 2, 3), BFSAlgorithm.getPath(graph, 1, 3));
        // The only way out of 5 is into 0, then the shortcut.
        assertEquals(Arrays.asList(5, 0, 4, 3), BFSAlgorithm.getPath(graph, 5, 3));
        assertEquals(Collections.singletonList(2), BFSAlgorithm.getPath(graph, 2, 2));
        // Edges are not followed backwards, and no edge enters 5.
        assertTrue(BFSAlgorithm.getPath(graph, 3, 0).isEmpty());
        assertTrue(BFSAlgorithm.getPath(graph, 0, 5).isEmpty());
    }
}
