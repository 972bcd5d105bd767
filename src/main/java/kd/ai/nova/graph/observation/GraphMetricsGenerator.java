/*
 * Turns one finished graph, node or edge observation into a Micrometer counter increment. The
 * counter is tagged with the entity's name, a success flag and every low-cardinality key value the
 * observation context carries. Each generate overload picks the metric name and the name and
 * success tag keys for its context type, then shares createTags for the extra tags. Because
 * register returns the existing counter when the name and tags match, repeated calls for the same
 * entity and outcome add to one counter instead of creating new ones.
 */
package kd.ai.nova.graph.observation;

import io.micrometer.common.KeyValue;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.observation.Observation;

import java.util.ArrayList;
import java.util.List;

import kd.ai.nova.graph.observation.edge.GraphEdgeObservationContext;
import kd.ai.nova.graph.observation.graph.GraphObservationContext;
import kd.ai.nova.graph.observation.metric.GraphObservationMetricAttributes;
import kd.ai.nova.graph.observation.metric.GraphObservationMetricNames;
import kd.ai.nova.graph.observation.node.GraphNodeObservationContext;

/**
 *
 * 观察指标生成
 *
 */
public class GraphMetricsGenerator {

    private GraphMetricsGenerator(){

    }

    private static final String DESCRIPTION = "Counts the number of times a graph is used";


    /**
     * Counts one node run: a successful run of a node named "a" increments the series tagged with
     * node name "a" and success "true", so failures of that node land on a separate "false"
     * series.
     */
    public static void generate(GraphNodeObservationContext context, MeterRegistry meterRegistry, boolean isSuccess){
        Counter.builder(GraphObservationMetricNames.GRAPH_NODE.value())
                .tag(GraphObservationMetricAttributes.GRAPH_NODE_NAME.value(), context.getNodeName())
                .tag(GraphObservationMetricAttributes.GRAPH_NODE_SUCCESS.value(), String.valueOf(isSuccess))
                .description(DESCRIPTION)
                .tags(createTags(context))
                .register(meterRegistry)
                .increment();
    }

    public static void generate(GraphObservationContext context, MeterRegistry meterRegistry, boolean isSuccess){
        Counter.builder(GraphObservationMetricNames.GRAPH.value())
                .tag(GraphObservationMetricAttributes.GRAPH_NAME.value(), context.getGraphName())
                .tag(GraphObservationMetricAttributes.GRAPH_SUCCESS.value(), String.valueOf(isSuccess))
                .description(DESCRIPTION)
                .tags(createTags(context))
                .register(meterRegistry)
                .increment();
    }

    public static void generate(GraphEdgeObservationContext context, MeterRegistry meterRegistry, boolean isSuccess){
        Counter.builder(GraphObservationMetricNames.GRAPH_EDGE.value())
                .tag(GraphObservationMetricAttributes.GRAPH_EDGE_NAME.value(), context.getGraphEdgeName())
                .tag(GraphObservationMetricAttributes.GRAPH_EDGE_SUCCESS.value(), String.valueOf(isSuccess))
                .description(DESCRIPTION)
                .tags(createTags(context))
                .register(meterRegistry)
                .increment();
    }

    /**
     * Copies only low-cardinality key values, because each distinct tag combination becomes its
     * own counter series; high-cardinality values stay out of metrics.
     */
    private static List<Tag> createTags(Observation.Context context){
        List<Tag> tags = new ArrayList<>();
        // A context with no low-cardinality values yields an empty list, leaving just the name and
        // success tags.
        for (KeyValue keyValue: context.getLowCardinalityKeyValues()) {
            tags.add(Tag.of(keyValue.getKey(), keyValue.getValue()));
        }
        return tags;
    }
}
