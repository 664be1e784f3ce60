package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeLivingEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeMannequinEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.MainHand;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Generated;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.craftbukkit.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * v26_R2 mannequin wrapper.
 *
 * <p>Per-viewer profile: the per-viewer override swaps the profile data value inside the packet
 * sent to that viewer, leaving the shared entity data untouched.
 */
public class FakeMannequinEntityImpl extends FakeLivingEntityImpl implements FakeMannequinEntity {

    /** Maximum GameProfile name length. */
    private static final int NAME_LIMIT = 16;

    /** Equipment slots sent in the equipment packet. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Per-viewer resolved profile overrides, keyed by viewer UUID. */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();

    /**
     * Set by the equip API, which writes the mannequin's slots directly and never marks the
     * entity-data watcher dirty; used to decide when the equipment packet has to be sent.
     */
    protected boolean equipmentChanged;

    /** Last description applied; null meaning the vanilla default. */
    private String description;

    public FakeMannequinEntityImpl(JavaPlugin plugin, Mannequin nmsEntity) {
        super(plugin, FakeEntityType.MANNEQUIN, nmsEntity);
    }

    /** The wrapped entity is always a {@link Mannequin}. */
    @Override
    public Mannequin getNmsEntity() {
        return (Mannequin) nmsEntity;
    }

    /**
     * Apply a custom skin profile to the broadcast entity data.
     *
     * @param name the profile name
     * @param skinValue base64 of the Mojang texture property
     * @param skinSignature signature of the texture property (optional)
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity setProfile(String name, String skinValue, String skinSignature) {
        getNmsEntity().setProfile(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    /**
     * Override the skin from one viewer's perspective.
     *
     * @param viewer the player whose renders swap
     * @param skinValue base64 of the Mojang texture property
     * @param skinSignature signature of the texture property (optional)
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
        viewerProfiles.put(viewer, profile(null, skinValue, skinSignature));
        return this;
    }

    /**
     * Revert one viewer to the base profile.
     *
     * @param viewer the player to restore
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity clearViewerProfile(UUID viewer) {
        viewerProfiles.remove(viewer);
        return this;
    }

    /**
     * Revert every viewer override.
     *
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity clearViewerProfiles() {
        viewerProfiles.clear();
        return this;
    }

    /**
     * Whether the viewer has a profile override.
     *
     * @param viewer the player to check
     * @return true if overridden
     */
    @Override
    public boolean hasViewerProfile(UUID viewer) {
        return viewerProfiles.containsKey(viewer);
    }

    /**
     * Set the shown main hand, mapping the user-facing {@link MainHand} to {@link HumanoidArm}.
     *
     * @param hand the hand to show
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
        getNmsEntity().setMainArm(hand == MainHand.LEFT ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        metadataChanged = true;
        return this;
    }

    /**
     * The shown main hand, mapped back from {@link HumanoidArm} to the user-facing {@link MainHand}.
     *
     * @return the shown main hand
     */
    @Override
    public MainHand getMainHand() {
        return getNmsEntity().getMainArm() == HumanoidArm.LEFT ? MainHand.LEFT : MainHand.RIGHT;
    }

    /**
     * Set (or clear) the client-side description.
     *
     * @param description the description, or null to restore the vanilla default
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity setDescription(String description) {
        this.description = description;
        if (description == null) {
            getNmsEntity().setDescription(Mannequin.DEFAULT_DESCRIPTION);
        } else {
            Component component = CraftChatMessage.fromStringOrNull(description);
            getNmsEntity().setDescription(component == null ? Component.empty() : component);
        }
        metadataChanged = true;
        return this;
    }

    /**
     * Hide or show the description overlay.
     *
     * @param hidden true to hide
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity setDescriptionHidden(boolean hidden) {
        getNmsEntity().setHideDescription(hidden);
        metadataChanged = true;
        return this;
    }

    /**
     * Whether the description overlay is hidden.
     *
     * @return true if hidden
     */
    @Override
    public boolean isDescriptionHidden() {
        return getNmsEntity().hideDescription;
    }

