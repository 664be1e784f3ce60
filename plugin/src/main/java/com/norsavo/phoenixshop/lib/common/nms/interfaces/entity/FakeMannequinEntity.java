/*
 * Equipable fake entity with a profile given as name, value and signature strings, plus per-viewer
 * profiles keyed by UUID that can be set, tested and cleared one at a time or all together. It
 * also exposes main hand, description text and whether it is hidden, an immovable flag and
 * skin-part bits as an int.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.MainHand;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface FakeMannequinEntity extends FakeEquipableEntity{
    FakeMannequinEntity setProfile(String name, String value, String signature);

    FakeMannequinEntity setViewerProfile(UUID viewerId, String value, String signature);

    FakeMannequinEntity clearViewerProfile(UUID viewerId);

    FakeMannequinEntity clearViewerProfiles();

    boolean hasViewerProfile(UUID viewerId);

    FakeMannequinEntity setMainHand(MainHand hand);

    MainHand getMainHand();

    FakeMannequinEntity setDescription(String description);

    String getDescription();
    FakeMannequinEntity setDescriptionHidden(boolean hidden);
    boolean isDescriptionHidden();

    FakeMannequinEntity setImmovable(boolean immovable);

    FakeMannequinEntity setSkinParts(int skinParts);
    int getSkinParts();

    /**
     * The Player overloads only forward the player's UUID to the UUID-based methods.
     */
    default FakeMannequinEntity setViewerProfile(Player player, String value, String signature) {
        return setViewerProfile(player.getUniqueId(), value, signature);
    }

    default FakeMannequinEntity clearViewerProfile(Player player) {
        return clearViewerProfile(player.getUniqueId());
    }

    default boolean hasViewerProfile(Player player) {
        return hasViewerProfile(player.getUniqueId());
    }
}
