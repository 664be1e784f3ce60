/*
 * Drives a mannequin entity object that looks like a player: its profile and skin, main arm,
 * description, skin-part mask and six equipment slots. Metadata is sent with a per-viewer twist: a
 * viewer with an entry in viewerProfiles gets their own profile in place of the shared one,
 * swapped into a snapshot of the non-default data values as the packet is sent to them. Equipment
 * is tracked apart from metadata, with its own equipmentChanged flag and a packet listing all six
 * slots. Profiles are built from a skin texture value and an optional signature.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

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
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.craftbukkit.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeMannequinEntityImpl extends FakeLivingEntityImpl implements FakeMannequinEntity {

    /**
     * Longest profile name that profileName keeps; longer cleaned names are cut to this length.
     */
    private static final int NAME_LIMIT = 16;
    /**
     * Order of slots in the equipment packet; it covers every slot that the getters and setters
     * below reach.
     */
    private static final net.minecraft.world.entity.EquipmentSlot[] SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.entity.EquipmentSlot.OFFHAND,
            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET};

    // Mojang's profile accessor is protected (subclass-only); reach it via a tiny accessor subclass.
    private static final class Accessors extends Mannequin {
        /**
         * Static copy of the protected profile data key, used by valuesFor to find and replace the
         * profile entry by its id.
         */
        private static final net.minecraft.network.syncher.EntityDataAccessor<ResolvableProfile> PROFILE =
                Mannequin.DATA_PROFILE;

        private Accessors(Level level) {
            super(level);
        }
    }

    // Per-viewer skin overrides: a viewer listed here receives the mannequin with their own
    // profile instead of the shared one.
    private final java.util.Map<java.util.UUID, ResolvableProfile> viewerProfiles =
            new java.util.concurrent.ConcurrentHashMap<>();

    @Getter
    private String description;

    // Equipment changes are sent by their own packet, so they need their own dirty flag.
    protected boolean equipmentChanged;

    public FakeMannequinEntityImpl(JavaPlugin plugin, Mannequin nmsEntity) {
        super(plugin, FakeEntityType.MANNEQUIN, nmsEntity);
    }

    @Override
    public Mannequin getNmsEntity() {
        return (Mannequin) nmsEntity;
    }

    @Override
    public FakeMannequinEntity setProfile(String name, String skinValue, String skinSignature) {
        // A null or empty skin value stores the default profile, whatever name is passed.
        this.getNmsEntity().setProfile(profile(name, skinValue, skinSignature));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(java.util.UUID viewer, String skinValue, String skinSignature) {
        // No name is given; the profile name is derived from the skin.
        this.viewerProfiles.put(viewer, profile(null, skinValue, skinSignature));
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfile(java.util.UUID viewer) {
        this.viewerProfiles.remove(viewer);
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfiles() {
        this.viewerProfiles.clear();
        return this;
    }

    @Override
    public boolean hasViewerProfile(java.util.UUID viewer) {
        return this.viewerProfiles.containsKey(viewer);
    }

    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
        // Any value other than LEFT, null included, gives a right main arm.
        this.getNmsEntity().setMainArm(hand == MainHand.LEFT ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public MainHand getMainHand() {
        return this.getNmsEntity().getMainArm() == HumanoidArm.LEFT ? MainHand.LEFT : MainHand.RIGHT;
    }

    @Override
    public FakeMannequinEntity setDescription(String description) {
        this.description = description;
        // null resets to the mannequin's default description; the raw string is kept in the
        // description field either way for the getter.
        if (description == null) {
            this.getNmsEntity().setDescription(Mannequin.DEFAULT_DESCRIPTION);
        } else {
            Component component = CraftChatMessage.fromStringOrNull(description);
            // Text that parses to nothing becomes an empty component rather than the default, so
            // it differs from passing null.
            this.getNmsEntity().setDescription(component == null ? Component.empty() : component);
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setDescriptionHidden(boolean hidden) {
        this.getNmsEntity().setHideDescription(hidden);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isDescriptionHidden() {
        return this.getNmsEntity().hideDescription;
    }

    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        this.getNmsEntity().setImmovable(immovable);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        // Only the low 8 bits survive the byte cast, so a mask of 0x17F is stored as 0x7F.
        this.getDataWatcher().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) mask);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // Masking with 0xFF turns the signed byte back into 0 to 255, so a stored (byte) 0xFF
        // reads as 255 rather than -1.
        return this.getDataWatcher().get(Avatar.DATA_PLAYER_MODE_CUSTOMISATION) & 0xFF;
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        // The values and id are captured now, so later changes to the entity don't alter this
        // packet; the per-viewer profile swap happens afterwards, once for each player the packet
        // is sent to.
        List<SynchedEntityData.DataValue<?>> values = this.snapshot();
        int id = this.getId();
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id, FakeMannequinEntityImpl.this.valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    private List<SynchedEntityData.DataValue<?>> snapshot() {
        List<SynchedEntityData.DataValue<?>> values = this.getDataWatcher().getNonDefaultValues();
        // Copies into a fresh list and gives an empty list when there are no non-default values,
        // so valuesFor never receives null.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    // Substitutes the viewer's own profile for this one recipient when they have a skin override;
    // everyone else gets the base list.
    private List<SynchedEntityData.DataValue<?>> valuesFor(List<SynchedEntityData.DataValue<?>> base, Player viewer) {
        ResolvableProfile own = this.viewerProfiles.get(viewer.getUniqueId());
        // Viewers without an override get the shared list itself, unchanged.
        if (own == null) {
            return base;
        }
        net.minecraft.network.syncher.EntityDataAccessor<ResolvableProfile> accessor = Accessors.PROFILE;
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(base.size() + 1);
        for (SynchedEntityData.DataValue<?> value : base) {
            // Drops any existing profile entry by accessor id and appends the override at the end,
            // so the list holds exactly one profile value even when the base had none.
            if (value.id() != accessor.id()) {
                values.add(value);
            }
        }
        @SuppressWarnings("unchecked")
        SynchedEntityData.DataValue<ResolvableProfile> profileValue =
                SynchedEntityData.DataValue.create(accessor, own);
        values.add(profileValue);
        return values;
    }

    // Builds a resolved profile carrying the given skin texture, or the default profile when no skin is given.
    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty()) {
            return Mannequin.DEFAULT_PROFILE;
        }
        // The UUID is name-based on the skin value's UTF-8 bytes, so the same skin always yields
        // the same UUID and, without a usable name, the same profile name.
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        textures.put("textures", new Property("textures", skinValue,
                (skinSignature == null || skinSignature.isEmpty()) ? null : skinSignature));
        return ResolvableProfile.createResolved(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    private static String profileName(String name, UUID uuid) {
        // Strips every character outside A-Z, a-z, 0-9 and underscore, so "Shop Keeper!" becomes
        // "ShopKeeper". If nothing is left, as with a null name, the first 16 hex digits of the
        // dashless UUID are used instead.
        String cleanName = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleanName.isEmpty()) {
            return uuid.toString().replace("-", "").substring(0, 16);
        }
        // Cleaned names over NAME_LIMIT are cut, so a 20-character name keeps its first 16
        // characters.
        return cleanName.length() > NAME_LIMIT ? cleanName.substring(0, NAME_LIMIT) : cleanName;
    }

    @Override
    public ItemStack getItemInHand() {
        return item(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return item(net.minecraft.world.entity.EquipmentSlot.OFFHAND);
    }

    @Override
    public ItemStack getHelmet() {
        return item(net.minecraft.world.entity.EquipmentSlot.HEAD);
    }

    @Override
    public ItemStack getChestplate() {
        return item(net.minecraft.world.entity.EquipmentSlot.CHEST);
    }

    @Override
    public ItemStack getLeggings() {
        return item(net.minecraft.world.entity.EquipmentSlot.LEGS);
    }

    @Override
    public ItemStack getBoots() {
        return item(net.minecraft.world.entity.EquipmentSlot.FEET);
    }

    @Override
    public FakeLivingEntity setItemInHand(ItemStack item) {
        return this.equip(net.minecraft.world.entity.EquipmentSlot.MAINHAND, item);
    }

    @Override
    public FakeLivingEntity setItemInOffHand(ItemStack item) {
        return this.equip(net.minecraft.world.entity.EquipmentSlot.OFFHAND, item);
    }

    @Override
    public FakeLivingEntity setHelmet(ItemStack item) {
        return this.equip(net.minecraft.world.entity.EquipmentSlot.HEAD, item);
    }

    @Override
    public FakeLivingEntity setChestplate(ItemStack item) {
        return this.equip(net.minecraft.world.entity.EquipmentSlot.CHEST, item);
    }

    @Override
    public FakeLivingEntity setLeggings(ItemStack item) {
        return this.equip(net.minecraft.world.entity.EquipmentSlot.LEGS, item);
    }

    @Override
    public FakeLivingEntity setBoots(ItemStack item) {
        return this.equip(net.minecraft.world.entity.EquipmentSlot.FEET, item);
    }

    private ItemStack item(net.minecraft.world.entity.EquipmentSlot slot) {
        // Returns a Bukkit copy, so editing the result doesn't change what the mannequin holds.
        return CraftItemStack.asBukkitCopy(this.getNmsEntity().getItemBySlot(slot));
    }

    private FakeLivingEntity equip(net.minecraft.world.entity.EquipmentSlot slot, ItemStack item) {
        // The stack is copied into the slot, and only equipmentChanged is set, because equipment
        // goes out in its own packet rather than with metadata.
        this.getNmsEntity().setItemSlot(slot, CraftItemStack.asNMSCopy(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (net.minecraft.world.entity.EquipmentSlot slot : SLOTS) {
            // Every slot is sent, empty ones included, so a cleared slot clears on the client too;
            // each stack is copied so later changes don't alter the prepared packet.
            items.add(new Pair<>(slot, this.getNmsEntity().getItemBySlot(slot).copy()));
        }
        int id = this.getId();
        // Unlike metadata, the equipment packet is the same for every viewer.
        return new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEquipmentPacket(id, items);
            }
        };
    }

    @Override
    public boolean hasEquipmentChanged() {
        return this.equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        this.equipmentChanged = value;
    }
}
