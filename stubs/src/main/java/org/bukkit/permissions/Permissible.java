// Stand-in for the Bukkit API (org.bukkit.permissions.Permissible): only the members PhoenixShop calls.
package org.bukkit.permissions;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {

    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);

    void removeAttachment(PermissionAttachment attachment);

    void recalculatePermissions();

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
