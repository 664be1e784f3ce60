/*
 * Marks a field as PrimaryKey; it has no members, applies to fields only and is kept at run time
 * for reflection.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.keys;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface PrimaryKey { }
