/*
 * Observation context of one graph run: the graph's name and its state, the input state at the
 * start and the final state, set at the run's end, for the trace's output.
 */
package kd.ai.nova.graph.observation.graph;

import io.micrometer.observation.Observation;

import java.util.Map;

/**
 * Graph观测上下文
 */
public class GraphObservationContext extends Observation.Context {

    private final String graphName;

    private Map<String, Object> state;

    public GraphObservationContext(String graphName, Map<String, Object> state) {
        this.graphName = graphName;
        this.state = state;
    }

    public String getGraphName() {
        return graphName;
    }

    public Map<String, Object> getState() {
        return state;
    }

    public void setState(Map<String, Object> state) {
        this.state = state;
    }
}
