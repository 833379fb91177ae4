/*
 * Checks that TrendsResource.doQuery turns a JSON TrendsQuery into one VisitQuery passed to the
 * visit store. Configuration and storage are Mockito mocks: one trends facet maps "city" to the
 * field requests.collectorData.geo.city, and the store answers every query with VisitResult.EMPTY.
 * The background gives the time range and channels, and the foreground gives filters keyed by
 * field. Each entry under facets, significant and histogram becomes an aggregation, compared as
 * text built by a visitor. A query with no foreground still answers 200.
 */
package com.talvovia.cms7.targeting.rest.services;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.Configuration;
import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.model.trends.TrendsFacet;
import com.talvovia.cms7.targeting.rest.model.TrendsQuery;
import com.talvovia.cms7.targeting.storage.DataStoreService;
import com.talvovia.cms7.targeting.storage.VisitStore;
import com.talvovia.cms7.targeting.storage.query.Aggregation;
import com.talvovia.cms7.targeting.storage.query.AggregationVisitor;
import com.talvovia.cms7.targeting.storage.query.FacetAggregation;
import com.talvovia.cms7.targeting.storage.query.HistogramAggregation;
import com.talvovia.cms7.targeting.storage.query.SignificantAggregation;
import com.talvovia.cms7.targeting.storage.query.SumAggregation;
import com.talvovia.cms7.targeting.storage.query.VisitQuery;
import com.talvovia.cms7.targeting.storage.query.VisitResult;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class TrendsResourceTest {

    @Test
    void aTrendsQueryBecomesAVisitQuery() throws Exception {
        Configuration configuration = mock(Configuration.class);
        when(configuration.getTrendsFacets()).thenReturn(List.of(
                new TrendsFacet("city", "City", "cities", "requests.collectorData.geo.city")));
        ConfigurationService configurationService = mock(ConfigurationService.class);
        when(configurationService.getConfiguration()).thenReturn(configuration);
        VisitStore visitStore = mock(VisitStore.class);
        // Any query gets an empty result, so doQuery has something to return.
        when(visitStore.execute(any())).thenReturn(VisitResult.EMPTY);
        DataStoreService dataStoreService = mock(DataStoreService.class);
        when(dataStoreService.getVisitStore()).thenReturn(visitStore);
        TrendsResource resource = new TrendsResource();
        resource.setConfigurationService(configurationService);
        resource.setDataStoreService(dataStoreService);

        // Start 1000 and end 2000 become the after and before dates in milliseconds; the empty
        // foreground channel list adds no filter, and "channel" is not a configured facet yet
        // still becomes a facet on requests.mountId with limit 0.
        TrendsQuery query = new ObjectMapper().readValue("{"
                + "\"background\": {\"start\": 1000, \"end\": 2000, \"channel\": [\"web\"]},"
                + "\"foreground\": {\"city\": [\"Amsterdam\"], \"channel\": []},"
                + "\"facets\": {\"city\": {\"retrieve\": [\"Tokyo\"], \"limit\": 5}, \"channel\": {}},"
                + "\"significant\": {\"city\": {\"limit\": 3}},"
                + "\"histogram\": {\"city\": {}}}", TrendsQuery.class);
        Response response = resource.doQuery(query);
        assertEquals(200, response.getStatus());

        ArgumentCaptor<VisitQuery> captor = ArgumentCaptor.forClass(VisitQuery.class);
        // verify with no count checks that execute was called exactly once.
        verify(visitStore).execute(captor.capture());
        VisitQuery visitQuery = captor.getValue();
        assertEquals(1000, visitQuery.after().getTime());
        assertEquals(2000, visitQuery.before().getTime());
        assertEquals(List.of("web"), visitQuery.channels());
        assertEquals(Map.of("requests.collectorData.geo.city", List.of("Amsterdam")), visitQuery.filters());
        // Collected into a set, so the order in which aggregations were added does not matter.
        Set<String> aggregations = visitQuery.aggregations().stream().map(TrendsResourceTest::describe).collect(Collectors.toSet());
        assertEquals(Set.of("facet city requests.collectorData.geo.city 5 [Tokyo]", "facet channel requests.mountId 0 []",
                "significant city requests.collectorData.geo.city 3", "histogram city"), aggregations);

        // Without a foreground there are no filters, and the query still succeeds.
        query.setForeground(null);
        assertEquals(200, resource.doQuery(query).getStatus());
    }

    private static String describe(Aggregation aggregation) {
        // Each aggregation kind appends its own fields, so the set comparison checks names,
        // fields, limits and includes together.
        StringBuilder description = new StringBuilder();
        aggregation.accept(new AggregationVisitor() {
            public void visit(SumAggregation a) { description.append("sum"); }
            public void visit(FacetAggregation a) {
                description.append("facet ").append(a.name()).append(' ').append(a.field()).append(' ').append(a.limit()).append(' ').append(a.includes());
            }
            public void visit(HistogramAggregation a) { description.append("histogram ").append(a.name()); }
            public void visit(SignificantAggregation a) {
                description.append("significant ").append(a.name()).append(' ').append(a.field()).append(' ').append(a.limit());
            }
        });
        return description.toString();
    }
}
