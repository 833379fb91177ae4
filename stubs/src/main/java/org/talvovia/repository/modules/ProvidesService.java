// Stand-in for the host's module annotation: the services a module registers when it starts.
package org.talvovia.repository.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProvidesService {

    Class<?>[] types();
}
