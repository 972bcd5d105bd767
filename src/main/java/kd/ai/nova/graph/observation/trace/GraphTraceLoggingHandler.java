/*
 * Turns Micrometer observations of graph runs, graph nodes and routing edges into stored SpanData
 * records for a Nova trace. onStart builds a span, caches it in the observation context under
 * SPAN_DATA_KEY, saves it, pushes its id onto the NovaTraceContext span stack and raises the
 * pending count. onError and the onStop that follows it read the same cached SpanData back, set
 * end time, status and output and update the stored record; onStop lowers the pending count. The
 * handler cannot work without the shared NovaTraceContext: every store method returns early when
 * none is found. The nanosecond start time kept in each context ties the start and stop calls
 * together.
 */
package kd.ai.nova.graph.observation.trace;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.ObservationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;
import kd.ai.nova.graph.observation.graph.GraphObservationContext;
import kd.ai.nova.graph.observation.node.GraphNodeObservationContext;
import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanKind;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.observation.trace.Status;
import kd.ai.nova.observation.trace.StatusCode;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;
import kd.ai.nova.util.IdGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph 可观测性链路日志处理器
 *
 * <p>处理Graph、GraphNode、GraphEdge三种类型的Context，
 * 创建对应的SpanData并存储。
 *
 * <p>层级关系由三个维度保证：
 * <ul>
 *   <li>depth: Span在层级树中的深度，根节点为0</li>
 *   <li>parentSpanId: 直接父Span的唯一标识</li>
 *   <li>hierarchyPath: 从根到当前Span的完整名称路径</li>
 * </ul>
 *
 * <p>深度计算规则：
 * <ul>
 *   <li>Graph深度=父链中最近SpanData的深度+1，无父Span时为0</li>
 *   <li>Node与edge深度固定为1</li>
 * </ul>
 *
 * <p>在完整的生命周期中（onStart → onStop），此处理器负责：
 * <ul>
 *   <li>onStart: 记录开始时间，创建并存储SpanData</li>
 *   <li>onStop: 原地更新已有SpanData（重新存储以更新记录）</li>
 *   <li>onError: 原地更新SpanData的错误状态</li>
 * </ul>
 *
 * <p>使用 {@link NovaTraceContext} 统一管理日志字段和状态传播。
 */
public class GraphTraceLoggingHandler implements ObservationHandler<Observation.Context> {

    private static final Logger log = LoggerFactory.getLogger(GraphTraceLoggingHandler.class);

    /**
     * Context key for the System.nanoTime() value that calcDurationNanos subtracts from; every
     * context gets it in onStart, and the start methods overwrite it right before building the
     * span.
     */
    private static final String START_TIME_KEY = "_nova.observation.startTimeNanos";

    /**
     * 本层级Span在Context中的缓存key
     * 存储当前层级的SpanData对象（用于onStop/onError更新同一条存储记录）
     */
    private static final String SPAN_DATA_KEY = "_nova.observation.spanData";

    /**
     * Records the start time for every context, because supportsContext accepts all of them, then
     * creates a span only for the three graph context types.
     */
    @Override
    public void onStart(Observation.Context context) {
        // 存储开始时间，用于后续计算实际耗时
        context.put(START_TIME_KEY, System.nanoTime());
        // Dispatch is by the runtime type of the context; any other observation only gets the
        // start time and produces no span.
        if (context instanceof GraphObservationContext) {
            storeGraphSpanStart((GraphObservationContext) context);
        } else if (context instanceof GraphEdgeObservationContext) {
            storeEdgeSpanStart((GraphEdgeObservationContext) context);
        } else if (context instanceof GraphNodeObservationContext) {
            storeNodeSpanStart((GraphNodeObservationContext) context);
        }
    }

    /**
     * The duration is taken before dispatch, so it is measured from the start time last written
     * into this context.
     */
    @Override
    public void onStop(Observation.Context context) {
        // Yields -1 when onStart never ran for this context, which computeAccurateEndTime turns
        // into "use the current wall clock".
        long durationNanos = calcDurationNanos(context);
        if (context instanceof GraphObservationContext) {
            storeGraphSpanStop((GraphObservationContext) context, durationNanos);
        } else if (context instanceof GraphEdgeObservationContext) {
            storeEdgeSpanStop((GraphEdgeObservationContext) context, durationNanos);
        } else if (context instanceof GraphNodeObservationContext) {
            storeNodeSpanStop((GraphNodeObservationContext) context, durationNanos);
        }
    }

