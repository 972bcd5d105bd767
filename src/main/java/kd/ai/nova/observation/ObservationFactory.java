/*
 * Holds the one process-wide trace storage that the trace handlers and NovaTraceContext write to.
 */
package kd.ai.nova.observation;

import kd.ai.nova.observation.trace.storage.LogTraceDataStorage;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;

/**
 * ObservationFactory
 */
public class ObservationFactory {

    private static final TraceDataStorage TRACE_STORAGE = new LogTraceDataStorage();

    private ObservationFactory() {

    }

    /**
     * 获取链路数据存储
     */
    public static TraceDataStorage getTraceStorage() {
        return TRACE_STORAGE;
    }
}
