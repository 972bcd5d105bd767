/*
 * Names the three observed scopes (whole graph, single node, single edge), each paired with the
 * lowercase string that getValue returns.
 */
package kd.ai.nova.graph.observation;

/**
 * Graph观测类型
 */
public enum GraphKind {
    GRAPH("graph"),
    GRAPH_NODE("graph_node"),
    GRAPH_EDGE("graph_edge"),
    ;

    private final String value;

    GraphKind(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