    /**
     * Errors from graph, node and edge contexts all take one path, because storeSpanError only
     * needs the cached SpanData and not the context type.
     */
    @Override
    public void onError(Observation.Context context) {
        long durationNanos = calcDurationNanos(context);
        // 对所有error调用统一处理
        storeSpanError(context, durationNanos);
    }

    /**
     * Accepting every context means onStart also runs for observations that are not graph related,
     * which then only gain the start-time entry.
     */
    @Override
    public boolean supportsContext(Observation.Context context) {
        return true;
    }

    // ==================== Context解析 ====================

    /**
     * 从Observation.Context解析NovaTraceContext
     *
     * <p>优先从当前Context读取，如果当前Context中没有则向上遍历父链查找。
     *
     * <p>找到父链中的NovaTraceContext后，自动放入当前Context以加速后续访问。
     *
     * @param context Observation上下文
     * @return NovaTraceContext实例，未找到返回null
     */
    private NovaTraceContext resolveTraceContext(Observation.Context context) {
        // 优先从当前Context读取
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        if (traceCtx != null) {
            return traceCtx;
        }

        // 向上遍历父链查找
        traceCtx = resolveFromParentObservation(context);
        // The value is found on an ancestor and written onto this context, so later lookups on
        // this context, including the stop and error calls, are answered by NovaTraceContext.from
        // without walking the chain again.
        if (traceCtx != null) {
            // 将找到的TraceContext放入当前Context，避免下次重复遍历
            traceCtx.putTo(context);
            return traceCtx;
        }

        return null;
    }

    /**
     * 从父Observation链中查找NovaTraceContext
     *
     * @param context 当前Observation上下文
     * @return NovaTraceContext实例，未找到返回null
     */
    private NovaTraceContext resolveFromParentObservation(Observation.Context context) {
        // Looks at no more than 10 ancestors, starting from the direct parent; a longer chain, or
        // no parent at all, gives null.
        ObservationView parent = context.getParentObservation();
        int maxDepth = 10;
        int depth = 0;

        while (parent != null && depth < maxDepth) {
            Observation.ContextView parentCtxView = parent.getContextView();
            NovaTraceContext traceCtx = NovaTraceContext.from(parentCtxView);
            if (traceCtx != null) {
                return traceCtx;
            }
            parent = parentCtxView.getParentObservation();
            depth++;
        }

        return null;
    }

    // ==================== onStart: 存储开始状态 ====================

    /**
     * Graph层级Span开始处理
     *
     * <p>1. 首次进入时更新TraceData（创建基础数据、标记开始时间、存储）
     * 2. 创建Graph类型的SpanData并存储
     *
     * <p>深度计算：父链中最近SpanData的深度+1，无父Span时为0
     */
    private void storeGraphSpanStart(GraphObservationContext context) {
        // Only graph spans look up the parent chain for the trace context; edge and node spans
        // require it on their own context.
        NovaTraceContext traceCtx = resolveTraceContext(context);
        if (traceCtx == null) {
            return;
        }

        // === 首次进入：完整的TraceData初始化 ===
        if (traceCtx.markStarted()) {
            // Runs only when markStarted() returns true, so the trace-level record is saved once
            // per trace even when graphs are nested; a null query is stored as an empty string.
            TraceData traceData = TraceData.builder()
                    .traceId(traceCtx.getTraceId())
                    .internalRequestId(traceCtx.getInternalRequestId())
                    .conversationId(traceCtx.getConversationId())
                    .source(traceCtx.getSource())
                    .agentName(traceCtx.getAgentName())
                    .query(traceCtx.getQuery() != null ? traceCtx.getQuery() : "")
                    .statusCode(StatusCode.UNSET)
                    .startTime(traceCtx.getStartTimeMillis())
                    .build();
            // The trace start record is saved before the first graph span of the trace.
            ObservationFactory.getTraceStorage().saveTraceStart(traceData, traceCtx.getLogContext());
        }

        // 创建Graph层级Span
        String parentSpanId = resolveParentSpanId(context, traceCtx);
        // 根据父链中的SpanData计算深度，无父Span时为0
        int depth = calculateDepth(context, traceCtx);

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("graph.name", context.getGraphName());
        // The input attribute is the filtered, truncated dump of the graph state, and it is
        // omitted when the state is null.
        if (context.getState() != null) {
            attributes.put("input", dumpState(context.getState()));
        }

        // The path is built from the nearest ancestor that holds a SpanData, so a nested graph
        // continues its parent graph's path, for example [outer, inner].
        List<String> hierarchyPath = buildHierarchyPath(context, context.getGraphName());

        // 重置startTime，确保计算精度
        context.put(START_TIME_KEY, System.nanoTime());

        SpanData spanData = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(SpanKind.INTERNAL)
                .spanType(SpanType.GRAPH)
                .name(context.getGraphName())
                .startTime(System.currentTimeMillis())
                .attributes(attributes)
                .depth(depth)
                .hierarchyPath(hierarchyPath)
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .build();

        // Caching the span object here is what lets onStop and onError change and re-save the same
        // record; without it they return early.
        context.put(SPAN_DATA_KEY, spanData);

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        // Saved under the request's internal id; the stop and error handlers later call updateSpan
        // with the same request id and span id.
        storage.saveSpan(traceCtx.getInternalRequestId(), spanData, traceCtx.getLogContext());

        // 将当前Span推入Span栈，使子组件能找到正确的父SpanId
        traceCtx.pushSpanStack(spanData.getSpanId());
        // Each successful start raises the pending count once; the stop paths lower it through
        // decrementPendingAndTryComplete.
        traceCtx.incrementPending();
    }

