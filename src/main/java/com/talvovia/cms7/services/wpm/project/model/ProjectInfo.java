/*
 * Wraps a Project as the JSON shape exchanged between client and backend. The basic properties
 * (id, name, state, dates, keys) are read and written straight through to the wrapped Project.
 * Actions, channels, documents, schedules, approval settings, user ids and the two results live in
 * this object. The constructor parses the project's stored JSON reintegration and update results
 * into typed objects with the supplied ObjectMapper. Counts and id sets are computed on demand
 * from the current channel and document lists, and messages use the project's current id and name.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of the {@link Project} for communication between the client and the backend.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectInfo {

    private static final Logger log = LoggerFactory.getLogger(ProjectInfo.class);

    /**
     * The wrapped project is never null because both constructors pass a non-null Project. Every
     * delegating getter and setter reads or writes it directly, so changes made through this
     * object show on the Project.
     */
    private final Project project;
    /**
     * Collections start empty rather than null so the counting and id methods can call size() and
     * stream() on an object whose lists were never set.
     */
    private Map<Action, ActionFlags> actions = Collections.emptyMap();
    private List<ChannelInfo> channels = Collections.emptyList();
    private List<DocumentItemInfo> documents = Collections.emptyList();
    private List<ProjectSchedule> historicSchedules = Collections.emptyList();
    private Integer requiredApprovals;
    private String userId;
    private String requesterUserId;
    private ReintegrationResult reintegrationResult;
    private UpdateResult updateResult;

    public ProjectInfo(final Project project, final ObjectMapper objectMapper) {
        // A null project fails here with a NullPointerException, before any delegate could be
        // reached.
        Objects.requireNonNull(project);

        this.project = project;

        final String reintegrationResultString = project.getJsonReintegrationResult();
        // A missing stored result leaves the field null. A malformed one is logged and also leaves
        // it null, so construction never fails because of it.
        if (reintegrationResultString != null) {
            try {
                this.reintegrationResult = objectMapper.readValue(reintegrationResultString, ReintegrationResult.class);
            } catch (IOException e) {
                // With debug logging on, the exception is passed as the last argument so the full
                // stack trace is logged; otherwise only its message is appended.
                if (log.isDebugEnabled()) {
                    log.error("Could not deserialize reintegration result from project '{}'.", project.getId(), e);
                } else {
                    log.error("Could not deserialize reintegration result from project '{}' : {}", project.getId(), e.getMessage());
                }
            }
        }

        final String updateResultString = project.getJsonUpdateResult();
        if (updateResultString != null) {
            try {
                this.updateResult = objectMapper.readValue(updateResultString, UpdateResult.class);
            } catch (IOException e) {
                // Unlike the reintegration result, the stack trace is logged here whatever the log
                // level.
                log.error("Could not deserialize update result from project '{}'.", project.getId(), e);
            }
        }
    }

    /**
     * Default constructor for deserialization purposes
     */
    public ProjectInfo() {
        // Gives Jackson a no-argument entry point backed by a new empty Project, so the delegating
        // setters have a target while deserializing.
        this(new Project(), new ObjectMapper());
    }


    /**
     * Kept out of JSON; the project's fields are exposed one by one through the delegating
     * accessors.
     */
    @JsonIgnore
    public Project getProject() {
        return project;
    }

    public String getId() {
        return project.getId();
    }

    public void setId(final String id) {
        project.setId(id);
    }

    public String getName() {
        return project.getName();
    }

    public void setName(final String name) {
        project.setName(name);
    }

    public ProjectState getState() {
        return project.getState();
    }

    public void setState(final ProjectState state) {
        project.setState(state);
    }

    /**
     * @return the last localized value of the project's jcr state property
     * @see Project#getLocalizedState()
     */
    public String getLocalizedState() {
        return project.getLocalizedState();
    }

    /**
     * @param localizedState the localized value of the project's jcr state property
     * @see Project#setLocalizedState(String)
     */
    public void setLocalizedState(final String localizedState) {
        project.setLocalizedState(localizedState);
    }

    public String getDescription() {
        return project.getDescription();
    }

    public void setDescription(final String description) {
        project.setDescription(description);
    }

    public String getExternalId() {
        return project.getExternalId();
    }

    public void setExternalId(final String externalId) {
        project.setExternalId(externalId);
    }

    public String getLastModifiedBy() {
        return project.getLastModifiedBy();
    }

    public void setLastModifiedBy(final String lastModifiedBy) {
        project.setLastModifiedBy(lastModifiedBy);
    }

    /**
     * The JSON property lastModificationDate maps onto the project's lastModifiedAt.
     */
    public void setLastModificationDate(final Calendar lastModificationDate) {
        project.setLastModifiedAt(lastModificationDate);
    }

    public Calendar getLastModificationDate() {
        return project.getLastModifiedAt();
    }

    public String getBusinessKey() {
        return project.getBusinessKey();
    }

    public void setBusinessKey(final String businessKey) {
         project.setBusinessKey(businessKey);
    }

    /**
     * Exposed as startRunningAt and stopRunningAt, though the project stores startRunningFrom and
     * stopRunningAfter.
     */
    public Calendar getStartRunningAt() {
        return project.getStartRunningFrom();
    }

    public void setStartRunningAt(final Calendar startRunningFrom) {
        project.setStartRunningFrom(startRunningFrom);
    }

    public Calendar getStopRunningAt() {
        return project.getStopRunningAfter();
    }

    public void setStopRunningAt(final Calendar stopRunningAfter) {
        project.setStopRunningAfter(stopRunningAfter);
    }

    public boolean isRunnableAt(final long timestampEpochMillis) {
        return project.isRunnableAt(timestampEpochMillis);
    }

    public Map<Action, ActionFlags> getActions() {
        return actions;
    }

    public void setActions(final Map<Action, ActionFlags> actions) {
        this.actions = actions;
    }

    public List<ChannelInfo> getChannels() {
        return channels;
    }

    public void setChannels(final List<ChannelInfo> channels) {
        this.channels = channels;
    }

    public List<DocumentItemInfo> getDocuments() {
        return documents;
    }

    public void setDocuments(final List<DocumentItemInfo> documents) {
        this.documents = documents;
    }

    public List<ProjectSchedule> getHistoricSchedules() {
        return historicSchedules;
    }

    public void setHistoricSchedules(final List<ProjectSchedule> historicSchedules) {
        this.historicSchedules = historicSchedules;
    }

    public Integer getRequiredApprovals() {
        return requiredApprovals;
    }

    public void setRequiredApprovals(final Integer requiredApprovals) {
        this.requiredApprovals = requiredApprovals;
    }

    /**
     * OPTIONAL explicit userId that should be used to perform the project's action.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getRequesterUserId() {
        return requesterUserId;
    }

    public void setRequesterUserId(final String requesterUserId) {
        this.requesterUserId = requesterUserId;
    }

    public ReintegrationResult getReintegrationResult() {
        return reintegrationResult;
    }

    public void setReintegrationResult(final ReintegrationResult reintegrationResult) {
        this.reintegrationResult = reintegrationResult;
    }

    public UpdateResult getUpdateResult() {
        return updateResult;
    }

    public void setUpdateResult(final UpdateResult updateResult) {
        this.updateResult = updateResult;
    }

    @JsonGetter
    public long getNumberOfProjectItems() {
        // Adds channels and documents without removing duplicate ids; for example, 2 channels and
        // 3 documents give 5.
        return channels.size() + documents.size();
    }

    @JsonGetter
    public long getNumberOfApprovedItems() {
        // Without a configured number of required approvals, no item counts as approved.
        if (requiredApprovals == null) {
            return 0;
        }

        // An item counts when its number of approving users equals requiredApprovals; with
        // requiredApprovals 2, items with 2, 1 and 3 approvers give a count of 1.
        return getItemInfoStream()
                .map(ProjectItemInfo::getApproveUserIds)
                .filter(approveUserIds -> approveUserIds.size() == requiredApprovals)
                .count();
    }

    @JsonGetter
    public long getNumberOfRejectedItems() {
        // An item with at least one rejecting user counts once, however many users rejected it.
        return getItemInfoStream()
                .map(ProjectItemInfo::getRejectUserIds)
                .filter(rejectUserIds -> rejectUserIds.size() != 0)
                .count();
    }

    /**
     * @return ids of all items (hippo:handle and hst:channel) inside this project
     */
    @JsonIgnore
    public Set<String> getItemIds() {
        // Channel and document ids are merged into one set, so an id in both lists appears once
        // here but adds two to getNumberOfProjectItems.
        return getItemInfoStream()
                .map(ProjectItemInfo::getId)
                .collect(Collectors.toSet());
    }

    /**
     * @return ids of all channel (hst:channels) inside this project
     */
    @JsonIgnore
    public Set<String> getChannelIds() {
        return channels.stream()
                .map(ProjectItemInfo::getId)
                .collect(Collectors.toSet());
    }

    /**
     * @return ids of all documents (hippo:handles) inside this project
     */
    @JsonIgnore
    public Set<String> getDocumentIds() {
        return documents.stream()
                .map(ProjectItemInfo::getId)
                .collect(Collectors.toSet());
    }

    @JsonIgnore
    public Stream<ProjectItemInfo> getItemInfoStream() {
        // Channels come first, then documents. Each call builds a new stream over the current
        // lists, since a stream can be consumed only once.
        return Stream.concat(channels.stream(), documents.stream());
    }

    @JsonIgnore
    public Optional<ChannelInfo> getChannel(final String id) {
        // If several channels share the id, findAny may return any of them; no match gives an
        // empty Optional.
        return getChannels().stream().filter(byId(id)).findAny();
    }

    @JsonIgnore
    public Optional<DocumentItemInfo> getDocument(final String id) {
        return getDocuments().stream().filter(byId(id)).findAny();
    }

    @JsonIgnore
    public Message createMessage(final String createdBy, final Enum<?> action, final String message) {
        // Marks the message as PROJECT type. The action must be non-null because its enum name is
        // stored.
        return new Message()
                .setProjectId(getId())
                .setName(getName())
                .setCreatedBy(createdBy)
                .setAction(action.name())
                .setMessage(message)
                .setType(MessageType.PROJECT);
    }

    /**
     * Compares with equals on the item's id, so a null argument matches no item whose id is set.
     */
    private static Predicate<ProjectItemInfo<?>> byId(final String id) {
        return projectItemInfo -> projectItemInfo.getId().equals(id);
    }
}
