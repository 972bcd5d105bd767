/*
 * Where trace records go: the trace start and end, and each span, saved at its start and updated
 * at its end. logContext holds the request's logging fields for the store to carry along.
 */
package kd.ai.nova.observation.trace.storage;

import java.util.Map;

import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;

/**
 * 链路数据存储
 */
public interface TraceDataStorage {

    /**
     * 保存链路开始记录
     */
    void saveTraceStart(TraceData traceData, Map<String, String> logContext);

    /**
     * 保存Span
     */
    void saveSpan(String internalRequestId, SpanData spanData, Map<String, String> logContext);

    /**
     * 更新已保存的Span
     */
    void updateSpan(String internalRequestId, String spanId, SpanData spanData, Map<String, String> logContext);

    /**
     * 保存链路结束记录
     */
    void saveTraceEnd(TraceData traceData, Map<String, String> logContext);
}