    /**
     * GraphEdge（路由边）层级Span开始处理
     *
     * <p>深度计算：edge深度固定为1
     */
    private void storeEdgeSpanStart(GraphEdgeObservationContext context) {
        // Unlike graph spans, there is no parent-chain search here, so an edge whose own context
        // lacks the trace context produces no span.
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        if (traceCtx == null) {
            return;
        }

        // The parent is whatever id is on top of the stack, typically the graph or node span
        // started before this edge and not yet popped.
        String parentSpanId = traceCtx.peekSpanStack();

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("graph.edge.name", context.getGraphEdgeName());
        Object input = context.get("_nova.observation.input");
        if (input != null) {
            attributes.put("input", String.valueOf(input));
        }

        // edge深度固定为1
        int depth = 1;
        // The span name carries an "edge." prefix, so an edge called route under graph main gets
        // the path [main, edge.route].
        List<String> hierarchyPath = buildHierarchyPath(context, "edge." + context.getGraphEdgeName());

        // Resetting the nanosecond start just before the wall-clock startTime keeps both clocks
        // aligned, so startTime plus the measured duration gives a consistent end time.
        context.put(START_TIME_KEY, System.nanoTime());

        SpanData spanData = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(SpanKind.INTERNAL)
                .spanType(SpanType.GRAPH)
                .name("edge." + context.getGraphEdgeName())
                .startTime(System.currentTimeMillis())
                .attributes(attributes)
                .depth(depth)
                .hierarchyPath(hierarchyPath)
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .build();

        context.put(SPAN_DATA_KEY, spanData);

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.saveSpan(traceCtx.getInternalRequestId(), spanData, traceCtx.getLogContext());

        // 将当前Span推入Span栈
        traceCtx.pushSpanStack(spanData.getSpanId());
        traceCtx.incrementPending();
    }

    /**
     * GraphEdge（路由边）层级Span结束处理
     *
     * <p>如果Edge是LLM路由（有supervisor或routing），转换为edge_model Span
     */
    private void storeEdgeSpanStop(GraphEdgeObservationContext context, long durationNanos) {
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);

        // Both checks must pass; a span that was never created for this context, for example
        // because no trace context existed at start, is skipped.
        if (traceCtx == null) {
            return;
        }
        if (spanData == null) {
            return;
        }

