/*
 * Keeps a mannequin's state in the server entity and turns it into two packets.
 * prepareMetadataPacket freezes the current metadata values and, when sending, swaps in the
 * viewer's own profile if one is stored. prepareEquipmentPacket lists all six equipment slots.
 * Profile, hand, description, immobility and skin-part setters raise metadataChanged, while
 * equipment setters raise the separate equipmentChanged flag. Viewer profiles sit in a concurrent
 * map keyed by player UUID and never mark the entity changed.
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

/**
 * Mannequin entity. Its profile and settings are sent in the metadata packet;
 * equipment is sent in the equipment packet. A per-viewer profile replaces the
 * profile value in that viewer's metadata packet only, so the one shared entity
 * can show a different skin to each viewer.
 */
public class FakeMannequinEntityImpl extends FakeLivingEntityImpl implements FakeMannequinEntity {

    /** Typed access to the mannequin's profile metadata accessor. */
    private static final class Accessors extends Mannequin {
        /**
         * Reached through a subclass so the Mannequin.a accessor can be named here. valuesFor uses
         * its id to find and replace the profile entry.
         */
        private static final DataWatcherObject<ResolvableProfile> PROFILE = Mannequin.a;

        /**
         * Private and never called in this file; it only supplies the superclass constructor call
         * that a subclass must make.
         */
        private Accessors(World level) {
            super(level);
        }
    }

    /**
     * Holds the same six slots that the getter and setter pairs below use. prepareEquipmentPacket
     * sends every one of them each time, whether it changed or not.
     */
    private static final EnumItemSlot[] SLOTS = new EnumItemSlot[] {
            EnumItemSlot.a, EnumItemSlot.b, EnumItemSlot.f,
            EnumItemSlot.e, EnumItemSlot.d, EnumItemSlot.c
    };

    // Per-viewer profile overrides; a viewer not in here gets the shared profile.
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();

    /**
     * Kept apart from metadataChanged because equipment travels in its own packet. In this file
     * only equip sets it, and only setEquipmentChanged clears it.
     */
    protected boolean equipmentChanged;
    /**
     * Holds the string last passed to setDescription, including null, rather than the component
     * the entity shows.
     */
    @Getter
    private String description;

    public FakeMannequinEntityImpl(JavaPlugin plugin, Mannequin nmsEntity) {
        super(plugin, FakeEntityType.MANNEQUIN, nmsEntity);
    }

    @Override
    public Mannequin getNmsEntity() {
        return (Mannequin) this.nmsEntity;
    }

