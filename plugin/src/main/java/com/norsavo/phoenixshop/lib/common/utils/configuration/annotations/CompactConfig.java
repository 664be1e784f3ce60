/*
 * Marker annotation for types, with no members; runtime retention lets reflection test for its
 * presence.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CompactConfig {}
