package com.talvovia.cms7.targeting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for {@link Configurable} methods. The method should take one argument of a {@link Configuration} class
 * The optional {@code propertyName} attribute can be used to listen for a specific property change only. In case
 * no {@code propertyName} is set, the method will be called for *any* configuration change!
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Configure {

    /**
     * An empty string means the method is called on every configuration change, not just one
     * property.
     */
    String propertyName() default "";

}