    /**
     * Set whether the mannequin is immovable.
     *
     * @param immovable true to make it immovable
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        getNmsEntity().setImmovable(immovable);
        metadataChanged = true;
        return this;
    }

    /**
     * Set the visible skin-part bitmask, stored as a byte in the entity data.
     *
     * @param mask the skin-part bitmask
     * @return this mannequin
     */
    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        getDataWatcher().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) mask);
        metadataChanged = true;
        return this;
    }

    /**
     * The visible skin-part bitmask, read as an unsigned byte.
     *
     * @return the skin-part bitmask
     */
    @Override
    public int getSkinParts() {
        return getDataWatcher().get(Avatar.DATA_PLAYER_MODE_CUSTOMISATION) & 0xFF;
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        List<SynchedEntityData.DataValue<?>> values = snapshot();
        int id = getId();
        return player -> new WrappedPacket() {
            @Override public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        // Only the dirty values are sent; the per-viewer profile swap is applied only when the
        // profile itself is among them.
        if (!getDataWatcher().isDirty()) return null;
        List<SynchedEntityData.DataValue<?>> dirty = getDataWatcher().packDirty();
        if (dirty == null || dirty.isEmpty()) return null;
        int id = getId();
        boolean profileChanged = containsProfile(dirty);
        return player -> new WrappedPacket() {
            @Override public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id, profileChanged ? valuesFor(dirty, player) : dirty);
            }
        }.sendPacket(player);
    }

    /** True when the list carries a {@code DATA_PROFILE} value. */
    private static boolean containsProfile(List<SynchedEntityData.DataValue<?>> values) {
        int profileId = Accessors.PROFILE.id();
        for (SynchedEntityData.DataValue<?> value : values) {
            if (value.id() == profileId) {
                return true;
            }
        }
        return false;
    }

    /** A null-safe copy of the watcher's non-default values. */
    private List<SynchedEntityData.DataValue<?>> snapshot() {
        List<SynchedEntityData.DataValue<?>> values = getDataWatcher().getNonDefaultValues();
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /** Returns {@code base} unchanged, or a copy with {@code viewer}'s profile override applied. */
    private List<SynchedEntityData.DataValue<?>> valuesFor(List<SynchedEntityData.DataValue<?>> base, Player viewer) {
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        if (own == null) {
            return base;
        }
        EntityDataAccessor<ResolvableProfile> accessor = Accessors.PROFILE;
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(base.size() + 1);
        for (SynchedEntityData.DataValue<?> value : base) {
            if (value.id() != accessor.id()) {
                values.add(value);
            }
        }
        values.add(SynchedEntityData.DataValue.create(accessor, own));
        return values;
    }

    /** Builds a resolved profile: the given skin, or the vanilla default when skin data is absent. */
    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty()) {
            return Mannequin.DEFAULT_PROFILE;
        }
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        textures.put("textures", new Property("textures", skinValue,
                skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));
        return ResolvableProfile.createResolved(
                new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    /**
     * Sanitizes the profile name: strips disallowed characters and caps the result to 16
     * characters. Falls back to a UUID-derived name when nothing valid remains.
     */
    private static String profileName(String name, UUID uuid) {
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) {
            return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        }
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    // -------------------------------------------------------------------------------------------
    // Equipment, backed by the mannequin's own slots.
    // -------------------------------------------------------------------------------------------

    @Override
    public ItemStack getItemInHand() {
        return item(EquipmentSlot.MAINHAND);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return item(EquipmentSlot.OFFHAND);
    }

    @Override
    public ItemStack getHelmet() {
        return item(EquipmentSlot.HEAD);
    }

    @Override
    public ItemStack getChestplate() {
        return item(EquipmentSlot.CHEST);
    }

    @Override
    public ItemStack getLeggings() {
        return item(EquipmentSlot.LEGS);
    }

    @Override
    public ItemStack getBoots() {
        return item(EquipmentSlot.FEET);
    }

    @Override
    public FakeLivingEntity setItemInHand(ItemStack item) {
        return equip(EquipmentSlot.MAINHAND, item);
    }

    @Override
    public FakeLivingEntity setItemInOffHand(ItemStack item) {
        return equip(EquipmentSlot.OFFHAND, item);
    }

    @Override
    public FakeLivingEntity setHelmet(ItemStack item) {
        return equip(EquipmentSlot.HEAD, item);
    }

    @Override
    public FakeLivingEntity setChestplate(ItemStack item) {
        return equip(EquipmentSlot.CHEST, item);
    }

    @Override
    public FakeLivingEntity setLeggings(ItemStack item) {
        return equip(EquipmentSlot.LEGS, item);
    }

    @Override
    public FakeLivingEntity setBoots(ItemStack item) {
        return equip(EquipmentSlot.FEET, item);
    }

    private ItemStack item(EquipmentSlot slot) {
        return CraftItemStack.asBukkitCopy(getNmsEntity().getItemBySlot(slot));
    }

    private FakeLivingEntity equip(EquipmentSlot slot, ItemStack item) {
        getNmsEntity().setItemSlot(slot, CraftItemStack.asNMSCopy(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Snapshot copies of the slots now, so the packet built later does not read the live stacks.
        List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> snapshot = new ArrayList<>();
        for (EquipmentSlot slot : SLOTS) {
            snapshot.add(new Pair<>(slot, getNmsEntity().getItemBySlot(slot).copy()));
        }
        int id = getId();
        return new WrappedPacket() {
            @Override public Packet<?> getPacket() {
                return new ClientboundSetEquipmentPacket(id, snapshot);
            }
        };
    }

    @Override
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        this.equipmentChanged = value;
    }

    @Override
    @Generated
    public String getDescription() {
        return description;
    }

    /**
     * Subclass used only to reach the {@code Mannequin} profile data accessor.
     */
    private static final class Accessors extends Mannequin {

        private static final EntityDataAccessor<ResolvableProfile> PROFILE = Mannequin.DATA_PROFILE;

        private Accessors(Level level) {
            super(level);
        }
    }
}
