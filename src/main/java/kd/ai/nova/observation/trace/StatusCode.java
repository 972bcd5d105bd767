/*
 * Outcome of a span or a trace: not yet known, succeeded, or failed.
 */
package kd.ai.nova.observation.trace;

/**
 * 状态码
 */
public enum StatusCode {
    UNSET,
    OK,
    ERROR,
}
