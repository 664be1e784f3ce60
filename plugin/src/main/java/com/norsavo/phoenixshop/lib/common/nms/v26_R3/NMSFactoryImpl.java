/*
 * Implements the plugin's version-specific server layer on top of CraftBukkit and the server's
 * internal classes. It builds client-side fake entities and players, sends block, title, tab list,
 * action bar and chest packets directly to chosen players, textures player heads from base64
 * skins, and translates & color codes. init must run first: it stores the plugin in the static
 * PLUGIN_INSTANCE and derives the Netty handler name that the inject and uninject methods use to
 * add or remove an InboundPacketHandler on a player's channel. Skull textures share one scheme: a
 * "textures" property holding the base64 value, a UUID from nameUUIDFromBytes, and a profile name
 * made of the first ten hex digits of that UUID.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3;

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
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.PlayerWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeMannequinEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakePlayerEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.wrappers.PlayerWrapperImpl;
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
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
     * Static, so every instance shares it. It stays null until init runs, and both the packet
     * handlers created on injection and the one-argument modifyEntity read it.
     */
    public static ServerPlugin PLUGIN_INSTANCE;
    /**
     * Netty pipeline name under which the inbound handler is registered and later found again. It
     * is only set by init, so inject and uninject depend on init having run.
     */
    private String handlerName;

    @Override
    public boolean supportsPerViewerGlow() {
        return true;
    }

    @Override
    public void sendEntityFlags(Player viewer, Entity target) {
        // Delegates to GlowMetadataRewriter with the single viewer, which is why
        // supportsPerViewerGlow can answer true.
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    @Override
    public PacketTeams getPacketTeams() {
        // Returns one shared instance, so team state kept there is common to every caller.
        return PacketTeamsImpl.INSTANCE;
    }

    @Override
    public void init(com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        // Lower-cases the plugin name and turns spaces into underscores. For example, "Phoenix
        // Shop" becomes "phoenix_shop_listener".
        handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public boolean isSupported(FakeEntityType type) {
        // Support is decided by the enum constant itself, with no check against this server
        // version here.
        return type.isSupported();
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String text, BarColorWrapper color, BarStyleWrapper style) {
        // Wrapper enums are mapped to Bukkit enums by constant name, so valueOf throws if a
        // wrapper constant has no Bukkit counterpart. No bar flags are set.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(text, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]));
    }

    @Override
    public void forceDeleteFile(File file) {
        // FORCE deletes directories together with their contents, and deleteQuietly swallows
        // failures instead of throwing.
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    @Override
    public void injectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            // Any handler already under this name is removed first, because Netty rejects a second
            // handler with the same name. Re-injecting the same player therefore replaces the old
            // handler instead of failing.
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }

            try {
                // Placing the handler before the server's "packet_handler" lets it see inbound
                // packets before the game processes them.
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                // If the channel has no "packet_handler", addBefore throws NoSuchElementException,
                // and the handler goes to the front of the pipeline instead.
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            // Removing is a no-op when the handler was never injected or is already gone.
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }
        });
    }

    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        // Casting to CraftPlayer assumes a CraftBukkit player, and the handle's game listener
        // holds the network connection.
        ServerGamePacketListenerImpl playerConnection = ((CraftPlayer) player).getHandle().connection;
        Connection networkManager = null;

        try {
            // The network Connection is held in a field named "connection" declared on the common
            // listener superclass and is read by reflection. A rename of that field in the server
            // would land in the catch below.
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("connection");
            field.setAccessible(true);
            networkManager = (Connection) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On a reflection failure the stack trace is printed and the pipeline task is silently
            // skipped.
            return;
        }

        Channel channel = networkManager.channel;
        // The change is queued on the channel's own event loop so it runs on the Netty thread that
        // owns the pipeline. It therefore runs asynchronously, after this method returns.
        channel.eventLoop().execute(() -> {
            // The player may have logged out before the task runs. In that case nothing is
            // touched.
            if (!player.isOnline()) {
                return;
            }

            try {
                // Exceptions from the task are printed rather than propagated, since there is no
                // caller left on the event loop to receive them.
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;

        // Dropped items are built directly from the "minecraft:item" registry entry and positioned
        // by hand. All other types go through CraftWorld.createEntity using the Bukkit entity
        // class of the type.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            net.minecraft.world.entity.EntityType<? extends ItemEntity> itemEntityType =
                    (net.minecraft.world.entity.EntityType<? extends ItemEntity>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("item"));
            nmsEntity = new ItemEntity((net.minecraft.world.entity.EntityType<? extends ItemEntity>) itemEntityType, (Level) craftWorld.getHandle());
            nmsEntity.setPos(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // Order of checks matters: the specific entity classes come first because several of them,
        // such as Frog and Bat, are also Mobs. They would otherwise fall into the generic Mob or
        // LivingEntity wrappers.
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
        }
        else if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if (nmsEntity instanceof Mob) {
            return new FakeEquipableEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if (nmsEntity instanceof LivingEntity) {
            return new FakeLivingEntityImpl(plugin, type, (LivingEntity) nmsEntity);
        } else {
            return new FakeEntityImpl(plugin, type, nmsEntity);
        }
    }

    @Override
    public FakePlayerEntity createFakePlayer(JavaPlugin plugin, Location location, String name, UUID skinUniqueId, String skinValue, String skinSignature) {
        // The skin goes into the game profile before the player object exists, since the profile
        // is passed to the ServerPlayer constructor.
        GameProfile profile = buildPlayerProfile(skinUniqueId, name, skinValue, skinSignature);
        MinecraftServer server = ((CraftServer) Bukkit.getServer()).getServer();
        ServerLevel level = ((CraftWorld) location.getWorld()).getHandle();
        // A ServerPlayer with default client information and no network connection. It is not
        // added to the level here, only positioned and wrapped.
        ServerPlayer nmsEntity = new ServerPlayer(server, level, profile, ClientInformation.createDefault());

        nmsEntity.setPos(location.getX(), location.getY(), location.getZ());
        // Yaw maps to Y rotation and pitch to X rotation.
        nmsEntity.setYRot(location.getYaw());
        nmsEntity.setXRot(location.getPitch());
        return new FakePlayerEntityImpl(plugin, nmsEntity);
    }


    private GameProfile buildPlayerProfile(UUID uuid, String name, String skinValue, String skinSignature) {
        // A null UUID is replaced with a random one, so each such call yields a distinct profile
        // id.
        GameProfile profile = new GameProfile(uuid != null ? uuid : UUID.randomUUID(), name);
        // A null or empty skin value leaves the profile without textures. skinSignature is stored
        // as given and may be null.
        if (skinValue != null && !skinValue.isEmpty()) {
            Multimap<String, Property> textureMap = LinkedHashMultimap.create();
            textureMap.put("textures", new Property("textures", skinValue, skinSignature));
            // A second profile is built carrying the same id and name plus the textures property
            // map. The profile returned above is a separate object without textures.
            return new GameProfile(profile.id(), profile.name(), new PropertyMap(textureMap));
        }
        return profile;
    }

    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
        // Wraps an existing live entity with type NOTSET. The handle comes from CraftEntity, so
        // the entity must be a CraftBukkit entity.
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }
    @Override
    public FakeEntity modifyEntity(Entity entity) {
        // Uses the plugin stored by init, so calling this before init fails on the null
        // PLUGIN_INSTANCE.
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;


        // Creates the entity the same way as createFakeEntity and dispatches through the same
        // ordered type checks.
        if(type.equals(FakeEntityType.DROPPED_ITEM)) {
            net.minecraft.world.entity.EntityType<? extends ItemEntity> itemEntityType =
                    (net.minecraft.world.entity.EntityType<? extends ItemEntity>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("item"));

            nmsEntity = new ItemEntity((net.minecraft.world.entity.EntityType<? extends ItemEntity>) itemEntityType, (Level) craftWorld.getHandle());
            nmsEntity.setPos(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        if(nmsEntity instanceof Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        } else if(nmsEntity instanceof Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        } else if(nmsEntity instanceof Display.ItemDisplay) {
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
        }  else if(nmsEntity instanceof Interaction) {
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
        } else if(nmsEntity instanceof ArmorStand) {
            return new FakeArmorStandEntityImpl(plugin, (ArmorStand) nmsEntity);
        } else if(nmsEntity instanceof ItemEntity) {
            return new FakeItemEntityImpl(plugin, (ItemEntity) nmsEntity);
        } else if(nmsEntity instanceof Frog) {
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        } else if(nmsEntity instanceof Bat) {
            return new FakeBatEntityImpl(plugin, (Bat) nmsEntity);
        } else if(nmsEntity instanceof Mannequin) {
            return new FakeMannequinEntityImpl(plugin, (Mannequin) nmsEntity);
        }
        else if(nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if(nmsEntity instanceof Mob) {
            return new FakeEquipableEntityImpl(plugin, type, (Mob) nmsEntity);
        } else if(nmsEntity instanceof LivingEntity) {
            return new FakeLivingEntityImpl(plugin, type, (LivingEntity) nmsEntity);
        }

        // Only this last branch registers the entity in the world, with spawn reason CUSTOM,
        // before wrapping it as a plain FakeEntityImpl.
        craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    @Override
    public void disableBukkitLivingEntityAI(org.bukkit.entity.LivingEntity bukkitEntity) {
        // Delegates to Bukkit; the entity stays in the world and only its AI is switched off.
        bukkitEntity.setAI(false);
    }

    @Override
    public void disableBukkitLivingEntitySound(org.bukkit.entity.LivingEntity bukkitEntity) {
        bukkitEntity.setSilent(true);
    }

    /*
     * Methods for performing low level NMS/CB
     * All CraftBukkit-Specific code belongs here
     */

    @Override
    public void sendBlockBreakAnimationPacket(Collection<Player> players, Block block, int state) {
        // Builds the position from the block's coordinates.
        BlockPos pos = new BlockPos(block.getX(), block.getY(), block.getZ());
        // The position's hash code is used as the breaker id. The same block therefore always maps
        // to the same id, so later packets for that block update one animation rather than
        // starting another.
        ClientboundBlockDestructionPacket packet = new ClientboundBlockDestructionPacket(pos.hashCode(), pos, state);

        // Only the listed players receive the packet, and the real block is not changed.
        for (Player player : players) ((CraftPlayer) player).getHandle().connection.send(packet);
    }

    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        // Starts from the default block data for the material, so only the facing set below
        // differs from the defaults.
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

        // The face is applied according to the data kind. Directional blocks take it directly,
        // Orientable blocks take the matching axis, and Rotatable blocks take the opposite face.
        // Other kinds keep their defaults.
        if(craftData instanceof Directional) {
            ((Directional) craftData).setFacing(face);
        } else if(craftData instanceof Orientable) {
            ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        } else if(craftData instanceof Rotatable) {
            ((Rotatable) craftData).setRotation(face.getOppositeFace());
        }

        BlockState state = craftData.getState();
        // The packet is built once at the block coordinates of the location and reused for every
        // player.
        ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

        for(Player player : players) {
            ((CraftPlayer) player).getHandle().connection.send(packet);
        }
    }

    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        World world = location.getWorld();
        // Without a world there is no level to attach the skull entity to, so nothing is sent.
        if(world == null) {
            return;
        }

        BlockPos pos = new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // The UUID is derived from the base64 string's bytes, so the same texture always yields
        // the same UUID and profile name.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        // The profile name is the dash-free UUID cut to ten characters. For example,
        // "1b4f0e98-7a2c-..." gives "1b4f0e987a".
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        BlockState state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();

        // A standalone skull block entity is built only to produce its update packet. It is given
        // the world's level and never placed into the world.
        SkullBlockEntity skull = new SkullBlockEntity(pos, state);
        skull.setLevel(((CraftWorld) world).getHandle());
        skull.owner = ResolvableProfile.createResolved(profile);

        // The block change goes out first, so each client already has a player head at the
        // position when the skull data packet arrives.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);

        for(Player player : players) {
            ((CraftPlayer) player).getHandle().connection.send(skull.getUpdatePacket());
        }
    }

    private String clamp10(String input) {
        // Strings up to ten characters are returned unchanged. Longer ones are cut, so a
        // 32-character dash-free UUID gives its first ten characters.
        if(input.length() > 10) {
            return input.substring(0, 10);
        } else {
            return input;
        }
    }

    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        // A null result from the conversion is replaced with an empty component below, so the
        // packet never holds a null header or footer.
        Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
        ClientboundTabListPacket packet = new ClientboundTabListPacket(playerListHeader == null ? Component.empty() : (Component) playerListHeader, playerListFooter == null ? Component.empty() : (Component) playerListFooter);

        for(Player player : players) {
            ((CraftPlayer) player).getHandle().connection.send(packet);
        }
    }

    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // One times packet and one text packet each for title and subtitle are built once and
        // shared by all players.
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        // fromString returns an array of components, and only the first one is used for the title
        // and for the subtitle.
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        for(Player player : players) {
            ((CraftPlayer) player).getHandle().connection.send(packetTimes);
            ((CraftPlayer) player).getHandle().connection.send(packetTitle);
            ((CraftPlayer) player).getHandle().connection.send(packetSubtitle);
        }
    }

    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players) {
            // Sent through the Spigot chat API instead of a raw packet. Legacy § codes in the
            // message are parsed into components by fromLegacyText.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
    }

    private static final boolean[] COLOR_CODES = new boolean['\u0080']; // 0x80 covers all valid codes
    static {
        // Digits, a–f, k–o, r and x in both cases are marked true in the table. Lookups must first
        // check that the char is below 0x80 to stay inside the array.
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    @Override
    public String translateColorCodes(String rawMessage) {
        // Scans left to right in one pass. Each & is first tried as an eight-character hex
        // sequence and then as a two-character standard code, and is kept literally if neither
        // matches.
        int length = rawMessage.length();
        char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char current = chars[i];

            // Check for hex color: &#RRGGBB
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
                // The guard above needs eight characters from i onward: the &, the #, and six
                // digits at positions i+2 to i+7. Any non-hex character among them drops the
                // match, and the text falls through to the standard-code check.
                boolean isValidHex = true;
                for (int j = i + 2; j < i + 8; j++) {
                    char hexChar = chars[j];
                    if (!((hexChar >= '0' && hexChar <= '9') ||
                            (hexChar >= 'a' && hexChar <= 'f') ||
                            (hexChar >= 'A' && hexChar <= 'F'))) {
                        isValidHex = false;
                        break;
                    }
                }

                if (isValidHex) {
                    // Holds "#RRGGBB", which is the seven characters after the &.
                    String string = new String(chars, i + 1, 7);
                    try {
                        Integer.parseInt(string.substring(1), 16); // validate
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }

                    // Expands into the server's hex form: §x followed by § and each digit. For
                    // example, "&#FF00aa" becomes "§x§F§F§0§0§a§a", and the case of each digit is
                    // kept.
                    StringBuilder magic = new StringBuilder("§x");
                    char[] hexChars = string.substring(1).toCharArray();
                    for (char c : hexChars) {
                        magic.append('§').append(c);
                    }
                    translated.append(magic);
                    // Together with the loop's i++, this consumes all eight characters of
                    // "&#RRGGBB".
                    i += 7; // skip the rest of the hex code
                    continue;
                }
            }

            // Standard color codes (&0-9, &a-f, &k-o, &r, &x)
            if (current == '&' && i + 1 < length) {
                char next = chars[i + 1];
                // "&#" with bad hex arrives here too. Since '#' is not a code, the & is copied
                // literally and the # is handled on the next iteration.
                if (next < 0x80 && COLOR_CODES[next]) {
                    // Upper-case letters are lowered by setting bit 0x20. For example, 'A' (0x41)
                    // becomes 'a' (0x61), so "&L" becomes "§l", while digits pass unchanged.
                    char lowerNext = (next >= 'A' && next <= 'Z') ? (char) (next | 0x20) : next;
                    translated.append('§').append(lowerNext);
                    i++; // skip the next char
                    continue;
                }
            }

            // Plain characters and unmatched &s are copied as they are, including an & at the very
            // end of the string.
            translated.append(current);
        }

        return translated.toString();
    }

    private static boolean isHexColorCode(String str, int start) {
        // Checks the six characters starting at start. charAt throws if the string holds fewer
        // than start + 6 characters.
        for (int i = start; i < start + 6; i++) {
            char c = str.charAt(i);
            if (!isHexChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'f') ||
                (c >= 'A' && c <= 'F');
    }

    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        Collection<Player> filtered = players;
        // The block event parameter is 1 for open and 0 for closed.
        byte dataByte = open ? (byte) 1 : (byte) 0;

        for(Player player : filtered) {
            if(!silent) {
                // The sound plays per player at the chest location, and only for chest, ender
                // chest and shulker box types.
                playCorrectChestSound(player, location, open);
            }

            BlockPos position = new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // The event's block is taken from the current material at the location, converted
            // through fresh block data to the internal block.
            net.minecraft.world.level.block.Block b = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().getBlock();

            // The event is sent with action id 1 and the open flag as its parameter. It only
            // changes the lid animation shown to each listed player.
            ClientboundBlockEventPacket blockActionPacket = new ClientboundBlockEventPacket(position, b, 1, dataByte);

            ((CraftPlayer) player).getHandle().connection.send(blockActionPacket);
        }
    }

    @Override
    public void setBlockFace(Block block, BlockFace face) {
        BlockData blockData = block.getBlockData();

        // Only Directional, Orientable and Rotatable data are changed and written back. Other
        // blocks are left as they are.
        if(blockData instanceof Directional) {
            ((Directional) blockData).setFacing(face);

            block.setBlockData(blockData);
        } else if(blockData instanceof Orientable) {
            ((Orientable) blockData).setAxis(convertBlockFaceToAxis(face));

            block.setBlockData(blockData);
        } else if(blockData instanceof Rotatable) {
            ((Rotatable) blockData).setRotation(face.getOppositeFace());

            // Rotatable blocks store the opposite face; getBlockFace reverses it again, so a set
            // followed by a get returns the same face.
            block.setBlockData(blockData);
        }
    }

    @Override
    public void setBlockTexture(Block block, String base64) {
        // Setting the type first makes the world create a skull block entity at this position for
        // the lookup below.
        block.setType(Material.PLAYER_HEAD);

        SkullBlockEntity skullTile = (SkullBlockEntity) ((CraftWorld) block.getWorld()).getHandle().getBlockEntity(
                new BlockPos(block.getX(), block.getY(), block.getZ()));
        // If no block entity was found, the block stays a plain player head with no texture.
        if(skullTile == null) {
            return;
        }

        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        // The resolved profile is stored directly on the live block entity's owner field.
        skullTile.owner = ResolvableProfile.createResolved(profile);

        // Forces the block state to be applied again, so the changed skull is refreshed in the
        // world.
        block.getState().update(true);
    }

    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // Exactly 41 slots are required, checked with Validate.isTrue.
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);
        ItemStack[] storageContents = new ItemStack[36];
        ItemStack[] armorContents = new ItemStack[4];
        ItemStack[] extraContents = new ItemStack[1];

        // Distribute items into the respective arrays
        for (int i = 0; i < 36; i++) {
            // Slots 0–35 hold the main storage.
            storageContents[i] = items[i];
        }

        for (int i = 0; i < 4; i++) {
            // Slots 36–39 hold the armor, so items[38] lands in armorContents[2].
            armorContents[i] = items[36 + i];
        }

        // Slot 40 is the single extra slot.
        extraContents[0] = items[40];

        // Set inventory contents
        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    @Override
    public BlockFace getBlockFace(Block block) {
        BlockData blockData = block.getBlockData();

        // Directional blocks report their facing, and Rotatable blocks report the opposite of
        // their rotation, mirroring setBlockFace. Orientable and all other blocks yield NORTH.
        if(blockData instanceof Directional) {
            return ((Directional) blockData).getFacing();
        } else if(blockData instanceof Rotatable) {
            return ((Rotatable) blockData).getRotation().getOppositeFace();
        }

        return BlockFace.NORTH;
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // Builds on a new player head item, so the result is a fresh stack.
        return createTexturedSkullFromUrl(item, url);
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromBase64(item, base64);
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        if(url == null || url.isEmpty()) {
            // A null or empty URL returns the given item untouched.
            return skull;
        }

        // The URL is wrapped in a textures JSON-like string and base64-encoded. For example, the
        // URL "u" encodes {textures:{SKIN:{url:"u"}}}.
        byte[] encodedData = Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        // Invalid base64 is logged and the item is returned without changes.
        if(!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        // Here the UUID comes from the decoded texture bytes, so the same texture always gives the
        // same profile id and name on items.
        UUID uuid = UUID.nameUUIDFromBytes(java.util.Base64.getDecoder().decode(base64));

        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();

        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        Field profileField = null;
        try {
            // The meta's private "profile" field is set by reflection.
            profileField = skullMeta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            try {
                // The resolved-profile form is tried first. If the field rejects it, the raw
                // GameProfile is stored instead.
                profileField.set(skullMeta, ResolvableProfile.createResolved(profile));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
            // On reflection failure the trace is printed, and the meta is written back without a
            // texture.
            ex.printStackTrace();
        }

        // getItemMeta hands out a copy, so the changed meta has to be set back on the item.
        skull.setItemMeta(skullMeta);
        return skull;
    }

    @Override
    public BlockSounds getBlockSounds(Block block) {
        BlockPos position = new BlockPos(block.getX(), block.getY(), block.getZ());
        // Reads the internal block state at the block's own position in its level.
        BlockState blockData = ((CraftBlock) block).getHandle().getBlockState(position);
        SoundType type = blockData.getSoundType();

        BlockSoundsImpl sounds = new BlockSoundsImpl();
        // Each internal sound event is converted to its Bukkit Sound.
        sounds.setBreakSound(CraftSound.minecraftToBukkit(type.getBreakSound()));
        sounds.setHitSound(CraftSound.minecraftToBukkit(type.getHitSound()));
        sounds.setStepSound(CraftSound.minecraftToBukkit(type.getStepSound()));
        sounds.setPlaceSound(CraftSound.minecraftToBukkit(type.getPlaceSound()));
        sounds.setFallSound(CraftSound.minecraftToBukkit(type.getFallSound()));
        // Volume and pitch are copied from the sound type unchanged.
        sounds.setVolume(type.getVolume());
        sounds.setPitch(type.getPitch());
        return sounds;
    }


    /*
     * Helper methods for simplifying code
     */

    private static void playCorrectChestSound(Player player, Location location, boolean open) {
        Block block = location.getBlock();

        // The sound plays at volume 1 and pitch 1 for this player only. Blocks of any other type
        // fall to the default case and play nothing.
        switch(block.getType()) {
            case CHEST:
                if(open) {
                    player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1f, 1f);
                } else {
                    player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1f, 1f);
                }

                break;
            case ENDER_CHEST:
                if(open) {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1f, 1f);
                } else {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1f, 1f);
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
                if(open) {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1f, 1f);
                } else {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1f, 1f);
                }

                break;
            default:
                return;
        }
    }

    private static Axis convertBlockFaceToAxis(BlockFace face) {
        // Faces are mapped to the axis they lie on: NORTH and SOUTH to Z, EAST and WEST to X, UP
        // and DOWN to Y.
        switch(face) {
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
                // Any other face, such as a diagonal, falls back to the X axis.
                return Axis.X;
        }
    }
}
