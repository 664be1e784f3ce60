/*
 * Adapts the shop plugin's version-neutral NMSFactory contract to one server build, mostly by
 * building raw game packets and writing them straight to each target player's connection, so only
 * those players see the change. It also wraps or creates entities as FakeEntity objects, puts a
 * per-player Netty handler in front of inbound packets, applies skull textures to blocks and
 * items, and converts legacy '&' colour codes. init must run first, because it stores the plugin
 * in the shared static PLUGIN_INSTANCE and derives the handler name that the pipeline methods add
 * and remove. Several steps read non-public server fields through reflection; when that fails, the
 * stack trace is printed and the step is skipped or left incomplete.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.PlayerWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeMannequinEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.wrappers.PlayerWrapperImpl;
import com.norsavo.phoenixshop.lib.common.utils.utility.Validate;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayOutBlockAction;
import net.minecraft.network.protocol.game.PacketPlayOutBlockBreakAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutBlockChange;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerListHeaderFooter;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.ambient.EntityBat;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SoundEffectType;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.IBlockData;

import org.apache.commons.io.FileDeleteStrategy;
import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.craftbukkit.v1_21_R6.CraftSound;
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R6.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Has no per-instance state beyond handlerName, so each call works only from its arguments, the
 * static plugin reference and the server's live state.
 */
public class NMSFactoryImpl implements NMSFactory {

    /**
     * Static, so the last init call on any instance decides which plugin every instance passes to
     * InboundPacketHandler and to the single-argument modifyEntity.
     */
    public static ServerPlugin PLUGIN_INSTANCE;
    /**
     * Null until init runs, so the pipeline methods need init to have been called before them.
     */
    private String handlerName;

    /**
     * Answers true here, which tells callers that sendEntityFlags can give each viewer its own
     * glow state.
     */
    @Override
    public boolean supportsPerViewerGlow() {
        return true;
    }

