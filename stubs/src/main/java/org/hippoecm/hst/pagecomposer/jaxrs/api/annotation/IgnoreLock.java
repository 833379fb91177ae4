// Stand-in for the host's REST annotation: the method may run while the channel is locked by another user.
package org.hippoecm.hst.pagecomposer.jaxrs.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IgnoreLock {
}
