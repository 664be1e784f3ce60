package com.norsavo.phoenixshop.lib.common.utils.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type written as one joined string; separator() splits or joins its field values.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Serializable {
    
    /**
     * Get the separator used to split the content.
     * @return The separator used to split the content
     */
    String separator() default ";";
}
