// Stand-in for the host's page-editor exception for a request the client has to correct.
package org.hippoecm.hst.pagecomposer.jaxrs.services.exceptions;

import java.util.HashMap;
import java.util.Map;

public class ClientException extends RuntimeException {

    private final ClientError error;
    private final Map<String, Object> parameterMap = new HashMap<>();

    public ClientException(final String message, final ClientError error) {
        super(message);
        this.error = error;
        parameterMap.put("errorReason", message);
    }

    public ClientError getError() {
        return error;
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }

    @Override
    public String toString() {
        return error + ": " + getMessage();
    }
}
