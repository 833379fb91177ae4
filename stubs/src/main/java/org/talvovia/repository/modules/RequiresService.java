// Stand-in for the host's module annotation: the services that must be registered before a module starts.
package org.talvovia.repository.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresService {

    Class<?>[] types();
}
