/*
 * Counts each finished edge run: a stopped observation without an error as a success, an erring
 * one as a failure.
 */
package kd.ai.nova.graph.observation.edge;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import kd.ai.nova.graph.observation.GraphMetricsGenerator;

/**
 * GraphEdge指标处理器
 */
public class GraphEdgeObservationHandler implements ObservationHandler<GraphEdgeObservationContext> {

    /**
     * Counters are recorded here, through GraphMetricsGenerator, on both the stop and the error
     * path.
     */
    private final MeterRegistry meterRegistry;

    public GraphEdgeObservationHandler(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    /**
     * A failing edge reaches onStop too: the lifecycle listener calls error before stop, so the
     * context's error is already set by then and this check stops the run from also counting as a
     * success.
     */
    @Override
    public void onStop(GraphEdgeObservationContext context) {
        // 出错的观测已在onError中计为失败
        if (context.getError() == null) {
            GraphMetricsGenerator.generate(context, meterRegistry, true);
        }
    }

    /**
     * Runs as soon as Observation.error is called, before the stop that follows it.
     */
    @Override
    public void onError(GraphEdgeObservationContext context) {
        GraphMetricsGenerator.generate(context, meterRegistry, false);
    }

    /**
     * Micrometer calls this handler only for accepted contexts, so graph and node observations on
     * the same registry never reach it.
     */
    @Override
    public boolean supportsContext(Observation.Context context) {
        return context instanceof GraphEdgeObservationContext;
    }
}
