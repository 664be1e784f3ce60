/*
 * Wraps a server-side Mannequin as a fake living entity that exists only through packets sent to
 * chosen players. Setters write into the wrapped entity's synced data or equipment slots and raise
 * the metadataChanged or equipmentChanged flag, and the prepare methods read that state later to
 * build packets. Per-viewer skin profiles are kept in a concurrent map. At send time they replace
 * the profile entry in the metadata list, so one mannequin can show a different skin to each
 * player. Equipment is stored on the wrapped entity and sent as one packet covering all six slots.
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

public class FakeMannequinEntityImpl extends FakeLivingEntityImpl implements FakeMannequinEntity {

    /**
     * Upper bound for generated profile names. The UUID fallback also takes exactly this many of
     * the 32 hex digits.
     */
    private static final int NAME_LIMIT = 16;

    /**
     * Slots included, in this order, in every equipment packet. A slot missing from this array is
     * never sent, even if it was set.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    /** Viewer UUID -> profile override shown to that viewer. */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();
    @Getter
    private String description;
    /**
     * Set by every equip call, even when the same item is stored again. Only setEquipmentChanged
     * clears it.
     */
    protected boolean equipmentChanged;

    public FakeMannequinEntityImpl(JavaPlugin plugin, Mannequin nmsEntity) {
        super(plugin, FakeEntityType.MANNEQUIN, nmsEntity);
    }

    @Override
    public Mannequin getNmsEntity() {
        return (Mannequin) this.nmsEntity;
    }

    // ---- profile / skin ----

    @Override
    public FakeMannequinEntity setProfile(String name, String skinValue, String skinSignature) {
        // Passing a null or empty skin value resets the mannequin to Mannequin.DEFAULT_PROFILE,
        // and the given name is then ignored.
        getNmsEntity().setProfile(profile(name, skinValue, skinSignature));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
        // Built with a null name, so the profile name falls back to UUID hex digits. Entity data
        // is not touched and metadataChanged is not set. The override appears in the next full
        // metadata packet for this viewer, and in a dirty packet only when the profile entry
        // itself is dirty.
        this.viewerProfiles.put(viewer, profile(null, skinValue, skinSignature));
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfile(UUID viewer) {
        this.viewerProfiles.remove(viewer);
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfiles() {
        this.viewerProfiles.clear();
        return this;
    }

    @Override
    public boolean hasViewerProfile(UUID viewer) {
        return this.viewerProfiles.containsKey(viewer);
    }

    // ---- arm / description ----

    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
        // Any value other than LEFT, including null, selects the right arm.
        getNmsEntity().setMainArm(hand == MainHand.LEFT ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public MainHand getMainHand() {
        return getNmsEntity().getMainArm() == HumanoidArm.LEFT ? MainHand.LEFT : MainHand.RIGHT;
    }

    @Override
    public FakeMannequinEntity setDescription(String description) {
        // The raw string is kept for the getter. Null restores the default description. Text that
        // CraftChatMessage cannot turn into a component is shown as an empty component instead.
        this.description = description;
        if (description == null) {
            getNmsEntity().setDescription(Mannequin.DEFAULT_DESCRIPTION);
        } else {
            Component component = CraftChatMessage.fromStringOrNull(description);
            getNmsEntity().setDescription(component == null ? Component.empty() : component);
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setDescriptionHidden(boolean hidden) {
        getNmsEntity().setHideDescription(hidden);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isDescriptionHidden() {
        return getNmsEntity().hideDescription;
    }

    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        getNmsEntity().setImmovable(immovable);
        this.metadataChanged = true;
        return this;
    }

    // ---- skin layers ----

    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        // The cast keeps only the low 8 bits of the mask. For example, 0x1FF is stored as the byte
        // -1.
        getDataWatcher().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) mask);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // Masking with 0xFF undoes sign extension, so a stored byte of -1 reads back as 255, not
        // -1.
        return getDataWatcher().get(Avatar.DATA_PLAYER_MODE_CUSTOMISATION) & 0xFF;
    }

    // ---- packets ----

    @Override
    public FakePacket prepareMetadataPacket() {
        // The data is captured now, so later setter calls do not reach this packet. Each send
        // still builds its own list through valuesFor.
        List<SynchedEntityData.DataValue<?>> values = snapshot();
        int id = getId();
        // The returned FakePacket sends immediately for whichever player it receives, and it
        // applies that player's profile override on each call.
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        // Returns null when nothing is dirty or nothing is packed, so callers must handle a null
        // packet.
        if (!getDataWatcher().isDirty()) return null;
        List<SynchedEntityData.DataValue<?>> dirty = getDataWatcher().packDirty();
        if (dirty == null || dirty.isEmpty()) return null;

        int id = getId();
        // Per-viewer overrides are applied at send time; only rebuild the payload if the profile
        // itself is part of this dirty batch (otherwise reuse the detected list untouched).
        boolean profileChanged = containsProfile(dirty);
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id,
                        profileChanged ? valuesFor(dirty, player) : dirty);
            }
        }.sendPacket(player);
    }

    /**
     * Linear scan that compares raw data ids with the profile accessor's id.
     */
    private static boolean containsProfile(List<SynchedEntityData.DataValue<?>> values) {
        int profileId = Accessors.PROFILE.id();
        for (SynchedEntityData.DataValue<?> value : values) {
            if (value.id() == profileId) return true;
        }
        return false;
    }

    /**
     * Copies the values into a new mutable list, and a null result becomes an empty list. For a
     * list that is not empty, valuesFor with no override returns this list itself.
     */
    private List<SynchedEntityData.DataValue<?>> snapshot() {
        List<SynchedEntityData.DataValue<?>> values = getDataWatcher().getNonDefaultValues();
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /** Returns {@code base}, or a copy with the profile entry swapped for {@code viewer}'s override. */
    private List<SynchedEntityData.DataValue<?>> valuesFor(List<SynchedEntityData.DataValue<?>> base, Player viewer) {
        // Without an override the base list is returned as the same instance, not a copy.
        ResolvableProfile own = this.viewerProfiles.get(viewer.getUniqueId());
        if (own == null) return base;

        EntityDataAccessor<ResolvableProfile> accessor = Accessors.PROFILE;
        // Capacity is size + 1 because at most one entry is added. Any existing profile entry is
        // dropped and the override is appended, so it is sent even when base had no profile entry.
        // For example, [a, profile, b] becomes [a, b, override].
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(base.size() + 1);
        for (SynchedEntityData.DataValue<?> value : base) {
            if (value.id() != accessor.id()) values.add(value);
        }
        values.add(SynchedEntityData.DataValue.create(accessor, own));
        return values;
    }

    // ---- profile construction ----

    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        // The shared default profile is returned and the name is ignored.
        if (skinValue == null || skinValue.isEmpty()) return Mannequin.DEFAULT_PROFILE;

        // Name-based UUID derived from the skin bytes, so the same skin value always gives the
        // same profile UUID and the same fallback name.
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        // An empty signature is stored as null, which makes the texture property unsigned.
        textures.put("textures", new Property("textures", skinValue,
                skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));

        return ResolvableProfile.createResolved(
                new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    private static String profileName(String name, UUID uuid) {
        // Keeps only ASCII letters, digits and underscores, so "Shop Keeper!" becomes
        // "ShopKeeper". An empty result, including a null name, uses the first 16 hex digits of
        // the UUID without dashes. Longer names are cut to 16 characters, so an 18-letter name
        // loses its last two.
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    // ---- equipment (backed by the NMS entity) ----

    @Override
    public ItemStack getItemInHand() { return item(EquipmentSlot.MAINHAND); }

    @Override
    public ItemStack getItemInOffHand() { return item(EquipmentSlot.OFFHAND); }

    @Override
    public ItemStack getHelmet() { return item(EquipmentSlot.HEAD); }

    @Override
    public ItemStack getChestplate() { return item(EquipmentSlot.CHEST); }

    @Override
    public ItemStack getLeggings() { return item(EquipmentSlot.LEGS); }

    @Override
    public ItemStack getBoots() { return item(EquipmentSlot.FEET); }

    @Override
    public FakeLivingEntity setItemInHand(ItemStack item) { return equip(EquipmentSlot.MAINHAND, item); }

    @Override
    public FakeLivingEntity setItemInOffHand(ItemStack item) { return equip(EquipmentSlot.OFFHAND, item); }

    @Override
    public FakeLivingEntity setHelmet(ItemStack item) { return equip(EquipmentSlot.HEAD, item); }

    @Override
    public FakeLivingEntity setChestplate(ItemStack item) { return equip(EquipmentSlot.CHEST, item); }

    @Override
    public FakeLivingEntity setLeggings(ItemStack item) { return equip(EquipmentSlot.LEGS, item); }

    @Override
    public FakeLivingEntity setBoots(ItemStack item) { return equip(EquipmentSlot.FEET, item); }

    private ItemStack item(EquipmentSlot slot) {
        // Returns a Bukkit copy, so editing the returned stack does not change what the mannequin
        // wears.
        return CraftItemStack.asBukkitCopy(getNmsEntity().getItemBySlot(slot));
    }

    private FakeLivingEntity equip(EquipmentSlot slot, ItemStack item) {
        // Stores a server-side copy, so later edits to the caller's stack are not seen until equip
        // is called again.
        getNmsEntity().setItemSlot(slot, CraftItemStack.asNMSCopy(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Items are copied now, so the packet shows the equipment as it is at this moment. Unlike
        // the metadata packets, this returns a plain WrappedPacket and is not bound to a viewer.
        List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EquipmentSlot slot : SLOTS) {
            items.add(new Pair<>(slot, getNmsEntity().getItemBySlot(slot).copy()));
        }
        int id = getId();
        return new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEquipmentPacket(id, items);
            }
        };
    }

    @Override
    public boolean hasEquipmentChanged() { return this.equipmentChanged; }

    @Override
    public void setEquipmentChanged(boolean value) { this.equipmentChanged = value; }

    /**
     * Reads the protected PROFILE accessor by subclassing Mannequin, without reflection.
     */
    private static final class Accessors extends Mannequin {
        /**
         * Only this static field is read. It gives containsProfile and valuesFor the protected
         * profile accessor and its id.
         */
        private static final EntityDataAccessor<ResolvableProfile> PROFILE = Mannequin.DATA_PROFILE;

        /**
         * Required only because subclassing Mannequin means calling one of its constructors.
         */
        private Accessors(Level level) {
            super(level);
        }
    }
}
