/*
 * Reads and writes a persona's avatar image, kept in a child resource node named
 * "targeting:avatar" under the persona node, plus an id kept in a "targeting:avatar" property on
 * the persona node itself. The readers return null when the child node is absent. setImage creates
 * the child node on first upload, fills it, and then replaces the id so that a new image gets a
 * new id. Nothing is saved here; the caller must save the session to persist the change.
 */
package com.talvovia.cms7.targeting.rest.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFactory;

import org.hippoecm.repository.util.JcrUtils;

class PersonaAvatarDao {
    /**
     * Returned by getId when the persona node has no avatar id property, for example before any
     * upload.
     */
    public static final String DEFAULT_ID = "anonymous";

    private final Node personaNode;

    PersonaAvatarDao(Node personaNode) {
        this.personaNode = personaNode;
    }

    InputStream getImage() throws RepositoryException {
        InputStream result = null;
        Node avatarNode = getAvatarNodeOrNull();
        if (avatarNode != null) {
            Property imageData = avatarNode.getProperty("jcr:data");
            result = imageData.getBinary().getStream();
        }
        return result;
    }

    String getMimeType() throws RepositoryException {
        String result = null;
        Node avatarNode = getAvatarNodeOrNull();
        if (avatarNode != null) {
            result = avatarNode.getProperty("jcr:mimeType").getString();
        }
        return result;
    }

    String getId() throws RepositoryException {
        return JcrUtils.getStringProperty(personaNode, "targeting:avatar", DEFAULT_ID);
    }

    void setImage(InputStream imageData, String mimeType, String fileName) throws RepositoryException, IOException {
        Node avatarNode = getOrAddAvatarNode();
        ValueFactory valueFactory = avatarNode.getSession().getValueFactory();
        // dispose in the finally block releases the Binary's resources once it has been copied
        // into the property, and also when setProperty throws.
        Binary binary = valueFactory.createBinary(imageData);
        try {
            avatarNode.setProperty("jcr:data", binary);
        } finally {
            binary.dispose();
        }
        avatarNode.setProperty("jcr:mimeType", mimeType);
        avatarNode.setProperty("hippo:filename", fileName);
        Calendar now = Calendar.getInstance();
        avatarNode.setProperty("jcr:lastModified", now);
        // the avatar id changes with every upload, so it can serve as an entity tag
        String avatarId = "image-" + Long.toString(now.getTime().getTime());
        personaNode.setProperty("targeting:avatar", avatarId);
    }

    private Node getOrAddAvatarNode() throws RepositoryException {
        Node result = getAvatarNodeOrNull();
        if (result == null) {
            result = personaNode.addNode("targeting:avatar", "hippo:resource");
        }
        return result;
    }

    private Node getAvatarNodeOrNull() throws RepositoryException {
        return JcrUtils.getNodeIfExists(personaNode, "targeting:avatar");
    }
}
