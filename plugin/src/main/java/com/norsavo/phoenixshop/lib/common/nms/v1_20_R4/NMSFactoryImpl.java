/*
 * Adapts the plugin's version-neutral NMS interface to one server build, turning each request into
 * Bukkit calls, server-internal objects or client-bound packets. init must run first: it stores
 * the plugin and derives the Netty handler name that the inject and uninject pair and
 * modifyEntity(Entity) depend on. Entity creation maps a FakeEntityType to a server entity and
 * wraps it in the most specific fake-entity class whose type check matches. The packet helpers
 * build a packet and give it to each listed player's connection, leaving the world unchanged,
 * while setBlockFace, setBlockTexture and setInventoryContents change real state. The skull
 * helpers turn a texture URL or base64 blob into a profile on a head item or block.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.PlayerWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.wrappers.PlayerWrapperImpl;
import com.norsavo.phoenixshop.lib.common.utils.utility.Validate;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import net.minecraft.world.level.block.SoundEffectType;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.IBlockData;

import org.apache.commons.io.FileDeleteStrategy;
import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.craftbukkit.v1_20_R3.CraftSound;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_20_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.profile.CraftPlayerProfile;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class NMSFactoryImpl implements NMSFactory {
    /**
     * Null until init runs; it is passed to every InboundPacketHandler and supplies the JavaPlugin
     * for modifyEntity(Entity).
     */
    private ServerPlugin plugin;
    /**
     * A fixed per-plugin name lets later calls find, replace or remove the handler this class
     * installed in a player's pipeline.
     */
    private String handlerName;

    /**
     * Always true on this build, so callers may use sendEntityFlags to show glow to single
     * viewers.
     */
    @Override
    public boolean supportsPerViewerGlow() {
        return true;
    }

    @Override
    public void sendEntityFlags(Player viewer, org.bukkit.entity.Entity target) {
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    @Override
    public PacketTeams getPacketTeams() {
        // Every call returns the same shared instance, so team state is not split between callers.
        return PacketTeamsImpl.INSTANCE;
    }

    @Override
    public void test_frog(org.bukkit.entity.Entity entity) {
    }

    @Override
    public void init(ServerPlugin plugin) {
        this.plugin = plugin;
        // Only spaces are replaced and the name is lowercased; for example "Phoenix Shop" becomes
        // "phoenix_shop_listener", and any other characters pass through unchanged.
        this.handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // The wrapper enums are matched to Bukkit's by constant name, so a wrapper constant with
        // no same-named BarColor or BarStyle makes valueOf throw IllegalArgumentException. No bar
        // flags are set.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[]{}));
    }

    @Override
    public void forceDeleteFile(File file) {
        // The FORCE strategy also deletes a directory together with its contents, and
        // deleteQuietly returns false instead of throwing when the delete fails.
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    @Override
    public void injectFakeEntityPacketListener(Player player) {
        // The edit runs later on the channel's event loop, so the handler may not be installed yet
        // when this method returns.
        modifyPipeline(player, pipeline -> {
            // Removing an existing handler first keeps at most one per channel; Netty rejects a
            // second handler under the same name with IllegalArgumentException.
            var currentListener = pipeline.get(handlerName);
            if (currentListener != null)
                pipeline.remove(handlerName);

            try {
                // Sitting before "packet_handler" lets this handler see inbound messages before
                // that handler does; when no handler has that name Netty throws
                // NoSuchElementException, and the handler goes to the head of the pipeline
                // instead.
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(plugin, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(plugin, player));
            }
        });
    }

    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        // Does nothing when the handler is absent, so calling it twice or before injection is
        // harmless.
        modifyPipeline(player, pipeline -> {
            var currentListener = pipeline.get(handlerName);
            if (currentListener != null)
                pipeline.remove(handlerName);
        });
    }

    /**
     * Looks up the player's Netty channel and runs the given task on that channel's event loop, so
     * every pipeline change happens on the thread that owns the channel.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
        NetworkManager networkManager = null;
        try {
            // The connection's NetworkManager is read through reflection on the declared field
            // "c"; if the lookup fails the stack trace is printed and the task never runs.
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("c");
            field.setAccessible(true);
            networkManager = (NetworkManager) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        Channel channel = (networkManager).n;
        channel.eventLoop().execute(() -> {
            // The player can disconnect between scheduling and execution, in which case the task
            // is skipped.
            if (!player.isOnline()) return;
            // Exceptions from the task are printed rather than rethrown, so a failing edit does
            // not propagate through the event loop.
            try {
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds the server entity but never adds it to the world here. Dropped items are constructed
     * directly against the world handle and given the location's coordinates through a_; every
     * other type goes through createEntity with the type's Bukkit entity class.
     */
    @Override
    public com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        org.bukkit.craftbukkit.v1_20_R3.CraftWorld craftWorld = (org.bukkit.craftbukkit.v1_20_R3.CraftWorld) location.getWorld();

        net.minecraft.world.entity.Entity nmsEntity = null;
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.ae, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // The checks run from specific to general and the first match wins: Frog and Bat must
        // precede the EntityInsentient check and the armor stand must precede the EntityLiving
        // check, because those classes also satisfy the broader tests.
        if (nmsEntity instanceof Display.TextDisplay)
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        if (nmsEntity instanceof Display.BlockDisplay)
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        if (nmsEntity instanceof Interaction)
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        if (nmsEntity instanceof Display.ItemDisplay)
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        if (nmsEntity instanceof EntityArmorStand)
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
        if (nmsEntity instanceof EntityItem)
            return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
        if (nmsEntity instanceof Frog)
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        if (nmsEntity instanceof EntityBat)
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
        // Slime is detected through its Bukkit entity and wrapped as EntityInsentient, ahead of
        // the generic EntityInsentient check that would otherwise claim it.
        if (nmsEntity.getBukkitEntity() instanceof Slime)
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        if (nmsEntity instanceof EntityInsentient)
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        if (nmsEntity instanceof EntityLiving)
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);

        // Entities matching none of the wrappers above, such as plain non-living entities, get the
        // base wrapper.
        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    @Override
    public com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity modifyEntity(JavaPlugin plugin, org.bukkit.entity.Entity entity) {
        // Wraps the server handle of an existing entity instead of creating one; the type is
        // NOTSET because the entity did not come from a FakeEntityType.
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    @Override
    public FakeEntity modifyEntity(Entity entity) {
        // Same as the overload above but uses the plugin stored by init, so init must have run or
        // the call fails on the null plugin.
        return new FakeEntityImpl(this.plugin.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Creates and dispatches the entity exactly as createFakeEntity does.
     */
    @Override
    public com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();

        net.minecraft.world.entity.Entity nmsEntity = null;
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.ae, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        if (nmsEntity instanceof Display.TextDisplay)
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        if (nmsEntity instanceof Display.BlockDisplay)
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        if (nmsEntity instanceof Interaction)
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        if (nmsEntity instanceof Display.ItemDisplay)
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        if (nmsEntity instanceof EntityArmorStand)
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
        if (nmsEntity instanceof EntityItem)
            return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
        if (nmsEntity instanceof Frog)
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        if (nmsEntity instanceof EntityBat)
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
        if (nmsEntity.getBukkitEntity() instanceof Slime)
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        if (nmsEntity instanceof EntityInsentient)
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        if (nmsEntity instanceof EntityLiving)
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);

        // Reached only by entities that matched none of the specific wrappers; they are added to
        // the world with the CUSTOM spawn reason before being wrapped.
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
        var pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        // Using the position's hash as the animation id means every call for the same block reuses
        // one id, so a new stage is sent under the same id as the last.
        var PACKET = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);

        for (var player : players) {
            ((CraftPlayer) player).getHandle().c.b(PACKET);
        }
    }

    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        // The packet state starts from the material's default block data, and at most one
        // orientation is applied, checked in this order: Directional takes the face, Orientable
        // takes the face's axis, Rotatable takes the opposite face, for example NORTH becomes
        // rotation SOUTH. The data byte is not read.
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

        if (craftData instanceof org.bukkit.block.data.Directional) {
            ((org.bukkit.block.data.Directional) craftData).setFacing(face);
        } else if (craftData instanceof org.bukkit.block.data.Orientable) {
            ((org.bukkit.block.data.Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        } else if (craftData instanceof org.bukkit.block.data.Rotatable) {
            ((org.bukkit.block.data.Rotatable) craftData).setRotation(face.getOppositeFace());
        }

        IBlockData state = craftData.getState();
        // One packet object is built and reused for every player; the real block at the location
        // is untouched.
        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

        for (Player player : players)
            ((CraftPlayer) player).getHandle().c.b(packet);
    }

    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // The UUID is name-based on the base64 string's bytes, so the same texture string always
        // yields the same profile id and name.
        java.util.UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, uuid.toString());
        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", base64));
        IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
        // This skull tile entity is built detached from any world, only to produce the head's data
        // for the client.
        TileEntitySkull skull = new TileEntitySkull(pos, state);
        skull.a(profile);

        // The head block change, oriented by face, is sent before the skull's own data for each
        // player.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().c.b(skull.g());
        }
    }

    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        // With keepNewlines set, a header such as "A\nB" keeps its line break; null or empty text
        // comes back as null and is replaced by the component from IChatBaseComponent.i().
        Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter((IChatBaseComponent) (playerListHeader == null ? IChatBaseComponent.i() : playerListHeader), (IChatBaseComponent) (playerListFooter == null ? IChatBaseComponent.i() : playerListFooter));
        for (Player player : players)
            ((CraftPlayer) player).getHandle().c.b((Packet<?>) packet);
    }

    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Timings are in ticks, 20 per second; for example 10, 70 and 20 fade in over half a
        // second, hold for three and a half seconds and fade out over one second.
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        // Only the first component produced from the legacy text is used for the title and for the
        // subtitle.
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        // Each player receives the timings first, then the title, then the subtitle.
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().c.b(packetTimes);
            ((CraftPlayer) player).getHandle().c.b(packetTitle);
            ((CraftPlayer) player).getHandle().c.b(packetSubtitle);
        }
    }

    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players) {
            // fromLegacyText reads section-sign codes, so '&' codes need to pass through
            // translateColorCodes first.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
    }

    @Override
    public String translateColorCodes(String rawMessage) {
        // Two passes: this loop turns each "&#RRGGBB" into Bungee's hex color string, then
        // translateAlternateColorCodes turns the remaining '&' codes such as "&a" into
        // section-sign codes.
        StringBuilder translatedMessage = new StringBuilder(rawMessage.length());
        int length = rawMessage.length();

        for (int i = 0; i < length; i++) {
            // A hex code needs eight characters, i to i+7, so i + 7 < length keeps the six-digit
            // check inside the string; "&#FF8800" at index 0 of an 8-character string passes
            // because index 7 is the last one.
            if (rawMessage.charAt(i) == '&' && i + 7 < length && rawMessage.charAt(i + 1) == '#' && isHexColorCode(rawMessage, i + 2)) {
                // The substring is "#FF8800" in that example, and i += 7 plus the loop step moves
                // past all eight characters.
                translatedMessage.append(ChatColor.of(rawMessage.substring(i + 1, i + 8)));
                i += 7;
            } else {
                translatedMessage.append(rawMessage.charAt(i));
            }
        }

        return org.bukkit.ChatColor.translateAlternateColorCodes('&', translatedMessage.toString());
    }

    /**
     * Checks exactly six characters starting at start; the caller has already ensured they exist.
     */
    private static boolean isHexColorCode(String str, int start) {
        for (int i = start; i < start + 6; i++) {
            if (!isHexChar(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHexChar(char c) {
        // Accepts only ASCII digits and the letters a to f in either case.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        // The block action carries 1 when opening and 0 when closing.
        byte dataByte = open ? (byte) 1 : (byte) 0;
        for (Player player : players) {
            // The sound is played only to this player, at the chest's location, unless silent is
            // set.
            if (!silent)
                playCorrectChestSound(player, location, open);

            var position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // The packet's block comes from the default state of the block type currently at the
            // location, so the block there should already be a chest-like block; the world block
            // itself is not changed.
            var nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();
            var blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);
            ((CraftPlayer) player).getHandle().c.b(blockActionPacket);
        }
    }

    @Override
    public void setBlockFace(Block block, BlockFace face) {
        // Writes the same orientation as sendBlockUpdatePacket, but to the real block; the changed
        // data takes effect once it is written back with setBlockData. Blocks with none of the
        // three interfaces are left alone.
        BlockData blockData = block.getBlockData();
        if (blockData instanceof org.bukkit.block.data.Directional) {
            ((org.bukkit.block.data.Directional) blockData).setFacing(face);
            block.setBlockData(blockData);
        } else if (blockData instanceof org.bukkit.block.data.Orientable) {
            ((org.bukkit.block.data.Orientable) blockData).setAxis(convertBlockFaceToAxis(face));
            block.setBlockData(blockData);
        } else if (blockData instanceof org.bukkit.block.data.Rotatable) {
            ((org.bukkit.block.data.Rotatable) blockData).setRotation(face.getOppositeFace());
            block.setBlockData(blockData);
        }
    }

    @Override
    public void setBlockTexture(Block block, String base64) {
        // The block must become a player head first, since the tile entity read at its position
        // next is cast to TileEntitySkull.
        block.setType(Material.PLAYER_HEAD);

        TileEntitySkull skullTile = (TileEntitySkull)((CraftWorld) block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        // Same derivation as in sendTexturedBlockUpdatePacket, so a given texture string gives the
        // same profile in both.
        java.util.UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, uuid.toString());
        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", base64));
        skullTile.a(profile);

        // Forcing the state update makes the block write its current state back after the profile
        // change.
        block.getState().update(true);
    }

    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // The array follows the player inventory layout: indexes 0 to 35 are storage, 36 to 39
        // armor in Bukkit's boots-to-helmet order, and 40 the off hand; any other length is
        // rejected before anything is written.
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded "+items.length);

        ItemStack[] storageContents = new ItemStack[36];
        ItemStack[] armorContents = new ItemStack[4];
        ItemStack[] extraContents = new ItemStack[1];

        // Separe os itens conforme o índice
        for (int i = 0; i < 36; i++) storageContents[i] = items[i];
        for (int i = 0; i < 4; i++) armorContents[i] = items[36 + i];
        extraContents[0] = items[40];

        // Defina o conteúdo no inventário
        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    @Override
    public BlockFace getBlockFace(Block block) {
        // Reverses setBlockFace for Directional and Rotatable blocks: rotation stores the opposite
        // face, so it is flipped back, for example NORTH set as SOUTH reads as NORTH. Orientable
        // and all other blocks return NORTH.
        BlockData blockData = block.getBlockData();
        if (blockData instanceof org.bukkit.block.data.Directional) {
            return ((org.bukkit.block.data.Directional) blockData).getFacing();
        } else if (blockData instanceof org.bukkit.block.data.Rotatable) {
            return ((org.bukkit.block.data.Rotatable) blockData).getRotation().getOppositeFace();
        }
        return BlockFace.NORTH;
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // Starts from a fresh player head item and delegates to the two-argument overload.
        return createTexturedSkullFromUrl(item, url);
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromBase64(item, base64);
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        // A null or empty URL leaves the item untouched.
        if (url == null || url.isEmpty()) {
            return skull;
        }

        // The JSON uses unquoted keys, which Gson's lenient parser in convertBase64ToURL accepts;
        // the result is base64 of text like {textures:{SKIN:{url:"..."}}}, encoded with the
        // platform charset.
        byte[] encodedData = java.util.Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    /**
     * Decodes the blob as UTF-8 JSON and follows textures, then SKIN, then url. A blob missing any
     * of these keys throws from this method, while a URL string that fails to parse prints the
     * trace and yields null.
     */
    private static URL convertBase64ToURL(String texture) {
        String jsonString = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
        JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
        JsonObject jstextures = jsonObject.getAsJsonObject("textures");
        JsonObject skin = jstextures.getAsJsonObject("SKIN");
        String jsurl = skin.get("url").getAsString();

        URL url;
        try {
            url = new URL(jsurl);
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        // Anything the project Base64 check rejects is logged with the offending value and the
        // item is returned unchanged.
        if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        // Unlike the block methods, this UUID is name-based on the decoded bytes rather than on
        // the base64 string itself.
        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
        // The item's meta is cast to SkullMeta, so the item must be a player head or the cast
        // throws ClassCastException.
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        PlayerProfile profile = new CraftPlayerProfile(uuid, uuid.toString());
        PlayerTextures textures = profile.getTextures();
        URL url = convertBase64ToURL(base64);
        textures.setSkin(url);
        skullMeta.setOwnerProfile(profile);
        // The passed item itself is modified and then returned.
        skull.setItemMeta(skullMeta);

        return skull;
    }

    @Override
    public BlockSounds getBlockSounds(Block block) {
        // Reads the block state at the block's position, takes its SoundEffectType and converts
        // each of its five sound events to a Bukkit Sound through CraftSound, along with the
        // type's volume and pitch; every call returns a new BlockSoundsImpl.
        BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData blockData = ((CraftBlock) block).getHandle().a_(position);
        SoundEffectType type = blockData.w();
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
     * Plays at volume 1 and pitch 1 for the listener only. Chests, ender chests and every shulker
     * box color are covered; any other type, such as a trapped chest or barrel, plays nothing.
     */
    private static void playCorrectChestSound(Player player, Location location, boolean open) {
        Block block = location.getBlock();
        switch (block.getType()) {
            case CHEST:
                if (open) {
                    player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1, 1);
                } else {
                    player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1, 1);
                }
                break;
            case ENDER_CHEST:
                if (open) {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1, 1);
                } else {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1, 1);
                }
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
                if (open) {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1, 1);
                } else {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1, 1);
                }
                break;
            default:
                break;
        }
    }

    private static Axis convertBlockFaceToAxis(BlockFace face) {
        // A face maps to the axis it runs along, so NORTH and SOUTH give Z and EAST and WEST give
        // X.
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
        }

        // Faces not listed, such as NORTH_EAST or SELF, fall back to X.
        return Axis.X;
    }
}
