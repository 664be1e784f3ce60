/*
 * Wraps a server-side mannequin entity so it can be shown to players through packets and
 * configured through the plugin's fake-entity interfaces. Profile, arm, description, skin-part and
 * immobility setters change the wrapped entity and set the inherited metadataChanged flag.
 * Equipment setters set a separate equipmentChanged flag. Metadata packets can swap in a
 * per-viewer profile from viewerProfiles for each receiving player. Equipment packets send all six
 * slots copied at the moment the packet is prepared.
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
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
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

    /** Maximum length of a generated profile name. */
    private static final int NAME_LIMIT = 16;
    /**
     * Every equipment packet lists exactly these six slots in this order, whether or not a slot
     * holds an item.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Per-viewer profile overrides, sent in place of the entity's own profile. */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();
    /**
     * Set by every equip call and cleared only through setEquipmentChanged; preparing an equipment
     * packet leaves it unchanged.
     */
    protected boolean equipmentChanged;
    /**
     * Keeps the raw string passed to setDescription, including its colour codes, or null after a
     * reset.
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
        // A null or empty skin value gives the default profile, and the name is then ignored.
        getNmsEntity().setProfile(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
        // The override is built with no name, so its profile name comes from the texture-derived
        // UUID. Storing it does not set metadataChanged, so viewers receive it with the next full
        // packet or the next dirty packet that carries a profile.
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
        // Any value other than LEFT, including null, sets the right arm.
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
        // Null restores the mannequin's default description rather than clearing it.
        if (description == null) {
            getNmsEntity().setDescription(Mannequin.DEFAULT_DESCRIPTION);
        } else {
            // Descriptions may carry legacy colour codes.
            Component component = CraftChatMessage.fromStringOrNull(description);
            // If the string cannot be converted, an empty component is shown instead.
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
        // The cast keeps only the low 8 bits, so a mask of 0x1FF is stored as 0xFF.
        getDataWatcher().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) mask);
        metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // Masking undoes sign extension: a stored byte of -1 is returned as 255.
        return getDataWatcher().get(Avatar.DATA_PLAYER_MODE_CUSTOMISATION) & 0xFF;
    }

    // --- per-viewer profile metadata packets -------------------------------

    @Override
    public FakePacket prepareMetadataPacket() {
        // The values are copied now, and the per-viewer profile is substituted later when each
        // player's packet is built.
        List<DataValue<?>> values = snapshot();
        int id = getId();
        // The returned FakePacket builds a fresh entity-data packet for whichever player it is
        // sent to.
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        // Returns null when nothing is pending, so callers must check for null before sending.
        if (!getDataWatcher().isDirty()) {
            return null;
        }
        List<DataValue<?>> dirty = getDataWatcher().packDirty();
        if (dirty == null || dirty.isEmpty()) {
            return null;
        }
        int id = getId();
        // Overrides are applied only when the owner profile is in the dirty set. Otherwise every
        // viewer gets the same dirty list, and an override is not re-sent with unrelated changes.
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
     * Scans the list for an entry whose id matches the mannequin profile accessor.
     */
    private static boolean containsProfile(List<DataValue<?>> values) {
        int profileId = Accessors.PROFILE.id();
        for (DataValue<?> value : values) {
            if (value.id() == profileId) {
                return true;
            }
        }
        return false;
    }

    /** Copy of the non-defaulted watcher values. */
    private List<DataValue<?>> snapshot() {
        List<DataValue<?>> values = getDataWatcher().getNonDefaultValues();
        // A new list is always returned, so later watcher changes cannot alter a prepared packet.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * Returns base unchanged for viewers without an override. For example, with an override,
     * [flags, profile] becomes [flags, override].
     */
    private List<DataValue<?>> valuesFor(List<DataValue<?>> base, Player viewer) {
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        if (own == null) {
            return base;
        }
        EntityDataAccessor<ResolvableProfile> accessor = Accessors.PROFILE;
        // Sized one larger for the appended override entry.
        List<DataValue<?>> values = new ArrayList<>(base.size() + 1);
        for (DataValue<?> value : base) {
            if (value.id() != accessor.id()) {
                values.add(value);
            }
        }
        // Appended even when base had no profile entry, so a full packet always carries the
        // viewer's own profile.
        values.add(DataValue.create(accessor, own));
        return values;
    }

    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty()) {
            return Mannequin.DEFAULT_PROFILE;
        }

        // Stable UUID derived from the texture value.
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));

        Multimap<String, Property> textures = LinkedHashMultimap.create();
        textures.put("textures", new Property("textures", skinValue,
                skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));

        return ResolvableProfile.createResolved(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    /**
     * Keeps only letters, digits and underscores, capped at 16 characters; falls back
     * to a name derived from the UUID when nothing is left.
     */
    private static String profileName(String name, UUID uuid) {
        // For example, "Shop-Keeper!" becomes "ShopKeeper", and a name longer than 16 characters
        // is cut to its first 16.
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) {
            // A UUID without dashes has 32 hex characters, so taking the first 16 cannot fail.
            return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        }
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    // --- equipment ---------------------------------------------------------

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
        // Returns a Bukkit copy, so changing the returned stack does not change the mannequin.
        return CraftItemStack.asBukkitCopy(getNmsEntity().getItemBySlot(slot));
    }

    private FakeLivingEntity equip(EquipmentSlot slot, ItemStack item) {
        // The caller's stack is copied, so later edits to it do not reach the entity.
        getNmsEntity().setItemSlot(slot, CraftItemStack.asNMSCopy(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EquipmentSlot slot : SLOTS) {
            // Copied so that later slot changes do not alter an already prepared packet.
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
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        equipmentChanged = value;
    }

    /**
     * Exposes the mannequin's protected profile accessor.
     */
    private static final class Accessors extends Mannequin {
        /**
         * Reachable here only because this subclass inherits the protected field. The class is
         * never instantiated in this code.
         */
        private static final EntityDataAccessor<ResolvableProfile> PROFILE = Mannequin.DATA_PROFILE;

        private Accessors(Level level) {
            super(level);
        }
    }
}
