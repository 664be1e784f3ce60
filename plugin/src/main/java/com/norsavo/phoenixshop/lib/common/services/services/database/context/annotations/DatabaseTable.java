/*
 * Tags a type with a required table name and a unique flag that defaults to true, both readable by
 * reflection at run time.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface DatabaseTable {

    String name();
    boolean unique() default true;

}
