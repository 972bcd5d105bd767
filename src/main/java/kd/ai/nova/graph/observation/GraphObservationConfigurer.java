/*
 * Builder that assembles a GraphObservationConfig: callers chain the setters, then call build.
 * build supplies a fresh ObservationRegistry if none was given and attaches the graph, node and
 * edge metric handlers when metrics are on and a MeterRegistry exists. It adds the trace logging
 * handler when tracing is on, then wraps the registry in a new lifecycle listener. Handlers are
 * added to the registry object itself, so a registry passed in by the caller is changed in place.
 */
package kd.ai.nova.graph.observation;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import kd.ai.nova.graph.observation.edge.GraphEdgeObservationHandler;
import kd.ai.nova.graph.observation.graph.GraphObservationHandler;
import kd.ai.nova.graph.observation.node.GraphNodeObservationHandler;
import kd.ai.nova.graph.observation.trace.GraphTraceLoggingHandler;
import kd.ai.nova.observation.DefaultObservationRegistryConfig;

/**
 *
 * 观测配置类
 *
 * 用于生成 GraphObservationConfig
 *
 */
public class GraphObservationConfigurer {

    private ObservationRegistry observationRegistry;

    private MeterRegistry meterRegistry;

    private boolean metricsEnabled = DefaultObservationRegistryConfig.getMetricEnabled();

    /**
     * Both flags start from the same DefaultObservationRegistryConfig setting, so tracing follows
     * the metric default until traceEnabled is called.
     */
    private boolean traceEnabled = DefaultObservationRegistryConfig.getMetricEnabled();

    /**
     * 设置观测注册器
     */
    public GraphObservationConfigurer observationRegistry(ObservationRegistry observationRegistry) {
        this.observationRegistry = observationRegistry;
        return this;
    }

    /**
     * 设置指标注册器
     */
    public GraphObservationConfigurer meterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
        return this;
    }

    /**
     * 设置启用指标统计配置
     */
    public GraphObservationConfigurer metricsEnabled(boolean metricsEnabled) {
        this.metricsEnabled = metricsEnabled;
        return this;
    }

    /**
     * 设置启用链路追踪配置
     */
    public GraphObservationConfigurer traceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
        return this;
    }


    /**
     * 构建GraphObservationConfig
     */
    public GraphObservationConfig build() {
        // The new registry is stored back in the field, so a later build on this configurer reuses
        // it instead of creating another.
        if (observationRegistry == null) {
            observationRegistry = ObservationRegistry.create();
        }
        // Metrics need both the flag and a MeterRegistry; with metricsEnabled true but no
        // MeterRegistry, no metric handler is added and build still succeeds.
        if (metricsEnabled && meterRegistry != null) {
            registerHandlers(observationRegistry, meterRegistry);
        }
        if (traceEnabled) {
            observationRegistry.observationConfig().observationHandler(new GraphTraceLoggingHandler());
        }
        // The listener is given the same registry the handlers were just added to.
        GraphObservationLifecycleListener listener = new GraphObservationLifecycleListener(observationRegistry);
        return new GraphObservationConfig(observationRegistry, listener);
    }

    /**
     * 添加Handler
     */
    private void registerHandlers(ObservationRegistry observationRegistry, MeterRegistry meterRegistry) {
        // One handler per observation kind, all given the same MeterRegistry.
        observationRegistry.observationConfig()
                .observationHandler(new GraphObservationHandler(meterRegistry))
                .observationHandler(new GraphNodeObservationHandler(meterRegistry))
                .observationHandler(new GraphEdgeObservationHandler(meterRegistry));
    }

    /**
     * 初始化生成GraphObservationConfigurer
     */
    public static GraphObservationConfigurer create() {
        return new GraphObservationConfigurer();
    }

}
