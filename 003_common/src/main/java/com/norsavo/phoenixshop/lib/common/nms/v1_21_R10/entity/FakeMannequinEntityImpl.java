/*
 * Drives a mannequin that exists only as packets. Setters write the profile, main hand,
 * description, skin parts and six equipment slots into the wrapped Mannequin and raise
 * metadataChanged or equipmentChanged. The prepare methods later turn that state into metadata or
 * equipment packets. Each viewer may also hold a separate skin profile in viewerProfiles, and
 * valuesFor puts it in place of the shared profile entry when a metadata packet goes to that
 * player. Profiles are built from a skin texture value, with a UUID derived from that value and a
 * name trimmed to NAME_LIMIT characters.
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
     * Longest name profileName returns, and also the length of the hex prefix used when no usable
     * name is given.
     */
    private static final int NAME_LIMIT = 16;
    /**
     * The six slots that the hand and armour accessors below use, in the order they are written
     * into the equipment packet.
     */
    private static final EnumItemSlot[] SLOTS = {
            EnumItemSlot.a, EnumItemSlot.b, EnumItemSlot.f,
            EnumItemSlot.e, EnumItemSlot.d, EnumItemSlot.c
    };

    /**
     * Skin profiles for single viewers, keyed by player UUID; a concurrent map, so one thread can
     * change it while another reads it without extra locking.
     */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();

    /**
     * Every equipment setter sets this, and nothing in this class resets it; callers read it with
     * hasEquipmentChanged and clear it with setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    /**
     * Raw string last passed to setDescription, kept so the getter returns the text as given
     * rather than the parsed component.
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

    /**
     * Sets the profile that every viewer sees unless they have their own entry in viewerProfiles;
     * a null or empty skin value falls back to the profile that profile() returns for that case.
     */
    @Override
    public FakeMannequinEntity setProfile(String name, String skinValue, String skinSignature) {
        getNmsEntity().a(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    /**
     * Stores a profile for one viewer only, named from its UUID prefix since no name is passed,
     * and leaves metadataChanged alone. The skin reaches that player with the next full metadata
     * packet, or with a dirty packet that includes the profile entry.
     */
    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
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

    /**
     * LEFT selects EnumMainHand.a, and any other value, null included, selects EnumMainHand.b;
     * getMainHand maps back the same way.
     */
    @Override
    public FakeMannequinEntity setMainHand(MainHand hand) {
        getNmsEntity().a(hand == MainHand.LEFT ? EnumMainHand.a : EnumMainHand.b);
        metadataChanged = true;
        return this;
    }

    @Override
    public MainHand getMainHand() {
        return getNmsEntity().as() == EnumMainHand.a ? MainHand.LEFT : MainHand.RIGHT;
    }

    /**
     * A null description stores Mannequin.j. Text that CraftChatMessage cannot turn into a
     * component falls back to IChatBaseComponent.i(), so the entity is never handed null here.
     */
    @Override
    public FakeMannequinEntity setDescription(String description) {
        this.description = description;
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
        return getNmsEntity().ch;
    }

    @Override
    public FakeMannequinEntity setImmovable(boolean immovable) {
        getNmsEntity().a(immovable);
        metadataChanged = true;
        return this;
    }

    /**
     * The byte cast keeps only the low eight bits of mask, so 0x17F is stored as 0x7F;
     * getSkinParts masks with 255 to read the byte back unsigned, turning a stored -1 into 255.
     */
    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        getDataWatcher().a(Avatar.t, (byte) mask);
        metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        return getDataWatcher().a(Avatar.t) & 255;
    }

    /**
     * Takes the watcher's values and the entity id now, and the returned FakePacket builds and
     * sends one metadata packet per player, with that player's profile swapped in by valuesFor.
     * Because snapshot copies the list, changes made after this call do not reach packets sent
     * through it.
     */
    @Override
    public FakePacket prepareMetadataPacket() {
        List<DataWatcher.c<?>> values = snapshot();
        int id = getId();
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityMetadata(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    /**
     * Returns null, meaning no packet, when the watcher's a() check is false or b() gives a null
     * or empty list. The swap for each viewer runs only when the profile entry is among the dirty
     * values; otherwise the list goes out unchanged, so an update that does not touch the profile
     * cannot overwrite a viewer's own one.
     */
    @Override
    public FakePacket prepareDirtyMetadataPacket() {
        if (!getDataWatcher().a()) {
            return null;
        }
        List<DataWatcher.c<?>> dirty = getDataWatcher().b();
        if (dirty == null || dirty.isEmpty()) {
            return null;
        }
        int id = getId();
        boolean profileChanged = containsProfile(dirty);
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityMetadata(id, profileChanged ? valuesFor(dirty, player) : dirty);
            }
        }.sendPacket(player);
    }

    /**
     * Scans the list in order for an entry whose id matches the profile accessor's id and stops at
     * the first match.
     */
    private static boolean containsProfile(List<DataWatcher.c<?>> values) {
        int profileId = Accessors.PROFILE.a();
        for (DataWatcher.c<?> value : values) {
            if (value.a() == profileId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the watcher's full value list so the packet keeps the state from prepare time; a null
     * list becomes an empty one.
     */
    private List<DataWatcher.c<?>> snapshot() {
        List<DataWatcher.c<?>> values = getDataWatcher().c();
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    // Swaps in the viewer's own profile, if one is set, in place of the shared one
    private List<DataWatcher.c<?>> valuesFor(List<DataWatcher.c<?>> base, Player viewer) {
        // With no entry for this viewer, the base list itself is returned rather than a copy, and
        // every such viewer shares it.
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        if (own == null) {
            return base;
        }
        DataWatcherObject<ResolvableProfile> accessor = Accessors.PROFILE;
        // Drops every entry with the profile's id and appends the viewer's one at the end. A base
        // of 3 entries that holds the profile gives 3 entries, and one without it gives 4, which
        // the extra capacity slot covers.
        List<DataWatcher.c<?>> values = new ArrayList<>(base.size() + 1);
        for (DataWatcher.c<?> value : base) {
            if (value.a() != accessor.a()) {
                values.add(value);
            }
        }
        values.add(DataWatcher.c.a(accessor, own));
        return values;
    }

    /**
     * A null or empty skin value returns Mannequin.c. Otherwise the UUID is name-based on the skin
     * value's UTF-8 bytes, so the same texture always gives the same UUID, and an empty signature
     * is stored as null.
     */
    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty()) {
            return Mannequin.c;
        }
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        textures.put("textures", new Property(
                "textures", skinValue, skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));
        return ResolvableProfile.a(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    /**
     * Strips every character outside letters, digits and underscore, then cuts the result to
     * NAME_LIMIT: "Shop Keeper!" becomes "ShopKeeper", and "Very_Long_Name_Over16" becomes
     * "Very_Long_Name_O". A null name, or one with nothing left after stripping, uses the first 16
     * of the UUID's 32 hex digits instead.
     */
    private static String profileName(String name, UUID uuid) {
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) {
            return uuid.toString().replace("-", "").substring(0, NAME_LIMIT);
        }
        return cleaned.length() > NAME_LIMIT ? cleaned.substring(0, NAME_LIMIT) : cleaned;
    }

    /**
     * Each getter and setter below uses one entry of SLOTS; getters return a Bukkit copy, so
     * editing the result does not change what the entity wears.
     */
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

    /**
     * asNMSCopy stores a copy, so later edits to the caller's stack are not seen until it is set
     * again.
     */
    private FakeLivingEntity equip(EnumItemSlot slot, ItemStack item) {
        getNmsEntity().a(slot, CraftItemStack.asNMSCopy(item));
        equipmentChanged = true;
        return this;
    }

    /**
     * Lists all six SLOTS, empty ones included, in a fixed order. The list is built now, so a
     * later equip call does not change it. Unlike the metadata packets, this returns a single
     * packet with no change for each player.
     */
    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = new ArrayList<>();
        for (EnumItemSlot slot : SLOTS) {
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
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        this.equipmentChanged = value;
    }

    // Subclass only to reach the protected profile data accessor
    private static final class Accessors extends Mannequin {
        /**
         * Read once when the class loads; containsProfile and valuesFor match watcher entries
         * against its id.
         */
        private static final DataWatcherObject<ResolvableProfile> PROFILE = Mannequin.a;

        private Accessors(World world) {
            super(world);
        }
    }
}
