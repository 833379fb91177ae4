/*
 * Scores personas for one request and picks a variant for each component. Global personas are
 * scored once, in the constructor. Component personas are scored lazily the first time
 * getPrefixForComponent sees a component, and cached by persona id. That cache is shared across
 * components, so a persona used by several components is scored only once. Each component's
 * outcome is cached in selectedVariants, and a prefix is kept only when the served variant is not
 * the default. The maps are plain and unsynchronized.
 */
package com.talvovia.cms7.targeting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.ComponentPersona;
import com.talvovia.cms7.targeting.model.Persona;
import com.talvovia.cms7.targeting.model.PersonaScore;
import com.talvovia.cms7.targeting.model.PersonaScoreEvaluator;
import com.talvovia.cms7.targeting.model.PersonaScoreImpl;

/**
 * The profile of one request: the global personas scored once, and for each component that asks
 * for its prefix, the variant whose component persona scores highest above 0, unless the variant
 * server (a running experiment) serves another.
 */
public class TargetingProfileImpl implements TargetingProfile {

    /**
     * Serves a component's variant: given the variant its personas chose and the persona scores so
     * far, the variant to serve.
     */
    public interface VariantServer {
        /**
         * Receives the component's canonical id, the persona id chosen by score (or the default
         * id), and the component scores computed so far. Returns the variant id to use.
         */
        String serve(String canonicalId, String variant, PersonaScore[] personaScores);
    }

    private final Configuration configuration;
    private final Map<String, TargetingData> targetingData;
    private final Function<String, List<String>> componentVariants;
    private final VariantServer variantServer;
    private final Map<String, PersonaScore> globalScores = new LinkedHashMap<>();
    /**
     * getPersonaScore checks this map before globalScores, so a component score wins over a global
     * score with the same id.
     */
    private final Map<String, PersonaScore> componentScores = new LinkedHashMap<>();
    private final Map<String, String> selectedVariants = new LinkedHashMap<>();
    /**
     * Holds only non-default served variants. Components served the default have no entry and get
     * the prefix "".
     */
    private final Map<String, String> prefixes = new LinkedHashMap<>();

    /**
     * @param componentVariants the variant ids (parameter prefixes) of a component by its canonical id
     */
    public TargetingProfileImpl(final Configuration configuration, final Map<String, TargetingData> targetingData,
                                final Function<String, List<String>> componentVariants, final VariantServer variantServer) {
        this.configuration = configuration;
        this.targetingData = targetingData;
        this.componentVariants = componentVariants;
        this.variantServer = variantServer;
        for (Persona persona : configuration.getGlobalPersonas().values()) {
            globalScores.put(persona.getId(), score(persona));
        }
    }

    private PersonaScore score(final Persona persona) {
        final PersonaScoreEvaluator evaluator = configuration.getPersonaScoreEvaluator(persona);
        // A normalization of 0 or less gives a score of 0. Otherwise the score is the ratio, so an
        // evaluation of 3 with a normalization of 4 scores 0.75.
        final double normalization = evaluator.normalize();
        return new PersonaScoreImpl(persona, normalization > 0 ? evaluator.evaluate(targetingData) / normalization : 0.0);
    }

    @Override
    public PersonaScore getPersonaScore(final String personaId) {
        final PersonaScore score = componentScores.get(personaId);
        return score != null ? score : globalScores.get(personaId);
    }

    @Override
    public PersonaScore[] getPersonaScores() {
        // Contains only the component personas scored so far by getPrefixForComponent calls.
        return componentScores.values().toArray(new PersonaScore[0]);
    }

    @Override
    public PersonaScore[] getGlobalPersonaScores() {
        return globalScores.values().toArray(new PersonaScore[0]);
    }

    @Override
    public Map<String, TargetingData> getTargetingData() {
        return targetingData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends TargetingData> T getTargetingData(final String collectorId) {
        return (T) targetingData.get(collectorId);
    }

    @Override
    public String getSelectedVariant(final String componentId) {
        // Returns the default id for components not yet resolved and for those served the default.
        return selectedVariants.getOrDefault(componentId, Persona.DEFAULT_ID);
    }

    @Override
    public Map<String, String> getSelectedVariants() {
        return Collections.unmodifiableMap(selectedVariants);
    }

    @Override
    public String getPrefixForComponent(final String canonicalId) {
        // The first call for a component decides and caches its variant. Later calls return the
        // cached prefix without scoring again or calling the variant server.
        if (!selectedVariants.containsKey(canonicalId)) {
            PersonaScore best = null;
            for (ComponentPersona persona : configuration.getComponentPersonas(componentVariants.apply(canonicalId))) {
                final PersonaScore score = componentScores.computeIfAbsent(persona.getId(), id -> score(persona));
                // A score must exceed PRECISION_DELTA and beat the current best by more than
                // PRECISION_DELTA. Two personas within delta of each other therefore keep the
                // earlier one in list order.
                if (score.getScore() > PRECISION_DELTA && (best == null || score.getScore() > best.getScore() + PRECISION_DELTA)) {
                    best = score;
                }
            }
            // When no persona scored above delta, the server is given the default id.
            final String served = variantServer.serve(canonicalId, best == null ? Persona.DEFAULT_ID : best.getPersona().getId(),
                    getPersonaScores());
            selectedVariants.put(canonicalId, served);
            if (!Persona.DEFAULT_ID.equals(served)) {
                prefixes.put(canonicalId, served);
            }
        }
        return prefixes.getOrDefault(canonicalId, "");
    }

    @Override
    public Map<String, String> getPrefixesForComponents() {
        return Collections.unmodifiableMap(prefixes);
    }
}
