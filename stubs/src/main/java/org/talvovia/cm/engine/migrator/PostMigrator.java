// Stand-in for the host's annotation of a migrator that runs after the configuration is applied.
package org.talvovia.cm.engine.migrator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PostMigrator {
}
