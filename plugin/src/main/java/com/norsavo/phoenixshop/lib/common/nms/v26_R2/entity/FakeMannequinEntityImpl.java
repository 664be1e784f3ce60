/*
 * Wraps a mannequin entity and drives its profile and skin, main hand, description, skin parts,
 * immobility and six equipment slots. Shared changes are written into the wrapped entity and raise
 * metadataChanged, or equipmentChanged for equipment. Per-viewer skins are kept only in
 * viewerProfiles. They are applied when metadata is sent, by swapping the profile value in that
 * viewer's packet. Both the metadata and equipment packets copy the entity's state when prepared,
 * so later changes do not alter a packet already built.
 */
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
     * Longest profile name produced. It is also the number of hex digits taken from the UUID when
     * no usable name is given.
     */
    private static final int NAME_LIMIT = 16;
    /**
     * Slots sent in every equipment packet, in this order, whether or not they hold an item.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Per-viewer skin overrides keyed by viewer UUID. They never touch the wrapped entity, and
     * changing them raises no flag, so a viewer sees a change only in the next metadata packet
     * sent to them.
     */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();

    /**
     * Raised by equip and read or reset through hasEquipmentChanged and setEquipmentChanged,
     * separately from metadataChanged.
     */
    protected boolean equipmentChanged;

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
        // profile() returns Mannequin.DEFAULT_PROFILE when skinValue is null or empty, so this
        // also resets the skin.
        getNmsEntity().setProfile(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewerId, String skinValue, String skinSignature) {
        // The name is null, so profileName falls back to the UUID-derived name for viewer
        // overrides.
        viewerProfiles.put(viewerId, profile(null, skinValue, skinSignature));
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfile(UUID viewerId) {
        viewerProfiles.remove(viewerId);
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfiles() {
        viewerProfiles.clear();
        return this;
    }

    @Override
    public boolean hasViewerProfile(UUID viewerId) {
        return viewerProfiles.containsKey(viewerId);
    }

    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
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
        if (description == null) {
            // A null description restores the mannequin default. A string that converts to null
            // becomes an empty component, which shows nothing rather than the default.
            getNmsEntity().setDescription(Mannequin.DEFAULT_DESCRIPTION);
        } else {
            Component component = CraftChatMessage.fromStringOrNull(description);
            getNmsEntity().setDescription(component == null ? Component.empty() : component);
        }
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setDescriptionHidden(boolean shouldHide) {
        getNmsEntity().setHideDescription(shouldHide);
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
        // The mask is narrowed to a byte, so only its low 8 bits survive. For example, 0x17F is
        // stored as 0x7F.
        getDataWatcher().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) mask);
        metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // The mask 0xFF undoes sign extension, so a stored byte of -1 reads back as 255.
        return getDataWatcher().get(Avatar.DATA_PLAYER_MODE_CUSTOMISATION) & 0xFF;
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        // The data values and the id are captured now. Only the viewer's profile override is
        // looked up later, at send time.
        final List<SynchedEntityData.DataValue<?>> values = snapshot();
        final int id = getId();
        // The FakePacket is a lambda over the viewer. For each viewer it builds and sends its own
        // entity data packet from the shared snapshot plus that viewer's profile.
        return viewer -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new ClientboundSetEntityDataPacket(id, valuesFor(values, viewer));
            }
        }.sendPacket(viewer);
    }

    private List<SynchedEntityData.DataValue<?>> snapshot() {
        // A null result is treated as empty. The list is copied so later changes to the entity's
        // data do not alter the snapshot.
        List<SynchedEntityData.DataValue<?>> values = getDataWatcher().getNonDefaultValues();
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    private List<SynchedEntityData.DataValue<?>> valuesFor(List<SynchedEntityData.DataValue<?>> base, Player viewer) {
        // Viewers without an override get the shared list object itself.
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        if (own == null)
            return base;

        EntityDataAccessor<ResolvableProfile> accessor = Accessors.PROFILE;
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(base.size() + 1);
        // Any profile entry in the snapshot is dropped by its data id, then the viewer's profile
        // is appended. The packet therefore carries exactly one profile value, even when the
        // snapshot had none.
        for (SynchedEntityData.DataValue<?> value : base) {
            if (value.id() != accessor.id())
                values.add(value);
        }
        values.add(SynchedEntityData.DataValue.create(accessor, own));
        return values;
    }

    /**
     * nameUUIDFromBytes is deterministic, so the same skinValue always yields the same profile
     * UUID. An empty signature is stored as null.
     */
    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty())
            return Mannequin.DEFAULT_PROFILE;

        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        textures.put("textures", new Property("textures", skinValue,
                skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));

        return ResolvableProfile.createResolved(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    private static String profileName(String name, UUID uuid) {
        // Everything except ASCII letters, digits and underscore is stripped; "Shop Keeper!"
        // becomes "ShopKeeper". If nothing remains, the first 16 hex digits of the dash-free UUID
        // are used. Longer names are cut to 16 characters.
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty())
            return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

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
        // asBukkitCopy returns a copy, so editing the result does not change the equipped item.
        return CraftItemStack.asBukkitCopy(getNmsEntity().getItemBySlot(slot));
    }

    private FakeLivingEntity equip(EquipmentSlot slot, ItemStack item) {
        // A copy of the item is stored. Only equipmentChanged is raised, so equipment goes out
        // through prepareEquipmentPacket rather than the metadata packet.
        getNmsEntity().setItemSlot(slot, CraftItemStack.asNMSCopy(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Each slot's item is copied now, so the packet shows the equipment as it was when
        // prepared. Empty slots are sent too, which clears them on the client.
        final List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EquipmentSlot slot : SLOTS)
            items.add(new Pair<>(slot, getNmsEntity().getItemBySlot(slot).copy()));

        final int id = getId();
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
    public void setEquipmentChanged(boolean equipmentChanged) {
        this.equipmentChanged = equipmentChanged;
    }

    // Subclass only to reach the protected profile data accessor of Mannequin.
    private static final class Accessors extends Mannequin {
        /**
         * valuesFor matches entries against this accessor's id when it replaces the profile value.
         */
        private static final EntityDataAccessor<ResolvableProfile> PROFILE = Mannequin.DATA_PROFILE;

        private Accessors(Level level) {
            super(level);
        }
    }
}
