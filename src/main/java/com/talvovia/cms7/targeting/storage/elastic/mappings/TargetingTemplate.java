/*
 * Builds the JSON body of an Elasticsearch index template that holds one type mapping.
 * getTemplateToUpload parses the existing template and finds the old type mapping under the
 * template name. It then loads the new mapping and lets TargetingMapping carry over compatible
 * version keys, and wraps the result with the index pattern.
 */
package com.talvovia.cms7.targeting.storage.elastic.mappings;

import java.io.IOException;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

public class TargetingTemplate {

    private final TargetingMapping mapping;
    private final String indexPattern;
    private final String templateName;

    public TargetingTemplate(final TargetingMapping mapping, String templateName, String alias) {
        this.mapping = mapping;
        // Matches every index whose name starts with the alias; for example, alias "visits" gives
        // "visits*".
        this.indexPattern = alias + "*";
        this.templateName = templateName;
    }

    public String getTemplateToUpload(final String existingTemplate) throws IOException {
        final JSONParser parser = JSONSupport.createParser();

        JSONObject oldTemplate = null;
        try {
            oldTemplate = (JSONObject) parser.parse(existingTemplate);
        } catch (ParseException e) {
            throw new IOException("could not parse existing template", e);
        }

        // With create set to true, missing nodes are built rather than null being returned. A
        // template lacking this name or type therefore yields an empty object, and only the
        // current version key is stamped.
        final JSONObject oldMapping = JSONSupport.traverse(oldTemplate,
            true,
            getTemplateName(), "mappings", getElasticType());

        final JSONObject newMapping = mapping.instantiateNewMapping(parser);

        // carry over the version metadata of the old mapping into the new one
        mapping.updateVersionMetadata(oldMapping, newMapping);

        final JSONObject mappings = new JSONObject();
        mappings.put(getElasticType(), newMapping);

        final JSONObject newTemplate = new JSONObject();
        newTemplate.put("template", indexPattern);
        newTemplate.put("mappings", mappings);

        return JSONSupport.toJSONString(newTemplate);
    }

    public String getElasticType() {
        return mapping.getElasticType();
    }

    public String getTemplateName() {
        return templateName;
    }

    public TargetingMapping getMapping() {
        return mapping;
    }
}
