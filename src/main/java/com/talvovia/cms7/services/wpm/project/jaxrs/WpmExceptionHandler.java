/*
 * Turns a failed action and its runtime exception into an HTTP response.
 */
package com.talvovia.cms7.services.wpm.project.jaxrs;

import javax.ws.rs.core.Response;

@FunctionalInterface
public interface WpmExceptionHandler {

    Response handle(Enum<?> action, RuntimeException exception);
}
