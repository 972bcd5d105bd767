/*
 * The trace state of one request, built by the code that starts the request and carried in the
 * observation contexts under CONTEXT_KEY. The trace handlers share it across the graph, node and
 * edge observations of the request: it hands out span indexes, keeps the stack of open span ids
 * that decides parents, and counts the spans still open, so the trace end is saved once, when the
 * last open span of a started trace ends.
 */
package kd.ai.nova.observation.trace;

import io.micrometer.observation.Observation;

import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.nova.observation.ObservationFactory;

/**
 * 请求级链路上下文
 */
public class NovaTraceContext {

    /**
     * NovaTraceContext在Observation.Context中的缓存key
     */
    private static final String CONTEXT_KEY = "_nova.observation.context";

    /**
     * This field and the request fields below it are set only through the Builder, and they are
     * copied into the TraceData saved when the trace completes.
     */
    private String traceId;

    private String internalRequestId;

    private String conversationId;

    private String source;

    private String agentName;

    private String query;

    /**
     * 存储时放入日志MDC的字段
     */
    private Map<String, String> logContext;

    /**
     * Set in Builder.build, so the trace's start time is when the context is built, not when its
     * first span starts.
     */
    private long startTimeMillis;

    /**
     * Flipped once by markStarted; until it is set, decrementPendingAndTryComplete never completes
     * the trace.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Flipped once by compareAndSet, so the trace end is saved at most once, even if pending comes
     * back to zero later.
     */
    private final AtomicBoolean completed = new AtomicBoolean();

    /**
     * Shared by every thread of the request, so the indexes handed out are unique within the
     * trace.
     */
    private final AtomicInteger index = new AtomicInteger();

    /**
     * Spans started but not yet ended; this class only decrements it inside
     * decrementPendingAndTryComplete, and callers raise it.
     */
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * Used as a stack: push, peek and poll all work at the head, and iteration runs from the most
     * recently pushed id downwards.
     */
    private final Deque<String> spanStack = new ConcurrentLinkedDeque<>();

    /**
     * Marking an id here does not take it off the stack; findFirstActiveSpanInStack only skips it.
     */
    private final Set<String> inactiveSpanIds = ConcurrentHashMap.newKeySet();

    /**
     * volatile, so a value written on one thread is visible to the other threads of the request.
     */
    private volatile String iterationRootSpanId;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 从Context读取NovaTraceContext，不存在时返回null
     */
    public static NovaTraceContext from(Observation.ContextView context) {
        // The generic get casts to the caller's type; null when nothing was put under CONTEXT_KEY.
        return context.get(CONTEXT_KEY);
    }

    /**
     * 放入Context
     */
    public void putTo(Observation.Context context) {
        // Uses the same key that from reads, so any context given this instance returns it from
        // from; the lifecycle listener copies it into node and edge contexts in this way.
        context.put(CONTEXT_KEY, this);
    }

    /**
     * 标记链路开始，仅首次调用返回true
     */
    public boolean markStarted() {
        return started.compareAndSet(false, true);
    }

    /**
     * 链路内Span的开始顺序，从0开始
     */
    public int nextIndex() {
        // First call returns 0, the next 1, and so on, whatever thread calls.
        return index.getAndIncrement();
    }

    public void pushSpanStack(String spanId) {
        spanStack.push(spanId);
    }

    /**
     * 栈顶SpanId，栈为空时返回null
     */
    public String peekSpanStack() {
        return spanStack.peek();
    }

    public String popSpanStack() {
        // poll, not pop, so an empty stack gives null instead of throwing.
        return spanStack.poll();
    }

    public void markSpanInactive(String spanId) {
        inactiveSpanIds.add(spanId);
    }

    /**
     * 从栈顶向下查找第一个未标记为inactive的SpanId，没有时返回null
     */
    public String findFirstActiveSpanInStack() {
        // Example: push a, then b, then c, and mark c inactive; iteration sees c, b, a, so b is
        // returned.
        for (String spanId : spanStack) {
            if (!inactiveSpanIds.contains(spanId)) {
                return spanId;
            }
        }
        return null;
    }

    public void incrementPending() {
        pending.incrementAndGet();
    }

    /**
     * 未结束Span数减一；已开始的链路降为0时链路完成，仅保存一次链路结束记录
     */
    public void decrementPendingAndTryComplete() {
        // Checks run left to right and stop at the first false one. With two spans open, the first
        // end leaves 1 and does nothing; the second leaves 0, and if the trace has started the
        // flag flips and the end is saved. A zero reached before markStarted saves nothing.
        if (pending.decrementAndGet() == 0 && started.get() && completed.compareAndSet(false, true)) {
            TraceData traceData = TraceData.builder()
                    .traceId(traceId)
                    .internalRequestId(internalRequestId)
                    .conversationId(conversationId)
                    .source(source)
                    .agentName(agentName)
                    .query(query)
                    .statusCode(StatusCode.UNSET)
                    .startTime(startTimeMillis)
                    .endTime(System.currentTimeMillis())
                    .build();
            // The end record always carries status UNSET and the end time taken just above;
            // logContext goes along so the log storage can put it in the MDC.
            ObservationFactory.getTraceStorage().saveTraceEnd(traceData, logContext);
        }
    }

    public void setIterationRootSpanId(String iterationRootSpanId) {
        this.iterationRootSpanId = iterationRootSpanId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getInternalRequestId() {
        return internalRequestId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getSource() {
        return source;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, String> getLogContext() {
        return logContext;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Writes straight into one instance, and build returns that same instance, so calling build
     * again resets its start time.
     */
    public static class Builder {

        private final NovaTraceContext traceContext = new NovaTraceContext();

        public Builder traceId(String traceId) {
            traceContext.traceId = traceId;
            return this;
        }

        public Builder internalRequestId(String internalRequestId) {
            traceContext.internalRequestId = internalRequestId;
            return this;
        }

        public Builder conversationId(String conversationId) {
            traceContext.conversationId = conversationId;
            return this;
        }

        public Builder source(String source) {
            traceContext.source = source;
            return this;
        }

        public Builder agentName(String agentName) {
            traceContext.agentName = agentName;
            return this;
        }

        public Builder query(String query) {
            traceContext.query = query;
            return this;
        }

        public Builder logContext(Map<String, String> logContext) {
            traceContext.logContext = logContext;
            return this;
        }

        public NovaTraceContext build() {
            traceContext.startTimeMillis = System.currentTimeMillis();
            return traceContext;
        }
    }
}
