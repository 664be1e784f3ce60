/*
 * Declares the version-specific operations the plugin needs for packets, fake entities, blocks,
 * skulls and text, and builds default methods on a small set of abstract ones. Most defaults only
 * adapt arguments: a ServerPlugin is unwrapped with getOriginal, a single Player becomes a
 * one-element list, a Block becomes its Location, and each typed createFake method casts the
 * result of createFakeEntity for a fixed FakeEntityType. Optional features do nothing, report
 * unsupported, or throw NotImplementedException unless an implementation overrides them, so each
 * version supplies only what it offers. Per-viewer glow state lives in the shared GlowOverrides
 * singleton, and setGlowingFor calls sendEntityFlags after each change.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeBlockDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeItemEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeMannequinEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakePlayerEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeSlimeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeTextDisplayEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.PlayerWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public interface NMSFactory {

    /**
     * Implementations that do not override this get whatever PacketTeams.unsupported returns, so
     * callers always receive an object rather than null.
     */
    default PacketTeams getPacketTeams() { return PacketTeams.unsupported(); }

    default void test_frog(Entity entity) {}

    void init(ServerPlugin serverPlugin);

    PlayerWrapper wrapPlayer(Player player);

    BossBarWrapper createBossBar(String text, BarColorWrapper color, BarStyleWrapper style);

    void forceDeleteFile(File file);

    void injectFakeEntityPacketListener(Player player);

    void uninjectFakeEntityPacketListener(Player player);

    FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location);

    /**
     * Both modifyEntity overloads and spawnEntity throw NotImplementedException unless overridden,
     * so an unsupporting version fails loudly instead of returning null.
     */
    default FakeEntity modifyEntity(Entity bukkitEntity) {
        throw new NotImplementedException("Still not implemented on this version");
    }

    default FakeEntity modifyEntity(JavaPlugin javaPlugin, Entity bukkitEntity) {
        throw new NotImplementedException("Not implemented on this version");
    }

    default FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        throw new NotImplementedException("Still not implemented on this version");
    }

    void disableBukkitLivingEntityAI(LivingEntity entity);

    void disableBukkitLivingEntitySound(LivingEntity entity);

    void sendTablistPacket(Collection<Player> players, String header, String footer);

    void sendTitlePacket(Collection<Player> players, String title, String sub, int fadeIn, int ticks, int fadeOut);

    void sendActionBarPacket(Collection<Player> players, String message);

    String translateColorCodes(String message);

    void sendBlockBreakAnimationPacket(Collection<Player> players, Block block, int state);

    void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace direction);

    void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String url, BlockFace direction);

    void changeChestState(Collection<Player> players, Location location, boolean open, boolean changeDoubleChest);

    void setBlockFace(Block block, BlockFace direction);

    void setBlockTexture(Block block, String url);

    void setInventoryContents(PlayerInventory inventory, ItemStack[] contents);

    BlockFace getBlockFace(Block block);

    ItemStack createTexturedSkullFromUrl(String url);
    ItemStack createTexturedSkullFromUrl(ItemStack item, String url);

    ItemStack createTexturedSkullFromBase64(String texture);
    ItemStack createTexturedSkullFromBase64(ItemStack item, String texture);

    BlockSounds getBlockSounds(Block buttonBlock);

    /**
     * The cast relies on createFakeEntity returning a FakeArmorStandEntity for ARMOR_STAND; any
     * other object fails with ClassCastException. The same holds for every typed createFake method
     * below and its FakeEntityType.
     */
    default FakeArmorStandEntity createFakeArmorStand(ServerPlugin plugin, Location location) { return (FakeArmorStandEntity) createFakeEntity(plugin.getOriginal(), FakeEntityType.ARMOR_STAND, location); }

    /**
     * ServerPlugin overload that reaches the abstract JavaPlugin version through getOriginal, the
     * same unwrapping used by every ServerPlugin overload below.
     */
    default FakeEntity createFakeEntity(ServerPlugin plugin, FakeEntityType type, Location location) { return createFakeEntity(plugin.getOriginal(), type, location); }

    default FakeArmorStandEntity createFakeArmorStand(JavaPlugin plugin, Location location) { return (FakeArmorStandEntity) createFakeEntity(plugin, FakeEntityType.ARMOR_STAND, location); }

    default FakeItemEntity createFakeItem(JavaPlugin plugin, Location location) { return (FakeItemEntity) createFakeEntity(plugin, FakeEntityType.DROPPED_ITEM, location); }

    default FakeBlockDisplayEntity createFakeBlockDisplay(JavaPlugin plugin, Location location) { return (FakeBlockDisplayEntity) createFakeEntity(plugin, FakeEntityType.BLOCK_DISPLAY, location); }
    default FakeBlockDisplayEntity createFakeBlockDisplay(ServerPlugin plugin, Location location) { return createFakeBlockDisplay(plugin.getOriginal(), location); }

    default FakeItemDisplayEntity createFakeItemDisplay(JavaPlugin plugin, Location location) { return (FakeItemDisplayEntity) createFakeEntity(plugin, FakeEntityType.ITEM_DISPLAY, location); }
    default FakeItemDisplayEntity createFakeItemDisplay(ServerPlugin plugin, Location location) { return createFakeItemDisplay(plugin.getOriginal(), location); }

    default FakeTextDisplayEntity createFakeTextDisplay(JavaPlugin plugin, Location location) { return (FakeTextDisplayEntity) createFakeEntity(plugin, FakeEntityType.TEXT_DISPLAY, location); }
    default FakeTextDisplayEntity createFakeTextDisplay(ServerPlugin plugin, Location location) { return createFakeTextDisplay(plugin.getOriginal(), location); }

    default FakeInteractionEntity createFakeInteraction(JavaPlugin plugin, Location location) { return (FakeInteractionEntity) createFakeEntity(plugin, FakeEntityType.INTERACTION, location); }
    default FakeInteractionEntity createFakeInteraction(ServerPlugin plugin, Location location) { return createFakeInteraction(plugin.getOriginal(), location); }

    default FakeSlimeEntity createFakeSlime(JavaPlugin plugin, Location location) { return (FakeSlimeEntity) createFakeEntity(plugin, FakeEntityType.SLIME, location); }
    default FakeSlimeEntity createFakeSlime(ServerPlugin plugin, Location location) { return createFakeSlime(plugin.getOriginal(), location); }

    /**
     * Combines the type's own isSupported with an exclusion of MANNEQUIN, so by default a
     * mannequin is never supported and only an implementation that overrides this method lets
     * createFakeMannequin proceed.
     */
    default boolean isSupported(FakeEntityType type) {
        return type != FakeEntityType.MANNEQUIN && type.isSupported();
    }

    default FakeMannequinEntity createFakeMannequin(JavaPlugin plugin, Location location) {
        // The check runs before creation, so an unsupported version gets
        // UnsupportedOperationException instead of passing MANNEQUIN to createFakeEntity.
        if (!isSupported(FakeEntityType.MANNEQUIN))
            throw new UnsupportedOperationException("Mannequins need Minecraft 1.21.9 or newer");

        return (FakeMannequinEntity) createFakeEntity(plugin, FakeEntityType.MANNEQUIN, location);
    }

    default FakeMannequinEntity createFakeMannequin(ServerPlugin plugin, Location location) {
        return createFakeMannequin(plugin.getOriginal(), location);
    }

    default FakePlayerEntity createFakePlayer(JavaPlugin plugin, Location location, String name, UUID uuid, String texture, String signature) {
        throw new NotImplementedException("Still not implemented on this version");
    }

    /**
     * Works on a copy from Arrays.copyOf, so the caller's array is left unchanged; each element
     * goes through the single-string translateColorCodes. A null array throws NullPointerException
     * at message.length.
     */
    default String[] translateColorCodes(String[] message) {
        String[] tmp = Arrays.copyOf(message, message.length);
        for (int i = 0; i < tmp.length; i++)
            tmp[i] = translateColorCodes(tmp[i]);

        return tmp;
    }

    /**
     * Converts to an array, reuses the array overload and returns a new ArrayList, so the passed
     * list is not modified.
     */
    default List<String> translateColorCodes(List<String> message) {
        return Lists.newArrayList(translateColorCodes(message.toArray(new String[0])));
    }

    /**
     * Arrays.asList(player) gives a fixed-size one-element list, letting single-player calls reach
     * the same collection-based implementation.
     */
    default void sendBlockBreakAnimationPacket(Player player, Block block, int state) {
        sendBlockBreakAnimationPacket(Arrays.asList(player), block, state);
    }

    /**
     * Only the block's location is passed on; the block's current state is not read.
     */
    default void sendBlockUpdatePacket(Player player, Block block, Material newMaterial, byte data, BlockFace direction) {
        sendBlockUpdatePacket(Arrays.asList(player), block.getLocation(), newMaterial, data, direction);
    }

    default void sendTexturedBlockUpdatePacket(Player player, Block block, String url, BlockFace direction) {
        sendTexturedBlockUpdatePacket(Arrays.asList(player), block.getLocation(), url, direction);
    }

    /**
     * Sends to every player currently in the location's world, as returned by
     * getWorld().getPlayers().
     */
    default void changeChestState(Location location, boolean open, boolean changeDoubleChest) {
        changeChestState(location.getWorld().getPlayers(), location, open, changeDoubleChest);
    }

    /**
     * The shorter changeChestState overloads all pass false for changeDoubleChest.
     */
    default void changeChestState(Location location, boolean open) {
        changeChestState(location, open, false);
    }

    default void changeChestState(Collection<Player> players, Location location, boolean open) {
        changeChestState(players, location, open, false);
    }

    default void changeChestState(Player player, Location location, boolean open) {
        changeChestState(Arrays.asList(player), location, open, false);
    }

    /**
     * Places the URL into a JSON object of the form {"textures":{"SKIN":{"url":...}}} and
     * Base64-encodes its bytes in the platform default charset. For url "abc" the text before
     * encoding is {"textures":{"SKIN":{"url":"abc"}}}.
     */
    default String convertTextureUrlToBase64(String url) {
        return new String(Base64.getEncoder().encode(String.format("{\"textures\":{\"SKIN\":{\"url\":\"%s\"}}}", url).getBytes()));
    }

    /**
     * Spawn a particle for the targets. Does nothing by default.
     */
    default void spawnParticle(Object particle, Location location, float offsetX, float offsetY, float offsetZ, float speed, int amount, Object data, Collection<? extends Player> targets) {}

    /**
     * Defaults to false, which makes setGlowingFor return false without touching state;
     * sendEntityFlags does nothing unless overridden.
     */
    default boolean supportsPerViewerGlow() { return false; }
    default void sendEntityFlags(Player player, Entity entity) {}

    /**
     * Returns true only when the stored override actually changed.
     */
    default boolean setGlowingFor(Player player, Entity entity, boolean glowing) {
        // An unsupporting implementation, or a player targeting their own entity, is rejected
        // before any state is touched.
        if (!supportsPerViewerGlow() || player.getEntityId() == entity.getEntityId())
            return false;
        // New overrides are not recorded for offline players, but removal still runs for them.
        if (glowing && !player.isOnline())
            return false;

        GlowOverrides overrides = GlowOverrides.get();
        // add returns false when the pair already exists or the viewer already holds
        // MAX_TARGETS_PER_VIEWER targets, and remove returns false when the pair was absent; in
        // those cases no flags are sent.
        boolean changed = glowing
                ? overrides.add(player.getUniqueId(), entity.getEntityId())
                : overrides.remove(player.getUniqueId(), entity.getEntityId());

        // Flags are resent only on a real change and only to a player who is still online.
        if (changed && player.isOnline())
            sendEntityFlags(player, entity);

        return changed;
    }

    /**
     * Reads only the shared override set, not the entity's own glowing state.
     */
    default boolean isGlowingFor(Player player, Entity entity) {
        return GlowOverrides.get().contains(player.getUniqueId(), entity.getEntityId());
    }

}
