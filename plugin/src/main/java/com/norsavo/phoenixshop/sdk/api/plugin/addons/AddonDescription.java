/*
 * Addon metadata. Addon uses getName both as its own name and as its data-folder name under the
 * plugin's addons directory.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.addons;

import java.util.List;

public interface AddonDescription {
    String getName();
    String getDisplayName();
    String getPlugin();
    String getClassLoaderOf();
    List<String> getDepend();
    List<String> getSoftDepend();
    String getVersion();
    String getDescription();
    List<String> getAuthors();
}