    /**
     * Delegates the per-viewer flag packet to GlowMetadataRewriter; this class adds no logic of
     * its own.
     */
    @Override
    public void sendEntityFlags(Player viewer, Entity target) {
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    /**
     * Every caller shares the same team handler instance instead of receiving a new one.
     */
    @Override
    public PacketTeams getPacketTeams() {
        return PacketTeamsImpl.INSTANCE;
    }

    /**
     * Lower-cases the plugin name and replaces spaces with underscores, so a plugin named "My
     * Shop" gets the handler name "my_shop_listener".
     */
    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public boolean isSupported(FakeEntityType type) {
        return type.isSupported();
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    /**
     * Maps the wrapper enums to Bukkit enums by constant name, so each wrapper constant must have
     * a Bukkit constant of the same name or valueOf throws IllegalArgumentException; the bar is
     * created with no flags.
     */
    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]));
    }

    /**
     * Uses the commons-io force strategy in its quiet form, so failures are swallowed and the
     * caller gets no signal that the deletion did not happen.
     */
    @Override
    public void forceDeleteFile(File file) {
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    /**
     * Removes any handler already registered under handlerName before adding the new one, because
     * Netty rejects a second handler with the same name, so a repeated inject call replaces the
     * old listener instead of failing.
     */
    @Override
    public void injectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            ChannelHandler currentListener = pipeline.get(handlerName);

            if (currentListener != null) {
                pipeline.remove(handlerName);
            }

            // Tries to put the listener just ahead of "packet_handler" so it sees inbound packets
            // before that handler does; Netty throws NoSuchElementException when that name is
            // absent, and the listener then goes to the head of the pipeline.
            try {
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    /**
     * Does nothing when no handler is registered under handlerName, so calling it twice, or
     * without an earlier inject, is harmless.
     */
    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            ChannelHandler currentListener = pipeline.get(handlerName);

            if (currentListener != null) {
                pipeline.remove(handlerName);
            }
        });
    }

    /**
     * Runs the given change on the channel's own event loop, so it happens asynchronously after
     * this method returns, and it is dropped if the player has gone offline by then.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().g; // connection

        // The network manager field is not public, so it is read through reflection
        NetworkManager networkManager = null;
        // Any reflection failure prints the trace and returns before scheduling, so the pipeline
        // change is silently skipped.
        try {
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
            field.setAccessible(true);
            networkManager = (NetworkManager) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        Channel channel = networkManager.n; // channel

        // Checks online status again inside the task because the player can disconnect between
        // scheduling and execution; exceptions thrown by the change are printed instead of being
        // passed up to Netty.
        channel.eventLoop().execute(() -> {
            if (!player.isOnline()) return;
            try {
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds an entity that is never added to the world, then chooses the most specific FakeEntity
     * wrapper for its concrete class.
     */
    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();

        net.minecraft.world.entity.Entity nmsEntity = null;
        // A dropped item is built directly from EntityTypes.au and given the location's X, Y and Z
        // through a_; every other type is created from the Bukkit entity class of the
        // FakeEntityType.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new net.minecraft.world.entity.item.EntityItem(EntityTypes.au, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);

        // The checks go from specific to general, and the order matters: Slime is tested on the
        // Bukkit side and then cast to EntityInsentient, and the EntityInsentient and EntityLiving
        // branches come last so they do not catch types that have their own wrapper.
        if (nmsEntity instanceof Display.TextDisplay)
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        else if (nmsEntity instanceof Display.BlockDisplay)
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        else if (nmsEntity instanceof Interaction)
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        else if (nmsEntity instanceof Display.ItemDisplay)
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        else if (nmsEntity instanceof EntityArmorStand)
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
        else if (nmsEntity instanceof net.minecraft.world.entity.item.EntityItem)
            return new FakeItemEntityImpl(plugin, (net.minecraft.world.entity.item.EntityItem) nmsEntity);
        else if (nmsEntity instanceof Frog)
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        else if (nmsEntity instanceof EntityBat)
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
        else if (nmsEntity instanceof Mannequin)
            return new FakeMannequinEntityImpl(plugin, (Mannequin) nmsEntity);
        else if (nmsEntity.getBukkitEntity() instanceof Slime)
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        else if (nmsEntity instanceof EntityInsentient)
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        else if (nmsEntity instanceof EntityLiving)
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);

        // Reached only when no check matched, so the wrapper keeps the requested type but offers
        // only the generic FakeEntity behaviour.
        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    /**
     * Wraps an existing, already live entity instead of creating one, and tags it as NOTSET
     * because the wrapped entity was not built from a FakeEntityType.
     */
    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity)entity).getHandle());
    }

    /**
     * Same as the other overload, but takes the owning plugin from PLUGIN_INSTANCE, so it depends
     * on init having been called first.
     */
    @Override
    public FakeEntity modifyEntity(Entity entity) {
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity)entity).getHandle());
    }

    /**
     * Creates and wraps the entity exactly as createFakeEntity does; the two methods differ only
     * in the addEntityToWorld step after the wrapper checks.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();

        net.minecraft.world.entity.Entity nmsEntity = null;
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new net.minecraft.world.entity.item.EntityItem(EntityTypes.au, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);


        if (nmsEntity instanceof Display.TextDisplay)
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        else if (nmsEntity instanceof Display.BlockDisplay)
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        else if (nmsEntity instanceof Interaction)
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        else if (nmsEntity instanceof Display.ItemDisplay)
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        else if (nmsEntity instanceof EntityArmorStand)
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
        else if (nmsEntity instanceof net.minecraft.world.entity.item.EntityItem)
            return new FakeItemEntityImpl(plugin, (net.minecraft.world.entity.item.EntityItem) nmsEntity);
        else if (nmsEntity instanceof Frog)
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        else if (nmsEntity instanceof EntityBat)
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
        else if (nmsEntity instanceof Mannequin)
            return new FakeMannequinEntityImpl(plugin, (Mannequin) nmsEntity);
        else if (nmsEntity.getBukkitEntity() instanceof Slime)
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        else if (nmsEntity instanceof EntityInsentient)
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        else if (nmsEntity instanceof EntityLiving)
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);

        // Only entities that matched none of the wrapper checks reach this line and are added to
        // the world with the CUSTOM spawn reason.
        craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);

        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    @Override
    public void disableBukkitLivingEntityAI(LivingEntity bukkitEntity) {
        bukkitEntity.setAI(false);
    }

    @Override
    public void disableBukkitLivingEntitySound(LivingEntity bukkitEntity) {
        bukkitEntity.setSilent(true);
    }

    /**
     * Builds one packet and sends it to every listed player; an empty collection sends nothing.
     */
    @Override
    public void sendBlockBreakAnimationPacket(Collection<Player> players, Block block, int state) {
        BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        // The position's hash code serves as the animation id, so every call for the same block
        // coordinates uses the same id.
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);
        for (Player player : players)
            ((CraftPlayer) player).getHandle().g /*playerConnection*/.b(packet);
    }

    /**
     * Builds block data for the material, turns it toward the given face and sends it as a block
     * change to each player, so only those players see the change and the world stays the same.
     */
    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

        // Determine and apply orientation SOLO per Blöcke mit Support
        if (craftData instanceof org.bukkit.block.data.Directional directional) {
            // Für Truhen, Öfen, etc.
            directional.setFacing(face);
        } else if (craftData instanceof org.bukkit.block.data.Orientable orientable) {
            // Für Steine, Holz, Pilzstiele etc.
            orientable.setAxis(convertBlockFaceToAxis(face));
        } else if (craftData instanceof org.bukkit.block.data.Rotatable rotatable) {
            // Für Köpfe, Banner, etc.
            rotatable.setRotation(face.getOppositeFace());
        }

        // The state is read only after the orientation setters have run, so the packet carries the
        // rotated data.
        IBlockData state = craftData.getState();

        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g/*connection*/.b(packet);
    }

    /**
     * Shows a textured player head at the location to the listed players only, building a skull
     * tile entity off-world to carry the texture; a location with no world returns without sending
     * anything.
     */
    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        World world = location.getWorld();
        if (world == null)
            return;

        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // The name-based UUID is derived from the raw bytes of the base64 string, so the same
        // texture string always yields the same profile id.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));

        // The profile name is the dashed UUID with its dashes removed, clamped to ten characters;
        // for the UUID 12345678-9abc-def0-1234-56789abcdef0 the name is "123456789a".
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();

        TileEntitySkull skull = new TileEntitySkull(pos, state);

        // The tile entity is given the world's handle through a and its profile through d before
        // its data is read.
        skull.a(((CraftWorld) world).getHandle());
        skull.d = ResolvableProfile.a(profile);

        // The plain head block is sent first, facing the given face, and the skull's data from d()
        // follows for each player; the byte argument is passed as 0.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g/*connection*/.b(skull.d());
    }

    /**
     * Keeps at most the first ten characters; shorter input is returned unchanged.
     */
    private String clamp10(String input) {
        if (input.length() > 10)
            return input.substring(0, 10);
        return input;
    }

    /**
     * A header or footer that converts to null is replaced with IChatBaseComponent.i(), so the
     * packet never carries a null component.
     */
    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter((IChatBaseComponent) ((playerListHeader == null) ? IChatBaseComponent.i() : playerListHeader),
                (IChatBaseComponent) ((playerListFooter == null) ? IChatBaseComponent.i() : playerListFooter));

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g/*playerConnection*/.b(packet);
    }

    /**
     * Builds all three packets once and sends the timing packet before the title and subtitle to
     * each player; fadeIn, stay and fadeOut are passed through unchanged.
     */
    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        // CraftChatMessage.fromString returns an array of components, and only the first one is
        // used for the title and for the subtitle.
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b(packetTimes);
            ((CraftPlayer) player).getHandle().g.b(packetTitle);
            ((CraftPlayer) player).getHandle().g.b(packetSubtitle);
        }
    }

    /**
     * Goes through Spigot's BungeeCord chat API instead of a raw packet; fromLegacyText reads '§'
     * codes, so text produced by translateColorCodes keeps its formatting.
     */
    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players) {
            // Send the action bar message
            player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, net.md_5.bungee.api.chat.TextComponent.fromLegacyText(message));
        }
    }

    /**
     * An ASCII lookup table, indexed by character, that marks which letters may follow '&' as a
     * legacy code; the 128-entry size is why translateColorCodes checks that a character is below
     * 128 first.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];

    static {
        // Both cases of 0-9, a-f, k-o, r and x are accepted, so "&X" converts like "&x".
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

        for(char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }

    }

    /**
     * Makes one left-to-right pass and first tries a hex colour "&#RRGGBB", then a single-letter
     * code; a '&' that matches neither, including a trailing '&', is copied as it is.
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        int length = rawMessage.length();
        char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);

        for(int i = 0; i < length; ++i) {
            char current = chars[i];
            // "i + 7 < length" means all six hex digits after "&#" exist; "&#FF8800" is eight
            // characters, so at i = 0 the test 7 < 8 passes.
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
                boolean isValidHex = true;

                for(int j = i + 2; j < i + 8; ++j) {
                    char hexChar = chars[j];
                    if ((hexChar < '0' || hexChar > '9') && (hexChar < 'a' || hexChar > 'f') && (hexChar < 'A' || hexChar > 'F')) {
                        isValidHex = false;
                        break;
                    }
                }

                if (isValidHex) {
                    String string = new String(chars, i + 1, 7);

                    try {
                        Integer.parseInt(string.substring(1), 16);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }

                    // The hex colour expands to '§x' followed by each digit prefixed with '§', so
                    // "&#FF8800Hi" becomes "§x§F§F§8§8§0§0Hi" with the digits' case kept.
                    StringBuilder magic = new StringBuilder("§x");
                    for(char c : string.substring(1).toCharArray()) {
                        magic.append('§').append(c);
                    }

                    translated.append(magic);
                    // Adding 7 here and 1 from the loop skips all eight characters of "&#RRGGBB".
                    i += 7;
                    continue;
                }
            }

            // When the hex form does not match, "&#..." can still reach this branch, but '#' is
            // not in the table, so it falls through and is copied literally.
            if (current == '&' && i + 1 < length) {
                char next = chars[i + 1];
                if (next < 128 && COLOR_CODES[next]) {
                    // Upper-case code letters are folded to lower case by setting the 32 bit, so
                    // "&A" becomes "§a" while "&5" stays "§5".
                    char lowerNext = next >= 'A' && next <= 'Z' ? (char)(next | 32) : next;
                    translated.append('§').append(lowerNext);
                    ++i;
                    continue;
                }
            }

            translated.append(current);
        }

        return translated.toString();
    }

    private static boolean isHexColorCode(String text, int start) {
        for(int i = start; i < start + 6; ++i) {
            if (!isHexChar(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    private static boolean isHexChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
    }

    /**
     * Sends a block action to each player to show the chest lid opening (1) or closing (0),
     * without touching the real block state; unless silent is set, each player also hears the
     * matching sound first.
     */
    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        byte dataByte = open ? (byte) 1 : (byte) 0; // 1 opens, 0 closes

        for (Player player : players) {

            if (!silent)
                playCorrectChestSound(player, location, open);

            // Create a BlockPosition object from the location
            BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

            // Get the block type from the materials
            net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData)Bukkit.createBlockData(location.getBlock().getType())).getState().b();

            // Create the BlockActionPacket
            PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte); // 1 indicates chest action

            ((CraftPlayer) player).getHandle().g/*playerConnection*/.b(blockActionPacket);
        }
    }

    /**
     * Changes the real block, not just what clients see, and tries Directional, then Orientable,
     * then Rotatable; blocks with none of these are left as they are.
     */
    @Override
    public void setBlockFace(Block block, BlockFace face) {
        BlockData blockData = block.getBlockData();

        // Apply the facing to the correct block types
        if (blockData instanceof Directional) {
            Directional directional = (Directional) blockData;
            directional.setFacing(face);  // Set the facing for supported blocks like chests, furnaces, etc.
            // The edited data takes effect only once it is passed back to setBlockData.
            block.setBlockData(blockData);
        } else if (blockData instanceof Orientable) {
            Orientable orientable = (Orientable) blockData;
            orientable.setAxis(convertBlockFaceToAxis(face));  // Set the correct axis (X, Y, Z) for orientable blocks
            block.setBlockData(blockData);
        } else if (blockData instanceof Rotatable) {
            Rotatable rotatable = (Rotatable) blockData;
            // Rotatable blocks get the opposite face, so NORTH is stored as a rotation of SOUTH;
            // getBlockFace reverses this.
            rotatable.setRotation(face.getOppositeFace());  // Apply rotation to rotatable blocks
            block.setBlockData(blockData);
        }
    }

    /**
     * Turns the block into a player head first so a skull tile entity exists at that position,
     * then gives it a profile built from the texture; if no skull tile is found, the head stays
     * untextured.
     */
    @Override
    public void setBlockTexture(Block block, String base64) {
        block.setType(Material.PLAYER_HEAD);
        TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
                .c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        if (skullTile == null)
            return;
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));

        // Uses the same UUID and clamped-name scheme as sendTexturedBlockUpdatePacket, so the same
        // string gives the same profile in both places.
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        skullTile.d = ResolvableProfile.a(profile);

        // Calls update with force set to true after the tile's profile has changed.
        block.getState().update(true);
    }

    /**
     * Expects the 41-slot layout 0-35 storage, 36-39 armour and 40 off-hand; any other length
     * fails the Validate.isTrue check before the inventory is touched.
     */
    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);

        // Copies into fixed-size arrays because each Bukkit setter takes only its own section;
        // null entries pass through and mean an empty slot.
        ItemStack[] storageContents = new ItemStack[36];  // Slots 0-35: Hotbar + Main Inventory
        ItemStack[] armorContents = new ItemStack[4];    // Slots 36-39: Helmet, Chestplate, Leggings, Boots
        ItemStack[] extraContents = new ItemStack[1];    // Slot 40: Off-Hand

        // Fill storage contents
        for (int i = 0; i < 36; i++) {
            storageContents[i] = items[i];
        }

        // Fill armor contents
        for (int i = 0; i < 4; i++) {
            armorContents[i] = items[36 + i];
        }

        // Fill extra contents (off-hand)
        extraContents[0] = items[40];

        // Set the contents
        inventory.setStorageContents(storageContents);
        // Armour entries keep their order from slots 36-39 of the input array.
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    /**
     * Reads the facing back in the same order setBlockFace writes it, apart from Orientable.
     */
    @Override
    public BlockFace getBlockFace(Block block) {
        BlockData blockData = block.getBlockData();

        // Read the facing from the supported block types
        if (blockData instanceof Directional) {
            Directional directional = (Directional) blockData;
            return directional.getFacing();
        } else if (blockData instanceof Rotatable) {
            Rotatable rotatable = (Rotatable) blockData;
            // Undoes the opposite-face mapping of setBlockFace, so a head set to NORTH is read
            // back as NORTH.
            return rotatable.getRotation().getOppositeFace();
        }
        // Orientable blocks and blocks with no orientation all report NORTH, so an axis set
        // through setBlockFace cannot be read back here.
        return BlockFace.NORTH;
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromUrl(item, url);
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromBase64(item, base64);
    }

    /**
     * A null or empty URL returns the item unchanged; otherwise the URL is placed in a texture
     * JSON string, base64-encoded and passed to the base64 overload, so for the URL "abc" the
     * encoded text is {textures:{SKIN:{url:"abc"}}}.
     */
    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        if (url == null || url.isEmpty())
            return skull;

        byte[] encodedData = Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());

        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    /**
     * Changes and returns the same ItemStack it is given; invalid base64 logs a warning and
     * returns the item without a texture.
     */
    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {

        if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        // Unlike the block methods, this hashes the decoded bytes, not the string's own bytes, to
        // make the deterministic UUID.
        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));

        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();

        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));

        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        // Use reflection to access the internal 'profile' field directly
        Field profileField = null;
        try {
            // getDeclaredField looks only at the meta object's own class, so a field named
            // "profile" declared in a superclass would raise NoSuchFieldException.
            profileField = skullMeta.getClass()
                    .getDeclaredField("profile");
            profileField.setAccessible(true);
            try {
                // A ResolvableProfile is tried first; if the field's type rejects it with
                // IllegalArgumentException, the raw GameProfile is stored instead.
                profileField.set(skullMeta, ResolvableProfile.a(profile));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
                // Fall back to the raw game profile
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {

            // On a reflection failure the trace is printed and the meta is still written back, so
            // the item keeps its earlier profile.
            ex.printStackTrace();
        }

        // The meta object is changed on its own, so the item only picks up the profile once the
        // meta is set back on it.
        skull.setItemMeta(skullMeta);

        return skull;
    }

    /**
     * Reads the block state from the CraftBlock handle and copies five sounds, converted with
     * CraftSound.minecraftToBukkit, plus the volume and pitch into a new BlockSoundsImpl.
     */
    @Override
    public BlockSounds getBlockSounds(Block block) {
        BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData blockData = ((org.bukkit.craftbukkit.v1_21_R6.block.CraftBlock) block).getHandle().a_(position);

        // Get StepSound (contains sound info)
        SoundEffectType type = blockData.A();

        BlockSoundsImpl sounds = new BlockSoundsImpl();
        sounds.setBreakSound(CraftSound.minecraftToBukkit(type.c()));
        sounds.setHitSound(CraftSound.minecraftToBukkit(type.f()));
        sounds.setStepSound(CraftSound.minecraftToBukkit(type.d()));
        sounds.setPlaceSound(CraftSound.minecraftToBukkit(type.e()));
        sounds.setFallSound(CraftSound.minecraftToBukkit(type.g()));
        sounds.setVolume(type.a());
        sounds.setPitch(type.b());

        return sounds;
    }


    /**
     * Plays at volume 1 and pitch 1, to the given player only, and picks the sound from the block
     * type at the location; the shulker case covers all seventeen box colours, including the plain
     * one.
     */
    private static void playCorrectChestSound(Player player, Location location, boolean open) {
        Block block = location.getBlock();

        switch (block.getType()) {
            case CHEST:
                if (open) {
                    player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1.0F, 1.0F);
                } else {
                    player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1.0F, 1.0F);
                }
                break;
            case ENDER_CHEST:
                if (open) {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1.0F, 1.0F);
                } else {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1.0F, 1.0F);
                }
                break;
            case WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX,
                 LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX,
                 PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX,
                 BLACK_SHULKER_BOX, SHULKER_BOX:
                if (open) {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1.0F, 1.0F);
                } else {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1.0F, 1.0F);
                }
                break;
            // Any other block, including one changed since the packet was planned, plays no sound.
            default:
                // No sound for non-chest blocks
                break;
        }
    }

    /**
     * Maps each face to the axis it points along, so NORTH and SOUTH give Z; the diagonal faces
     * and SELF, which have no single axis, fall back to X.
     */
    private static Axis convertBlockFaceToAxis(BlockFace face) {
        return switch (face) {
            case NORTH, SOUTH -> Axis.Z;
            case EAST, WEST -> Axis.X;
            case UP, DOWN -> Axis.Y;
            default -> Axis.X; // fallback
        };
    }
}
