/*
 * Pairs the mapping for a store type and Hippo and Elasticsearch versions, with no version prefix,
 * with a template name and alias.
 */
package com.talvovia.cms7.targeting.storage.elastic.mappings;

public class TargetingTemplates {

    public static TargetingTemplate getTemplate(final String templateName, final String alias,
        final StoreType storeType, final String hippoVersion, final String elasticVersion) {

        final TargetingMapping mapping = TargetingMappings.getMapping(storeType, hippoVersion, elasticVersion);
        return new TargetingTemplate(mapping, templateName, alias);
    }
}
