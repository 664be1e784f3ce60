/*
 * Drives a Mannequin-backed fake living entity, adding skin profile, description, main hand,
 * skin-parts, immovable and equipment state on top of the living-entity behaviour. Most setters
 * write straight to the NMS Mannequin and set metadataChanged, while equipment setters set
 * equipmentChanged instead. prepareMetadataPacket snapshots the entity data once and then, for
 * each viewer it is sent to, swaps in that viewer's skin override from viewerProfiles.
 * prepareEquipmentPacket copies all six slots into one packet that is the same for every viewer.
 * Profiles are built as skin-only GameProfiles whose UUID comes from the texture value and whose
 * name is cleaned to the player-name rules.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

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
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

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
 * Mannequin-backed fake living entity.
 *
 * Adds the Mannequin-specific skin profile (including per-viewer skin overrides),
 * skin-parts bitmask, description, immovable flag, main hand and equipment handling.
 */
public class FakeMannequinEntityImpl extends FakeLivingEntityImpl implements FakeMannequinEntity {

    /** A player profile name allows at most 16 characters. */
    private static final int NAME_LIMIT = 16;
    /** Equipment slots sent in the equipment packet, in order. */
    private static final EquipmentSlot[] SLOTS = new EquipmentSlot[]{
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Per-viewer skin overrides (viewer UUID -&gt; skin-only profile). Populated only
     * when a viewer should see a different skin than the configured one.
     */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();

    /** Set by the equipment setters when the equipment needs to be resent. */
    protected boolean equipmentChanged;

    /**
     * Holds the raw string last passed to setDescription, or null after a reset, not the parsed
     * component stored on the NMS entity.
     */
    @Getter
    private String description;

    public FakeMannequinEntityImpl(JavaPlugin plugin, Mannequin nmsEntity) {
        super(plugin, FakeEntityType.MANNEQUIN, nmsEntity);
    }

    @Override
    public Mannequin getNmsEntity() {
        return (Mannequin) nmsEntity;
    }

    @Override
    public FakeMannequinEntity setProfile(String name, String skinValue, String skinSignature) {
        // The name only affects the profile when skinValue is non-empty; otherwise the default
        // profile is used and the name is ignored.
        getNmsEntity().setProfile(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
        // Passing a null name makes profileName fall back to the UUID hex. This does not set
        // metadataChanged, so the override only shows up in metadata packets prepared and sent
        // after this call.
        viewerProfiles.put(viewer, profile(null, skinValue, skinSignature));
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfile(UUID viewer) {
        viewerProfiles.remove(viewer);
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfiles() {
        viewerProfiles.clear();
        return this;
    }

    @Override
    public boolean hasViewerProfile(UUID viewer) {
        return viewerProfiles.containsKey(viewer);
    }

    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
        // Any value other than LEFT, including null, maps to the right arm.
        getNmsEntity().setMainArm(hand == MainHand.LEFT ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        metadataChanged = true;
        return this;
    }

    @Override
    public MainHand getMainHand() {
        return getNmsEntity().getMainArm() == HumanoidArm.LEFT ? MainHand.LEFT : MainHand.RIGHT;
    }

    @Override
    public FakeMannequinEntity setDescription(String description) {
        this.description = description;
        // Null resets the entity to the Mannequin default description rather than clearing it.
        if (description == null) {
            getNmsEntity().setDescription(Mannequin.DEFAULT_DESCRIPTION);
        } else {
            Component component = CraftChatMessage.fromStringOrNull(description);
            // Text that CraftChatMessage cannot turn into a component becomes an empty component,
            // so the NMS description is never set to null.
            getNmsEntity().setDescription(component == null ? Component.empty() : component);
        }
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setDescriptionHidden(boolean hidden) {
        getNmsEntity().setHideDescription(hidden);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isDescriptionHidden() {
        return getNmsEntity().hideDescription;
    }

    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        getNmsEntity().setImmovable(immovable);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        // The cast keeps only the low 8 bits, so a mask of 0x17F is stored as 0x7F.
        getDataWatcher().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) mask);
        metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // The & 0xFF undoes sign extension of the stored byte, so the result is always 0 to 255; a
        // stored byte of -1 is returned as 255.
        return getDataWatcher().get(Avatar.DATA_PLAYER_MODE_CUSTOMISATION) & 0xFF;
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        // The data values and entity id are captured once here, so setters called after this do
        // not change the packets sent by the returned FakePacket.
        List<SynchedEntityData.DataValue<?>> values = snapshot();
        int id = getId();
        // The FakePacket is a lambda that builds a fresh entity-data packet for each player it is
        // sent to, which is what allows the per-viewer skin substitution.
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    /** Defensive copy of the non-default entity-data values. */
    private List<SynchedEntityData.DataValue<?>> snapshot() {
        // A null result from getNonDefaultValues becomes an empty list. Otherwise the values are
        // copied into a new list, decoupling later changes to the returned list from the snapshot.
        List<SynchedEntityData.DataValue<?>> values = getDataWatcher().getNonDefaultValues();
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * Builds the entity-data packet values for a specific viewer: the base list with
     * the Mannequin PROFILE value substituted by the viewer's own skin override when
     * one is set. Without an override the base list is returned untouched.
     */
    private List<SynchedEntityData.DataValue<?>> valuesFor(List<SynchedEntityData.DataValue<?>> base, Player viewer) {
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        // Viewers without an override all get the same shared snapshot list.
        if (own == null) return base;
        EntityDataAccessor<ResolvableProfile> accessor = Accessors.PROFILE;
        // Example: a base list of [a, PROFILE, b] becomes [a, b, override], with the override
        // always appended last. If the base has no PROFILE entry, the override is still appended,
        // which is why the capacity is base.size() + 1.
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(base.size() + 1);
        for (SynchedEntityData.DataValue<?> value : base)
            if (value.id() != accessor.id()) values.add(value);
        values.add(SynchedEntityData.DataValue.create(accessor, own));
        return values;
    }

    /**
     * Builds a resolved skin-only profile. A null or empty texture value falls back to
     * the default profile. The UUID is derived deterministically from the texture value.
     */
    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        // A null or empty texture returns the shared default profile and ignores both the name and
        // the signature.
        if (skinValue == null || skinValue.isEmpty()) return Mannequin.DEFAULT_PROFILE;
        // nameUUIDFromBytes gives a name-based UUID, so the same texture string always yields the
        // same UUID.
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        // An empty signature is treated as no signature.
        textures.put("textures", new Property("textures", skinValue,
                (skinSignature == null || skinSignature.isEmpty()) ? null : skinSignature));
        // createResolved wraps a profile that is already complete, built here from the UUID, the
        // cleaned name and the single textures property.
        return ResolvableProfile.createResolved(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    /**
     * Derives a valid player name from the given name, stripped to the allowed
     * character set and 16-char limit. Falls back to a hex form of the UUID when the
     * name is missing or has no usable characters.
     */
    private static String profileName(String name, UUID uuid) {
        // Every character outside A to Z, a to z, 0 to 9 and underscore is removed, so "Shop
        // Keeper!" becomes "ShopKeeper".
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        // A UUID string without dashes is 32 hex characters; the first 16 of them are taken, which
        // keeps the fallback name within NAME_LIMIT.
        if (cleaned.isEmpty()) return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        // A cleaned name of 20 characters is cut to its first 16.
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    // ==================== Equipment ====================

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
        // asBukkitCopy returns a copy, so editing the returned stack does not change the
        // mannequin's equipment.
        return CraftItemStack.asBukkitCopy(getNmsEntity().getItemBySlot(slot));
    }

    private FakeLivingEntity equip(EquipmentSlot slot, ItemStack item) {
        // Stores an NMS copy of the stack and sets equipmentChanged rather than metadataChanged,
        // because equipment goes out in its own packet.
        getNmsEntity().setItemSlot(slot, CraftItemStack.asNMSCopy(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // All six SLOTS are always included, empty ones too, so each packet describes the
        // mannequin's whole equipment.
        List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EquipmentSlot slot : SLOTS)
            items.add(new Pair<>(slot, getNmsEntity().getItemBySlot(slot).copy()));
        int id = getId();
        // Unlike the metadata packet, this one has no per-viewer variation; every viewer receives
        // the same item list.
        return new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEquipmentPacket(id, items);
            }
        };
    }

    @Override
    public boolean hasEquipmentChanged() {
        // prepareEquipmentPacket does not clear this flag; within this class it is reset only
        // through setEquipmentChanged.
        return equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        equipmentChanged = value;
    }

    /**
     * Borrows the protected {@code DATA_PROFILE} accessor of {@link Mannequin} so the
     * per-viewer packet can substitute the profile value.
     */
    private static final class Accessors extends Mannequin {
        /**
         * valuesFor compares this accessor's id against each data value to find the profile entry
         * it replaces.
         */
        private static final EntityDataAccessor<ResolvableProfile> PROFILE = DATA_PROFILE;

        private Accessors(Level level) {
            super(level);
        }
    }
}
