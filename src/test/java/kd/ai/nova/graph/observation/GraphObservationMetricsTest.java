/*
 * Runs a scripted graph through a GraphObservationConfig's listener and counts the meters that
 * result. There is one counter each for graph, node and edge, tagged with name and success, and
 * there is no request observation around the run.
 */
package kd.ai.nova.graph.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import java.util.Map;

import kd.ai.nova.graph.GraphLifecycleListener;

import org.junit.jupiter.api.Test;

class GraphObservationMetricsTest {

    @Test
    void stoppedAndErringRunsCountOncePerEntityAndOutcome() {
        SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();
        GraphObservationConfig config = GraphObservationConfigurer.create().meterRegistry(meterRegistry).build();
        runGraph(config, false);
        runGraph(config, false);
        runGraph(config, true);

        assertEquals(2, count(meterRegistry, "nova.graph", "graph.name", "main", "graph.success", "true"));
        assertEquals(1, count(meterRegistry, "nova.graph", "graph.name", "main", "graph.success", "false"));
        // The tenant tag set on the node's observation must also appear among the node counter's
        // tags.
        assertEquals(2, count(meterRegistry, "nova.graph.node", "graph.node.name", "a", "graph.node.success", "true", "tenant", "t1"));
        assertEquals(1, count(meterRegistry, "nova.graph.node", "graph.node.name", "a", "graph.node.success", "false", "tenant", "t1"));
        assertEquals(2, count(meterRegistry, "nova.graph.edge", "graph.edge.name", "route", "graph.edge.success", "true"));
        assertEquals(5, meterRegistry.getMeters().size());
    }

    @Test
    void noCounterWhenMetricsAreOffOrThereIsNoMeterRegistry() {
        SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();
        runGraph(GraphObservationConfigurer.create().meterRegistry(meterRegistry).metricsEnabled(false).build(), false);
        assertTrue(meterRegistry.getMeters().isEmpty());

        // 没有指标处理器也没有链路处理器时，注册器不带任何Handler
        assertTrue(GraphObservationConfigurer.create().traceEnabled(false).build().getObservationRegistry().isNoop());
    }

    private static void runGraph(GraphObservationConfig config, boolean failing) {
        GraphLifecycleListener listener = config.getLifecycleListener();
        ObservationRegistry registry = config.getObservationRegistry();
        listener.onStart("main", Map.of());
        listener.before("a", Map.of());
        // After before, the current observation is expected to be the node's. This is why the
        // low-cardinality tenant key ends up on the node counter.
        registry.getCurrentObservation().lowCardinalityKeyValue("tenant", "t1");
        if (failing) {
            listener.onError("a", Map.of(), new IllegalStateException("boom"));
            // Returns without onComplete for main, yet the graph is still expected to count once
            // with success false.
            return;
        }
        listener.after("a", Map.of());
        listener.beforeEdge("route", Map.of());
        listener.afterEdge("route", "a");
        listener.onComplete("main", Map.of());
    }

    private static double count(MeterRegistry meterRegistry, String name, String... tags) {
        return meterRegistry.get(name).tags(tags).counter().count();
    }
}
