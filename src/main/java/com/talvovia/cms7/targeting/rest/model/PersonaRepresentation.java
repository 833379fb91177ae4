/*
 * Flattens a persona and, optionally, its alter ego into a bean. represent copies the display and
 * segment fields and turns the expression into a rule list through ExpressionConverter. It then
 * appends one alter ego entry for each requested collector id, in the order given. Both lists
 * start empty, so a persona without an expression yields no rules.
 */
package com.talvovia.cms7.targeting.rest.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.talvovia.cms7.targeting.data.TargetingData;
import com.talvovia.cms7.targeting.model.AlterEgo;
import com.talvovia.cms7.targeting.model.Persona;

public class PersonaRepresentation {

    private String id;
    private String name;
    private String avatar;
    private String quote;
    private String description;
    private String segmentName;
    private String segmentDescription;
    /**
     * Stays empty unless the persona has an expression; when it has one, represent replaces this
     * list rather than appending to it.
     */
    private List<RuleRepresentation> rules = new ArrayList<>();
    /**
     * represent appends here without clearing, so calling it twice on one instance with two
     * collectors leaves four entries.
     */
    private List<AlterEgoTargetingDataRepresentation> alterEgoData = new ArrayList<>();

    public PersonaRepresentation() {
    }

    /**
     * The alter ego data holds one entry per requested collector, with the alter ego's data for it,
     * or null when the persona has no alter ego or no data for that collector.
     */
    public PersonaRepresentation represent(final Persona persona, final AlterEgo alterEgo, final List<String> collectorIds) {
        id = persona.getId();
        name = persona.getName();
        avatar = persona.getAvatar();
        quote = persona.getQuote();
        description = persona.getDescription();
        segmentName = persona.getSegmentName();
        segmentDescription = persona.getSegmentDescription();
        // A null expression skips the converter and keeps the empty list.
        if (persona.getExpression() != null) {
            rules = new ExpressionConverter().toRuleList(persona.getExpression());
        }
        // Map.of() for a missing alter ego makes every lookup below return null, so the loop runs
        // the same either way.
        final Map<String, TargetingData> targetingData = alterEgo == null ? Map.of() : alterEgo.getTargetingData();
        // Duplicate ids give duplicate entries. For ["a", "b"] with data only for "a", the entries
        // are (a, data, true) and (b, null, false).
        for (String collectorId : collectorIds) {
            final TargetingData data = targetingData.get(collectorId);
            // The third argument records whether the lookup found data, so the client need not
            // test the data for null.
            alterEgoData.add(new AlterEgoTargetingDataRepresentation(collectorId, data, data != null));
        }
        // Returning this lets the constructor and the filling run in one expression.
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(final String avatar) {
        this.avatar = avatar;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(final String quote) {
        this.quote = quote;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setSegmentName(final String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentDescription() {
        return segmentDescription;
    }

    public void setSegmentDescription(final String segmentDescription) {
        this.segmentDescription = segmentDescription;
    }

    public List<RuleRepresentation> getRules() {
        return rules;
    }

    /**
     * Overwrites the list that represent built from the expression.
     */
    public void setRules(final List<RuleRepresentation> rules) {
        this.rules = rules;
    }

    public List<AlterEgoTargetingDataRepresentation> getAlterEgoData() {
        return alterEgoData;
    }

    public void setAlterEgoData(final List<AlterEgoTargetingDataRepresentation> alterEgoData) {
        this.alterEgoData = alterEgoData;
    }
}
