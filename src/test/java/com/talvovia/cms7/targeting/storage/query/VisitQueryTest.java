package com.talvovia.cms7.targeting.storage.query;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VisitQueryTest {

    @Test
    void buildsAggregationsThatDispatchToTheirVisitMethod() {
        VisitQuery query = new VisitQuery();
        query.aggregate(query.facet().field("channel").includes(List.of("web")).limit(5))
                .aggregate(query.significant().field("city").name("cities").limit(3))
                .aggregate(query.sum().field("pageviews"))
                .aggregate(query.histogram().field("timestamp"));

        List<String> visited = new ArrayList<>();
        AggregationVisitor visitor = new AggregationVisitor() {
            public void visit(SumAggregation a) { visited.add("sum:" + a.name()); }
            public void visit(FacetAggregation a) { visited.add("facet:" + a.name() + ":" + a.limit() + ":" + a.includes()); }
            public void visit(HistogramAggregation a) { visited.add("histogram:" + a.name()); }
            public void visit(SignificantAggregation a) { visited.add("significant:" + a.name() + ":" + a.limit() + ":" + a.queryLimit()); }
        };
        query.aggregations().forEach(a -> a.accept(visitor));

        assertEquals(List.of("facet:channel_facet:5:[web]", "significant:cities:3:3", "sum:pageviews_sum",
                "histogram:timestamp_histogram"), visited);
        assertEquals(10, query.significant().limit());
        assertEquals(List.of(), query.facet().includes(null).includes());
        assertThrows(UnsupportedOperationException.class, () -> query.aggregations().clear());
    }
}
