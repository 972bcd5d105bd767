/*
 * Names of the graph, node and edge run counters, each paired with the string that value returns.
 */
package kd.ai.nova.graph.observation.metric;

/**
 * Graph观测指标名称
 */
public enum GraphObservationMetricNames {
    GRAPH("nova.graph"),
    GRAPH_NODE("nova.graph.node"),
    GRAPH_EDGE("nova.graph.edge"),
    ;

    private final String value;

    GraphObservationMetricNames(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

}
