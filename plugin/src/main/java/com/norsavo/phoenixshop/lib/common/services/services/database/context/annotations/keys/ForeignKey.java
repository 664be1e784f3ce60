/*
 * Tags a field with a model class and a field name in that model, both required and readable by
 * reflection at run time.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.keys;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ForeignKey {

    Class<?> modelClass();
    String modelField();

}
