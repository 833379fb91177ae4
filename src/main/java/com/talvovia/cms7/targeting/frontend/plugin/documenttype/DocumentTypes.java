/*
 * Holds include and exclude prefixes for node type names and turns them into a JSON list of
 * document types. getAsJson fetches all primary node types from the current user's JCR session and
 * keeps each name that starts with an include prefix and with no exclude prefix. It then orders
 * and labels the kept names through SortedTypeChoiceRenderer for the session locale.
 */
package com.talvovia.cms7.targeting.frontend.plugin.documenttype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeTypeIterator;

import org.apache.wicket.Session;
import org.hippoecm.frontend.i18n.types.SortedTypeChoiceRenderer;
import org.hippoecm.frontend.session.UserSession;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DocumentTypes implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(DocumentTypes.class);

    /**
     * Never null: the constructor copies the configured array into it, or leaves it empty when the
     * array is null.
     */
    private final List<String> typePrefixIncludes = new ArrayList<>();
    private final List<String> typePrefixExcludes = new ArrayList<>();

    DocumentTypes(final String[] typePrefixIncludes, final String[] typePrefixExcludes) {
        if (typePrefixIncludes != null) {
            this.typePrefixIncludes.addAll(Arrays.asList(typePrefixIncludes));
        }

        if (typePrefixExcludes != null) {
            this.typePrefixExcludes.addAll(Arrays.asList(typePrefixExcludes));
        }
    }

    List<String> getTypePrefixIncludes() {
        return typePrefixIncludes;
    }

    List<String> getTypePrefixExcludes() {
        return typePrefixExcludes;
    }

    List<JSONObject> getAsJson() throws JSONException {
        final List<String> jcrTypes = getJcrTypes();
        final Locale locale = Session.get().getLocale();
        // The renderer decides order and display names; the loop reads entries by position, so the
        // output follows its sorted order.
        final SortedTypeChoiceRenderer typeChoiceRenderer = new SortedTypeChoiceRenderer(jcrTypes, locale);

        final List<JSONObject> documentTypes = new ArrayList<>(typeChoiceRenderer.size());
        for (int i = 0; i < typeChoiceRenderer.size(); i++) {
            final String type = typeChoiceRenderer.get(i);
            // Each object pairs the localized display name with the raw node type name.
            final String name = typeChoiceRenderer.getDisplayValue(type).toString();
            documentTypes.add(createDocumentType(name, type));
        }
        return documentTypes;
    }

    private List<String> getJcrTypes() {
        final List<String> result = new ArrayList<>();
        try {
            // The cast requires the Wicket session to be a CMS UserSession; the JCR session used
            // for the type lookup comes from it.
            final UserSession sessionProvider = (UserSession)Session.get();
            final NodeTypeIterator it = sessionProvider.getJcrSession().getWorkspace().getNodeTypeManager().getPrimaryNodeTypes();
            while (it.hasNext()) {
                final String typeName = it.nextNodeType().getName();
                if (isJcrTypeIncluded(typeName)) {
                    result.add(typeName);
                }
            }
        } catch (RepositoryException e) {
            // A repository failure is logged and returns the types collected before it, possibly
            // none, instead of failing the render.
            log.warn("Cannot get list of node types; included=" + typePrefixIncludes + ", excluded=" + typePrefixExcludes, e);
        }
        return result;
    }

    /**
     * Exclusion wins over inclusion. Example: with includes [ns:] and excludes [ns:base],
     * "ns:news" is included, "ns:basedocument" is dropped by the exclude prefix, and "other:x"
     * matches no include.
     */
    private boolean isJcrTypeIncluded(final String type) {
        boolean isIncluded = false;

        // If no includes are configured, then nothing is included
        if (typePrefixIncludes.isEmpty()) {
            return false;
        }
        for (String includedPrefix : typePrefixIncludes) {
            // The loop keeps going after a match; the result is the same as stopping at the first
            // match.
            if (type.startsWith(includedPrefix)) {
                isIncluded = true;
            }
        }
        if (!isIncluded) {
            return false;
        }
        for (String excludedPrefix : typePrefixExcludes) {
            if (type.startsWith(excludedPrefix)) {
                return false;
            }
        }
        return true;
    }

    private JSONObject createDocumentType(final String name, final String type) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("name", name);
        result.put("type", type);

        return result;
    }
}
