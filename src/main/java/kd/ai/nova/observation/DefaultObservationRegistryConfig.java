/*
 * Process-wide observation defaults read from system properties.
 */
package kd.ai.nova.observation;

/**
 * 默认观测配置
 */
public class DefaultObservationRegistryConfig {

    /**
     * 指标开关的系统属性，未设置时默认开启
     */
    private static final String METRIC_ENABLED_PROPERTY = "nova.observation.metric.enabled";

    private DefaultObservationRegistryConfig() {

    }

    /**
     * 是否启用指标统计
     */
    public static boolean getMetricEnabled() {
        return Boolean.parseBoolean(System.getProperty(METRIC_ENABLED_PROPERTY, "true"));
    }
}
