/*
 * Serves a REST endpoint for visit trend analysis. doQuery turns a JSON TrendsQuery into one
 * VisitQuery that holds facet, significant-terms and histogram aggregations, background time and
 * channel bounds, and foreground equality filters. It runs that query once against the visit store
 * and maps each aggregation's output into a TrendsResult keyed by the ids the request used.
 * Request ids are resolved through a map built on each call from the configured trends facets plus
 * a fixed channel facet, and an unknown id becomes a bad request. The aggregation objects built
 * before execution are kept in lists because they are the keys used to read results from the
 * VisitResult.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.Configuration;
import com.talvovia.cms7.targeting.TargetingException;
import com.talvovia.cms7.targeting.model.trends.TrendsFacet;
import com.talvovia.cms7.targeting.rest.model.FacetRepresentation;
import com.talvovia.cms7.targeting.rest.model.TrendsQuery;
import com.talvovia.cms7.targeting.rest.model.TrendsResult;
import com.talvovia.cms7.targeting.storage.query.FacetAggregation;
import com.talvovia.cms7.targeting.storage.query.HistogramAggregation;
import com.talvovia.cms7.targeting.storage.query.SignificantAggregation;
import com.talvovia.cms7.targeting.storage.query.SignificantValue;
import com.talvovia.cms7.targeting.storage.query.VisitQuery;
import com.talvovia.cms7.targeting.storage.query.VisitResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hippoecm.hst.pagecomposer.jaxrs.api.annotation.PrivilegesAllowed;

@Path("/trends")
public class TrendsResource extends AbstractVisitResource {

    /**
     * Built-in facet for grouping and filtering by channel, read from the mount id recorded with
     * each request. doQuery adds it to the configured facets, so requests can query it, but
     * doFacets does not list it.
     */
    private static final TrendsFacet CHANNEL = new TrendsFacet("channel", "channel",
            "looks at channel", "requests.mountId");

    @GET
    @Path("/ping")
    @PermitAll
    public Response doPing() {
        // @PermitAll opens this endpoint to any caller, so reachability can be checked without
        // viewer privileges.
        return ok("pong");
    }

    @POST
    @Path("/query")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting")
    public Response doQuery(TrendsQuery query) throws TargetingException {

        Configuration configuration = configurationService.getConfiguration();

        // The lookup map is rebuilt on every call from the current configuration. Collectors.toMap
        // throws IllegalStateException if two configured facets share an id.
        Map<String, TrendsFacet> facets = configuration.getTrendsFacets().stream()
                .collect(Collectors.toMap(TrendsFacet::getId, Function.identity()));
        // Put after the configured facets, so it replaces any configured facet whose id is also
        // "channel".
        facets.put(CHANNEL.getId(), CHANNEL);

        VisitQuery visitQuery = new VisitQuery();

        // Each builder is created from visitQuery and then registered on it with aggregate. The
        // returned list is kept because the same aggregation objects are later handed to
        // VisitResult to read their results.
        List<FacetAggregation> facetAggregations =
                getFacetAggregations(facets, query, visitQuery);
        facetAggregations.forEach(visitQuery::aggregate);

        List<SignificantAggregation> significantTermsAggregations =
                getSignificantAggregations(facets, query, visitQuery);
        significantTermsAggregations.forEach(visitQuery::aggregate);

        List<HistogramAggregation> histogramAggregations =
                getHistogramAggregations(facets, query, visitQuery);
        histogramAggregations.forEach(visitQuery::aggregate);

        // Background bounds define the whole set of visits that the foreground is compared
        // against. Start and end are epoch milliseconds, and a null bound or a null channel list
        // leaves that side unrestricted.
        TrendsQuery.Background background = query.getBackground();
        if (background != null) {
            Long start = background.getStart();
            if (start != null) {
                visitQuery.after(new Date(start));
            }
            Long end = background.getEnd();
            if (end != null) {
                visitQuery.before(new Date(end));
            }

            List<String> channels = background.getChannel();
            if (channels != null) {
                visitQuery.channels(channels);
            }
        }

        // Foreground filters narrow the background set. Each non-empty value list becomes an
        // equality condition on the facet's field, and empty lists are skipped. An unknown facet
        // id is a bad request. A missing foreground leaves the background set as it is.
        TrendsQuery.Foreground foreground = query.getForeground();
        if (foreground != null) {
            foreground.entrySet().stream()
                    .filter(e -> e.getValue().size() > 0)
                    .forEach(e -> {
                        String field = getFacet(facets, e.getKey()).getField();
                        //noinspection unchecked
                        visitQuery.equal(field, e.getValue());
                    });
        }

        // One execution computes every registered aggregation together with both counts.
        VisitResult visitResult = getVisitStore().execute(visitQuery);

        TrendsResult trendsResult = new TrendsResult();
        trendsResult.setFacets(getFacetResultsMap(facetAggregations, visitResult));
        trendsResult.setSignificant(getSignificantResultsMap(significantTermsAggregations, visitResult));
        trendsResult.setHistogram(getHistogramResultsMap(histogramAggregations, visitResult));

        // Foreground is the count after the foreground filters and background the count without
        // them. For example, 120 against 4800 means 2.5% of the background visits matched.
        TrendsResult.Count fgCount = new TrendsResult.Count();
        fgCount.setCount(visitResult.getFilteredCount());
        trendsResult.setForeground(fgCount);

        TrendsResult.Count bgCount = new TrendsResult.Count();
        bgCount.setCount(visitResult.getTotalCount());
        trendsResult.setBackground(bgCount);

        return ok(trendsResult);
    }

    @GET
    @Path("/facets")
    @Produces(MediaType.APPLICATION_JSON)
    @PrivilegesAllowed(value = "hippo:targeting-viewer", absPath = "/targeting:targeting")
    public Response doFacets() {

        // Only configured facets are listed here; the built-in channel facet is added in doQuery
        // alone.
        List<TrendsFacet> facets = configurationService.getConfiguration().getTrendsFacets();
        List<FacetRepresentation> representations = facets.stream()
                .map(facet -> new FacetRepresentation(facet.getId(), facet.getFacetName(), facet.getFilterName()))
                .collect(Collectors.toList());

        return ok(representations);
    }

    /**
     * Builds one HistogramResult per histogram aggregation, keyed by the aggregation name, which
     * is the request's key. Each bucket copies a timestamp with its foreground and background
     * counts, in the order the VisitResult yields them.
     */
    private Map<String, TrendsResult.HistogramResult> getHistogramResultsMap(
            List<HistogramAggregation> histogramAggregations, VisitResult visitResult) {

        Map<String, TrendsResult.HistogramResult> histogramResults = new HashMap<>();
        histogramAggregations.forEach(histogramAggregation -> {

            TrendsResult.HistogramResult result = new TrendsResult.HistogramResult();
            visitResult.histogram(histogramAggregation).forEach(value -> {
                TrendsResult.Bucket bucket = new TrendsResult.Bucket();
                bucket.setTimestamp(value.timestamp());
                bucket.setForeground(value.foreground());
                bucket.setBackground(value.background());
                result.add(bucket);
            });

            histogramResults.put(histogramAggregation.name(), result);
        });

        return histogramResults;
    }

    /**
     * Results are keyed by the request's facet id. Each aggregation's own limit caps how many
     * significant values survive for it.
     */
    private Map<String, TrendsResult.SignificantResult> getSignificantResultsMap(
            List<SignificantAggregation> termsAggregations, VisitResult result) {

        Map<String, TrendsResult.SignificantResult> significantResults = new HashMap<>();
        termsAggregations.forEach(significantAggregation -> {
            Collection<SignificantValue> significantValues = result.significant(significantAggregation);
            TrendsResult.SignificantResult significantResult
                    = getSignificantResult(significantValues, significantAggregation.limit());

            significantResults.put(significantAggregation.name(), significantResult);
        });

        return significantResults;
    }

    /**
     * Converts store values into response values, keeps only the maxSize highest scores and keys
     * them by name. With scores 0.9, 0.5 and 0.2 and maxSize 2, only the 0.9 and 0.5 values
     * remain.
     */
    private TrendsResult.SignificantResult getSignificantResult(
            Collection<SignificantValue> significant, long maxSize) {

        // The descending sort only decides which values pass the limit, because the map produced
        // by toMap guarantees no order. Two values with the same name make toMap throw
        // IllegalStateException.
        Map<String, TrendsResult.SignificantValue> valueMap =
                significant
                .stream()
                .map(significantValue -> {
                    TrendsResult.SignificantValue value = new TrendsResult.SignificantValue();
                    value.setScore(significantValue.score());
                    value.setForeground(significantValue.count());
                    value.setBackground(significantValue.backgroundCount());
                    value.setName(significantValue.name());
                    return value;
                })
                .sorted(Comparator.comparing(TrendsResult.SignificantValue::getScore).reversed())
                .limit(maxSize)
                .collect(Collectors.toMap(
                        TrendsResult.SignificantValue::getName, Function.identity()));

        TrendsResult.SignificantResult significantResult = new TrendsResult.SignificantResult();
        significantResult.putAll(valueMap);

        return significantResult;
    }

    /**
     * Builds one FacetResult per facet aggregation, keyed by the request's facet id, and maps each
     * returned value name to its count.
     */
    private Map<String, TrendsResult.FacetResult> getFacetResultsMap(
            List<FacetAggregation> facetAggregations, VisitResult visitResult) {

        Map<String, TrendsResult.FacetResult> facetResults = new HashMap<>();
        facetAggregations.forEach(facetAggregation -> {

            TrendsResult.FacetResult facetResult = new TrendsResult.FacetResult();
            visitResult.facet(facetAggregation)
                    .forEach(value -> facetResult.put(value.name(), value.count()));

            facetResults.put(facetAggregation.name(), facetResult);
        });

        return facetResults;
    }

    /**
     * The facet of the id; an unknown id is a bad request.
     */
    private static TrendsFacet getFacet(Map<String, TrendsFacet> facets, String id) {
        TrendsFacet facet = facets.get(id);
        if (facet == null) {
            throw new BadRequestException("Unknown facet '" + id + "'");
        }
        return facet;
    }

    /**
     * Returns an empty list when the request asks for no significant terms. Keys must be known
     * facet ids, otherwise the request is a bad request.
     */
    private List<SignificantAggregation> getSignificantAggregations(Map<String, TrendsFacet> facets,
                                                        TrendsQuery query,
                                                        VisitQuery visitQuery) throws TargetingException {

        List<SignificantAggregation> significantAggregations = new ArrayList<>();

        Map<String, TrendsQuery.SignificantQuery> queryMap = query.getSignificant();
        if (queryMap == null) {
            return significantAggregations;
        }

        for (Map.Entry<String, TrendsQuery.SignificantQuery> e : queryMap.entrySet()) {
            String id = e.getKey();
            TrendsFacet facet = getFacet(facets, id);
            String field = facet.getField();

            TrendsQuery.SignificantQuery significantQuery = e.getValue();
            // Naming the aggregation by the request key makes the result map use the id the client
            // sent. The field comes from the configured facet definition.
            SignificantAggregation aggregation = visitQuery.significant().field(field).name(id);

            // A limit of zero or less is not passed on. The limit() read later in
            // getSignificantResult is then whatever the aggregation holds without it.
            if (significantQuery.getLimit() > 0) {
                aggregation.limit(significantQuery.getLimit());
            }

            significantAggregations.add(aggregation);
        }

        return significantAggregations;
    }

    /**
     * Builds one facet aggregation per requested facet id on that facet's field, named by the id.
     * A null facets map yields an empty list, and an unknown id raises a bad request through
     * getFacet before any query runs.
     */
    private List<FacetAggregation> getFacetAggregations(Map<String, TrendsFacet> facets,
                                                        TrendsQuery query,
                                                        VisitQuery visitQuery) throws TargetingException {

        List<FacetAggregation> facetAggregations = new ArrayList<>();

        Map<String, TrendsQuery.FacetQuery> queryMap = query.getFacets();
        if (queryMap == null) {
            return facetAggregations;
        }

        for (Map.Entry<String, TrendsQuery.FacetQuery> e : queryMap.entrySet()) {
            String id = e.getKey();
            TrendsFacet facet = getFacet(facets, id);
            String field = facet.getField();

            TrendsQuery.FacetQuery facetQuery = e.getValue();
            FacetAggregation aggregation = visitQuery.facet().field(field).name(id)
                            .includes(facetQuery.getRetrieve());

            // As with significant terms, only a positive limit is applied.
            if (facetQuery.getLimit() > 0) {
                aggregation.limit(facetQuery.getLimit());
            }

            facetAggregations.add(aggregation);
        }

        return facetAggregations;
    }

    /**
     * Creates one histogram aggregation per request key, named by that key, and sets no field on
     * it. Keys are not checked with getFacet here, so any key yields an aggregation. A null
     * histogram map yields an empty list.
     */
    private List<HistogramAggregation> getHistogramAggregations(Map<String, TrendsFacet> facets,
                                                                TrendsQuery query,
                                                                VisitQuery visitQuery)
            throws TargetingException {

        List<HistogramAggregation> histogramAggregations = new ArrayList<>();

        Map<String, TrendsQuery.HistogramQuery> queryMap = query.getHistogram();
        if (queryMap == null) {
            return histogramAggregations;
        }

        for (Map.Entry<String, TrendsQuery.HistogramQuery> entry : queryMap.entrySet()) {
            String id = entry.getKey();
            TrendsQuery.HistogramQuery histogramQuery = entry.getValue();
            TrendsFacet facet = facets.get(id);

            HistogramAggregation aggregation = visitQuery.histogram()
                    .name(id);

            histogramAggregations.add(aggregation);
        }

        return histogramAggregations;
    }

}
