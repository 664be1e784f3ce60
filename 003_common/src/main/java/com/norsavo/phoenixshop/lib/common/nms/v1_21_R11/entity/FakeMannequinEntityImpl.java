/*
 * Wraps a server-side Mannequin and turns its state into metadata and equipment packets for chosen
 * players. Setters write straight into the wrapped entity or its data watcher, then raise
 * metadataChanged or equipmentChanged so the caller knows a packet is due. Skin profiles are built
 * from texture strings. A common profile lives on the entity, while per-viewer profiles kept in a
 * concurrent map are swapped into the metadata list as each player's packet is built. The prepare
 * methods capture the current state and return packet objects that send it to a given player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.packets.WrappedPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMainHand;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.World;

import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeMannequinEntityImpl extends FakeLivingEntityImpl implements FakeMannequinEntity {

    /**
     * Longest profile name that profileName produces: longer cleaned names are cut to this length,
     * and the fallback name takes this many hex digits of the UUID.
     */
    private static final int NAME_LIMIT = 16;
    /**
     * The six slots that prepareEquipmentPacket sends, in this order; they are the same slots read
     * by the hand, off-hand, helmet, chestplate, leggings and boots getters.
     */
    private static final EnumItemSlot[] SLOTS = {
            EnumItemSlot.a, EnumItemSlot.b, EnumItemSlot.f,
            EnumItemSlot.e, EnumItemSlot.d, EnumItemSlot.c
    };

    /**
     * Subclass of Mannequin used only to reach its profile data accessor.
     */
    private static final class Accessors extends Mannequin {

        private static final DataWatcherObject<ResolvableProfile> PROFILE = Mannequin.a;

        private Accessors(World level) {
            super(level);
        }
    }

    /**
     * Per-viewer profiles keyed by player UUID; a concurrent map, so lookups made while a packet
     * is built can run alongside puts and removals.
     */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();
    /**
     * Set by every equip call and stays true until setEquipmentChanged(false) is called; metadata
     * changes use the separate metadataChanged flag.
     */
    protected boolean equipmentChanged;
    /**
     * Raw text last passed to setDescription, including null, rather than the parsed component.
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
        // Becomes the common profile, which every viewer sees unless they have an entry in
        // viewerProfiles.
        getNmsEntity().a(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
        // No name is passed, so profileName falls back to UUID digits. metadataChanged is not
        // raised: the viewer gets this profile the next time a full metadata packet is built for
        // them, or through a dirty packet only when the common profile is also dirty.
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
        getNmsEntity().a(hand == MainHand.LEFT ? EnumMainHand.a : EnumMainHand.b);
        metadataChanged = true;
        return this;
    }

    @Override
    public MainHand getMainHand() {
        // Any hand value other than the one setMainHand writes for LEFT reads back as RIGHT.
        return getNmsEntity().at() == EnumMainHand.a ? MainHand.LEFT : MainHand.RIGHT;
    }

    @Override
    public FakeMannequinEntity setDescription(String description) {
        this.description = description;
        // Null writes the Mannequin constant; text that fromStringOrNull turns into null falls
        // back to IChatBaseComponent.i(), so a component is always written.
        if (description == null) {
            getNmsEntity().a(Mannequin.j);
        } else {
            IChatBaseComponent component = CraftChatMessage.fromStringOrNull(description);
            getNmsEntity().a(component == null ? IChatBaseComponent.i() : component);
        }
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setDescriptionHidden(boolean hidden) {
        getNmsEntity().b(hidden);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isDescriptionHidden() {
        return getNmsEntity().cj;
    }

    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        getNmsEntity().a(immovable);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        // Only the low eight bits are kept: mask 0xFF is stored as byte -1 and read back by
        // getSkinParts as 255, while 0x100 is stored and read as 0.
        getDataWatcher().a(Avatar.t, (byte) mask);
        metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // The & 0xFF undoes sign extension, so the result always lies in 0..255.
        return ((Byte) getDataWatcher().a(Avatar.t)) & 0xFF;
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        // Values and id are captured now, so later setter calls do not change what this FakePacket
        // sends; only the viewer profile lookup happens later, when the packet is built for each
        // player.
        final List<DataWatcher.c<?>> values = snapshot();
        final int id = getId();

        return player -> new WrappedPacket() {

            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityMetadata(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        // Returns null when the watcher's check fails or it yields no values, so callers must
        // handle a null FakePacket.
        if (!getDataWatcher().a()) {
            return null;
        }
        final List<DataWatcher.c<?>> dirty = getDataWatcher().b();
        if (dirty == null || dirty.isEmpty()) {
            return null;
        }
        final int id = getId();
        // Checked once here: when the profile is not among the dirty values, every player gets the
        // same list and the viewer map is not consulted.
        final boolean profileChanged = containsProfile(dirty);

        return player -> new WrappedPacket() {

            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityMetadata(id, profileChanged ? valuesFor(dirty, player) : dirty);
            }
        }.sendPacket(player);
    }

    private static boolean containsProfile(List<DataWatcher.c<?>> values) {
        // Entries are matched by accessor id, the same comparison valuesFor uses.
        int profileId = Accessors.PROFILE.a();
        for (DataWatcher.c<?> value : values) {
            if (value.a() == profileId) {
                return true;
            }
        }
        return false;
    }

    /** Copy of the watcher's current values; an empty list when it returns none. */
    private List<DataWatcher.c<?>> snapshot() {
        List<DataWatcher.c<?>> values = getDataWatcher().c();
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /** Returns the given values unchanged unless a viewer-specific profile must replace the common one. */
    private List<DataWatcher.c<?>> valuesFor(List<DataWatcher.c<?>> base, Player viewer) {
        // Without an own profile, the same base list is returned, so it is shared between players
        // and must not be modified.
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        if (own == null) {
            return base;
        }
        DataWatcherObject<ResolvableProfile> accessor = Accessors.PROFILE;
        // Every profile entry in base is dropped and the viewer's profile is appended once. For
        // example, [a, profile, b] becomes [a, b, own]. The size + 1 covers a base that had no
        // profile entry.
        List<DataWatcher.c<?>> values = new ArrayList<>(base.size() + 1);
        for (DataWatcher.c<?> value : base) {
            if (value.a() != accessor.a()) {
                values.add(value);
            }
        }
        values.add(DataWatcher.c.a(accessor, own));
        return values;
    }

    /** An empty skinValue resets the profile to the mannequin default; the signature remains optional. */
    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty()) {
            return Mannequin.c;
        }

        // nameUUIDFromBytes gives the same UUID for the same skin value, so repeated calls with
        // one texture yield equal ids and, through profileName, the same fallback name.
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        // An empty signature is stored as null, the same as a missing one.
        textures.put("textures", new Property("textures", skinValue,
                skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));

        return ResolvableProfile.a(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    /** Only [A-Za-z0-9_] are kept in a profile name, and it cannot exceed 16 characters. */
    private static String profileName(String name, UUID uuid) {
        // Example: "Shop Keeper!" becomes "ShopKeeper"; "Avery_long_name_here" (20 characters) is
        // cut to "Avery_long_name_".
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) {
            // A name that is null, or that cleans to nothing, uses the first 16 of the 32 hex
            // digits of the UUID with its dashes removed.
            return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        }
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    @Override
    public ItemStack getItemInHand() {
        return item(EnumItemSlot.a);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return item(EnumItemSlot.b);
    }

    @Override
    public ItemStack getHelmet() {
        return item(EnumItemSlot.f);
    }

    @Override
    public ItemStack getChestplate() {
        return item(EnumItemSlot.e);
    }

    @Override
    public ItemStack getLeggings() {
        return item(EnumItemSlot.d);
    }

    @Override
    public ItemStack getBoots() {
        return item(EnumItemSlot.c);
    }

    @Override
    public FakeLivingEntity setItemInHand(ItemStack item) {
        return equip(EnumItemSlot.a, item);
    }

    @Override
    public FakeLivingEntity setItemInOffHand(ItemStack item) {
        return equip(EnumItemSlot.b, item);
    }

    @Override
    public FakeLivingEntity setHelmet(ItemStack item) {
        return equip(EnumItemSlot.f, item);
    }

    @Override
    public FakeLivingEntity setChestplate(ItemStack item) {
        return equip(EnumItemSlot.e, item);
    }

    @Override
    public FakeLivingEntity setLeggings(ItemStack item) {
        return equip(EnumItemSlot.d, item);
    }

    @Override
    public FakeLivingEntity setBoots(ItemStack item) {
        return equip(EnumItemSlot.c, item);
    }

    private ItemStack item(EnumItemSlot slot) {
        return CraftItemStack.asBukkitCopy(getNmsEntity().a(slot));
    }

    private FakeLivingEntity equip(EnumItemSlot slot, ItemStack item) {
        // Only equipmentChanged is raised, because equipment travels in its own packet from
        // prepareEquipmentPacket.
        getNmsEntity().a(slot, CraftItemStack.asNMSCopy(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // All six slots are sent each time, not only the changed ones; the items are gathered now,
        // so the packet reflects the equipment as of this call.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EnumItemSlot slot : SLOTS) {
            items.add(new Pair<>(slot, getNmsEntity().a(slot).v()));
        }
        int id = getId();
        // Unlike the metadata methods, this returns the WrappedPacket itself, whose packet is the
        // same for every player.
        return new WrappedPacket() {

            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityEquipment(id, items);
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
}
