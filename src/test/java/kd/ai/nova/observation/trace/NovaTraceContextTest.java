/*
 * Tests two parts of NovaTraceContext: the span stack with its active flags, and the pending
 * counter that ends the trace. The trace end shows up as a line written through the
 * LogTraceDataStorage logger and caught by a ListAppender.
 */
package kd.ai.nova.observation.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.observation.trace.storage.LogTraceDataStorage;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class NovaTraceContextTest {

    @Test
    void findFirstActiveSpanInStackPassesOverInactiveSpans() {
        NovaTraceContext traceCtx = NovaTraceContext.builder().build();
        traceCtx.pushSpanStack("graph");
        traceCtx.pushSpanStack("node");
        traceCtx.pushSpanStack("edge");
        traceCtx.markSpanInactive("edge");
        traceCtx.markSpanInactive("node");

        // peekSpanStack returns the top entry whether it is active or not.
        // findFirstActiveSpanInStack walks down from the top, skips edge and node, and returns
        // graph.
        assertEquals("edge", traceCtx.peekSpanStack());
        assertEquals("graph", traceCtx.findFirstActiveSpanInStack());
        traceCtx.markSpanInactive("graph");
        assertNull(traceCtx.findFirstActiveSpanInStack());
    }

    @Test
    void traceCompletesOnceWhenPendingFallsToZeroInAStartedTrace() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(LogTraceDataStorage.class)).addAppender(appender);

        // This context is never marked started. Its drop to zero pending must write nothing, which
        // is why exactly one line is expected below.
        NovaTraceContext notStarted = NovaTraceContext.builder().internalRequestId("not-started").build();
        notStarted.incrementPending();
        notStarted.decrementPendingAndTryComplete();

        NovaTraceContext traceCtx = NovaTraceContext.builder().internalRequestId("req-end")
                .logContext(Map.of("requestId", "req-end")).build();
        // The first markStarted call is expected to return true.
        assertTrue(traceCtx.markStarted());
        traceCtx.incrementPending();
        traceCtx.incrementPending();
        // Pending goes from 2 to 1 here, so no trace end may be written yet.
        traceCtx.decrementPendingAndTryComplete();
        assertTrue(appender.list.isEmpty());
        // Pending reaches 0 and the trace end is written. The later rise back to 1 and fall to 0
        // must not write a second line.
        traceCtx.decrementPendingAndTryComplete();
        traceCtx.incrementPending();
        traceCtx.decrementPendingAndTryComplete();

        List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("trace end, internalRequestId=req-end, TraceData{"), lines.get(0));
        // Nothing sets a status, so UNSET is expected. startTime must equal the context's start
        // time, and endTime may be any number.
        assertTrue(lines.get(0).matches(".*statusCode=UNSET, startTime=" + traceCtx.getStartTimeMillis() + ", endTime=\\d+}"),
                lines.get(0));
        assertEquals("req-end", appender.list.get(0).getMDCPropertyMap().get("requestId"));
    }
}
