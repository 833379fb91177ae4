// Stand-in for the Ext bridge's annotation: a field passed, under its name, to the Ext class's constructor.
package org.wicketstuff.js.ext.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExtProperty {
}
