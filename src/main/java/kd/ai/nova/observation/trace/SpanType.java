/*
 * What a span stands for: a graph, node or edge step, or a model call such as an LLM routing edge.
 */
package kd.ai.nova.observation.trace;

/**
 * Span业务类型
 */
public enum SpanType {
    GRAPH,
    CHAT_MODEL,
}
