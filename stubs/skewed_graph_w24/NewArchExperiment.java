/*
 * STAND-IN for the main class of the AnyLogic models slatinggraphbyrequest and slatinggraphw24 (see
 * skewed_graph.CustomExperiment, which does the work for all three).
 */
package skewed_graph_w24;

import skewed_graph.CustomExperiment;

public class NewArchExperiment {

    public static void main(String[] args) throws Exception {
        CustomExperiment.main(args);
    }
}
