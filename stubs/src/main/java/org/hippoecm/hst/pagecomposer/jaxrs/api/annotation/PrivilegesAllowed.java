// Stand-in for the host's REST annotation: the privileges a user needs on a repository path to call a resource method.
package org.hippoecm.hst.pagecomposer.jaxrs.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface PrivilegesAllowed {

    String[] value();

    /**
     * The path the privileges are checked on; empty means the path of the request's configuration node.
     */
    String absPath() default "";
}
