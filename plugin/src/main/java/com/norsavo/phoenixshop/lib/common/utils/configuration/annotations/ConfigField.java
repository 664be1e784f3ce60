package com.norsavo.phoenixshop.lib.common.utils.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the writer can read compact() per field while building yaml paths.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigField {
    
    /**
     * Define the path in the yaml for this field.
     * @return The path in the yaml for this field
     */
    String path() default "";

    /**
     * Define all legacy paths to this field.
     * @return The legacy paths for this field.
     */
    String[] legacyPaths() default {};

    /**
     * Place value as a single object if collection only have one entrance.
     *<br><br>
     * Example:
     *<br><br>
     * path: [this: is, a: collection]
     *<br><br>
     * compaction:
     *<br><br>
     * path:
     * <br>this: is
     * <br>a: collection
     *<br><br>
     * @return Compact the collection to remove path when only have one entrance
     */
    boolean compact() default false;

    /**
     * Discard empty line before removing path using lookback search.
     *<br><br>Example:
     *<br><br>
     * [Control line]
     *<br>
     *<br>       pathLine: "desired value"
     *<br>
     *<br>[End line]
     *<br><br>Result:
     *<br><br>
     * [Control line]
     *<br>
     *<br>[End line]
     * @return True to remove empty lines, False otherwise
     */
    boolean discardEmptyLines() default false;

    /**
     * Always try to resolve this field object even defaults.
     * @return True to always resolve this field, False otherwise
     */
    boolean always() default false;
}
