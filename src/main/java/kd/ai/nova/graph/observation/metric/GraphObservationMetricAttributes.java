/*
 * Tag keys of the graph, node and edge run counters, each paired with the string that value
 * returns.
 */
package kd.ai.nova.graph.observation.metric;

/**
 * Graph观测指标标签
 */
public enum GraphObservationMetricAttributes {
    GRAPH_NAME("graph.name"),
    GRAPH_SUCCESS("graph.success"),
    GRAPH_NODE_NAME("graph.node.name"),
    GRAPH_NODE_SUCCESS("graph.node.success"),
    GRAPH_EDGE_NAME("graph.edge.name"),
    GRAPH_EDGE_SUCCESS("graph.edge.success"),
    ;

    private final String value;

    GraphObservationMetricAttributes(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

}
