/*
 * The trace-level record of one request: saved at the trace's start and again, with its end time,
 * when the trace completes.
 */
package kd.ai.nova.observation.trace;

/**
 * 链路数据
 */
public class TraceData {

    private String traceId;

    private String internalRequestId;

    private String conversationId;

    private String source;

    private String agentName;

    private String query;

    /**
     * NovaTraceContext sets UNSET on the end record it saves.
     */
    private StatusCode statusCode;

    private long startTime;

    /**
     * Boxed so it can stay null; NovaTraceContext fills it with the current time when the trace
     * completes.
     */
    private Long endTime;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The only getter; the log storage uses it to name the request in each line.
     */
    public String getInternalRequestId() {
        return internalRequestId;
    }

    /**
     * The other fields reach the output only through this string, which the log storage writes as
     * the record.
     */
    @Override
    public String toString() {
        return "TraceData{traceId='" + traceId + "', internalRequestId='" + internalRequestId
                + "', conversationId='" + conversationId + "', source='" + source
                + "', agentName='" + agentName + "', query='" + query + "', statusCode=" + statusCode
                + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }

    /**
     * Writes straight into one TraceData, and build returns that same instance, so later builder
     * calls still change it.
     */
    public static class Builder {

        private final TraceData traceData = new TraceData();

        public Builder traceId(String traceId) {
            traceData.traceId = traceId;
            return this;
        }

        public Builder internalRequestId(String internalRequestId) {
            traceData.internalRequestId = internalRequestId;
            return this;
        }

        public Builder conversationId(String conversationId) {
            traceData.conversationId = conversationId;
            return this;
        }

        public Builder source(String source) {
            traceData.source = source;
            return this;
        }

        public Builder agentName(String agentName) {
            traceData.agentName = agentName;
            return this;
        }

        public Builder query(String query) {
            traceData.query = query;
            return this;
        }

        public Builder statusCode(StatusCode statusCode) {
            traceData.statusCode = statusCode;
            return this;
        }

        public Builder startTime(long startTime) {
            traceData.startTime = startTime;
            return this;
        }

        /**
         * Takes null, which leaves the end time unset.
         */
        public Builder endTime(Long endTime) {
            traceData.endTime = endTime;
            return this;
        }

        public TraceData build() {
            return traceData;
        }
    }
}