        // 更新endTime和status
        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));
        // 出错时保留onError设置的错误状态
        if (context.getError() == null) {
            spanData.setStatus(Status.OK);
        }

        // 添加输出属性
        Map<String, Object> outputAttrs = new HashMap<>();
        Object output = context.get("_nova.observation.output");
        if (output != null) {
            outputAttrs.put("output", String.valueOf(output));
        }
        if (context.getNextNode() != null) {
            outputAttrs.put("graph.edge.nextNode", context.getNextNode());
        }

        // 检查nova_ai.operation.name，如果是LLM路由，转换为edge_model
        Object edgeMetadata = context.get("_nova.observation.edgeMetadata");
        // Metadata is used only when it is a Map; any other value is ignored.
        if (edgeMetadata instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> metaMap = (Map<String, Object>) edgeMetadata;

            Object operationName = metaMap.get("nova_ai.operation.name");
            if (operationName != null) {
                String opStr = String.valueOf(operationName);
                // Only the operation names "routing" and "supervisor" turn the edge into a
                // chat-model span; for an edge named route the name becomes "edge_model.route".
                if ("routing".equals(opStr) || "supervisor".equals(opStr)) {
                    spanData.setSpanType(SpanType.CHAT_MODEL);
                    spanData.setName("edge_model." + context.getGraphEdgeName());
                }
            }

            // 将edgeMetadata中所有属性添加到outputAttrs（使用统一命名规范）
            for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                // Null values are dropped, and each key gets its prefix, so "model" is stored as
                // "node.model" while "nova_ai.operation.name" is kept as is.
                if (entry.getValue() != null) {
                    String resolvedKey = resolveMetadataKey(entry.getKey());
                    outputAttrs.put(resolvedKey, entry.getValue());
                }
            }
        }

        // Output attributes are added on top of the input attributes set at start.
        spanData.addAttributes(outputAttrs);

        // 仍为edge.前缀时重新设置最终span名称
        if (spanData.getName().startsWith("edge.")) {
            // "edge_model." does not start with "edge.", so a span converted above keeps its new
            // name and only unconverted edges are renamed.
            spanData.setName("edge." + context.getGraphEdgeName());
        }

        // 完整结束，更新存储
        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        // Replaces the record saved in storeEdgeSpanStart, found by request id and span id.
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());

        // 每次结束需要标记span为inactive
        traceCtx.markSpanInactive(spanData.getSpanId());

        // 如果是栈顶span，弹出
        String topSpanId = traceCtx.peekSpanStack();
        // The span is popped only when it is on top; otherwise it stays in the stack but is marked
        // inactive, which findFirstActiveSpanInStack skips.
        if (spanData.getSpanId().equals(topSpanId)) {
            traceCtx.popSpanStack();
        }

        // Balances the incrementPending from storeEdgeSpanStart.
        traceCtx.decrementPendingAndTryComplete();
    }

    /**
     * GraphNode执行层级Span开始处理
     *
     * <p>深度计算：Node深度固定为1
     */
    private void storeNodeSpanStart(GraphNodeObservationContext context) {
        // As with edges, the trace context must already be on the node's own context.
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        if (traceCtx == null) {
            return;
        }

        // A node's parent is the current top of the span stack, usually the enclosing graph span.
        String parentSpanId = traceCtx.peekSpanStack();

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("graph.node.name", context.getNodeName());
        attributes.put("graph.node.event", context.getEvent());
        if (context.getNodeType() != null) {
            attributes.put("nova.graph.node.type", context.getNodeType());
        }
        Object input = context.get("_nova.observation.input");
        if (input != null) {
            attributes.put("input", String.valueOf(input));
        }

        // Node metadata is merged into the start attributes using the same key prefixing as the
        // output metadata, so a key "x" becomes "node.x".
        Object nodeMetadata = context.get("_nova.observation.nodeMetadata");
        if (nodeMetadata instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> metaMap = (Map<String, Object>) nodeMetadata;
            for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                if (entry.getValue() != null) {
                    attributes.put(resolveMetadataKey(entry.getKey()), entry.getValue());
                }
            }
        }

        // Node深度固定为1
        int depth = 1;
        // The path comes from the nearest ancestor SpanData, while the depth is always 1 whatever
        // the real nesting is.
        List<String> hierarchyPath = buildHierarchyPath(context, context.getNodeName());

        context.put(START_TIME_KEY, System.nanoTime());

        SpanData spanData = SpanData.builder()
                .traceId(traceCtx.getTraceId())
                .spanId(SpanData.generateSpanId())
                .parentSpanId(parentSpanId)
                .spanKind(SpanKind.INTERNAL)
                .spanType(SpanType.GRAPH)
                .name(context.getNodeName())
                .startTime(System.currentTimeMillis())
                .attributes(attributes)
                .depth(depth)
                .hierarchyPath(hierarchyPath)
                .internalId(IdGenerator.getNextId())
                .internalRequestId(traceCtx.getInternalRequestId())
                .index(traceCtx.nextIndex())
                .build();

        context.put(SPAN_DATA_KEY, spanData);

        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.saveSpan(traceCtx.getInternalRequestId(), spanData, traceCtx.getLogContext());

        // 将当前Span推入Span栈
        traceCtx.pushSpanStack(spanData.getSpanId());
        traceCtx.incrementPending();
    }

    // ==================== onStop: 更新状态 ====================

    /**
     * Graph层级Span结束处理
     */
    private void storeGraphSpanStop(GraphObservationContext context, long durationNanos) {
        // Uses the same chain-walking lookup as the start method; after the start call the trace
        // context is usually already cached on this context.
        NovaTraceContext traceCtx = resolveTraceContext(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);

        if (traceCtx == null) {
            return;
        }
        if (spanData == null) {
            return;
        }

        // 更新endTime和status
        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));
        // 出错时保留onError设置的错误状态
        if (context.getError() == null) {
            spanData.setStatus(Status.OK);
        }

        // 添加输出属性：优先使用显式输出，否则使用最终状态
        Map<String, Object> outputAttrs = new HashMap<>();
        // An explicit output value wins; otherwise the final graph state is dumped, and with
        // neither no output attribute is added.
        Object output = context.get("_nova.observation.output");
        if (output != null) {
            outputAttrs.put("output", String.valueOf(output));
        } else if (context.getState() != null) {
            outputAttrs.put("output", dumpState(context.getState()));
        }
        spanData.addAttributes(outputAttrs);

        // The name is set again from the context, so the stored record carries the graph name as
        // it reads at stop time.
        spanData.setName(context.getGraphName());

        // 完整结束，更新存储
        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());

        // 每次结束需要标记span为inactive
        traceCtx.markSpanInactive(spanData.getSpanId());

        // 如果是栈顶span，弹出
        String topSpanId = traceCtx.peekSpanStack();
        if (spanData.getSpanId().equals(topSpanId)) {
            traceCtx.popSpanStack();
        }

        traceCtx.decrementPendingAndTryComplete();
    }

    /**
     * GraphNode执行层级Span结束处理
     */
    private void storeNodeSpanStop(GraphNodeObservationContext context, long durationNanos) {
        // Same early returns as the other stop methods: no trace context or no cached span means
        // nothing is updated.
        NovaTraceContext traceCtx = NovaTraceContext.from(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);

        if (traceCtx == null) {
            return;
        }
        if (spanData == null) {
            return;
        }

        // 更新endTime和status
        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));
        // 出错时保留onError设置的错误状态
        if (context.getError() == null) {
            spanData.setStatus(Status.OK);
        }

        // 添加输出属性
        Map<String, Object> outputAttrs = new HashMap<>();
        // The node type is written again at stop, so a type that appears only after the node has
        // run still reaches the stored span.
        if (context.getNodeType() != null) {
            outputAttrs.put("nova.graph.node.type", context.getNodeType());
        }
        Object output = context.get("_nova.observation.output");
        if (output != null) {
            outputAttrs.put("output", String.valueOf(output));
        }

        // Output metadata is merged with the same prefix rule, and entries overwrite earlier
        // attributes that have the same resolved key.
        Object outputMetadata = context.get("_nova.observation.outputMetadata");
        if (outputMetadata instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> metaMap = (Map<String, Object>) outputMetadata;
            for (Map.Entry<String, Object> entry : metaMap.entrySet()) {
                if (entry.getValue() != null) {
                    outputAttrs.put(resolveMetadataKey(entry.getKey()), entry.getValue());
                }
            }
        }
        spanData.addAttributes(outputAttrs);

        // 设置最终span名称
        spanData.setName(context.getNodeName());

        // 完整结束，更新存储
        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());

        // 每次结束需要标记span为inactive
        traceCtx.markSpanInactive(spanData.getSpanId());

        // 如果是栈顶span，弹出
        String topSpanId = traceCtx.peekSpanStack();
        if (spanData.getSpanId().equals(topSpanId)) {
            traceCtx.popSpanStack();
        }

        // Ending a span named exactly "ToolCallAdvisor" clears the trace context's iteration root
        // span id.
        if ("ToolCallAdvisor".equals(spanData.getName())) {
            traceCtx.setIterationRootSpanId(null);
        }

        traceCtx.decrementPendingAndTryComplete();
    }

    // ==================== onError: 更新错误状态 ====================

    /**
     * 统一处理所有层级的Span错误（Graph/Edge/Node）
     */
    private void storeSpanError(Observation.Context context, long durationNanos) {
        // Handles all three context types; contexts without a cached SpanData, such as non-graph
        // observations, fall out at the null check.
        NovaTraceContext traceCtx = resolveTraceContext(context);
        SpanData spanData = context.get(SPAN_DATA_KEY);

        if (traceCtx == null) {
            return;
        }
        if (spanData == null) {
            return;
        }

        // 更新endTime
        spanData.setEndTime(computeAccurateEndTime(spanData, durationNanos));

        // 设置错误状态
        Throwable error = context.getError();
        // Status.error receives the context's error, which may be null; the exception details are
        // attached only when an error is present.
        spanData.setStatus(Status.error(error));

        if (error != null) {
            spanData.addException(error);
        }

        // 更新存储
        TraceDataStorage storage = ObservationFactory.getTraceStorage();
        storage.updateSpan(traceCtx.getInternalRequestId(), spanData.getSpanId(), spanData, traceCtx.getLogContext());

        // The stop call that follows lowers the pending count, marks the span inactive and pops it
        // when on top.
    }

    // ==================== 工具方法 ====================

    /**
     * 解析父SpanId
     *
     * <p>优先从Span栈查找第一个活跃的Span，栈中没有时从Micrometer父链查找。
     *
     * @param context Observation上下文
     * @param traceCtx 日志上下文，包含Span栈
     * @return 父SpanId，如果是根Span则返回null
     */
    private String resolveParentSpanId(Observation.Context context, NovaTraceContext traceCtx) {
        // 优先从Span栈查找
        String parentFromStack = traceCtx.findFirstActiveSpanInStack();
        // A span found in the stack wins over the Micrometer parent chain, so the stack decides
        // the parent even for graphs that are themselves nested in observations.
        if (parentFromStack != null) {
            return parentFromStack;
        }

        // 栈为空时，从Micrometer父链查找SpanData父级
        ObservationView parent = context.getParentObservation();
        int maxDepth = 10;
        int depth = 0;

        // Scans up to 10 ancestors for the nearest SpanData; a chain that has none within that
        // range makes the span a root with a null parent id.
        while (parent != null && depth < maxDepth) {
            Observation.ContextView parentCtxView = parent.getContextView();
            SpanData parentSpan = parentCtxView.get(SPAN_DATA_KEY);
            if (parentSpan != null) {
                return parentSpan.getSpanId();
            }
            parent = parentCtxView.getParentObservation();
            depth++;
        }

        // 没有任何父Span，当前即为根节点
        return null;
    }

    /**
     * 计算当前Span的depth
     *
     * <p>深度从Micrometer父链中查找SpanData父级的depth+1。
     * 如果没有父SpanData（如根Graph Span），默认为0
     *
     * @param context Observation上下文
     * @param traceCtx 日志上下文
     * @return 当前Span的depth
     */
    private int calculateDepth(Observation.Context context, NovaTraceContext traceCtx) {
        // The search stops at the first ancestor that holds a SpanData, so a parent of depth 1
        // gives 2; no parent span within 20 steps gives 0.
        ObservationView parent = context.getParentObservation();
        int depth = 0;
        int maxDepth = 20;

        while (parent != null && depth < maxDepth) {
            Observation.ContextView parentCtxView = parent.getContextView();
            SpanData parentSpan = parentCtxView.get(SPAN_DATA_KEY);
            if (parentSpan != null) {
                return parentSpan.getDepth() + 1;
            }
            parent = parentCtxView.getParentObservation();
            depth++;
        }

        return 0;
    }

    /**
     * 构建从根到当前Span的名称路径（hierarchyPath）
     *
     * <p>路径是从根节点到当前节点的完整名称序列，用于可视化展示层级关系。
     *
     * <p>从Micrometer父链中查找SpanData父级的hierarchyPath，追加当前spanName。
     *
     * @param context Observation上下文
     * @param spanName 当前Span的可读名称
     * @return 从根到当前Span的名称路径
     */
    private List<String> buildHierarchyPath(Observation.Context context, String spanName) {
        // The list is new for each span, so adding the parent's path never alters the parent's own
        // list.
        List<String> path = new ArrayList<>();

        // 从父链中查找SpanData父级的hierarchyPath
        ObservationView parent = context.getParentObservation();
        int maxDepth = 20;
        int depth = 0;

        while (parent != null && depth < maxDepth) {
            Observation.ContextView parentCtxView = parent.getContextView();
            SpanData parentSpan = parentCtxView.get(SPAN_DATA_KEY);
            if (parentSpan != null) {
                // Only the nearest ancestor's path is copied, since that path already runs from
                // the root.
                path.addAll(parentSpan.getHierarchyPath());
                break;
            }
            parent = parentCtxView.getParentObservation();
            depth++;
        }

        // 追加当前Span名称
        if (spanName != null && !spanName.isEmpty()) {
            // A null or empty name is not added, so such a span just repeats its parent's path.
            path.add(spanName);
        }

        return path;
    }

    /**
     * 计算精确的endTime
     *
     * <p>优先使用纳秒级持续时间计算结束时间：结束时间 = 开始时间 + 持续毫秒数。
     * 若纳秒时间不可用，则使用当前系统时间
     *
     * @param spanData SpanData对象
     * @param durationNanos 根据Context中记录的开始时间计算的持续时间（纳秒）
     * @return 精确的结束时间（毫秒）
     */
    private long computeAccurateEndTime(SpanData spanData, long durationNanos) {
        // Zero or negative durations, including the -1 from a missing start time, skip the
        // calculation.
        if (durationNanos > 0) {
            // Integer division drops the sub-millisecond part: 2,500,000 ns gives 2 ms, so a span
            // that started at 1000 ends at 1002.
            long actualDurationMs = durationNanos / 1_000_000;
            return spanData.getStartTime() + actualDurationMs;
        }
        // Fallback when no duration is known: the end time is the wall clock at the moment of the
        // stop or error call.
        return System.currentTimeMillis();
    }

    private long calcDurationNanos(Observation.Context context) {
        // Reads the Long that onStart and the start methods store under this key.
        Long startNanos = context.get(START_TIME_KEY);
        if (startNanos == null) {
            return -1;
        }
        return System.nanoTime() - startNanos;
    }

    /**
     * 解析metadata属性名为带层级前缀的形式。
     * 如果属性名已经以nova_ai.或nova.开头，则保持原名；否则添加node.前缀
     *
     * @param key 原始属性名
     * @return 解析后带层级前缀的属性名
     */
    private String resolveMetadataKey(String key) {
        // Keys already in the nova_ai. or nova. namespaces keep their names, so they stay
        // comparable across spans.
        if (key.startsWith("nova_ai.") || key.startsWith("nova.")) {
            return key;
        }
        // Every other key is namespaced, so "tokens" becomes "node.tokens", even for edge
        // metadata.
        return "node." + key;
    }

    /**
     * 格式化GraphState为字符串，用作Span的输入/输出属性。
     * 过滤掉_开头的内部键和logs键，单个值超过1000字符时截断。
     *
     * @param state GraphState数据
     * @return 格式化后的状态字符串
     */
    private String dumpState(Map<String, Object> state) {
        // A null or empty map gives "empty state", while a map whose keys are all filtered out
        // gives "empty visible state", so the two cases stay distinct.
        if (state == null || state.isEmpty()) {
            return "empty state";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            String key = entry.getKey();
            // 跳过内部使用的键（_开头）和logs键
            if (key.startsWith("_") || "logs".equals(key)) {
                // Keys starting with "_" and the "logs" key are left out of the dump.
                continue;
            }
            Object value = entry.getValue();
            String valStr = String.valueOf(value);
            // Each value is cut to its first 1000 characters plus a marker, so a 1500-character
            // value becomes 1000 characters followed by "... (truncated)".
            if (valStr.length() > 1000) {
                valStr = valStr.substring(0, 1000) + "... (truncated)";
            }
            sb.append(key).append("=").append(valStr).append("; ");
        }
        // Entries are joined as "key=value; ", so a state with a=1 and b=2 gives "a=1; b=2; " in
        // the map's iteration order.
        return sb.length() > 0 ? sb.toString() : "empty visible state";
    }
}
