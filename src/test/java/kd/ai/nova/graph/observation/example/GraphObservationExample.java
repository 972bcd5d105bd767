/*
 * The module's example. It plays the caller's part only: the request entry, which opens a request
 * observation holding a NovaTraceContext, and the graph engine, which reports a small graph run
 * through every lifecycle listener of the CompileConfig. The trace storage writes the trace lines
 * through logback; at the end the counters of the meter registry are printed.
 */
package kd.ai.nova.graph.observation.example;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.search.Search;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.CompileConfig;
import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.graph.observation.GraphObservationConfigurer;
import kd.ai.nova.observation.trace.NovaTraceContext;

public class GraphObservationExample {

    public static void main(String[] args) {
        // One CompileConfig and one meter registry serve both requests, so each printed count adds
        // up req-1, which succeeds, and req-2, which fails at plan.
        SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();
        CompileConfig compileConfig = GraphObservationConfigurer.create()
                .meterRegistry(meterRegistry)
                .build()
                .toCompileConfig();

        runRequest(compileConfig, "req-1", false);
        runRequest(compileConfig, "req-2", true);

        // Search.in(...).counters() yields every counter in the registry, so both graph outcomes
        // and the node and edge counters are printed.
        for (Counter counter : Search.in(meterRegistry).counters()) {
            System.out.println(counter.getId().getName() + " " + counter.getId().getTags() + " count=" + counter.count());
        }
    }

    /**
     * 请求入口：开启请求观测，放入NovaTraceContext，再执行Graph
     */
    private static void runRequest(CompileConfig compileConfig, String requestId, boolean failing) {
        // The request observation uses the config's own registry, so it and the listener's
        // observations go through the same handlers.
        ObservationRegistry registry = compileConfig.getObservationRegistry();
        Observation.Context requestContext = new Observation.Context();
        NovaTraceContext.builder()
                .traceId("trace-" + requestId)
                .internalRequestId(requestId)
                .conversationId("conversation-1")
                .source("example")
                .agentName("demo-agent")
                .query("What is observed?")
                .logContext(Map.of("requestId", requestId))
                .build()
                .putTo(requestContext);
        // The supplier hands back the prepared context holding the NovaTraceContext. Opening the
        // scope makes the request current while the graph runs.
        Observation request = Observation.createNotStarted("agent.request", () -> requestContext, registry).start();
        try (Observation.Scope ignored = request.openScope()) {
            runGraph(compileConfig.getLifecycleListeners(), registry, failing);
        } finally {
            // Stopping in finally ends the request even if a listener throws. By this point the
            // scope has already been closed by try-with-resources.
            request.stop();
        }
    }

    /**
     * Graph引擎：plan -> 路由边 -> answer
     */
    private static void runGraph(List<GraphLifecycleListener> listeners, ObservationRegistry registry, boolean failing) {
        // A mutable copy is needed because the run adds plan and answer to the state. Map.of alone
        // would throw UnsupportedOperationException on put.
        Map<String, Object> state = new HashMap<>(Map.of("query", "What is observed?"));
        // Each step is given to every listener before the next step begins, as a graph engine
        // would do.
        listeners.forEach(listener -> listener.onStart("main", state));
        listeners.forEach(listener -> listener.before("plan", state));
        if (failing) {
            RuntimeException ex = new IllegalStateException("plan failed");
            // The failing path ends with onError on plan and returns, with no after for plan or
            // onComplete for main.
            listeners.forEach(listener -> listener.onError("plan", state, ex));
            return;
        }
        state.put("plan", "look it up");
        listeners.forEach(listener -> listener.after("plan", state));

        listeners.forEach(listener -> listener.beforeEdge("route", state));
        // This metadata is set between beforeEdge and afterEdge, so it lands on the observation
        // beforeEdge left current, which makes the edge span a model call.
        registry.getCurrentObservation().getContext().put("_nova.observation.edgeMetadata",
                Map.of("nova_ai.operation.name", "routing", "model", "demo-router"));
        // The second argument is the chosen next node, answer, which is the node run next.
        listeners.forEach(listener -> listener.afterEdge("route", "answer"));

        listeners.forEach(listener -> listener.before("answer", state));
        state.put("answer", "everything");
        listeners.forEach(listener -> listener.after("answer", state));
        listeners.forEach(listener -> listener.onComplete("main", state));
    }
}