    @Override
    public FakeMannequinEntity setProfile(String name, String value, String signature) {
        // Changes the shared profile that every viewer sees, unless a viewer override replaces it
        // in that viewer's packet.
        this.getNmsEntity().a(profile(name, value, signature));
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String value, String signature) {
        // Overrides get no name, so profileName derives one from the texture UUID. No flag is
        // raised, so the override shows up in the next metadata packet sent to this viewer. A null
        // viewer throws NullPointerException from ConcurrentHashMap.
        this.viewerProfiles.put(viewer, profile(null, value, signature));
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfile(UUID viewer) {
        // From the next metadata packet on, this viewer gets the shared profile. Removing a viewer
        // with no override does nothing.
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

    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
        // LEFT maps to EnumMainHand.a, and anything else, including null, maps to EnumMainHand.b.
        // getMainHand reverses this, so a set value reads back the same, except that null reads
        // back as RIGHT.
        this.getNmsEntity()
                .a(hand == MainHand.LEFT ? EnumMainHand.a : EnumMainHand.b);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public MainHand getMainHand() {
        return this.getNmsEntity().at() == EnumMainHand.a ? MainHand.LEFT : MainHand.RIGHT;
    }

    @Override
    public FakeMannequinEntity setDescription(String description) {
        this.description = description;
        // An unset description falls back to the default description instead of wiping it.
        if (description == null) {
            this.getNmsEntity().a(Mannequin.j);
        } else {
            // When fromStringOrNull gives null for a non-null string, IChatBaseComponent.i() is
            // stored in place of the component.
            IChatBaseComponent component = CraftChatMessage.fromStringOrNull(description);
            this.getNmsEntity().a(component == null ? IChatBaseComponent.i() : component);
        }
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setDescriptionHidden(boolean hidden) {
        this.getNmsEntity().b(hidden);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isDescriptionHidden() {
        return this.getNmsEntity().cj;
    }

    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        this.getNmsEntity().a(immovable);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        // The mask is cut to its low eight bits: 0x17F is stored as 0x7F, and 255 is stored as the
        // byte -1.
        this.getDataWatcher().a(Avatar.t, (byte) mask);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // Masking with 0xFF undoes sign extension, so a stored byte of -1 reads back as 255.
        return this.getDataWatcher().a(Avatar.t) & 0xFF;
    }

    // ─── Metadata (per-viewer profile override) ────────────────────────────

    @Override
    public FakePacket prepareMetadataPacket() {
        // Entity values are copied now, but the viewer profile is looked up when the packet is
        // sent. Later entity changes need a new prepare, while viewer overrides set in between
        // still apply.
        List<DataWatcher.c<?>> values = this.snapshot();
        int id = this.getId();
        // The returned FakePacket receives the player it is sent to, so one prepared packet can
        // carry a different profile for each viewer.
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityMetadata(id, FakeMannequinEntityImpl.this.valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    private List<DataWatcher.c<?>> snapshot() {
        // A null result becomes an empty list, so a viewer with an override still receives just
        // the profile entry.
        List<DataWatcher.c<?>> values = this.getDataWatcher().c();
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    private List<DataWatcher.c<?>> valuesFor(List<DataWatcher.c<?>> base, Player viewer) {
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        if (own == null) {
            // Viewers without an override all share this same list object, so nothing downstream
            // may change it.
            return base;
        }
        DataWatcherObject<ResolvableProfile> accessor = Accessors.PROFILE;
        // Room for one extra entry covers the case where base held no profile entry and the
        // override is appended anyway.
        List<DataWatcher.c<?>> values = new ArrayList<>(base.size() + 1);
        for (DataWatcher.c<?> value : base) {
            // Entries are matched by accessor id. A base of three entries that includes the
            // profile keeps two and appends the override, giving three. A base of two without the
            // profile also ends with three.
            if (value.a() != accessor.a()) {
                values.add(value);
            }
        }
        // The override is always appended, so the viewer gets their profile even when the shared
        // profile did not change in this snapshot.
        values.add(DataWatcher.c.a(accessor, own));
        return values;
    }

    private static ResolvableProfile profile(String name, String value, String signature) {
        // A null or empty texture gives the Mannequin.c constant, and the name and signature are
        // ignored.
        if (value == null || value.isEmpty()) {
            return Mannequin.c;
        }
        // Stable UUID derived from the skin texture.
        UUID uuid = UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
        // One textures property carries the value, and a null or empty signature is stored as
        // null.
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        textures.put("textures",
                new Property("textures", value, signature == null || signature.isEmpty() ? null : signature));
        // The name comes from profileName, so it is never longer than 16 characters.
        return ResolvableProfile
                .a(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    // Profile names are at most 16 characters; derive one from the given name when it has usable characters.
    private static final int NAME_LIMIT = 16;

    private static String profileName(String name, UUID uuid) {
        // Every character outside A-Z, a-z, 0-9 and underscore is dropped, so "Shop Keeper!"
        // becomes "ShopKeeper".
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) {
            // When nothing usable is left, the first 16 of the UUID's 32 hex digits are used. A
            // null or all-symbol name therefore still gives a name that is stable for the same
            // texture.
            return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        }
        // Long names are cut rather than rejected, so "aVery_Long_Merchant_Name" becomes
        // "aVery_Long_Merch".
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    // ─── Equipment (EntityEquipment packet) ────────────────────────────────

    @Override
    public ItemStack getItemInHand() {
        return this.item(EnumItemSlot.a);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return this.item(EnumItemSlot.b);
    }

    @Override
    public ItemStack getHelmet() {
        return this.item(EnumItemSlot.f);
    }

    @Override
    public ItemStack getChestplate() {
        return this.item(EnumItemSlot.e);
    }

    @Override
    public ItemStack getLeggings() {
        return this.item(EnumItemSlot.d);
    }

    @Override
    public ItemStack getBoots() {
        return this.item(EnumItemSlot.c);
    }

    @Override
    public FakeLivingEntity setItemInHand(ItemStack item) {
        return this.equip(EnumItemSlot.a, item);
    }

    @Override
    public FakeLivingEntity setItemInOffHand(ItemStack item) {
        return this.equip(EnumItemSlot.b, item);
    }

    @Override
    public FakeLivingEntity setHelmet(ItemStack item) {
        return this.equip(EnumItemSlot.f, item);
    }

    @Override
    public FakeLivingEntity setChestplate(ItemStack item) {
        return this.equip(EnumItemSlot.e, item);
    }

    @Override
    public FakeLivingEntity setLeggings(ItemStack item) {
        return this.equip(EnumItemSlot.d, item);
    }

    @Override
    public FakeLivingEntity setBoots(ItemStack item) {
        return this.equip(EnumItemSlot.c, item);
    }

    private ItemStack item(EnumItemSlot slot) {
        // asBukkitCopy returns a copy, so changing the returned stack does not change what the
        // mannequin wears; use the matching setter instead.
        return CraftItemStack.asBukkitCopy(this.getNmsEntity().a(slot));
    }

    private FakeLivingEntity equip(EnumItemSlot slot, ItemStack item) {
        // asNMSCopy stores a copy of the caller's stack. Only equipmentChanged is raised, since
        // equipment is not part of the metadata packet.
        this.getNmsEntity().a(slot, CraftItemStack.asNMSCopy(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Unlike the metadata packet, the item list is built once here, and the same packet goes
        // to every viewer.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EnumItemSlot slot : SLOTS) {
            items.add(new Pair<>(slot, this.getNmsEntity().a(slot).v()));
        }
        int id = this.getId();
        return new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityEquipment(id, items);
            }
        };
    }

    @Override
    public boolean hasEquipmentChanged() {
        return this.equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean changed) {
        // prepareEquipmentPacket does not clear the flag, so it stays true until it is set false
        // here.
        this.equipmentChanged = changed;
    }
}
