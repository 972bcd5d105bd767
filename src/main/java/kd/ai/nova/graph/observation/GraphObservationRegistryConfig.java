/*
 * What GraphObservationFactory hands to graph code: the registries a graph reports to and the
 * lifecycle listener that reports its runs.
 */
package kd.ai.nova.graph.observation;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import kd.ai.nova.graph.GraphLifecycleListener;

/**
 * Graph观测注册配置
 */
public interface GraphObservationRegistryConfig {

    ObservationRegistry getObservationRegistry();

    MeterRegistry getMeterRegistry();

    GraphLifecycleListener getGraphLifecycleListener();
}
