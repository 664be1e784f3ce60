package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation is used to mark an object as adaptable,
 * You can specify the adapter to use for this object.
 *
 * @see ConfigAdapter
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Adaptable {

    /**
     * The adapter class must have a no-argument constructor, since AdaptersFactory creates a new
     * instance of it reflectively on every lookup.
     */
    Class<? extends ConfigAdapter> adapter();

}
