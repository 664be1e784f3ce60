package com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so field settings can be read by reflection; the defaults leave each setting
 * off.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseField {

    // Overwrite column type
    Class<?> type() default Object.class;

    // Set not nullable
    boolean nullable() default true;

    // Should field be unique?
    boolean unique() default false;

    // Auto increment?
    boolean autoIncrement() default false;

    // Size of column
    int size() default -1;

}
