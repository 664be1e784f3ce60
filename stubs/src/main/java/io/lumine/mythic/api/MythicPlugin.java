// Stand-in for MythicMobs' plug-in interface (io.lumine.mythic.api.MythicPlugin).
package io.lumine.mythic.api;

import io.lumine.mythic.api.items.ItemManager;

public interface MythicPlugin {
    ItemManager getItemManager();
}
