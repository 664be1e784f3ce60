/*
 * Implements the version-specific NMS factory for server packets, fake entities, block appearance,
 * skull textures and text display on one server build. Most operations cast Bukkit objects to
 * their CraftBukkit classes, build vanilla packets or entities, and pass them to each player's
 * handle. init must run first, because it stores the plugin in the shared static PLUGIN_INSTANCE
 * and derives handlerName, which the packet-listener injection and the single-argument
 * modifyEntity both read. Pipeline changes go through modifyPipeline, which reads the player's
 * Netty Channel by reflection and runs the change on that channel's event loop. The skull methods
 * share one scheme: a deterministic UUID, a name clamped to 10 characters, and a "textures"
 * property holding the base64.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.PlayerWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.wrappers.PlayerWrapperImpl;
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

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.core.BlockPosition;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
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
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SoundEffectType;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.IBlockData;

import org.apache.commons.io.FileDeleteStrategy;
import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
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
import org.bukkit.craftbukkit.v1_21_R2.CraftSound;
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R2.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class NMSFactoryImpl implements NMSFactory {

    /**
     * Always true here, so callers can use sendEntityFlags to send glow state to one viewer at a
     * time.
     */
    @Override
    public boolean supportsPerViewerGlow() {
        return true;
    }

    /**
     * Delegates entirely to GlowMetadataRewriter, which sends the target's flag metadata only to
     * this viewer.
     */
    @Override
    public void sendEntityFlags(Player viewer, Entity target) {
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    /**
     * Every call returns the same shared PacketTeamsImpl instance.
     */
    @Override
    public PacketTeams getPacketTeams() {
        return PacketTeamsImpl.INSTANCE;
    }

    /**
     * Static and shared by every instance of this class, so the last init call wins. It stays null
     * until init runs, and InboundPacketHandler creation and modifyEntity(Entity) depend on it.
     */
    public static ServerPlugin PLUGIN_INSTANCE;

    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        // Lower-cases the plugin name and turns spaces into underscores, so "My Shop" gives
        // "my_shop_listener". The same plugin name always gives the same handler name, which lets
        // inject and uninject find the handler again.
        handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    /**
     * A new wrapper is made on each call and holds this factory plus the player.
     */
    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // The wrapper enums are mapped to the Bukkit enums by constant name, so valueOf throws
        // IllegalArgumentException if a wrapper constant has no Bukkit constant of the same name.
        // The bar is created with no flags.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]));
    }

    @Override
    public void forceDeleteFile(File file) {
        // deleteQuietly reports failure only through a boolean, and that result is discarded, so a
        // failed delete goes unnoticed here.
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    /**
     * Netty pipeline name for the inbound handler. It is null until init runs.
     */
    private String handlerName;

    /**
     * Installs a fresh InboundPacketHandler for this player, replacing any handler already
     * registered under handlerName.
     */
    @Override
    public void injectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            // Netty rejects a second handler with the same name, so a handler left over from an
            // earlier injection is removed first. Repeated calls therefore leave exactly one
            // handler.
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }
            try {
                // Placed just before the handler named "packet_handler", so it sees inbound
                // packets before that handler does. If no such handler exists, Netty throws
                // NoSuchElementException and the catch falls back to the head of the pipeline.
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    /**
     * Removes the handler under handlerName if present. Calling it with no handler installed does
     * nothing.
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
     * Runs pipelineModifierTask asynchronously on the channel's event loop, so the caller returns
     * before the pipeline changes.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
        NetworkManager networkManager = null;
        try {
            // The NetworkManager is read from the declared field "e" of
            // ServerCommonPacketListenerImpl via reflection. If the lookup or the read fails, the
            // stack trace is printed and no change is queued.
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
            field.setAccessible(true);
            networkManager = (NetworkManager) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        Channel channel = networkManager.n;
        // Pipeline changes are run on the channel's own event loop rather than the calling thread.
        channel.eventLoop().execute(() -> {
            // Checked when the task actually runs, not when it is queued, so a player who logged
            // out in between is skipped.
            if (!player.isOnline()) return;
            // Exceptions from the task are printed and swallowed, so the event loop keeps running.
            try {
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds a vanilla entity at the location without adding it to the world, then wraps it in the
     * most specific fake-entity class that matches.
     */
    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();

        net.minecraft.world.entity.Entity nmsEntity = null;
        // Dropped items are built directly as EntityItem, with the location's coordinates passed
        // to a_. Every other type goes through CraftWorld.createEntity, using the Bukkit entity
        // class for the type.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.ag, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // The first matching check wins, so the order matters: the specific display, interaction,
        // armor stand, item, frog and bat classes come before the general EntityInsentient and
        // EntityLiving checks.
        if (nmsEntity instanceof Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        }
        if (nmsEntity instanceof Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        }
        if (nmsEntity instanceof Interaction) {
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        }
        if (nmsEntity instanceof Display.ItemDisplay) {
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        }
        if (nmsEntity instanceof EntityArmorStand) {
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
        }
        if (nmsEntity instanceof EntityItem) {
            return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
        }
        if (nmsEntity instanceof Frog) {
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        }
        if (nmsEntity instanceof EntityBat) {
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
        }
        // Tested on the Bukkit view, and placed before the EntityInsentient branch. Since the
        // entity is cast to EntityInsentient, a slime would otherwise land in
        // FakeEquipableEntityImpl.
        if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        }
        if (nmsEntity instanceof EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        }
        if (nmsEntity instanceof EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
        }
        // Fallback for entities that match none of the checks above. The fake-entity type is
        // passed through unchanged.
        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    /**
     * Wraps an existing world entity's handle rather than creating one. The type is NOTSET because
     * it is not known from a FakeEntityType.
     */
    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, org.bukkit.entity.Entity entity) {
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    @Override
    public FakeEntity modifyEntity(org.bukkit.entity.Entity entity) {
        // Uses the plugin stored by init, so calling this before init fails on the null
        // PLUGIN_INSTANCE.
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Builds and classifies the entity exactly like createFakeEntity, and the branch order here
     * follows the same rules.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.ag, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        if (nmsEntity instanceof Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        }
        if (nmsEntity instanceof Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        }
        if (nmsEntity instanceof Interaction) {
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        }
        if (nmsEntity instanceof Display.ItemDisplay) {
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        }
        if (nmsEntity instanceof EntityArmorStand) {
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
        }
        if (nmsEntity instanceof EntityItem) {
            return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
        }
        if (nmsEntity instanceof Frog) {
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        }
        if (nmsEntity instanceof EntityBat) {
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
        }
        if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        }
        if (nmsEntity instanceof EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        }
        if (nmsEntity instanceof EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
        }

        // Reached only by the fallback case, after every typed branch above has already returned.
        // Here the entity is added to the world with spawn reason CUSTOM before it is wrapped.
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

    @Override
    public void sendBlockBreakAnimationPacket(Collection<Player> players, Block block, int state) {
        // The position's hashCode is passed as the packet's first argument, so every call for the
        // same block coordinates uses the same value. Successive states for one block therefore
        // share it.
        BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);

        // The same packet object is passed to each player's handle.
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().c.b(packet);
        }
    }

    /**
     * The data byte is not read. The new state comes only from the material and the face.
     */
    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

        // Applies the face the same way setBlockFace does. Directional blocks face it, orientable
        // blocks take its axis, and rotatable blocks take its opposite, so NORTH gives rotation
        // SOUTH. Other block data keeps its default orientation.
        if (craftData instanceof Directional) {
            ((Directional) craftData).setFacing(face);
        } else if (craftData instanceof Orientable) {
            ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        } else if (craftData instanceof Rotatable) {
            ((Rotatable) craftData).setRotation(face.getOppositeFace());
        }

        // The block change is sent only to the listed players. The real world block is left
        // untouched.
        IBlockData state = craftData.getState();

        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().c.b(packet);
        }
    }

    /**
     * Shows a textured player head at the location to the given players only. Nothing happens if
     * the location has no world.
     */
    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        World world = location.getWorld();
        if (world == null)
            return;

        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // nameUUIDFromBytes is deterministic, so the same base64 string always gives the same UUID
        // and profile name. Here the UUID comes from the string's own bytes, while
        // createTexturedSkullFromBase64 uses the decoded bytes.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        // A UUID string is 36 characters long, so clamp10 always leaves its first 10, including
        // the first hyphen at index 8.
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));

        BlockData blockData = Bukkit.createBlockData(Material.PLAYER_HEAD);
        IBlockData state = ((CraftBlockData) blockData).getState();
        // A standalone skull tile entity that is never placed in the world. It is only a source
        // for the data packet from f().
        TileEntitySkull skull = new TileEntitySkull(pos, state);

        skull.a(((CraftWorld) world).getHandle());
        skull.a(new ResolvableProfile(profile));
        // The PLAYER_HEAD block change goes to all players before any skull data is sent. That way
        // each client already has a head at the position when the texture data arrives.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().c.b(skull.f());
        }
    }


    /**
     * Returns at most the first 10 characters. Shorter input comes back as is.
     */
    private String clamp10(String input) {
        if (input.length() > 10) {
            return input.substring(0, 10);
        }
        return input;
    }

    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        // A null conversion result is replaced by the component from IChatBaseComponent.i(), so
        // the packet never receives null for either line.
        Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter((IChatBaseComponent) (playerListHeader == null ? IChatBaseComponent.i() : playerListHeader), (IChatBaseComponent) (playerListFooter == null ? IChatBaseComponent.i() : playerListFooter));
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().c.b(packet);
        }
    }

    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The timing values are passed as given, without bounds checks.
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        // fromString returns an array of components, and only the first is used for the title and
        // the subtitle.
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        // For each player, the packets go out in order: timing, then title, then subtitle. The
        // three packet objects are shared across all players.
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().c.b(packetTimes);
            ((CraftPlayer) player).getHandle().c.b(packetTitle);
            ((CraftPlayer) player).getHandle().c.b(packetSubtitle);
        }
    }

    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players) {
            // Goes through the Bungee chat API instead of a raw packet. fromLegacyText turns
            // section-sign codes in the message into components.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
    }

    /**
     * Turns "&#rrggbb" into a hex colour and then "&x" codes into standard colour codes. For
     * example "&#ff0000Hi &aok" becomes the colour for "#ff0000", then "Hi ", then the green code,
     * then "ok".
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        // Sized to the input length as a starting capacity. The builder grows as needed when hex
        // colours expand.
        StringBuilder translatedMessage = new StringBuilder(rawMessage.length());

        int length = rawMessage.length();

        for (int i = 0; i < length; i++) {
            // The i + 7 < length test makes sure all 8 characters "&#rrggbb" exist before
            // isHexColorCode reads indices i + 2 to i + 7. An incomplete or invalid code is copied
            // character by character.
            if (rawMessage.charAt(i) == '&' && i + 7 < length && rawMessage.charAt(i + 1) == '#' && isHexColorCode(rawMessage, i + 2)) {
                // Passes "#rrggbb" (indices i + 1 to i + 7) to ChatColor.of, which appends the hex
                // colour's string form.
                translatedMessage.append(net.md_5.bungee.api.ChatColor.of(rawMessage.substring(i + 1, i + 8)));
                // Together with the loop's i++, this skips all 8 characters of the code.
                i += 7;
            } else {
                translatedMessage.append(rawMessage.charAt(i));
            }
        }

        // Runs after the hex pass, so any remaining "&" plus a valid legacy code character is
        // translated as well.
        return ChatColor.translateAlternateColorCodes('&', translatedMessage.toString());
    }

    /**
     * Checks exactly the six characters starting at start. The caller must make sure they exist.
     */
    private static boolean isHexColorCode(String text, int start) {
        for (int i = start; i < start + 6; i++) {
            if (!isHexChar(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts ASCII digits and letters a to f in either case.
     */
    private static boolean isHexChar(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }


    /**
     * Plays a client-side open or close animation on the block at the location by sending a block
     * action packet. The block itself is not changed.
     */
    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        // The packet's last argument is 1 for open and 0 for closed, and the action number is
        // fixed at 1.
        byte dataByte = (byte) (open ? 1 : 0);

        for (Player player : players) {
            // The sound is played before the packet, for each player, unless silent is set.
            if (!silent)
                playCorrectChestSound(player, location, open);

            BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // Creates default block data for the location's current material and takes its block
            // via b(). The packet therefore names whatever block is really there, even if it is
            // not a chest.
            net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();

            PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);
            ((CraftPlayer) player).getHandle().c.b(blockActionPacket);
        }
    }

    /**
     * Chooses the sound from the block's current material. Chests, ender chests and every shulker
     * box color have open and close sounds. Any other material plays nothing.
     */
    private static void playCorrectChestSound(Player player, Location location, boolean open) {
        Block block = location.getBlock();

        // Every sound is played at volume 1 and pitch 1, only to this player.
        switch (block.getType()) {
            case CHEST:
                if (open)
                    player.playSound(location, org.bukkit.Sound.BLOCK_CHEST_OPEN, 1, 1);
                else
                    player.playSound(location, org.bukkit.Sound.BLOCK_CHEST_CLOSE, 1, 1);
                break;
            case ENDER_CHEST:
                if (open)
                    player.playSound(location, org.bukkit.Sound.BLOCK_ENDER_CHEST_OPEN, 1, 1);
                else
                    player.playSound(location, org.bukkit.Sound.BLOCK_ENDER_CHEST_CLOSE, 1, 1);
                break;
            case WHITE_SHULKER_BOX:
            case ORANGE_SHULKER_BOX:
            case MAGENTA_SHULKER_BOX:
            case LIGHT_BLUE_SHULKER_BOX:
            case YELLOW_SHULKER_BOX:
            case LIME_SHULKER_BOX:
            case PINK_SHULKER_BOX:
            case GRAY_SHULKER_BOX:
            case LIGHT_GRAY_SHULKER_BOX:
            case CYAN_SHULKER_BOX:
            case PURPLE_SHULKER_BOX:
            case BLUE_SHULKER_BOX:
            case BROWN_SHULKER_BOX:
            case GREEN_SHULKER_BOX:
            case RED_SHULKER_BOX:
            case BLACK_SHULKER_BOX:
            case SHULKER_BOX:
                if (open)
                    player.playSound(location, org.bukkit.Sound.BLOCK_SHULKER_BOX_OPEN, 1, 1);
                else
                    player.playSound(location, org.bukkit.Sound.BLOCK_SHULKER_BOX_CLOSE, 1, 1);
                break;
        }
    }

    /**
     * Maps a face to the axis it lies on. North and south give Z, east and west give X, up and
     * down give Y.
     */
    private static Axis convertBlockFaceToAxis(BlockFace face) {
        switch (face) {
            case NORTH:
            case SOUTH:
                return Axis.Z;
            case EAST:
            case WEST:
                return Axis.X;
            case UP:
            case DOWN:
                return Axis.Y;
            // Faces that are not axis-aligned, such as NORTH_EAST or SELF, fall back to X.
            default:
                return Axis.X;
        }
    }

    /**
     * Uses the same orientation rules as sendBlockUpdatePacket but changes the real block. A
     * rotatable block stores the opposite face, and getBlockFace reverses that.
     */
    @Override
    public void setBlockFace(Block block, BlockFace face) {
        BlockData blockData = block.getBlockData();

        if (blockData instanceof Directional) {
            ((Directional) blockData).setFacing(face);
            // The change is written back only when one of the three interfaces matches. Any other
            // block is left untouched.
            block.setBlockData(blockData);
        } else if (blockData instanceof Orientable) {
            ((Orientable) blockData).setAxis(convertBlockFaceToAxis(face));
            block.setBlockData(blockData);
        } else if (blockData instanceof Rotatable) {
            ((Rotatable) blockData).setRotation(face.getOppositeFace());
            block.setBlockData(blockData);
        }
    }

    /**
     * Changes the real block into a player head and applies the texture to its tile entity.
     */
    @Override
    public void setBlockTexture(Block block, String base64) {
        // Must come first, so that the tile entity at the position is a skull before the cast
        // below.
        block.setType(Material.PLAYER_HEAD);

        TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));

        // Derives the UUID from the base64 string's bytes, so the same texture always gives the
        // same profile.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));
        skullTile.a(new ResolvableProfile(profile));
        // Forces a state update after the profile change, so the block is written back even if its
        // type already matched.
        block.getState().update(true);
    }

    /**
     * Expects the 41-entry layout: indices 0 to 35 are storage, 36 to 39 are armor, and 40 is the
     * single extra slot.
     */
    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // Any other length throws before the inventory is touched, so no partial write happens.
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);

        ItemStack[] storageContents = new ItemStack[36];
        ItemStack[] armorContents = new ItemStack[4];
        ItemStack[] extraContents = new ItemStack[1];

        for (int i = 0; i < 36; i++) {
            storageContents[i] = items[i];
        }

        for (int i = 0; i < 4; i++) {
            armorContents[i] = items[36 + i];
        }

        extraContents[0] = items[40];

        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    /**
     * The inverse of setBlockFace for directional and rotatable blocks. For example, rotation
     * SOUTH reads back as NORTH.
     */
    @Override
    public BlockFace getBlockFace(Block block) {
        BlockData blockData = block.getBlockData();

        if (blockData instanceof org.bukkit.block.data.Directional) {
            return ((org.bukkit.block.data.Directional) blockData).getFacing();
        } else if (blockData instanceof Rotatable) {
            // Undoes the opposite-face rule that setBlockFace and sendBlockUpdatePacket apply to
            // rotatable blocks.
            return ((Rotatable) blockData).getRotation().getOppositeFace();
        }

        // Orientable and unoriented blocks both fall through to NORTH, because their axis is not
        // turned back into a face.
        return BlockFace.NORTH;
    }

    /**
     * This method from a minecraft texture url will return a player skull with
     * that texture
     *
     * @param url The texture url
     * @return A player head in an {@link ItemStack} with the specified texture.
     */
    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromUrl(skull, url);
    }

    /**
     * This method from a minecraft texture base64 will return a player skull
     * with that texture
     *
     * @param base64 The texture base64
     * @return A textured player head in an {@link ItemStack}
     */
    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromBase64(skull, base64);
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        // A null or empty url returns the skull unchanged.
        if (url == null || url.isEmpty()) {
            return skull;
        }
        // Wraps the url in a textures JSON object, for example "{textures:{SKIN:{url:\"U\"}}}" for
        // url U, encodes it as base64, and reuses the base64 path below.
        byte[] encodedData = Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());

        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        // Invalid input is logged and the skull comes back unchanged.
        if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }
        // The UUID comes from the decoded bytes, so it is stable for a given texture.
        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));

        Field profileField = null;
        try {
            // The "profile" field is looked up on the meta's runtime class. If it is not declared
            // there, NoSuchFieldException is printed and the meta is stored back unchanged.
            profileField = skullMeta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);

            try {
                // First tries to store a ResolvableProfile. If the field type rejects it, the
                // plain GameProfile is stored instead.
                profileField.set(skullMeta, new ResolvableProfile(profile));
            } catch (IllegalArgumentException | IllegalAccessException e) {
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
            ex.printStackTrace();
        }

        // Runs on every path past validation, including after a reflection failure, so the skull
        // always gets its meta written back.
        skull.setItemMeta(skullMeta);
        return skull;
    }

    /**
     * Reads the sound group of the block at its own position and copies each sound, converted by
     * CraftSound.minecraftToBukkit, into a new BlockSoundsImpl.
     */
    @Override
    public BlockSounds getBlockSounds(Block block) {
        BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData blockData = ((CraftBlock) block).getHandle().a_(position);
        SoundEffectType type = blockData.w();
        BlockSoundsImpl sounds = new BlockSoundsImpl();
        sounds.setBreakSound(CraftSound.minecraftToBukkit(type.c()));
        sounds.setHitSound(CraftSound.minecraftToBukkit(type.f()));
        sounds.setStepSound(CraftSound.minecraftToBukkit(type.d()));
        sounds.setPlaceSound(CraftSound.minecraftToBukkit(type.e()));
        sounds.setFallSound(CraftSound.minecraftToBukkit(type.g()));
        // Volume and pitch are copied as raw values, without conversion.
        sounds.setVolume(type.a());
        sounds.setPitch(type.b());
        return sounds;
    }

}
