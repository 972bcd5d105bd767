/*
 * Turns the graph engine's lifecycle calls into graph, node and edge observations on one
 * ObservationRegistry, so the metric and trace handlers registered there see every run. Each start
 * creates an observation whose parent is the registry's current observation, starts it and opens
 * its scope; each matching end closes the current scope and stops its observation. The instance
 * keeps no per-run state: the open scopes on the running thread carry it, so one listener serves
 * every run. On a registry without handlers nothing is started and no scope is opened, so every
 * end finds no scope of its own and does nothing.
 */
package kd.ai.nova.graph.observation;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.Map;

import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;
import kd.ai.nova.graph.observation.graph.GraphObservationContext;
import kd.ai.nova.graph.observation.node.GraphNodeObservationContext;
import kd.ai.nova.observation.trace.NovaTraceContext;

/**
 * Graph观测生命周期监听器
 */
public class GraphObservationLifecycleListener implements GraphLifecycleListener {

    private static final String INPUT_KEY = "_nova.observation.input";

    private static final String OUTPUT_KEY = "_nova.observation.output";

    private final ObservationRegistry observationRegistry;

    public GraphObservationLifecycleListener(ObservationRegistry observationRegistry) {
        this.observationRegistry = observationRegistry;
    }

    @Override
    public void onStart(String graphName, Map<String, Object> state) {
        start(GraphKind.GRAPH, new GraphObservationContext(graphName, state));
    }

    @Override
    public void before(String nodeId, Map<String, Object> state) {
        start(GraphKind.GRAPH_NODE, withInputAndTraceContext(new GraphNodeObservationContext(nodeId, "before"), state));
    }

    @Override
    public void after(String nodeId, Map<String, Object> state) {
        Observation.Scope scope = currentScope(GraphNodeObservationContext.class);
        if (scope == null) {
            return;
        }
        // 节点内已放入的输出优先
        scope.getCurrentObservation().getContext().computeIfAbsent(OUTPUT_KEY, key -> state);
        stop(scope);
    }

    @Override
    public void beforeEdge(String edgeName, Map<String, Object> state) {
        start(GraphKind.GRAPH_EDGE, withInputAndTraceContext(new GraphEdgeObservationContext(edgeName), state));
    }

    @Override
    public void afterEdge(String edgeName, String nextNode) {
        Observation.Scope scope = currentScope(GraphEdgeObservationContext.class);
        if (scope == null) {
            return;
        }
        ((GraphEdgeObservationContext) scope.getCurrentObservation().getContext()).setNextNode(nextNode);
        stop(scope);
    }

    @Override
    public void onComplete(String graphName, Map<String, Object> state) {
        Observation.Scope scope = currentScope(GraphObservationContext.class);
        if (scope == null) {
            return;
        }
        ((GraphObservationContext) scope.getCurrentObservation().getContext()).setState(state);
        stop(scope);
    }

    /**
     * 出错的观测先error再stop；节点或路由边出错时，其所在Graph同样以error结束
     */
    @Override
    public void onError(String nodeId, Map<String, Object> state, Throwable ex) {
        Observation.Scope scope = currentScope(GraphNodeObservationContext.class, GraphEdgeObservationContext.class);
        if (scope != null) {
            fail(scope, ex);
        }
        scope = currentScope(GraphObservationContext.class);
        if (scope != null) {
            fail(scope, ex);
        }
    }

    /**
     * 放入输入状态，并带上外层观测的NovaTraceContext（节点与路由边的Span只从自身Context读取）
     */
    private <T extends Observation.Context> T withInputAndTraceContext(T context, Map<String, Object> state) {
        if (state != null) {
            context.put(INPUT_KEY, state);
        }
        Observation current = observationRegistry.getCurrentObservation();
        NovaTraceContext traceCtx = current == null ? null : NovaTraceContext.from(current.getContextView());
        if (traceCtx != null) {
            traceCtx.putTo(context);
        }
        return context;
    }

    private void start(GraphKind kind, Observation.Context context) {
        // 没有任何Handler时不创建观测、不开启Scope（Micrometer的noop观测仍会开启Scope，且无人关闭）
        if (observationRegistry.isNoop()) {
            return;
        }
        Observation.createNotStarted(kind.getValue(), () -> context, observationRegistry)
                .parentObservation(observationRegistry.getCurrentObservation())
                .start()
                .openScope();
    }

    /**
     * 当前Scope属于给定类型的观测时返回它，否则返回null（当前线程的Scope可能属于外层的其他观测）
     */
    private Observation.Scope currentScope(Class<?>... contextTypes) {
        Observation.Scope scope = observationRegistry.getCurrentObservationScope();
        if (scope == null) {
            return null;
        }
        for (Class<?> contextType : contextTypes) {
            if (contextType.isInstance(scope.getCurrentObservation().getContext())) {
                return scope;
            }
        }
        return null;
    }

    private void stop(Observation.Scope scope) {
        scope.close();
        scope.getCurrentObservation().stop();
    }

    private void fail(Observation.Scope scope, Throwable ex) {
        scope.getCurrentObservation().error(ex);
        stop(scope);
    }
}
