package com.norsavo.phoenixshop.lib.common.utils.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to load a field before another field.
 *<br><br>
 * This annotation is used to specify that a field should be loaded before another field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LoadFirst {}
