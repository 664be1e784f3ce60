/*
 * Runtime-retained field annotation declaring a path string and a list of legacy paths, both empty
 * by default.
 */
package com.norsavo.phoenixshop.sdk.core.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigField {
    String path() default "";
    String[] legacyPaths() default {};
}
