/*
 * Observation context of one edge run: the edge's name and the node it routed to, set at its end.
 */
package kd.ai.nova.graph.observation.edge;

import io.micrometer.observation.Observation;

/**
 * GraphEdge观测上下文
 */
public class GraphEdgeObservationContext extends Observation.Context {

    private final String graphEdgeName;

    private String nextNode;

    public GraphEdgeObservationContext(String graphEdgeName) {
        this.graphEdgeName = graphEdgeName;
    }

    public String getGraphEdgeName() {
        return graphEdgeName;
    }

    public String getNextNode() {
        return nextNode;
    }

    public void setNextNode(String nextNode) {
        this.nextNode = nextNode;
    }
}
