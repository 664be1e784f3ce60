/*
 * Adapts the plugin's version-neutral NMS interface to one server internals version by working
 * directly with CraftBukkit and Minecraft server classes. It builds fake entities and fake players
 * and wraps each in a per-type implementation class. It injects a named Netty handler into each
 * player's connection pipeline to watch inbound packets. It sends client-only packets for block
 * changes, skull textures, the tab list, titles and chest lids, and it also edits real blocks,
 * skull items and inventories and translates ampersand color codes. init must run first, because
 * the shared plugin reference and the pipeline handler name are set only there.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakePlayerEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.PlayerWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeMannequinEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakePlayerEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.wrappers.PlayerWrapperImpl;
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

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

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
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftSound;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class NMSFactoryImpl implements NMSFactory {

    /**
     * Static so code without a factory reference can reach the plugin; it is set by init and read
     * by modifyEntity(Entity) and by every InboundPacketHandler created here.
     */
    public static ServerPlugin PLUGIN_INSTANCE;
    /**
     * Name under which the inbound handler is registered in each pipeline; it is built once in
     * init so inject and uninject look up the same entry.
     */
    private String handlerName;

    @Override
    public boolean supportsPerViewerGlow() {
        return true;
    }

    @Override
    public void sendEntityFlags(org.bukkit.entity.Player viewer, org.bukkit.entity.Entity target) {
        // Delegates to GlowMetadataRewriter, which sends the target's flags to this one viewer.
        com.norsavo.phoenixshop.lib.common.nms.v26_R2.outbound.GlowMetadataRewriter.sendFlags(viewer, target);
    }

    @Override
    public com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams getPacketTeams() {
        // Returns the shared INSTANCE rather than creating one per call.
        return com.norsavo.phoenixshop.lib.common.nms.v26_R2.teams.PacketTeamsImpl.INSTANCE;
    }

    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        // Spaces become underscores and the name is lower-cased, so a plugin called "My Shop"
        // yields "my_shop_listener".
        handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public boolean isSupported(FakeEntityType type) {
        // Support is decided by the type itself, not by this factory.
        return type.isSupported();
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // The wrapper enums are mapped to Bukkit's bar enums by constant name, so every wrapper
        // constant needs a Bukkit constant with the same name or valueOf throws
        // IllegalArgumentException.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, org.bukkit.boss.BarColor.valueOf(color.name()), org.bukkit.boss.BarStyle.valueOf(style.name())));
    }

    @Override
    public void forceDeleteFile(File file) {
        // The boolean result of deleteQuietly is discarded, so callers cannot tell whether the
        // file is gone.
        org.apache.commons.io.FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    @Override
    public void injectFakeEntityPacketListener(final Player player) {
        // All pipeline edits run later on the channel's event loop, so the handler may not be in
        // place yet when this method returns.
        modifyPipeline(player, pipeline -> {
            // Any handler already registered under the same name is removed first, because Netty
            // rejects a second handler whose name is already in the pipeline; this makes repeated
            // injection replace the old handler rather than fail.
            final ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }

            // The handler is placed before the server's "packet_handler" so it sees inbound
            // packets before the game does; if that handler is absent, Netty throws
            // NoSuchElementException and the handler is added at the head of the pipeline instead.
            try {
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            // Removing only when present lets uninjection run without error for players that were
            // never injected, since Netty's remove by name throws for an unknown name.
            final ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }
        });
    }

    /**
     * Finds the player's Netty channel and runs the given edit on that channel's event loop, where
     * pipeline changes belong; errors are printed and never reach the caller.
     */
    private void modifyPipeline(final Player player, final Consumer<ChannelPipeline> pipelineModifierTask) {
        final ServerGamePacketListenerImpl playerConnection = ((CraftPlayer) player).getHandle().connection;
        Connection networkManager = null;

        try {
            // The Connection sits in a field declared on the common listener superclass, so it is
            // read by reflection under the name "connection"; if the lookup fails, the stack trace
            // is printed and the edit is dropped.
            final Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("connection");
            field.setAccessible(true);
            networkManager = (Connection) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        final Channel channel = networkManager.channel;
        // The task is queued, so the player may have left by the time it runs; the online check
        // then skips the edit.
        channel.eventLoop().execute(() -> {
            if (!player.isOnline()) {
                return;
            }

            try {
                // Exceptions from the edit, such as a duplicate handler name, are printed on the
                // event loop rather than thrown to the caller.
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds a server-side entity that is not added to the world and wraps it in the most specific
     * fake-entity class that matches it.
     */
    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        final CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;

        // Dropped items are made directly from the registered "item" entity type and positioned by
        // hand; every other type is created through CraftWorld from the Bukkit entity class of the
        // requested type.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            final net.minecraft.world.entity.EntityType<? extends ItemEntity> itemEntityType = (net.minecraft.world.entity.EntityType<? extends ItemEntity>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("item"));
            nmsEntity = new ItemEntity((net.minecraft.world.entity.EntityType<? extends ItemEntity>) itemEntityType, (Level) craftWorld.getHandle());
            nmsEntity.setPos(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // The checks run from the most specific class to the most general, so each entity lands in
        // the first matching wrapper only. Moving the Mob or LivingEntity checks higher would
        // swallow the named types; for example, an armor stand matches ArmorStand before it could
        // reach LivingEntity.
        if (nmsEntity instanceof Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        } else if (nmsEntity instanceof Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        } else if (nmsEntity instanceof Display.ItemDisplay) {
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        } else if (nmsEntity instanceof Interaction) {
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        } else if (nmsEntity instanceof ArmorStand) {
            return new FakeArmorStandEntityImpl(plugin, (ArmorStand) nmsEntity);
        } else if (nmsEntity instanceof ItemEntity) {
            return new FakeItemEntityImpl(plugin, (ItemEntity) nmsEntity);
        } else if (nmsEntity instanceof Frog) {
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        } else if (nmsEntity instanceof Bat) {
            return new FakeBatEntityImpl(plugin, (Bat) nmsEntity);
        } else if (nmsEntity instanceof Mannequin) {
            return new FakeMannequinEntityImpl(plugin, (Mannequin) nmsEntity);
        } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if (nmsEntity instanceof Mob) {
            return new FakeEquipableEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if (nmsEntity instanceof LivingEntity) {
            return new FakeLivingEntityImpl(plugin, type, (LivingEntity) nmsEntity);
        } else {
            return new FakeEntityImpl(plugin, type, nmsEntity);
        }
    }

    /**
     * Creates a server player object for the given skin that is positioned and rotated but not
     * added to the world or the player list; the wrapper holds it from here.
     */
    @Override
    public FakePlayerEntity createFakePlayer(JavaPlugin plugin, Location location, String name, UUID skinUniqueId, String skinValue, String skinSignature) {
        final GameProfile profile = buildPlayerProfile(skinUniqueId, name, skinValue, skinSignature);
        final MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final net.minecraft.server.level.ServerLevel level = ((CraftWorld) location.getWorld()).getHandle();
        // Default client information is used because no real client stands behind this player.
        final net.minecraft.server.level.ServerPlayer nmsEntity = new net.minecraft.server.level.ServerPlayer(server, level, profile, net.minecraft.server.level.ClientInformation.createDefault());
        // Position, yaw and pitch are copied from the location; nothing else about placement in
        // the world is set.
        nmsEntity.setPos(location.getX(), location.getY(), location.getZ());
        nmsEntity.setYRot(location.getYaw());
        nmsEntity.setXRot(location.getPitch());
        return new FakePlayerEntityImpl(plugin, nmsEntity);
    }

    /**
     * Uses a random id when none is given; a texture property is attached only when skinValue is
     * non-null and non-empty, and skinSignature is passed as given, including null.
     */
    private GameProfile buildPlayerProfile(UUID uuid, String name, String skinValue, String skinSignature) {
        final GameProfile profile = new GameProfile(uuid != null ? uuid : UUID.randomUUID(), name);
        if (skinValue != null && !skinValue.isEmpty()) {
            final Multimap<String, Property> textureMap = LinkedHashMultimap.create();
            textureMap.put("textures", new Property("textures", skinValue, skinSignature));
            // The profile is rebuilt rather than edited so that the property map is supplied at
            // construction, keeping the id and name chosen above.
            return new GameProfile(profile.id(), profile.name(), new PropertyMap(textureMap));
        }
        return profile;
    }

    /**
     * Wraps an existing live entity without creating anything; the type is NOTSET because it is
     * not known here.
     */
    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    @Override
    public FakeEntity modifyEntity(Entity entity) {
        // Uses the plugin captured by init, so this overload needs init to have run.
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Uses the same construction and class matching as createFakeEntity. The one difference is
     * that an entity reaching the last, generic branch is added to the world with a custom spawn
     * reason, while every other branch wraps an entity that is not added here.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        final CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            final net.minecraft.world.entity.EntityType<? extends ItemEntity> itemEntityType = (net.minecraft.world.entity.EntityType<? extends ItemEntity>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("item"));
            nmsEntity = new ItemEntity((net.minecraft.world.entity.EntityType<? extends ItemEntity>) itemEntityType, (Level) craftWorld.getHandle());
            nmsEntity.setPos(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        if (nmsEntity instanceof Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        } else if (nmsEntity instanceof Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        } else if (nmsEntity instanceof Display.ItemDisplay) {
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        } else if (nmsEntity instanceof Interaction) {
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        } else if (nmsEntity instanceof ArmorStand) {
            return new FakeArmorStandEntityImpl(plugin, (ArmorStand) nmsEntity);
        } else if (nmsEntity instanceof ItemEntity) {
            return new FakeItemEntityImpl(plugin, (ItemEntity) nmsEntity);
        } else if (nmsEntity instanceof Frog) {
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        } else if (nmsEntity instanceof Bat) {
            return new FakeBatEntityImpl(plugin, (Bat) nmsEntity);
        } else if (nmsEntity instanceof Mannequin) {
            return new FakeMannequinEntityImpl(plugin, (Mannequin) nmsEntity);
        } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if (nmsEntity instanceof Mob) {
            return new FakeEquipableEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if (nmsEntity instanceof LivingEntity) {
            return new FakeLivingEntityImpl(plugin, type, (LivingEntity) nmsEntity);
        } else {
            craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);
            return new FakeEntityImpl(plugin, type, nmsEntity);
        }
    }

    @Override
    public void disableBukkitLivingEntityAI(org.bukkit.entity.LivingEntity bukkitEntity) {
        bukkitEntity.setAI(false);
    }

    @Override
    public void disableBukkitLivingEntitySound(org.bukkit.entity.LivingEntity bukkitEntity) {
        bukkitEntity.setSilent(true);
    }

    @Override
    public void sendBlockBreakAnimationPacket(Collection<org.bukkit.entity.Player> players, Block block, int state) {
        BlockPos pos = new BlockPos(block.getX(), block.getY(), block.getZ());
        // The block position's hash serves as the breaker id, so every call for the same block
        // carries the same id.
        ClientboundBlockDestructionPacket packet = new ClientboundBlockDestructionPacket(pos.hashCode(), pos, state);

        for (org.bukkit.entity.Player p : players) {
            ((CraftPlayer) p).getHandle().connection.send(packet);
        }
    }

    /**
     * Sends a fake block to the listed players only; the world itself is not changed.
     */
    @Override
    public void sendBlockUpdatePacket(Collection<org.bukkit.entity.Player> players, Location loc, Material newMaterial, byte data, BlockFace face) {
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

        // Orientation is set on fresh data for the material. Directional blocks face the given
        // side, axis blocks take the axis of that side, and rotatable blocks take the opposite
        // side, matching setBlockFace so both paths orient a block the same way.
        if (craftData instanceof Directional) {
            ((Directional) craftData).setFacing(face);
        } else if (craftData instanceof Orientable) {
            ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        } else if (craftData instanceof Rotatable) {
            ((Rotatable) craftData).setRotation(face.getOppositeFace());
        }

        // The NMS block state is taken from the CraftBukkit data so it can go straight into the
        // packet.
        BlockState state = craftData.getState();
        ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(new BlockPos(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), state);

        for (Player p : players) {
            ((CraftPlayer) p).getHandle().connection.send(packet);
        }
    }

    /**
     * Sends players a textured player head at the location without placing it in the world;
     * nothing is sent when the location has no world.
     */
    @Override
    public void sendTexturedBlockUpdatePacket(Collection<org.bukkit.entity.Player> players, Location loc, String base64, BlockFace face) {
        final World world = loc.getWorld();

        if (world == null) {
            return;
        }

        final BlockPos pos = new BlockPos(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // The id is derived from the base64 string's bytes, so the same texture always yields the
        // same profile id and name.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        // The profile name is the first ten characters of the dashless id: a 36-character UUID
        // string loses its four dashes to give 32 hex digits, of which ten are kept.
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        BlockState state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
        // The skull block entity exists only in memory; it is given the world and a resolved
        // profile so that it can produce an update packet carrying the texture.
        SkullBlockEntity skull = new SkullBlockEntity(pos, state);
        skull.setLevel(((CraftWorld) world).getHandle());
        skull.owner = ResolvableProfile.createResolved(profile);

        // The head block is sent before the skull data so that the client has a head at that
        // position when the texture packet arrives.
        sendBlockUpdatePacket(players, loc, Material.PLAYER_HEAD, (byte) 0, face);
        // A fresh update packet is requested from the skull for each player.
        for (org.bukkit.entity.Player p : players) {
            ((CraftPlayer) p).getHandle().connection.send(skull.getUpdatePacket());
        }
    }

    /**
     * Cuts a string to at most ten characters; shorter strings are returned unchanged.
     */
    private String clamp10(String input) {
        if (input.length() > 10) {
            return input.substring(0, 10);
        }

        return input;
    }

    @Override
    public void sendTablistPacket(Collection<org.bukkit.entity.Player> players, String header, String footer) {
        // Null results are replaced by empty components, so the packet always receives two
        // components.
        Object playerListHeader  = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter  = CraftChatMessage.fromStringOrNull(footer, true);

        ClientboundTabListPacket packet = new ClientboundTabListPacket((Component) (playerListHeader == null ? Component.empty() : playerListHeader), (Component) (playerListFooter == null ? Component.empty() : playerListFooter));

        for (org.bukkit.entity.Player p : players) {
            ((CraftPlayer) p).getHandle().connection.send(packet);
        }
    }

    @Override
    public void sendTitlePacket(Collection<org.bukkit.entity.Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Timing, title and subtitle are sent to each player in that order, with the timing values
        // passed to the packet as given.
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        // fromString returns an array of components, and only the first one is sent for each line.
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        for (org.bukkit.entity.Player p : players) {
            ((CraftPlayer) p).getHandle().connection.send(packetTimes);
            ((CraftPlayer) p).getHandle().connection.send(packetTitle);
            ((CraftPlayer) p).getHandle().connection.send(packetSubtitle);
        }
    }

    @Override
    public void sendActionBarPacket(Collection<org.bukkit.entity.Player> players, String message) {
        for (org.bukkit.entity.Player p : players) {
            // The legacy text is parsed by the Bungee chat API, so section-sign codes in the
            // message are kept as formatting.
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
    }

    /**
     * Lookup table, indexed by character, of the single-character codes accepted after an
     * ampersand; its 128 entries cover ASCII only, hence the bound check before indexing.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];

    static {
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    /**
     * Turns ampersand codes into section-sign codes in one pass. A hex code "&#1A2b3C" becomes
     * "§x§1§A§2§b§3§C" with the digit case kept, and "&B" becomes "§b". An ampersand followed by
     * anything else, or standing at the end of the string, is copied unchanged.
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        final int length = rawMessage.length();
        final char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char current = chars[i];
            // A hex code needs eight characters starting at i (the ampersand, the hash and six
            // digits), so index i + 7 must still be inside the string.
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
                boolean isValidHex = true;
                for (int j = i + 2; j < i + 8; j++) {
                    char hexChar = chars[j];
                    if (!((hexChar >= '0' && hexChar <= '9') || (hexChar >= 'a' && hexChar <= 'f') || (hexChar >= 'A' && hexChar <= 'F'))) {
                        isValidHex = false;
                        break;
                    }
                }

                // If any of the six characters is not a hex digit, control falls through to the
                // single-code check; '#' is not a valid code there, so the ampersand is copied
                // as-is.
                if (isValidHex) {
                    String string = new String(chars, i + 1, 7);
                    try {
                        Integer.parseInt(string.substring(1), 16);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }

                    // Each hex digit gets its own section sign after the leading x marker, the
                    // form legacy text uses for full colors.
                    StringBuilder magic = new StringBuilder("§x");
                    char[] hexDigits = string.substring(1).toCharArray();
                    int hexLength = hexDigits.length;

                    for (int k = 0; k < hexLength; k++) {
                        char c = hexDigits[k];
                        magic.append('§').append(c);
                    }

                    translated.append(magic);
                    // Together with the loop's own increment this advances eight characters, past
                    // the ampersand, the hash and the six digits.
                    i += 7;
                    continue;
                }
            }

            if (current == '&' && i + 1 < length) {
                char next = chars[i + 1];
                if (next < 128 && COLOR_CODES[next]) {
                    // Upper-case letters are lowered by setting bit 0x20; for example, 'B' (0x42)
                    // becomes 'b' (0x62), while digits pass through unchanged.
                    char lowerNext = (next >= 'A' && next <= 'Z') ? (char)(next | 0x20) : next;
                    translated.append('§').append(lowerNext);
                    // Skips the code character, so "&a" consumes two input characters and produces
                    // two output characters.
                    i++;
                    continue;
                }
            }

            translated.append(current);
        }

        return translated.toString();
    }

    /**
     * Checks that the six characters from start are hex digits; the caller must ensure start + 6
     * does not exceed the string length, or charAt throws.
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
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Plays the lid animation on the block at loc for the listed players only, optionally with the
     * matching sound; the block's real state is not changed.
     */
    @Override
    public void changeChestState(Collection<org.bukkit.entity.Player> players, Location loc, boolean open, boolean silent) {
        byte dataByte = open ? (byte) 1 : (byte) 0;

        for (Player p : players) {
            if (!silent) {
                playCorrectChestSound(p, loc, open);
            }

            // The NMS block is derived from the type currently at the location, so the packet
            // names whatever block is really there.
            BlockPos p1 = new BlockPos(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            net.minecraft.world.level.block.Block b = ((CraftBlockData) Bukkit.createBlockData((loc.getBlock().getType()))).getState().getBlock();
            // Open maps to parameter 1 and closed to 0, sent with action id 1.
            ClientboundBlockEventPacket blockActionPacket = new ClientboundBlockEventPacket(p1, b, 1, dataByte);

            ((CraftPlayer) p).getHandle().connection.send(blockActionPacket);
        }
    }

    /**
     * Changes a real block's orientation and writes it back only when its data supports one; other
     * blocks are left untouched. Rotatable blocks store the opposite face, which getBlockFace
     * reverses.
     */
    @Override
    public void setBlockFace(Block block, BlockFace face) {
        BlockData blockData = block.getBlockData();

        if (blockData instanceof Directional) {
            ((Directional) blockData).setFacing(face);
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
     * Turns the block into a player head and sets its texture; if no skull block entity is found
     * after the type change, the method returns and the block stays an untextured head.
     */
    @Override
    public void setBlockTexture(Block block, String base64) {
        block.setType(Material.PLAYER_HEAD);
        // The type change comes first so that the skull block entity exists to be fetched.
        SkullBlockEntity skullTile = (SkullBlockEntity) ((CraftWorld) block.getWorld()).getHandle().getBlockEntity((new net.minecraft.core.BlockPos(block.getX(), block.getY(), block.getZ())));
        if (skullTile == null) return;
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));
        skullTile.owner = ResolvableProfile.createResolved(profile);
        block.getState().update(true);
    }

    /**
     * Expects exactly 41 items laid out as slots 0–35 for storage, 36–39 for armor and 40 for the
     * off hand; each range is copied into its own array and handed to the matching inventory
     * setter.
     */
    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // Any other length fails this validation before anything is copied.
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);
        ItemStack[] storageContents = new ItemStack[36];
        ItemStack[] armorContents = new ItemStack[4];
        ItemStack[] extraContents = new ItemStack[1];

        // Inventory
        for (int i = 0; i < 36; i++) {
            storageContents[i] = items[i];
        }

        // Armor
        for (int i = 0; i < 4; i++) {
            armorContents[i] = items[i + 36];
        }

        // Offhand
        extraContents[0] = items[40];

        // Storage, armor and off-hand contents are written in that order.
        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    /**
     * Reads the facing of directional blocks and, for rotatable blocks, the opposite of the stored
     * rotation, so setBlockFace(EAST) on a rotatable block stores WEST and this returns EAST.
     * Blocks with only an axis, or no orientation at all, report NORTH.
     */
    @Override
    public BlockFace getBlockFace(Block block) {
        BlockData blockData = block.getBlockData();

        if (blockData instanceof Directional) {
            return ((Directional) blockData).getFacing();
        } else if (blockData instanceof Rotatable) {
            return ((Rotatable) blockData).getRotation().getOppositeFace();
        } else {
            return BlockFace.NORTH; // fallback
        }
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromUrl(skull, url);
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromBase64(skull, base64);
    }

    /**
     * Wraps the URL in a textures JSON object, base64-encodes it and applies it as a texture; a
     * null or empty URL returns the item unchanged.
     */
    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        if (url == null || url.isEmpty()) {
            return skull;
        }

        // A URL u becomes the text {textures:{SKIN:{url:"u"}}} before encoding, with the URL
        // inserted exactly as given.
        byte[] encodedData = Base64.getEncoder().encode((String.format("{textures:{SKIN:{url:\"%s\"}}}", url)).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    /**
     * Stamps a texture profile onto the skull's meta and returns the same item; an invalid base64
     * string only logs a warning and leaves the item as it was.
     */
    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        // The profile id is derived from the decoded texture bytes, so one texture always maps to
        // one id and one ten-character name.
        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));
        Field profileField = null;

        try {
            // The meta's declared "profile" field is written by reflection. A ResolvableProfile is
            // tried first and, if the field rejects it, the plain GameProfile is stored instead;
            // reflection failures are printed and do not stop the meta from being set below.
            profileField = skullMeta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            try {
                profileField.set(skullMeta, ResolvableProfile.createResolved(profile));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
            ex.printStackTrace();
        }

        // The edited meta is stored on the item, and the same item object is returned.
        skull.setItemMeta(skullMeta);
        return skull;
    }

    /**
     * Looks up the sound set of the block's NMS state and converts each of its five sounds to
     * Bukkit, along with the volume and pitch.
     */
    @Override
    public BlockSounds getBlockSounds(Block block) {
        BlockPos position = new BlockPos(block.getX(), block.getY(), block.getZ());
        BlockState blockData = ((CraftBlock) block).getHandle().getBlockState(position);
        SoundType type = blockData.getSoundType();

        BlockSoundsImpl sounds = new BlockSoundsImpl();
        sounds.setBreakSound(CraftSound.minecraftToBukkit(type.getBreakSound()));
        sounds.setHitSound(CraftSound.minecraftToBukkit(type.getHitSound()));
        sounds.setStepSound(CraftSound.minecraftToBukkit(type.getStepSound()));
        sounds.setPlaceSound(CraftSound.minecraftToBukkit(type.getPlaceSound()));
        sounds.setFallSound(CraftSound.minecraftToBukkit(type.getFallSound()));
        sounds.setVolume(type.getVolume());
        sounds.setPitch(type.getPitch());

        return sounds;
    }

    /**
     * Plays the open or close sound for chests, ender chests and every shulker box color, at
     * volume 1 and pitch 1; any other block type plays nothing.
     */
    private static void playCorrectChestSound(org.bukkit.entity.Player player, Location loc, boolean open) {
        Block block = loc.getBlock();

        switch (block.getType()) {
            case CHEST:
                if (open) {
                    player.playSound(loc, Sound.BLOCK_CHEST_OPEN, 1.0F, 1.0F);
                } else {
                    player.playSound(loc, Sound.BLOCK_CHEST_CLOSE, 1.0F, 1.0F);
                }

                break;
            case ENDER_CHEST: {
                if (open) {
                    player.playSound(loc, Sound.BLOCK_ENDER_CHEST_OPEN, 1.0F, 1.0F);
                } else {
                    player.playSound(loc, Sound.BLOCK_ENDER_CHEST_CLOSE, 1.0F, 1.0F);
                }

                break;
            }
            case SHULKER_BOX:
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
            case BLACK_SHULKER_BOX: {
                if (open) {
                    player.playSound(loc, Sound.BLOCK_SHULKER_BOX_OPEN, 1.0F, 1.0F);
                } else {
                    player.playSound(loc, Sound.BLOCK_SHULKER_BOX_CLOSE, 1.0F, 1.0F);
                }

                break;
            }
        }
    }

    /**
     * Maps north and south to Z, east and west to X, and up and down to Y; any other face, such as
     * a diagonal, falls back to X.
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
            default:
                return Axis.X;
        }
    }
}
