package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A document of a project as a report shows it: its handle's identifier, name, path, workflow
 * state, and whether the user may read it.
 */
public class DocumentInfo {

    /**
     * Only uuid and name are fixed at construction and are the only properties bound when a
     * document is read from JSON.
     */
    private final String uuid;
    private final String name;
    /**
     * Until their setters are called, path and state are null and readable is false.
     */
    private String path;
    private String state;
    private boolean readable;

    @JsonCreator
    public DocumentInfo(@JsonProperty("uuid") final String uuid, @JsonProperty("name") final String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(final boolean readable) {
        this.readable = readable;
    }
}
