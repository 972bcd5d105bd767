/*
 * Observation context of one node run: the node's name, the lifecycle event that opened it and the
 * node type, which code inside the node may name while it runs.
 */
package kd.ai.nova.graph.observation.node;

import io.micrometer.observation.Observation;

/**
 * GraphNode观测上下文
 */
public class GraphNodeObservationContext extends Observation.Context {

    private final String nodeName;

    private final String event;

    private String nodeType;

    public GraphNodeObservationContext(String nodeName, String event) {
        this.nodeName = nodeName;
        this.event = event;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getEvent() {
        return event;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
}
