/*
 * Wraps a server-side Mannequin entity as a fake player-like figure whose profile and skin, main
 * hand, description, skin-part mask and six equipment slots are edited on the Mannequin and its
 * data watcher. Setters change the wrapped entity and raise metadataChanged or equipmentChanged,
 * so a caller can tell which packet to rebuild. prepareMetadataPacket and prepareEquipmentPacket
 * read the current state when they are called. Per-viewer skins are kept in viewerProfiles and are
 * applied only when the metadata packet is sent, by swapping the profile entry in that viewer's
 * copy of the data values.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedPacket;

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
     * Caps generated profile names at 16 characters, both when profileName truncates a cleaned
     * name and when it cuts one from the UUID's hex digits.
     */
    private static final int NAME_LIMIT = 16;
    /**
     * Order in which prepareEquipmentPacket lists the slots; it holds the same six slots that the
     * hand and armor getters and setters use.
     */
    private static final EnumItemSlot[] SLOTS = {
            EnumItemSlot.a,
            EnumItemSlot.b,
            EnumItemSlot.f,
            EnumItemSlot.e,
            EnumItemSlot.d,
            EnumItemSlot.c
    };

    /**
     * Keyed by viewer UUID. The profiles are built with a null name, so each one carries a name
     * derived from its skin's UUID.
     */
    private final Map<UUID, ResolvableProfile> viewerProfiles = new ConcurrentHashMap<>();
    /**
     * Set by equip and never cleared in this class; callers reset it through setEquipmentChanged
     * after they send equipment.
     */
    protected boolean equipmentChanged;
    /**
     * The raw string last passed to setDescription, kept because the entity itself holds only the
     * converted chat component.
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
        // A null or empty skinValue yields Mannequin.c and ignores name; otherwise the profile is
        // built from the skin texture.
        getNmsEntity().a(profile(name, skinValue, skinSignature));
        metadataChanged = true;
        return this;
    }

    @Override
    public FakeMannequinEntity setViewerProfile(UUID viewer, String skinValue, String skinSignature) {
        // Does not set metadataChanged, because valuesFor looks up this map at send time: the
        // override affects every later send, including sends of a FakePacket that was prepared
        // earlier.
        viewerProfiles.put(viewer, profile(null, skinValue, skinSignature));
        return this;
    }

    @Override
    public FakeMannequinEntity clearViewerProfile(UUID viewer) {
        // The viewer falls back to the shared profile on the next metadata send; nothing is resent
        // here.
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
        // Any value other than LEFT, null included, stores EnumMainHand.b, which getMainHand reads
        // back as RIGHT.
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
        this.description = description;

        // Null resets the entity to Mannequin.j and also leaves the cached description null.
        if (description == null) {
            getNmsEntity().a(Mannequin.j);
        } else {
            // fromStringOrNull can return null; IChatBaseComponent.i() is used instead, so the
            // entity is never handed a null component.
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

    @Override
    public FakeMannequinEntity setSkinParts(int mask) {
        // Only the low 8 bits are kept; for example, 0x17F is stored as 0x7F. getSkinParts masks
        // again because byte is signed: a stored (byte) 0xFF, which is -1, is read back as 255.
        getDataWatcher().a(Avatar.t, (byte) (mask & 0xff));
        metadataChanged = true;
        return this;
    }

    @Override
    public int getSkinParts() {
        return getDataWatcher().a(Avatar.t) & 0xff;
    }

    @Override
    public FakePacket prepareMetadataPacket() {
        // The values and the id are captured now, so setter calls made after this point do not
        // change this packet's shared base values.
        List<DataWatcher.c<?>> values = snapshot();
        int id = getId();
        // valuesFor runs for each player the FakePacket is sent to, so a single prepared packet
        // can carry different profiles per viewer.
        return player -> new WrappedPacket() {
            @Override
            public Packet<?> getPacket() {
                return new PacketPlayOutEntityMetadata(id, valuesFor(values, player));
            }
        }.sendPacket(player);
    }

    private List<DataWatcher.c<?>> snapshot() {
        List<DataWatcher.c<?>> values = getDataWatcher().c();
        // A null result from the data watcher becomes an empty list; otherwise the list is copied
        // so the packet's list is independent of later reads.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    private List<DataWatcher.c<?>> valuesFor(List<DataWatcher.c<?>> base, Player viewer) {
        ResolvableProfile own = viewerProfiles.get(viewer.getUniqueId());
        // With no override, the shared base list is returned unchanged and no copy is made.
        if (own == null) return base;

        DataWatcherObject<ResolvableProfile> accessor = Accessors.PROFILE;
        List<DataWatcher.c<?>> values = new ArrayList<>(base.size() + 1);
        // Drops the shared profile entry by its accessor id and appends the viewer's own, so
        // exactly one profile value remains. For example, [A, PROFILE, B] becomes [A, B, own]; if
        // the base list had no profile entry, own is still added.
        for (DataWatcher.c<?> value : base) {
            if (value.a() != accessor.a()) {
                values.add(value);
            }
        }
        values.add(DataWatcher.c.a(accessor, own));
        return values;
    }

    private static ResolvableProfile profile(String name, String skinValue, String skinSignature) {
        if (skinValue == null || skinValue.isEmpty()) {
            return Mannequin.c;
        }

        // A name-based UUID from the skin bytes, so the same skin always gives the same UUID and
        // therefore the same generated name.
        UUID uuid = UUID.nameUUIDFromBytes(skinValue.getBytes(StandardCharsets.UTF_8));
        Multimap<String, Property> textures = LinkedHashMultimap.create();
        // A null or empty signature produces an unsigned property rather than an empty signature
        // string.
        textures.put("textures", new Property("textures", skinValue,
                (skinSignature == null || skinSignature.isEmpty()) ? null : skinSignature));
        return ResolvableProfile.a(new GameProfile(uuid, profileName(name, uuid), new PropertyMap(textures)));
    }

    private static String profileName(String name, UUID uuid) {
        // Strips every character that is not a letter, digit or underscore; for example, "Shop
        // Keeper!" becomes "ShopKeeper". If nothing is left, the first 16 of the UUID's 32 hex
        // digits are used. Names that are too long are cut, so "Very_Long_Name_12345" becomes
        // "Very_Long_Name_1".
        String cleaned = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) {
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
        // Returns a Bukkit copy, so editing the returned stack does not change what the entity
        // wears.
        return CraftItemStack.asBukkitCopy(getNmsEntity().a(slot));
    }

    private FakeLivingEntity equip(EnumItemSlot slot, ItemStack item) {
        // Stores an NMS copy, so later edits to the argument do not reach the entity. Only
        // equipmentChanged is raised, not metadataChanged.
        getNmsEntity().a(slot, CraftItemStack.asNMSCopy(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Every slot in SLOTS is listed, empty or not, so the packet describes the full equipment
        // as it is at call time.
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
        equipmentChanged = value;
    }

    // Subclass used only to reach the protected profile data accessor of Mannequin
    private static final class Accessors extends Mannequin {
        /**
         * valuesFor uses the id of this accessor to find the profile entry and replace it.
         */
        private static final DataWatcherObject<ResolvableProfile> PROFILE = Mannequin.a;

        private Accessors(World level) {
            super(level);
        }
    }
}
