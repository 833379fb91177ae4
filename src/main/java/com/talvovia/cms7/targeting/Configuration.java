package com.talvovia.cms7.targeting;

import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.AlterEgo;
import com.talvovia.cms7.targeting.model.Characteristic;
import com.talvovia.cms7.targeting.model.ComponentPersona;
import com.talvovia.cms7.targeting.model.Persona;
import com.talvovia.cms7.targeting.model.PersonaScoreEvaluator;
import com.talvovia.cms7.targeting.model.trends.TrendsFacet;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Configured collectors and personas
 */
public interface Configuration {

    /**
     * Collectors are typed with TargetingData and Object, so callers lose the collector-specific
     * generic types.
     */
    Collection<Collector<TargetingData, Object>> getCollectors();

    Collector<TargetingData, Object> getCollector(String id);

    Map<String, Persona> getGlobalPersonas();

    /**
     * Get configured component persona based on the id
     */
    ComponentPersona getComponentPersona(String id);

    /**
     * Get list of configured component personas based on the given list of ids
     */
    List<ComponentPersona> getComponentPersonas(List<String> componentPersonaIds);

    /**
     * Get list of configured component personas based on the given list of ids,
     * with persona segment variant suffixes.
     */
    List<ComponentPersona> getComponentPersonasWithVariantSuffix(List<String> componentPersonaIds, Locale locale);

    /**
     * Get the PersonaScoreEvaluator for the given persona
     */
    PersonaScoreEvaluator getPersonaScoreEvaluator(Persona persona);

    /**
     * Get the configured AlterEgos
     */
    Map<String, AlterEgo> getAlterEgos();

    Map<String, Characteristic> getCharacteristics();

    /**
     * User agents for which tracking is skipped.
     */
    List<String> getSkipUserAgents();

    /**
     * Return true if tracking/targeting is disabled.
     */
    boolean isTargetingDisabled();

    /**
     * Return true if visitor cookie HTTPOnly flag must be set
     */
    boolean isCookiesHttpOnly();

    /**
     * Return true if the visitor cookie secure flag must be set
     */
    boolean isCookiesSecure();

    /**
     * @return the name of the visitor cookie. will never return {@code null}
     */
    String getVisitorCookieName();

    /**
     * @return the max age (in seconds) for the visitor cookie.
     */
    int getVisitorCookieMaxAge();

    /**
     * Only the filters registered for the given TargetingData class are returned.
     */
    Collection<TargetingDataFilter> getTargetingDataFilters(Class<? extends TargetingData> targetingData);

    /**
     * Threshold used in decaying scores; its exact use lies with the caller.
     */
    double getDecayEpsilon();

    /**
     * @return the amount of minutes since the visitor's last request after which the new request will start a new
     * visit
     */
    double getNewVisitIdleMinutes();

    /**
     * Facets used to compute trends over collected data.
     */
    List<TrendsFacet> getTrendsFacets();

    /**
     * Consent cookie settings that decide whether tracking may happen.
     */
    TrackingConfiguration getTrackingConfiguration();

}
