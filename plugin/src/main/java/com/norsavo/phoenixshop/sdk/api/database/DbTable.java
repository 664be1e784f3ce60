package com.norsavo.phoenixshop.sdk.api.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines on the given class the table name, and whether its entries are
 * unique.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbTable
{
	/**
	 * @return Name of the table
	 */
	String name();

	/**
	 * @return Whether the values will be unique
	 */
	boolean unique() default true;
}
