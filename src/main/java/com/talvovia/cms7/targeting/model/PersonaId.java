/*
 * Splits persona code names shaped like id@variant$rules into a global id, an A/B variant id and
 * rules, each possibly null, and joins them back in that order. parse takes everything after the
 * first '$' as rules, then everything after the first '@' in what remains as the variant. toString
 * and toPrefix rebuild the name. equals compares all three parts, and equalsIgnoreAB skips the
 * variant.
 */
package com.talvovia.cms7.targeting.model;

public class PersonaId {

    public static final String PERSONA_RULES_SEPARATOR = "$";
    public static final String PERSONA_VARIANT_SEPARATOR = "@";
    public static final String HIPPO_DEFAULT = "hippo-default";

    private final String globalId;
    private final String rules;
    private final String abVariantId;

    public static PersonaId parse(String codeName) {
        String personaId = codeName;
        String rules = null;
        String abVariantId = null;

        if (personaId.contains(PERSONA_RULES_SEPARATOR)) {
            int rulesIndex = personaId.indexOf(PERSONA_RULES_SEPARATOR);
            rules = personaId.substring(rulesIndex + 1);
            personaId = personaId.substring(0, rulesIndex);
        }

        if (personaId.contains(PERSONA_VARIANT_SEPARATOR)) {
            int abIndex = personaId.indexOf(PERSONA_VARIANT_SEPARATOR);
            abVariantId = personaId.substring(abIndex + 1);
            personaId = personaId.substring(0, abIndex);
        }

        if ("".equals(personaId)) {
            personaId = HIPPO_DEFAULT;
        }

        return new PersonaId(personaId, rules, abVariantId);
    }

    public PersonaId(String globalId) {
        this(globalId, null, null);
    }

    public PersonaId(String globalId, String rules) {
        this(globalId, rules, null);
    }

    public PersonaId(String globalId, String rules, String abVariantId) {
        this.globalId = globalId;
        this.rules = rules;
        this.abVariantId = abVariantId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getRules() {
        return rules;
    }

    public String getAbVariantId() {
        return abVariantId;
    }

    /**
     * Works like toString but leaves out a HIPPO_DEFAULT id. For example, parse("$r").toPrefix()
     * is "$r", and parsing that again restores the default id. A default id with no variant or
     * rules gives an empty string.
     */
    public String toPrefix() {
        final StringBuilder builder = new StringBuilder();

        if (!HIPPO_DEFAULT.equals(globalId)) {
            builder.append(globalId);
        }

        if (abVariantId != null) {
            builder.append(PERSONA_VARIANT_SEPARATOR).append(abVariantId);
        }

        if (rules != null) {
            builder.append(PERSONA_RULES_SEPARATOR).append(rules);
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        // The id is always written, even when it is HIPPO_DEFAULT, and a null id appends "null".
        builder.append(globalId);

        if (abVariantId != null) {
            builder.append(PERSONA_VARIANT_SEPARATOR).append(abVariantId);
        }

        if (rules != null) {
            builder.append(PERSONA_RULES_SEPARATOR).append(rules);
        }

        return builder.toString();
    }

    /**
     * Null-safe check of globalId and rules only, so "p@a$r" and "p@b$r" match. Unlike equals, it
     * takes a PersonaId and does not compare runtime classes.
     */
    public boolean equalsIgnoreAB(PersonaId that) {
        if (this == that) {
            return true;
        }

        if (that == null) {
            return false;
        }

        if (globalId != null ? !globalId.equals(that.globalId) : that.globalId != null) {
            return false;
        }

        return (rules != null ? rules.equals(that.rules) : that.rules == null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PersonaId personaId = (PersonaId) o;

        if (globalId != null ? !globalId.equals(personaId.globalId) : personaId.globalId != null) {
            return false;
        }

        if (rules != null ? !rules.equals(personaId.rules) : personaId.rules != null) {
            return false;
        }

        return (abVariantId != null ? abVariantId.equals(personaId.abVariantId) : personaId.abVariantId == null);
    }

    @Override
    public int hashCode() {
        int result = globalId != null ? globalId.hashCode() : 0;
        result = 31 * result + (rules != null ? rules.hashCode() : 0);
        result = 31 * result + (abVariantId != null ? abVariantId.hashCode() : 0);
        return result;
    }

    public boolean isDefault() {
        return HIPPO_DEFAULT.equals(globalId) && (rules == null || rules.length() == 0);
    }
}
