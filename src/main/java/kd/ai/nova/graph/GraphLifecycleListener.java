/*
 * How the graph engine reports a run, on the thread that runs it: the graph's start and end, each
 * node and edge before and after it runs, and an error. Every method does nothing by default.
 */
package kd.ai.nova.graph;

import java.util.Map;

/**
 * Graph生命周期监听器
 */
public interface GraphLifecycleListener {

    /**
     * Graph开始执行
     */
    default void onStart(String graphName, Map<String, Object> state) {
    }

    /**
     * 节点执行前
     */
    default void before(String nodeId, Map<String, Object> state) {
    }

    /**
     * 节点执行后
     */
    default void after(String nodeId, Map<String, Object> state) {
    }

    /**
     * 路由边执行前
     */
    default void beforeEdge(String edgeName, Map<String, Object> state) {
    }

    /**
     * 路由边执行后
     */
    default void afterEdge(String edgeName, String nextNode) {
    }

    /**
     * 执行出错
     */
    default void onError(String nodeId, Map<String, Object> state, Throwable ex) {
    }

    /**
     * Graph执行完成
     */
    default void onComplete(String graphName, Map<String, Object> state) {
    }
}
