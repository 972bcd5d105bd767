/*
 * One stored span of a trace: a graph, node or edge run. The trace handler builds it at the start,
 * keeps it in the observation context and fills in end time, status and output attributes before
 * the stored record is updated. The span owns its attribute map, so adding attributes never
 * changes a map handed in by the caller.
 */
package kd.ai.nova.observation.trace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Span数据
 */
public class SpanData {

    private String traceId;

    private String spanId;

    private String parentSpanId;

    private SpanKind spanKind;

    private SpanType spanType;

    private String name;

    private long startTime;

    /**
     * Boxed, so null can stand for a span that has not ended yet, unlike the primitive startTime.
     */
    private Long endTime;

    private Status status;

    /**
     * A HashMap, so null values are kept, for example a null exception message from addException.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    private int depth;

    private List<String> hierarchyPath;

    private long internalId;

    private String internalRequestId;

    private int index;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 生成16位小写十六进制的SpanId
     */
    public static String generateSpanId() {
        // nextLong may be negative; %016x prints its 64 bits as unsigned hex padded to 16 digits,
        // so 255 gives 00000000000000ff and -1 gives ffffffffffffffff. Ids are random, with
        // nothing that rules out a repeat.
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }

    /**
     * 添加属性，同名属性被覆盖
     */
    public void addAttributes(Map<String, Object> attributes) {
        // Entries are copied, so the caller's map is not kept; a null map makes putAll throw.
        this.attributes.putAll(attributes);
    }

    /**
     * 添加异常类型与异常信息属性
     */
    public void addException(Throwable throwable) {
        // Overwrites any earlier exception attributes. Example: new IllegalStateException("x")
        // stores java.lang.IllegalStateException and x; a null message is stored as null.
        attributes.put("exception.type", throwable.getClass().getName());
        attributes.put("exception.message", throwable.getMessage());
    }

    public String getSpanId() {
        return spanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpanType(SpanType spanType) {
        this.spanType = spanType;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Accepts null, which leaves the span looking unfinished.
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getDepth() {
        return depth;
    }

    public List<String> getHierarchyPath() {
        return hierarchyPath;
    }

    /**
     * The log storage writes the span as this string; attribute order follows HashMap and is not
     * fixed.
     */
    @Override
    public String toString() {
        return "SpanData{traceId='" + traceId + "', spanId='" + spanId + "', parentSpanId='" + parentSpanId
                + "', spanKind=" + spanKind + ", spanType=" + spanType + ", name='" + name
                + "', startTime=" + startTime + ", endTime=" + endTime + ", status=" + status
                + ", attributes=" + attributes + ", depth=" + depth + ", hierarchyPath=" + hierarchyPath
                + ", internalId=" + internalId + ", internalRequestId='" + internalRequestId
                + "', index=" + index + "}";
    }

    /**
     * Writes straight into one SpanData, and build returns that instance, so later builder calls
     * still change the built span.
     */
    public static class Builder {

        private final SpanData spanData = new SpanData();

        public Builder traceId(String traceId) {
            spanData.traceId = traceId;
            return this;
        }

        public Builder spanId(String spanId) {
            spanData.spanId = spanId;
            return this;
        }

        public Builder parentSpanId(String parentSpanId) {
            spanData.parentSpanId = parentSpanId;
            return this;
        }

        public Builder spanKind(SpanKind spanKind) {
            spanData.spanKind = spanKind;
            return this;
        }

        public Builder spanType(SpanType spanType) {
            spanData.spanType = spanType;
            return this;
        }

        public Builder name(String name) {
            spanData.name = name;
            return this;
        }

        public Builder startTime(long startTime) {
            spanData.startTime = startTime;
            return this;
        }

        /**
         * Can be called more than once: entries pile up, and a later value replaces an earlier one
         * under the same key.
         */
        public Builder attributes(Map<String, Object> attributes) {
            spanData.attributes.putAll(attributes);
            return this;
        }

        public Builder depth(int depth) {
            spanData.depth = depth;
            return this;
        }

        /**
         * The list is kept by reference, not copied.
         */
        public Builder hierarchyPath(List<String> hierarchyPath) {
            spanData.hierarchyPath = hierarchyPath;
            return this;
        }

        public Builder internalId(long internalId) {
            spanData.internalId = internalId;
            return this;
        }

        public Builder internalRequestId(String internalRequestId) {
            spanData.internalRequestId = internalRequestId;
            return this;
        }

        public Builder index(int index) {
            spanData.index = index;
            return this;
        }

        public SpanData build() {
            return spanData;
        }
    }
}
