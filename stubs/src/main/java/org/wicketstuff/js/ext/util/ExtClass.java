// Stand-in for the Ext bridge's annotation: the Ext (JavaScript) class that a server-side observable instantiates.
package org.wicketstuff.js.ext.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExtClass {

    String value();
}
