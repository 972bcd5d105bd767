/*
 * Holds the observation registry and lifecycle listener produced by GraphObservationConfigurer,
 * and turns them into a CompileConfig so a graph compiled with it reports to that registry through
 * that listener. Both fields are final and set only by the constructor.
 */
package kd.ai.nova.graph.observation;

import io.micrometer.observation.ObservationRegistry;

import kd.ai.nova.graph.CompileConfig;

/**
 *
 * 观测配置类
 *
 */
public class GraphObservationConfig {

    private final ObservationRegistry observationRegistry;

    private final GraphObservationLifecycleListener lifecycleListener;

    public GraphObservationConfig(ObservationRegistry observationRegistry,
                                  GraphObservationLifecycleListener lifecycleListener){
        this.observationRegistry = observationRegistry;
        this.lifecycleListener = lifecycleListener;
    }


    public ObservationRegistry getObservationRegistry() {
        return observationRegistry;
    }

    public GraphObservationLifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * 构造compileConfig
     */
    public CompileConfig toCompileConfig(){
        // Each call builds a new CompileConfig, but every one shares this same registry and
        // listener instance.
        return CompileConfig.builder()
                .observationRegistry(observationRegistry)
                .withLifecycleListener(lifecycleListener)
                .build();
    }
}
