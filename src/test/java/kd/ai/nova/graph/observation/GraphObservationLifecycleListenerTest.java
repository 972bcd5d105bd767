/*
 * These tests drive the graph lifecycle listener by hand, the way a graph engine would. Each run
 * happens inside a request observation that holds a NovaTraceContext. The tests then check two
 * things: the trace lines written through the LogTraceDataStorage logger, and the counters in a
 * SimpleMeterRegistry. A logback ListAppender catches the lines. Helpers keep only one request's
 * lines and use a regex to pull fields such as spanId out of the record text. The cases are a full
 * nested run, a failing node, a listener with no handlers, and the factory's first-registration
 * rule.
 */
package kd.ai.nova.graph.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.nova.graph.CompileConfig;
import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.storage.LogTraceDataStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class GraphObservationLifecycleListenerTest {

    /**
     * The appender keeps every logging event in its list. The logger is shared and appenders are
     * never removed, so appenders from earlier tests stay attached, but each test reads only its
     * own.
     */
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    private final SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();

    /**
     * Built with this test's meterRegistry, so the counters asserted below come only from runs
     * made through this config.
     */
    private final CompileConfig compileConfig = GraphObservationConfigurer.create()
            .meterRegistry(meterRegistry).build().toCompileConfig();

    @BeforeEach
    void captureTraceLines() {
        // AppenderBase drops events while the appender is not started, so start must come before
        // any line is logged.
        appender.start();
        ((Logger) LoggerFactory.getLogger(LogTraceDataStorage.class)).addAppender(appender);
    }

    /**
     * Asserted depths reset inside a nested graph. Sub, under the node research, gets depth 2,
     * while search inside sub is back at depth 1, even though its hierarchyPath has four entries.
     */
    @Test
    void wholeRunGivesLinkedSpansOneTraceEndAndCounters() {
        ObservationRegistry registry = compileConfig.getObservationRegistry();
        inRequest(registry, "req-run", listener -> {
            listener.onStart("main", Map.of("query", "q"));
            listener.before("plan", Map.of());
            listener.after("plan", Map.of());
            listener.beforeEdge("route", Map.of());
            // The metadata goes on whichever observation is current after beforeEdge. The
            // assertions below expect it in the edge span's update: type CHAT_MODEL, name
            // edge_model.route, and node.model=router-model.
            registry.getCurrentObservation().getContext().put("_nova.observation.edgeMetadata",
                    Map.of("nova_ai.operation.name", "routing", "model", "router-model"));
            listener.afterEdge("route", "research");
            listener.before("research", Map.of());
            listener.onStart("sub", Map.of());
            listener.before("search", Map.of());
            listener.after("search", Map.of());
            listener.onComplete("sub", Map.of("found", "yes"));
            listener.after("research", Map.of());
            listener.onComplete("main", Map.of("answer", "a"));
        });

        List<String> lines = lines("req-run");
        assertEquals(1, lines.stream().filter(line -> line.startsWith("trace start")).count());
        assertEquals(1, lines.stream().filter(line -> line.startsWith("trace end")).count());
        assertTrue(lines.get(lines.size() - 1).startsWith("trace end"));
        // Every captured event, not only this request's lines, must carry the MDC requestId given
        // in the NovaTraceContext logContext.
        assertTrue(appender.list.stream().allMatch(event -> "req-run".equals(event.getMDCPropertyMap().get("requestId"))));

        String main = saved(lines, "main");
        assertTrue(main.contains("parentSpanId='null'") && main.contains("depth=0, hierarchyPath=[main],"), main);
        assertSpan(saved(lines, "plan"), main, 1, "[main, plan]");
        assertSpan(saved(lines, "edge.route"), main, 1, "[main, edge.route]");
        String research = saved(lines, "research");
        assertSpan(research, main, 1, "[main, research]");
        String sub = saved(lines, "sub");
        assertSpan(sub, research, 2, "[main, research, sub]");
        assertSpan(saved(lines, "search"), sub, 1, "[main, research, sub, search]");

        // The route span is found by the spanId from its saved line. Its last update must hold the
        // model type and the next node passed to afterEdge.
        String route = updated(lines, field(saved(lines, "edge.route"), "spanId"));
        assertTrue(route.contains("spanType=CHAT_MODEL, name='edge_model.route'"), route);
        assertTrue(route.contains("node.model=router-model") && route.contains("graph.edge.nextNode=research"), route);
        assertTrue(updated(lines, field(main, "spanId")).contains("status=Status{statusCode=OK"));

        // Each counter is tagged with the entity name and a success flag. One run gives exactly 1
        // for the nested graph, the inner node and the edge.
        assertEquals(1, meterRegistry.get("nova.graph").tags("graph.name", "sub", "graph.success", "true").counter().count());
        assertEquals(1, meterRegistry.get("nova.graph.node").tags("graph.node.name", "search", "graph.node.success", "true").counter().count());
        assertEquals(1, meterRegistry.get("nova.graph.edge").tags("graph.edge.name", "route", "graph.edge.success", "true").counter().count());
    }

    @Test
    void failingNodeEndsNodeAndGraphWithErrorAndEndsTheTrace() {
        // Only onError on plan is reported; main never gets onComplete. Even so, the main span
        // must end with ERROR and the same exception, and the trace must still end exactly once.
        inRequest(compileConfig.getObservationRegistry(), "req-fail", listener -> {
            listener.onStart("main", Map.of());
            listener.before("plan", Map.of());
            listener.onError("plan", Map.of(), new IllegalStateException("boom"));
        });

        List<String> lines = lines("req-fail");
        for (String name : List.of("plan", "main")) {
            String span = updated(lines, field(saved(lines, name), "spanId"));
            assertTrue(span.contains("status=Status{statusCode=ERROR, description='boom'}"), span);
            assertTrue(span.contains("exception.type=java.lang.IllegalStateException"), span);
        }
        assertEquals(1, lines.stream().filter(line -> line.startsWith("trace end")).count());
        assertTrue(lines.get(lines.size() - 1).startsWith("trace end"));
        assertEquals(1, meterRegistry.get("nova.graph.node").tags("graph.node.name", "plan", "graph.node.success", "false").counter().count());
        // find returns null when no meter matches, so this checks that the failed node never also
        // counted as a success.
        assertNull(meterRegistry.find("nova.graph.node").tags("graph.node.name", "plan", "graph.node.success", "true").counter());
        assertEquals(1, meterRegistry.get("nova.graph").tags("graph.name", "main", "graph.success", "false").counter().count());
    }

    @Test
    void listenerOnRegistryWithoutHandlersLeavesTheEnclosingObservationAlone() {
        // A handler that accepts every context makes this registry non-noop. Because of that,
        // request is a real observation and the assertSame at the end means something.
        ObservationRegistry outer = ObservationRegistry.create();
        outer.observationConfig().observationHandler(context -> true);
        Observation request = Observation.start("request", outer);
        try (Observation.Scope ignored = request.openScope()) {
            // With metrics and trace both off, the listener's observations must not replace or
            // close the outer request as the current observation. That must hold even after
            // onError is followed by onComplete.
            GraphLifecycleListener listener = GraphObservationConfigurer.create()
                    .metricsEnabled(false).traceEnabled(false).build().getLifecycleListener();
            listener.onStart("main", Map.of());
            listener.before("plan", Map.of());
            listener.after("plan", Map.of());
            listener.onError("plan", Map.of(), new IllegalStateException("boom"));
            listener.onComplete("main", Map.of());
            assertSame(request, outer.getCurrentObservation());
        }
    }

    @Test
    void factoryKeepsTheFirstRegistrationAndItsDefaultGivesAListener() {
        // A listener is expected even before any registration. After two registrations, the
        // registry, meter registry and listener type must all come from the first.
        assertNotNull(GraphObservationFactory.getObservationRegistryConfig().getGraphLifecycleListener());

        ObservationRegistry first = ObservationRegistry.create();
        GraphObservationFactory.registerObservationConfig(first, meterRegistry, null);
        GraphObservationFactory.registerObservationConfig(ObservationRegistry.create(), new SimpleMeterRegistry(), null);
        GraphObservationRegistryConfig config = GraphObservationFactory.getObservationRegistryConfig();
        assertSame(first, config.getObservationRegistry());
        assertSame(meterRegistry, config.getMeterRegistry());
        assertTrue(config.getGraphLifecycleListener() instanceof GraphObservationLifecycleListener);
    }

    /**
     * The NovaTraceContext is put into the context before start, so handlers already see it at
     * start. try-with-resources closes the scope before the finally block stops the request.
     */
    private void inRequest(ObservationRegistry registry, String requestId, Consumer<GraphLifecycleListener> engine) {
        Observation.Context requestContext = new Observation.Context();
        NovaTraceContext.builder().traceId("trace-" + requestId).internalRequestId(requestId)
                .logContext(Map.of("requestId", requestId)).build().putTo(requestContext);
        Observation request = Observation.createNotStarted("request", () -> requestContext, registry).start();
        try (Observation.Scope ignored = request.openScope()) {
            // The whole scripted run is replayed for one listener before the next listener starts;
            // calls are not interleaved across listeners.
            compileConfig.getLifecycleListeners().forEach(engine);
        } finally {
            request.stop();
        }
    }

    private List<String> lines(String requestId) {
        // The trailing comma keeps one id from matching a longer one. For example, req-run would
        // otherwise also match req-run2.
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage)
                .filter(line -> line.contains("internalRequestId=" + requestId + ",")).collect(Collectors.toList());
    }

    private static String saved(List<String> lines, String name) {
        // Matching the quoted name exactly means plan does not pick up another span whose name
        // only contains plan. orElseThrow fails the test when no such line exists.
        return lines.stream().filter(line -> line.startsWith("span saved") && line.contains("name='" + name + "'"))
                .findFirst().orElseThrow();
    }

    private static String updated(List<String> lines, String spanId) {
        // The reduce keeps the last matching line, so assertions see the span's final state rather
        // than an earlier update.
        return lines.stream().filter(line -> line.startsWith("span updated") && line.contains("spanId=" + spanId + ","))
                .reduce((first, last) -> last).orElseThrow();
    }

    private static void assertSpan(String span, String parent, int depth, String hierarchyPath) {
        assertEquals(field(parent, "spanId"), field(span, "parentSpanId"), span);
        assertTrue(span.contains("depth=" + depth + ", hierarchyPath=" + hierarchyPath + ","), span);
    }

    private static String field(String line, String name) {
        // The pattern also matches inside parentSpanId='…' and find returns the first hit. So for
        // spanId this gives the span's own id only while spanId comes before parentSpanId in the
        // text.
        Matcher matcher = Pattern.compile(name + "='([^']*)'").matcher(line);
        assertTrue(matcher.find(), line);
        return matcher.group(1);
    }
}
