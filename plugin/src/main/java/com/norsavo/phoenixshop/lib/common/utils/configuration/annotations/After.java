/*
 * Field-only annotation kept at run time so reflection can read it.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface After {
    /**
     * Required: no default is given.
     */
    String value();
}
