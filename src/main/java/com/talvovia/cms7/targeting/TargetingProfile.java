package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.PersonaScore;

import java.util.Collections;
import java.util.Map;

/**
 * <p/>
 * The TargetingProfile primarily exposes visitor personas: a visitor can match any series of "personas",
 * each with a matching score.
 */
public interface TargetingProfile {

    /**
     * Tolerance for comparing double persona scores instead of exact equality.
     */
    public static final double PRECISION_DELTA = 1.0e-08;

    /**
     * Shared no-op profile: empty arrays and maps, null lookups, the default variant and an empty
     * prefix, so callers can skip null checks on a profile.
     */
    public static final TargetingProfile EMPTY_PROFILE = new TargetingProfile() {
        // One zero-length array is shared by both score getters; callers must not rely on getting
        // distinct arrays.
        final PersonaScore[] EMPTY_SCORE_PERSONAS = new PersonaScore[0];

        @Override
        public PersonaScore getPersonaScore(final String personaId) {
            // Returns null rather than an empty score, so callers must check for null.
            return null;
        }

        @Override
        public PersonaScore[] getPersonaScores() {
            return EMPTY_SCORE_PERSONAS;
        }

        @Override
        public PersonaScore[] getGlobalPersonaScores() {
            return EMPTY_SCORE_PERSONAS;
        }

        @Override
        public Map<String, TargetingData> getTargetingData() {
            // Unmodifiable; adding to it throws UnsupportedOperationException.
            return Collections.<String, TargetingData>emptyMap();
        }

        @Override
        public <T extends TargetingData> T getTargetingData(final String collectorId) {
            // Null for every collector id, including unknown ones.
            return null;
        }

        @Override
        public String getSelectedVariant(final String componentId) {
            // Matches the documented fallback variant id for components without a selection.
            return "hippo-default";
        }

        @Override
        public Map<String, String> getSelectedVariants() {
            return Collections.<String, String>emptyMap();
        }

        @Override
        public String getPrefixForComponent(final String canonicalId) {
            // Empty rather than null, which createPrefixedParameterName treats as "no personalized
            // parameter".
            return "";
        }

        @Override
        public Map<String, String> getPrefixesForComponents() {
            return Collections.<String, String>emptyMap();
        }
    };

    /**
     * May return null when no score exists for the persona, as EMPTY_PROFILE does for every id.
     */
    public PersonaScore getPersonaScore(String personaId);

    /**
     * Returns the {@link com.talvovia.cms7.targeting.model.PersonaScore}s for the request
     * @return the {@link PersonaScore}s for the request
     */
    public PersonaScore[] getPersonaScores();

    /**
     * Returns the global {@link com.talvovia.cms7.targeting.model.PersonaScore}s
     * @return the global {@link PersonaScore}s
     */
    public PersonaScore[] getGlobalPersonaScores();

    /**
     * Keyed by collector id, as the typed lookup below is.
     */
    public Map<String, TargetingData> getTargetingData();

    /**
     * Generic return lets callers pick the expected data type; a mismatch fails with
     * ClassCastException at the call site.
     */
    public <T extends TargetingData> T getTargetingData(String collectorId);

    /**
     * Get the variant selected for component with id componentId
     *
     * @param componentId The id of the component, or an empty String to retrieve the default selected variant
     * @return The variant id selected for the component with id componentId,
     *         otherwise {@code hippo-default}
     */
    public String getSelectedVariant(String componentId);

    /**
     * Get all the selected variants.
     *
     * @return The selected variants, for example {hippo-default=48597408615363005, 24096108631356001=58597400000183011}
     */
    public Map<String, String> getSelectedVariants();

    /**
     * Returns the parameter prefix for component with {@code canonicalId}, or {@code ""} if there is no parameter prefix for {@code canonicalId}
     * @param canonicalId the cannonical id for the component
     * @return  the parameter prefix for component with {@code canonicalId}, or {@code ""} if there is no parameter prefix for {@code canonicalId}
     */
    public String getPrefixForComponent(String canonicalId);

    /**
     * Returns a maximum unmodifiable map with the components for which there is a prefix and their prefix
     * @return a maximum unmodifiable map with the components for which there is a prefix and their prefix
     */
    public Map<String, String> getPrefixesForComponents();
}
