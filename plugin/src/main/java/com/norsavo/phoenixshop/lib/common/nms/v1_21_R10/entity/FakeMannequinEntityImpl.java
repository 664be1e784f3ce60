/*
 * Wraps a server-side Mannequin entity as a fake entity whose appearance reaches players only
 * through packets. Setters change the wrapped entity or its data watcher, then raise
 * metadataChanged or equipmentChanged. prepareMetadataPacket and prepareEquipmentPacket freeze
 * that state into packet builders. Skin profiles come from profile(), which takes a texture value
 * and an optional signature. A profile is either set on the entity for every viewer or stored per
 * viewer in viewerProfiles. Per-viewer profiles never change the entity; they are swapped into the
 * metadata list only when a packet is built for that player.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedPacket;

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

import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R6.util.CraftChatMessage;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeMannequinEntityImpl extends FakeLivingEntityImpl implements FakeMannequinEntity {

    /**
     * Caps the profile name at 16 characters. The same limit sets how many hex digits of the UUID
     * are used when the cleaned name is empty.
     */
    private static final int NAME_LIMIT = 16;
    /**
     * These are the same six slots the getters and setters below use, in the order hand, off hand,
     * helmet, chestplate, leggings, boots. prepareEquipmentPacket sends exactly these, so a slot
     * left out here would never reach clients.
     */
    private static final EnumItemSlot[] SLOTS = {
            EnumItemSlot.a, EnumItemSlot.b, EnumItemSlot.f,
            EnumItemSlot.e, EnumItemSlot.d, EnumItemSlot.c
    };

    /** Per-viewer skin override, substituted into the metadata packet for that viewer only. */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();

    /**
     * Raised by every equipment setter through equip(). It is read and cleared only through
     * hasEquipmentChanged and setEquipmentChanged; building the equipment packet does not reset
     * it.
     */
    protected boolean equipmentChanged;
    // Raw description string as last set; the entity itself only holds the parsed component.
    @Getter
    private String description;

    public FakeMannequinEntityImpl(JavaPlugin plugin, Mannequin nmsEntity) {
        super(plugin, FakeEntityType.MANNEQUIN, nmsEntity);
    }

    @Override
    public Mannequin getNmsEntity() {
        return (Mannequin) nmsEntity;
    }

    // ── Name / base skin ─────────────────────────────────────────────────────

    @Override
    public FakeMannequinEntity setProfile(String name, String skinValue, String skinSignature) {
        // Sets the profile for all viewers and flags the metadata for resend. An empty or null
        // skin value makes profile() return Mannequin.c and ignore the name.
        getNmsEntity().a(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    // ── Per-viewer skin (switchable skins) ───────────────────────────────────

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
        // Changes only the map, not the entity or metadataChanged, so it shows up in metadata
        // packets built after this call. ConcurrentHashMap rejects a null viewer, and an empty
        // skin value stores Mannequin.c for that viewer.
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

    // ── Appearance toggles ───────────────────────────────────────────────────

    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
        // LEFT maps to EnumMainHand.a; anything else, including null, maps to EnumMainHand.b.
        // getMainHand reverses this, so any value other than a reads back as RIGHT.
        getNmsEntity().a(hand == MainHand.LEFT ? EnumMainHand.a : EnumMainHand.b);
        metadataChanged = true;
        return this;
    }

    @Override
    public MainHand getMainHand() {
        return getNmsEntity().as() == EnumMainHand.a ? MainHand.LEFT : MainHand.RIGHT;
    }

    @Override
    public FakeMannequinEntity setDescription(String description) {
        // The raw string is kept even when null, so getDescription returns exactly what was last
        // passed in.
        this.description = description;
        if (description == null) {
            getNmsEntity().a(Mannequin.j);
        } else {
            // Parse a legacy/raw string into a formatted component so color codes
            // aren't rendered literally.
            IChatBaseComponent component = CraftChatMessage.fromStringOrNull(description);
            // If the text cannot be parsed into a component, IChatBaseComponent.i() is used
            // instead, so the entity never receives a null component.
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
        return getNmsEntity().ch;
    }

    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        getNmsEntity().a(immovable);
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        getDataWatcher().a(Avatar.t, (byte) mask);
        metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        // Masking undoes sign extension of the stored byte. For example, setSkinParts(200) stores
        // (byte) -56, which reads back as 200. Bits above the lowest eight are lost on write, so
        // 256 reads back as 0.
        return getDataWatcher().a(Avatar.t) & 0xFF;
    }

    // ── Metadata ─────────────────────────────────────────────────────────────

    @Override
    public FakePacket prepareMetadataPacket() {
        // The non-default metadata is a snapshot shared by every viewer EXCEPT the profile, which is
        // substituted per-viewer at send time so a switched skin only affects its own player.
        List<DataWatcher.c<?>> values = snapshot();
        // The id and the value list are captured now, so changes made after this call do not alter
        // what this FakePacket sends. The viewer override, however, is looked up when getPacket
        // runs for that player.
        int id = getId();
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityMetadata(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    private List<DataWatcher.c<?>> snapshot() {
        List<DataWatcher.c<?>> values = getDataWatcher().c();
        // Copies the returned list into a new ArrayList, or uses an empty list when null.
        // valuesFor can then filter from a stable base that later watcher changes will not reach.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    private List<DataWatcher.c<?>> valuesFor(List<DataWatcher.c<?>> base, Player viewer) {
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        // With no override for this viewer, the shared snapshot list itself is returned, not a
        // copy.
        if (own == null) return base;
        DataWatcherObject<ResolvableProfile> accessor = Accessors.PROFILE;
        List<DataWatcher.c<?>> values = new ArrayList<>(base.size() + 1);
        for (DataWatcher.c<?> value : base) {
            // Drops any entry whose a() matches the profile accessor's a(), so the packet never
            // carries two profile values; the viewer's profile is then appended. The capacity of
            // size + 1 covers a snapshot that had no profile entry.
            if (value.a() != accessor.a()) values.add(value);
        }
        values.add(DataWatcher.c.a(accessor, own));
        return values;
    }

    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty()) return Mannequin.c;
        Property property = new Property("textures", skinValue,
                skinSignature == null || skinSignature.isEmpty() ? null : skinSignature);
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        textures.put("textures", property);
        PropertyMap properties = new PropertyMap(textures);
        // The UUID is derived from the skin value alone, so the same texture always yields the
        // same profile UUID whatever name is given.
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        String profileName = profileName(name, uuid);
        return ResolvableProfile.a(new GameProfile(uuid, profileName, properties));
    }

    private static String profileName(String name, UUID uuid) {
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        // If the name has no usable characters, the first 16 of the UUID's 32 hex digits are used.
        // Otherwise the cleaned name is cut to 16. For example, "a-very-long_name_here_x" cleans
        // to "averylong_name_here_x" (21 chars) and becomes "averylong_name_h".
        if (cleaned.isEmpty()) return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    // ── Equipment ────────────────────────────────────────────────────────────

    @Override
    public ItemStack getItemInHand() { return item(EnumItemSlot.a); }
    @Override
    public ItemStack getItemInOffHand() { return item(EnumItemSlot.b); }
    @Override
    public ItemStack getHelmet() { return item(EnumItemSlot.f); }
    @Override
    public ItemStack getChestplate() { return item(EnumItemSlot.e); }
    @Override
    public ItemStack getLeggings() { return item(EnumItemSlot.d); }
    @Override
    public ItemStack getBoots() { return item(EnumItemSlot.c); }

    @Override
    public FakeLivingEntity setItemInHand(ItemStack item) { return equip(EnumItemSlot.a, item); }
    @Override
    public FakeLivingEntity setItemInOffHand(ItemStack item) { return equip(EnumItemSlot.b, item); }
    @Override
    public FakeLivingEntity setHelmet(ItemStack item) { return equip(EnumItemSlot.f, item); }
    @Override
    public FakeLivingEntity setChestplate(ItemStack item) { return equip(EnumItemSlot.e, item); }
    @Override
    public FakeLivingEntity setLeggings(ItemStack item) { return equip(EnumItemSlot.d, item); }
    @Override
    public FakeLivingEntity setBoots(ItemStack item) { return equip(EnumItemSlot.c, item); }

    private ItemStack item(EnumItemSlot slot) {
        // asBukkitCopy returns a copy, so changing the returned item does not change the equipped
        // one until it is set again.
        return CraftItemStack.asBukkitCopy(getNmsEntity().a(slot));
    }

    private FakeLivingEntity equip(EnumItemSlot slot, ItemStack item) {
        // asNMSCopy stores a copy, so later edits to the caller's ItemStack are not seen. The flag
        // tells the owner that an equipment packet is due.
        getNmsEntity().a(slot, CraftItemStack.asNMSCopy(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EnumItemSlot slot : SLOTS) {
            // Each stack is read and passed through v() now, so the packet reflects equipment at
            // prepare time, not at send time.
            items.add(new Pair<>(slot, getNmsEntity().a(slot).v()));
        }
        int id = getId();
        return new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityEquipment(id, items);
            }
        };
    }

    @Override
    public boolean hasEquipmentChanged() { return equipmentChanged; }
    @Override
    public void setEquipmentChanged(boolean value) { this.equipmentChanged = value; }

    /**
     * Accessor copies read from the vanilla {@link Mannequin} so version-matched metadata
     * serializers apply without hardcoding a slot id here.
     */
    private static final class Accessors extends Mannequin {
        /**
         * valuesFor uses this accessor both to find the existing profile entry and to wrap the
         * viewer's profile in a new one.
         */
        private static final DataWatcherObject<ResolvableProfile> PROFILE = Mannequin.a;

        private Accessors(World level) {
            super(level);
        }
    }
}
