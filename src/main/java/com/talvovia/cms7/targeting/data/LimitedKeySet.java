package com.talvovia.cms7.targeting.data;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation placed on maps (or fields of type Map<>) in log data classes. This annotation indicates that the keys used in
 * the respective map are from a limited key set, and hence good candidates for interning.
 * <P>
 * Because the annotation is used to indicate that the optimization may be applied, ambiguities may arise. Applying the
 * optimization to log data of Maps that does not indeed use a limited number of keys is wrong, as maxing out the number
 * of symbols in String.intern() may cause garbage collection issues.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface LimitedKeySet {
    // Optional label for the key set; empty by default.
    String value() default "";
}
