/*
 * Turns a runtime exception from a project action into a JSON error response. The handler fills an
 * Error body with the action, a message and a set of codes, and picks the status from the table
 * given to the constructor. Message, codes and status all look at the exception's cause before the
 * exception itself, since callers wrap WpmIllegalStateException in other exceptions. Client errors
 * are logged at info level and all other statuses at error level with the stack trace.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.repository.wpm.project.ErrorCode;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WpmExceptionHandlerImpl implements WpmExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(WpmExceptionHandlerImpl.class);

    private final Map<Class<? extends Throwable>, Response.Status> statusMap;

    WpmExceptionHandlerImpl(final Map<Class<? extends Throwable>, Response.Status> statusMap) {
        this.statusMap = statusMap;
    }

    /**
     * Response entity whose getters supply the action, codes and message fields of the JSON body.
     */
    public static class Error {

        private Enum<?> action;
        private Set<String> codes;
        private String message;

        public Object getAction() {
            return action;
        }

        public void setAction(final Enum<?> action) {
            this.action = action;
        }

        public Set<String> getCodes() {
            return codes;
        }

        public void setCodes(final Set<String> codes) {
            this.codes = codes;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(final String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return String.format("message = %s, codes = %s", getMessage(), getCodes());
        }
    }

    @Override
    public Response handle(final Enum<?> action, RuntimeException exception) {
        final Error error = new Error();
        error.setAction(action);
        error.setMessage(getMessage(exception));
        error.setCodes(getCodes(exception));
        final Response.Status status = getStatus(exception);
        Response response = Response.status(status).entity(error).build();
        // For 4xx responses the stack trace is included only when debug logging is enabled, though
        // the entry is still written at info level.
        if (status.getFamily().equals(Response.Status.Family.CLIENT_ERROR)) {
            if (log.isDebugEnabled()) {
                log.info("{} : {} ", status, error, exception);
            } else {
                log.info("{} : {} ", status, error);
            }
        } else {
            log.error("{} : {} ", status, error, exception);
        }
        return response;
    }

    private Set<String> getCodes(final RuntimeException exception) {
        // Only the cause is checked, so a WpmIllegalStateException thrown with no wrapper gets the
        // INTERNAL_SERVER_ERROR code here even though getStatus maps it to 400.
        if (WpmIllegalStateException.class.isInstance(exception.getCause())) {
            final WpmIllegalStateException wpmIllegalStateException = (WpmIllegalStateException)exception.getCause();
            return wpmIllegalStateException.getErrorCodes();
        }
        if (ExternalProcessException.class.isInstance(exception.getCause())) {
            return Collections.singleton(ErrorCode.EXTERNAL_PROCESS_FAILED.name());
        }
        return Collections.singleton(ErrorCode.INTERNAL_SERVER_ERROR.name());
    }

    private Response.Status getStatus(final RuntimeException exception) {
        // Uses the cause when one exists, otherwise the exception itself, and looks up its exact
        // class. For example, an ExternalProcessException cause that is not in the table gives
        // 500.
        final Throwable e = Optional.ofNullable(exception.getCause()).orElse(exception);
        return statusMap.getOrDefault(e.getClass(), Response.Status.INTERNAL_SERVER_ERROR);
    }

    private String getMessage(final RuntimeException exception) {
        // Prefers a non-blank cause message, then the exception's own message, and finally the
        // exception's simple class name, so the message is never blank.
        if (exception.getCause()!=null && StringUtils.isNotBlank(exception.getCause().getMessage())) {
            return exception.getCause().getMessage();
        }
        if (StringUtils.isNotBlank(exception.getMessage())) {
            return exception.getMessage();
        }
        return exception.getClass().getSimpleName();
    }
}
