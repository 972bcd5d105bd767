/*
 * What a graph is compiled with: the observation registry it reports to and the lifecycle
 * listeners the graph engine calls during each run, in the order they were added.
 */
package kd.ai.nova.graph;

import io.micrometer.observation.ObservationRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Graph编译配置
 */
public class CompileConfig {

    private ObservationRegistry observationRegistry;

    private final List<GraphLifecycleListener> lifecycleListeners = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public ObservationRegistry getObservationRegistry() {
        return observationRegistry;
    }

    public List<GraphLifecycleListener> getLifecycleListeners() {
        return lifecycleListeners;
    }

    public static class Builder {

        private final CompileConfig compileConfig = new CompileConfig();

        public Builder observationRegistry(ObservationRegistry observationRegistry) {
            compileConfig.observationRegistry = observationRegistry;
            return this;
        }

        /**
         * 添加生命周期监听器
         */
        public Builder withLifecycleListener(GraphLifecycleListener lifecycleListener) {
            compileConfig.lifecycleListeners.add(lifecycleListener);
            return this;
        }

        public CompileConfig build() {
            return compileConfig;
        }
    }
}
