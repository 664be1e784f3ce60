package com.norsavo.phoenixshop.sdk.api.locales.translatable;

/**
 * Interface for objects that can provide a translation.
 *
 */
public interface TranslationProvider {
    /**
     * Returns the translation associated with this provider.
     */
    Translation getTranslation();
}
