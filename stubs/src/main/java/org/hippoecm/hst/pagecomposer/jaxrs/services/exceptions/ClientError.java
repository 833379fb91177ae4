// Stand-in for the host's page-editor client error codes.
package org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions;

public enum ClientError {
    INVALID_NODE_TYPE,
    UNKNOWN
}
