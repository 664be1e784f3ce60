/*
 * Marks a field as MediumText; it has no members and is kept at run time so reflection can find
 * it.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MediumText { }
