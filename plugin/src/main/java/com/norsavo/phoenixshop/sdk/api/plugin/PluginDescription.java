/*
 * Read-only plugin metadata: name, version, description, authors, website, and the hard, soft and
 * load-before dependency name lists.
 */
package com.norsavo.phoenixshop.sdk.api.plugin;

import java.util.List;

public interface PluginDescription {
    String getName();
    List<String> getDepend();
    List<String> getSoftDepend();
    List<String> getLoadBefore();
    String getVersion();
    String getDescription();
    List<String> getAuthors();
    String getWebsite();
}
