/*
 * How a span relates to the outside of the process; graph, node and edge spans are all internal.
 */
package kd.ai.nova.observation.trace;

/**
 * Span类型（调用关系）
 */
public enum SpanKind {
    INTERNAL,
}
