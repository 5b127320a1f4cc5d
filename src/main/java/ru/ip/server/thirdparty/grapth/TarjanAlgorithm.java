package ru.ip.server.thirdparty.grapth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Tarjan's algorithm: the strongly connected components of a directed graph.
 */
public class TarjanAlgorithm {

    /**
     * State of one run, reset on each call; one instance must not serve two calls at once.
     */
    private List<Integer>[] graph;
    private int[] index;
    private int[] lowLink;
    private boolean[] onStack;
    private Deque<Integer> stack;
    private int counter;
    private List<List<Integer>> components;

    /**
     * Every node ends up in exactly one component, so a node without a loop forms a component of
     * its own; e.g. edges 0->1, 1->0, 1->2 give [[2], [1, 0]] (members in no set order).
     *
     * @param graph adjacency lists: graph[n] holds the nodes that n has an edge to
     */
    public List<List<Integer>> getStronglyConnectedComponents(List<Integer>[] graph) {
        this.graph = graph;
        int nodeCount = graph.length;
        // -1 marks an unvisited node; counter hands out visit order starting at 0.
        index = new int[nodeCount];
        Arrays.fill(index, -1);
        lowLink = new int[nodeCount];
        onStack = new boolean[nodeCount];
        stack = new ArrayDeque<>();
        counter = 0;
        components = new ArrayList<>();
        for (int node = 0; node < nodeCount; node++) {
            if (index[node] < 0) {
                strongConnect(node);
            }
        }
        return components;
    }

    private void strongConnect(int node) {
        index[node] = counter;
        lowLink[node] = counter;
        counter++;
        stack.push(node);
        onStack[node] = true;

        for (int next : graph[node]) {
            if (index[next] < 0) {
                strongConnect(next);
                // A child's low link may reach an ancestor still on the stack, so it is carried up
                // to this node.
                lowLink[node] = Math.min(lowLink[node], lowLink[next]);
            } else if (onStack[next]) {
                // An edge to a node that is visited but off the stack leads into a finished
                // component and is ignored.
                lowLink[node] = Math.min(lowLink[node], index[next]);
            }
        }

        // node is the root of a component: everything above it on the stack belongs to it.
        if (lowLink[node] == index[node]) {
            List<Integer> component = new ArrayList<>();
            int member;
            do {
                member = stack.pop();
                onStack[member] = false;
                component.add(member);
            } while (member != node);
            components.add(component);
        }
    }
}
