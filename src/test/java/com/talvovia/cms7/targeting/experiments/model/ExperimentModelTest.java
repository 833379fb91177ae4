/*
 * Builds one running experiment in an in-memory repository and checks the statistical model around
 * it: weight sampling from the stored mean vector, the conversion model's weighted sum of
 * features, the sampler's per-variant scores, and the parsing of feature definitions. The snapshot
 * is created once from the experiment node and a page goal and shared by all tests.
 */
package com.talvovia.cms7.targeting.experiments.model;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jcr.Node;
import javax.jcr.Session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.experiments.CategoricalFeature;
import com.talvovia.cms7.targeting.experiments.ConstantFeature;
import com.talvovia.cms7.targeting.experiments.MetricFeature;
import com.talvovia.cms7.targeting.experiments.PeriodicalFeature;
import com.talvovia.cms7.targeting.experiments.repository.JcrExperiment;
import com.talvovia.cms7.targeting.model.goals.PageGoal;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.InMemoryRepository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExperimentModelTest {

    private static InMemoryRepository repository;
    private static Session session;
    private static ExperimentSnapshot snapshot;

    @BeforeAll
    static void setUp() throws Exception {
        repository = new InMemoryRepository();
        repository.registerNodeTypes("/standin/host.cnd", "/targeting/targeting.cnd");
        session = repository.loginAdmin();
        Node experiment = session.getRootNode().addNode("exp", "targeting:experiment");
        experiment.setProperty("state", "RUNNING");
        experiment.setProperty("persona", "hippo-default");
        // Stored as b, a, but the snapshot reports a, b, the order the weights in mu follow.
        experiment.setProperty("variants", new String[]{"b", "a"});
        experiment.setProperty("features", new String[]{"{\"type\":\"metric\",\"key\":\"visits\"}"});
        // weights: constant, variant a, variant b, visits, a x visits, b x visits
        experiment.setProperty("mu", "{0; -1; 1; 0; 0; 0}");
        session.save();
        PageGoal goal = new PageGoal();
        goal.setId("goal");
        snapshot = new ExperimentSnapshot(new JcrExperiment(experiment), goal);
    }

    @AfterAll
    static void tearDown() {
        session.logout();
        repository.close();
    }

    @Test
    void weightDrawsFollowTheModelDistribution() {
        assertEquals(List.of("a", "b"), snapshot.getExperimentComponent().getVariants());
        assertTrue(snapshot.getGoal().isReadOnly());
        // A fixed seed makes the 20000 draws repeatable; their mean must come within 0.03 of mu,
        // and the mean square of the constant weight, whose mean is 0, estimates its variance at
        // about 0.5.
        Random random = new Random(42);
        RealVector sum = new ArrayRealVector(6);
        double squares = 0;
        int n = 20000;
        for (int i = 0; i < n; i++) {
            RealVector draw = snapshot.sampleWeights(random);
            sum = sum.add(draw);
            squares += draw.getEntry(0) * draw.getEntry(0);
        }
        RealVector mean = sum.mapDivide(n);
        assertArrayEquals(new double[]{0, -1, 1, 0, 0, 0}, mean.toArray(), 0.03);
        assertEquals(0.5, squares / n, 0.03);
    }

    @Test
    void conversionModelAddsTheWeightedFeatureValues() throws Exception {
        JsonNode request = new ObjectMapper().readTree(
                "{\"visits\": 1, \"experimentSelectedVariantList\": [\"exp=b\"]}");
        // Weights are given directly rather than sampled, so the value can be checked exactly.
        ExperimentConversionModel model = new ExperimentConversionModel(snapshot.getFeatures(),
                new ArrayRealVector(new double[]{0.5, -1, 1, 2, 0, 3}));
        double log2 = Math.log(2);
        // Worked through: constant 0.5, plus 1 for the selected variant b, plus 2 times the visits
        // feature, plus 3 times b crossed with visits; variant a's -1 drops out because a is not
        // selected, and one visit gives a feature value of log 2, consistent with log(1 + visits).
        assertEquals(0.5 + 1 + 2 * log2 + 3 * log2, model.getValue(request), 1e-9);
    }

    @Test
    void samplerGivesTheBetterVariantTheHigherConfidence() {
        Map<String, Score> scores = new ExperimentSampler(snapshot).getScores();
        Score a = scores.get("a");
        Score b = scores.get("b");
        // Variant b has mean weight 1 against a's -1, so it should get most of the confidence; the
        // confidences of the two variants add up to 1.
        assertTrue(b.getConfidence() > 0.9, "confidence of b: " + b.getConfidence());
        assertEquals(1.0, a.getConfidence() + b.getConfidence(), 1e-9);
        // The expected mean of b, 0.5 times erfc(-1/sqrt(2)), is the standard normal distribution
        // function at 1, about 0.841, b's mean weight.
        assertEquals(0.5 * org.apache.commons.math3.special.Erf.erfc(-1 / Math.sqrt(2)), b.getMean(), 1e-9);
        assertTrue(a.getMean() < b.getMean());
        assertTrue(b.getVariance() > 0);
    }

    @Test
    void featureReaderReadsEachKindOfFeature() throws IOException {
        // Type names are matched without regard to case, as "Metric" shows; a periodical feature
        // with period 24 has length 2; an unknown type raises IOException.
        FeatureReader reader = new FeatureReader();
        assertInstanceOf(MetricFeature.class, reader.readFeature("{\"type\":\"Metric\",\"key\":\"visits\"}"));
        assertInstanceOf(ConstantFeature.class, reader.readFeature("{\"type\":\"constant\"}"));
        assertEquals(2, reader.readFeature("{\"type\":\"periodical\",\"key\":\"hour\",\"period\":24}").length());
        assertInstanceOf(CategoricalFeature.class,
                reader.readFeature("{\"type\":\"category\",\"key\":\"geo.country\",\"values\":[\"NL\",\"US\"]}"));
        assertThrows(IOException.class, () -> reader.readFeature("{\"type\":\"x\"}"));
        assertThrows(IOException.class, () -> reader.readFeature("{\"type\":\"unknown\"}"));
    }
}
