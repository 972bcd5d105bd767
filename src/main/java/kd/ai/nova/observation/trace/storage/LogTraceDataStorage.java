/*
 * The default trace storage: every record is written as one INFO log line through SLF4J, naming
 * the record, the request id (and the span id for an update) and the record itself. The request's
 * logContext entries are in the MDC for that line only.
 */
package kd.ai.nova.observation.trace.storage;

import java.util.Map;

import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 日志链路数据存储
 */
public class LogTraceDataStorage implements TraceDataStorage {

    private static final Logger log = LoggerFactory.getLogger(LogTraceDataStorage.class);

    @Override
    public void saveTraceStart(TraceData traceData, Map<String, String> logContext) {
        write(logContext, "trace start, internalRequestId={}, {}", traceData.getInternalRequestId(), traceData);
    }

    @Override
    public void saveSpan(String internalRequestId, SpanData spanData, Map<String, String> logContext) {
        write(logContext, "span saved, internalRequestId={}, {}", internalRequestId, spanData);
    }

    @Override
    public void updateSpan(String internalRequestId, String spanId, SpanData spanData, Map<String, String> logContext) {
        write(logContext, "span updated, internalRequestId={}, spanId={}, {}", internalRequestId, spanId, spanData);
    }

    @Override
    public void saveTraceEnd(TraceData traceData, Map<String, String> logContext) {
        write(logContext, "trace end, internalRequestId={}, {}", traceData.getInternalRequestId(), traceData);
    }

    private void write(Map<String, String> logContext, String format, Object... arguments) {
        Map<String, String> fields = logContext == null ? Map.of() : logContext;
        fields.forEach(MDC::put);
        try {
            log.info(format, arguments);
        } finally {
            fields.keySet().forEach(MDC::remove);
        }
    }
}
