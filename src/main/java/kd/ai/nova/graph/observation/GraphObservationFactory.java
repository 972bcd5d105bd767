/*
 * Keeps one process-wide GraphObservationRegistryConfig that graph code fetches statically.
 * registerObservationConfig installs a caller-supplied config only on its first call. Until then,
 * getObservationRegistryConfig hands out a default config that lazily builds a
 * SimpleMeterRegistry, a new ObservationRegistry and a listener through
 * GraphObservationConfigurer, so that config's handlers follow the configurer's default flags.
 */
package kd.ai.nova.graph.observation;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.util.Assert;

/**
 * GraphObservationFactory
 *
 */
public class GraphObservationFactory {


    private static GraphObservationRegistryConfig observationRegistryConfig;

    /**
     * 注册配置
     * @param observationRegistry            观测注册器
     * @param meterRegistry             指标注册器
     * @param graphLifecycleListener    生命周期监听器（自定义实现GraphLifecycleListener，可支持自定义监听逻辑，不传默认为GraphObservationLifecycleListener ）
     */
    public static void registerObservationConfig(ObservationRegistry observationRegistry,
                                      MeterRegistry meterRegistry,
                                      GraphLifecycleListener graphLifecycleListener) {
        // First registration wins: a second call with different registries returns here and leaves
        // the first config in place.
        if(observationRegistryConfig!=null){
            return;
        }
        Assert.notNull(observationRegistry, "ObservationRegistry is not null");
        Assert.notNull(meterRegistry, "MeterRegistry is not null");

        observationRegistryConfig = new GraphObservationRegistryConfig() {
            @Override
            public GraphLifecycleListener getGraphLifecycleListener() {
                // With no listener supplied, every call creates a new
                // GraphObservationLifecycleListener over the registered registry.
                if(graphLifecycleListener==null){
                    return new GraphObservationLifecycleListener(getObservationRegistry());
                }
                return graphLifecycleListener;
            }

            @Override
            public ObservationRegistry getObservationRegistry() {
                return observationRegistry;
            }

            @Override
            public MeterRegistry getMeterRegistry() {
                // Registration rejects a null meterRegistry, so the registered one is returned.
                if(meterRegistry==null){
                    return new SimpleMeterRegistry();
                }
                return meterRegistry;
            }
        };
    }


    public static GraphObservationRegistryConfig getObservationRegistryConfig() {
        return observationRegistryConfig==null? defaultGraphObservationRegistryConfig: observationRegistryConfig;
    }


    /**
     * Assigned during class initialization and never reassigned, so getObservationRegistryConfig
     * never returns null.
     */
    private static GraphObservationRegistryConfig defaultGraphObservationRegistryConfig = new GraphObservationRegistryConfig() {


        private ObservationRegistry observationRegistry;

        private MeterRegistry meterRegistry;

        private GraphLifecycleListener graphLifecycleListener;


        @Override
        public synchronized ObservationRegistry getObservationRegistry() {
            if(observationRegistry == null){
                init();
            }
            return observationRegistry;
        }

        @Override
        public synchronized MeterRegistry getMeterRegistry() {
            if(meterRegistry==null){
                init();
            }
            return meterRegistry;
        }

        @Override
        public synchronized GraphLifecycleListener getGraphLifecycleListener() {
            // Filled in by init, which this getter triggers too, so the listener may be asked for first.
            if(graphLifecycleListener==null){
                init();
            }
            return graphLifecycleListener;
        }

        // Replaces all three fields with new objects built together, so the listener and the
        // registered handlers use exactly these registries.
        private synchronized void init(){
            this.meterRegistry = new SimpleMeterRegistry();
            this.observationRegistry = ObservationRegistry.create();
            this.graphLifecycleListener = GraphObservationConfigurer.create()
                    .observationRegistry(this.observationRegistry)
                    .meterRegistry(this.meterRegistry)
                    .build()
                    .getLifecycleListener();
        }
    };

}
