package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.project.model.message.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Defines the filter that can be used to fetch a list of {@link com.talvovia.cms7.services.wpm.project.model.message.Message}.
 * 
 * The {@link MessageFilter} is composed of the following properties:
 * <ul>
 *     <li><b>projectId</b>: filter messages by project</li>
 *     <li><b>itemId</b>: (optional) filter messages by item</li>
 *     <li><b>messageType</b>: (optional) filter messages by type; note messages can be of type 'project',
 *     'channel' or 'document'</li>
 *     <li><b>limit</b>: (optional) limit the results to the first 'limit' messages. When there are less than
 *     'limit' messages, the result just contains those</li>
 * </ul>
 * Messages are effectively filtered on the conjunction of the above defined parameters.
 */
public final class MessageFilter {

    /**
     * Only projectId is fixed. The with-methods change this instance and return it, so every call
     * on it shares the settings.
     */
    private final String projectId;
    private String itemId;
    private MessageType messageType;
    /**
     * Null means no limit. withLimit takes a primitive, so once a limit is set it cannot be
     * cleared.
     */
    private Long limit;

    public MessageFilter(final String projectId) {
        this.projectId = projectId;
    }

    public MessageFilter withItemId(final String itemId) {
        this.itemId = itemId;
        return this;
    }

    public MessageFilter withMessageType(final MessageType messageType) {
        this.messageType = messageType;
        return this;
    }

    public MessageFilter withLimit(final long limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("projectId", this.projectId)
                .append("itemId", this.itemId)
                .append("messageType", this.messageType)
                .append("limit", this.limit)
                .toString();
    }

    public Query createQuery(final QueryManager queryManager) throws RepositoryException {
        final Query query = queryManager.createQuery(getStatement(), "xpath");
        if (limit != null) {
            query.setLimit(limit);
        }
        return query;
    }

    private String getStatement() {
        final String matchNodeType = String.format("//element(*,%s)", "hippowpm:message");
        final String orderBy = String.format(" order by @%s descending", "hippowpm:created");
        final List<String> properties = new ArrayList<>();

        // Blank ids and a null type add no condition, so a blank projectId matches messages of
        // every project.
        if (StringUtils.isNotBlank(projectId)) {
            properties.add(getPropertyFilter("hippowpm:projectid", projectId));
        }

        if (StringUtils.isNotBlank(itemId)) {
            properties.add(getPropertyFilter("hippowpm:itemid", itemId));
        }

        if (messageType != null) {
            properties.add(getPropertyFilter("hippowpm:type", messageType.toString()));
        }
        // For example, projectId p1 with type DOCUMENT gives "//element(*,hippowpm:message)
        // [@hippowpm:projectid = 'p1' and @hippowpm:type = 'DOCUMENT'] order by @hippowpm:created
        // descending". With no conditions no predicate is added.
        final String matchProps = properties.isEmpty() ? "" : properties.stream().collect(Collectors.joining(" and ", " [", "]"));

        return matchNodeType + matchProps + orderBy;
    }

    private String getPropertyFilter(final String name, final String value) {
        // Single quotes are doubled so the value stays inside the XPath string literal
        return String.format("@%s = '%s'", name, value.replace("'", "''"));
    }

}
