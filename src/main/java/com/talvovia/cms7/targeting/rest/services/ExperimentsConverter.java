/*
 * Converts an experiment snapshot into the REST representation. Basic fields are copied,
 * per-variant scores come from ExperimentSampler, display names and segments come from the persona
 * configuration, and a winner is chosen by confidence. toVariants needs the configuration service
 * to be set first.
 */
package com.talvovia.cms7.targeting.rest.services;

import com.talvovia.cms7.targeting.ConfigurationService;
import com.talvovia.cms7.targeting.experiments.ExperimentComponent;
import com.talvovia.cms7.targeting.experiments.model.ExperimentSampler;
import com.talvovia.cms7.targeting.experiments.model.ExperimentSnapshot;
import com.talvovia.cms7.targeting.experiments.model.Score;
import com.talvovia.cms7.targeting.model.ComponentPersona;
import com.talvovia.cms7.targeting.rest.model.ExperimentRepresentation;
import com.talvovia.cms7.targeting.rest.model.VariantRepresentation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to convert from persistence object to a representation object for REST.
 */
final class ExperimentsConverter {

    /**
     * The default threshold is 0.95. getWinner compares with a strict ">", so a confidence of
     * exactly 0.95 does not win.
     */
    private double convergenceThreshold = 0.95;

    private ConfigurationService configurationService;

    public void setConvergenceThreshold(double convergenceThreshold) {
        this.convergenceThreshold = convergenceThreshold;
    }

    public void setConfigurationService(final ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public ExperimentRepresentation toExperiment(ExperimentSnapshot experiment, final Locale locale) {
        final ExperimentRepresentation representation = new ExperimentRepresentation();
        representation.setId(experiment.getId());
        representation.setState(experiment.getState());
        representation.setStartTime(experiment.getStartTime());
        representation.setGoal(experiment.getGoal());

        final ExperimentSampler sampler = new ExperimentSampler(experiment);
        // Scores are keyed by variant id, and toVariants matches persona ids against those keys.
        final Map<String, Score> scores = sampler.getScores();
        final List<VariantRepresentation> variants = toVariants(scores, experiment.getExperimentComponent(), locale);

        representation.setVariants(variants);
        representation.setWinnerVariant(getWinner(variants));
        return representation;
    }

    public List<VariantRepresentation> toVariants(Map<String, Score> scores, ExperimentComponent experiment, final Locale locale) {
        List<VariantRepresentation> variantRepresentations = new ArrayList<>();
        final List<String> variants = experiment.getVariants();

        // Output order follows this persona list, not the scores map.
        final List<ComponentPersona> personas = configurationService.getConfiguration().getComponentPersonasWithVariantSuffix(variants, locale);

        final Set<String> variantIds = scores.keySet();

        for (ComponentPersona eachPersona : personas) {
            final String variantId = eachPersona.getId();
            // Only variants present in both the personas and the scores are output. A persona
            // without a score is skipped, and so is a score without a persona.
            if (variantIds.contains(variantId)) {
                final VariantRepresentation representation = toVariant(eachPersona);
                Score score = scores.get(variantId);
                representation.setConfidence(score.getConfidence());
                representation.setMean(score.getMean());
                representation.setVariance(score.getVariance());
                variantRepresentations.add(representation);
            }
        }
        return variantRepresentations;
    }

    public VariantRepresentation toVariant(ComponentPersona persona) {
        final VariantRepresentation representation = new VariantRepresentation();

        representation.setVariantName(persona.getVariantName());
        representation.setVisitorSegment(persona.getName());
        representation.setVariantId(persona.getId());

        return representation;
    }

    /**
     * Returns null when no variant is above the threshold. Sorting is descending, so among several
     * above the threshold the most confident one is chosen, e.g. 0.99 is returned before 0.96.
     */
    public VariantRepresentation getWinner(List<VariantRepresentation> variants) {
        // An empty variant list also yields null.
        return variants
                .stream()
                .sorted(Comparator.comparing(VariantRepresentation::getConfidence).reversed())
                .filter(v -> v.getConfidence() > convergenceThreshold)
                .limit(1)
                .findFirst()
                .orElse(null);
    }

}
