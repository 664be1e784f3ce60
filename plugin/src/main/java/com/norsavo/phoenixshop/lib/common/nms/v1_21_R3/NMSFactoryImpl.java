/*
 * Adapts the NMSFactory contract to the server's internal classes, turning plugin requests into
 * raw packets, entity wrappers and direct block, item and inventory changes. init must run first:
 * it fills the static PLUGIN_INSTANCE and the Netty handler name that inject and uninject use when
 * they edit a player's channel pipeline through modifyPipeline. createFakeEntity and spawnEntity
 * build an internal entity and pick a Fake*Impl wrapper by testing its class from narrowest to
 * broadest. Most send* methods build packets and hand them to each listed player's connection,
 * leaving the world unchanged, while setBlockFace, setBlockTexture and setInventoryContents alter
 * real state. Every skull texture path builds its profile the same way: a name-based UUID, a name
 * made of that UUID's first ten characters, and a "textures" property holding the base64 value.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.wrappers.PlayerWrapperImpl;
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
import org.bukkit.craftbukkit.v1_21_R3.CraftSound;
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R3.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

@SuppressWarnings("deprecation")
public class NMSFactoryImpl implements NMSFactory {

  /**
   * Static so that InboundPacketHandler instances and modifyEntity(Entity) can reach the plugin;
   * it is null until init runs, and an init call on any instance replaces it for all of them.
   */
  public static ServerPlugin PLUGIN_INSTANCE;
  /**
   * Name under which the inbound handler is registered in each player's pipeline; init derives it,
   * e.g. a plugin named "My Plugin" gives "my_plugin_listener". It stays null until init, so
   * inject and uninject rely on init having run.
   */
  private String handlerName;

  @Override
  public boolean supportsPerViewerGlow() {
    // Per-viewer glow goes through sendEntityFlags, which delegates to GlowMetadataRewriter.
    return true;
  }

  @Override
  public void sendEntityFlags(Player viewer, Entity target) {
    GlowMetadataRewriter.sendFlags(viewer, target);
  }

  @Override
  public PacketTeams getPacketTeams() {
    // Every call returns the same shared PacketTeamsImpl instance.
    return PacketTeamsImpl.INSTANCE;
  }

  @Override
  public void init(ServerPlugin plugin) {
    PLUGIN_INSTANCE = plugin;
    handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
  }

  @Override
  public PlayerWrapper wrapPlayer(Player player) {
    return new PlayerWrapperImpl(this, player);
  }

  @Override
  public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
    // Wrapper enums map to Bukkit's by constant name, so a wrapper constant with no same-named
    // BarColor or BarStyle makes valueOf throw IllegalArgumentException; the bar gets no flags.
    return new BossBarWrapperImpl(this,
                                  Bukkit.createBossBar(title, BarColor.valueOf(color.name()),
                                                       BarStyle.valueOf(style.name()),
                                                       new BarFlag[0]));
  }

  @Override
  public void forceDeleteFile(File file) {
    // FORCE deletes directories recursively, and deleteQuietly swallows failures, so the caller
    // gets no signal if the file remains.
    FileDeleteStrategy.FORCE.deleteQuietly(file);
  }

  @Override
  public void injectFakeEntityPacketListener(Player player) {
    // The edit runs later on the channel's event loop through modifyPipeline, not before this
    // method returns.
    modifyPipeline(player, pipeline -> {
      ChannelHandler currentListener = pipeline.get(handlerName);
      // A handler already registered under this name is removed first, because Netty refuses a
      // duplicate handler name; re-injecting the same player therefore replaces the old
      // InboundPacketHandler.
      if (currentListener != null) {
        pipeline.remove(handlerName);
      }
      try {
        // The handler goes just before the "packet_handler" entry; when no entry has that name
        // Netty throws NoSuchElementException and the handler is put at the front of the pipeline
        // instead.
        pipeline.addBefore("packet_handler", handlerName,
                           new InboundPacketHandler(PLUGIN_INSTANCE, player));
      } catch (NoSuchElementException e) {
        pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
      }
    });
  }

  @Override
  public void uninjectFakeEntityPacketListener(Player player) {
    modifyPipeline(player, pipeline -> {
      ChannelHandler currentListener = pipeline.get(handlerName);
      // Removing only when present makes uninject a no-op for a player that was never injected.
      if (currentListener != null) {
        pipeline.remove(handlerName);
      }
    });
  }

  /**
   * Finds the player's Netty channel and queues pipelineModifierTask on that channel's event loop,
   * so every pipeline edit happens on the channel's own thread.
   */
  private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
    PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().f;
    NetworkManager networkManager = null;
    try {
      // The connection field is not public, so read it reflectively
      Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
      field.setAccessible(true);
      // getDeclaredField only sees fields declared by ServerCommonPacketListenerImpl itself, which
      // is why the lookup names that class rather than PlayerConnection.
      networkManager = (NetworkManager) field.get(playerConnection);
    } catch (Exception ex) {
      // Any reflection failure is printed and the method returns without queuing the task, so the
      // pipeline stays as it was.
      ex.printStackTrace();
      return;
    }
    Channel channel = networkManager.n;
    channel.eventLoop().execute(() -> {
      // Checked when the task runs rather than when it is queued, since the player may disconnect
      // in between; an offline player's pipeline is left alone.
      if (!player.isOnline()) {
        return;
      }
      try {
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
    // Dropped items are built directly as an EntityItem on the world handle and then given the
    // location's x, y and z; every other type goes through CraftWorld.createEntity with the Bukkit
    // entity class that type.toBukkit() yields.
    if (type.equals(FakeEntityType.DROPPED_ITEM)) {
      nmsEntity = new EntityItem(EntityTypes.ar, craftWorld.getHandle());
      nmsEntity
          .a_(location.getX(), location.getY(), location.getZ());
    } else {
      nmsEntity = craftWorld.createEntity(location,
                                          type.toBukkit().getEntityClass(), true);
    }

    // Order matters because narrower classes are tested before broader ones: a slime is also an
    // EntityInsentient, so the Slime test has to come before the EntityInsentient test or it would
    // get the equipable wrapper. Anything left unmatched falls back to the plain FakeEntityImpl.
    if (nmsEntity instanceof Display.TextDisplay) {
      return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
    } else if (nmsEntity instanceof Display.BlockDisplay) {
      return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
    } else if (nmsEntity instanceof Interaction) {
      return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
    } else if (nmsEntity instanceof Display.ItemDisplay) {
      return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
    } else if (nmsEntity instanceof EntityArmorStand) {
      return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
    } else if (nmsEntity instanceof EntityItem) {
      return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
    } else if (nmsEntity instanceof Frog) {
      return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
    } else if (nmsEntity instanceof EntityBat) {
      return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
    } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
      return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
    } else if (nmsEntity instanceof EntityInsentient) {
      return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
    } else if (nmsEntity instanceof EntityLiving) {
      return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
    }
    return new FakeEntityImpl(plugin, type, nmsEntity);
  }

  @Override
  public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
    // Wraps an entity that already exists, using FakeEntityType.NOTSET because this factory did
    // not choose its type; the wrapper is always the base FakeEntityImpl, whatever the entity's
    // class.
    return new FakeEntityImpl(plugin, FakeEntityType.NOTSET,
                              ((CraftEntity) entity).getHandle());
  }

  @Override
  public FakeEntity modifyEntity(Entity entity) {
    // Same as the overload above but takes PLUGIN_INSTANCE.getOriginal() as the plugin, so init
    // must have run.
    return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET,
                              ((CraftEntity) entity).getHandle());
  }

  @Override
  public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
    CraftWorld craftWorld = (CraftWorld) location.getWorld();
    net.minecraft.world.entity.Entity nmsEntity = null;
    if (type.equals(FakeEntityType.DROPPED_ITEM)) {
      nmsEntity = new EntityItem(EntityTypes.ar, craftWorld.getHandle());
      nmsEntity
          .a_(location.getX(), location.getY(), location.getZ());
    } else {
      nmsEntity = craftWorld.createEntity(location,
                                          type.toBukkit().getEntityClass(), true);
    }

    if (nmsEntity instanceof Display.TextDisplay) {
      return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
    } else if (nmsEntity instanceof Display.BlockDisplay) {
      return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
    } else if (nmsEntity instanceof Interaction) {
      return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
    } else if (nmsEntity instanceof Display.ItemDisplay) {
      return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
    } else if (nmsEntity instanceof EntityArmorStand) {
      return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
    } else if (nmsEntity instanceof EntityItem) {
      return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
    } else if (nmsEntity instanceof Frog) {
      return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
    } else if (nmsEntity instanceof EntityBat) {
      return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
    } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
      return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
    } else if (nmsEntity instanceof EntityInsentient) {
      return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
    } else if (nmsEntity instanceof EntityLiving) {
      return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
    }
    // Reached only when no branch above returned, so addEntityToWorld with reason CUSTOM is called
    // just for entities that end up with the plain FakeEntityImpl wrapper.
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
    BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
    // pos.hashCode() serves as the packet's id, so repeated calls for the same block position
    // reuse one id; state is passed through unchanged.
    PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(),
                                                                                   pos, state);
    // One packet instance is built and handed to every listed player's connection; an empty
    // collection hands out nothing.
    for (Player player : players) {
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) packet);
    }
  }

  @Override
  public void sendBlockUpdatePacket(Collection<Player> players, Location location,
                                    Material newMaterial, byte data, BlockFace face) {
    // The block comes from fresh BlockData for newMaterial and is never written into the world.
    CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

    // Face is applied with the same rules as setBlockFace: Directional takes it as facing,
    // Orientable as the axis from convertBlockFaceToAxis, and Rotatable as its opposite, e.g.
    // NORTH gives a rotation of SOUTH. Any other block data ignores face.
    if (craftData instanceof Directional) {
      ((Directional) craftData).setFacing(face);
    } else if (craftData instanceof Orientable) {
      ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
    } else if (craftData instanceof Rotatable) {
      ((Rotatable) craftData).setRotation(face.getOppositeFace());
    }

    IBlockData state = craftData.getState();
    // getBlockX/Y/Z floor the coordinates, so x 10.7 maps to block 10 and x -0.3 to block -1.
    PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(
        location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

    for (Player player : players) {
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) packet);
    }
  }

  @Override
  public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location,
                                            String base64, BlockFace face) {
    World world = location.getWorld();
    // Without a world there is no level handle for the skull, so nothing is sent.
    if (world == null) {
      return;
    }
    BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(),
                                          location.getBlockZ());

    // nameUUIDFromBytes gives a name-based UUID, so the same base64 text always yields the same
    // UUID and profile name; the hashed bytes are the base64 string itself in the platform default
    // charset.
    UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
    com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(uuid,
                                                                                clamp10(uuid
                                                                                            .toString()));
    profile.getProperties().put("textures",
                                new com.mojang.authlib.properties.Property("textures", base64));

    IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
    // The skull tile entity exists only in memory: it is built from pos and a PLAYER_HEAD state
    // and then given the world handle and the profile, and this method never adds it to the world.
    TileEntitySkull skull = new TileEntitySkull(pos, state);
    skull.a(((CraftWorld) world).getHandle());
    skull.a(new ResolvableProfile(profile));

    // The block update is handed out before the skull packets, so each viewer already has a head
    // block at that position when its skull data arrives; face is applied as in
    // sendBlockUpdatePacket.
    sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);
    for (Player player : players) {
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) skull.f());
    }
  }

  /**
   * Keeps at most the first 10 characters. A UUID string is always 36 long, so a profile name
   * built from one is its first 8 hex digits, the hyphen and one more digit.
   */
  private String clamp10(String input) {
    if (input.length() > 10) {
      return input.substring(0, 10);
    }
    return input;
  }

  @Override
  public void sendTablistPacket(Collection<Player> players, String header, String footer) {
    Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
    Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
    // A null result from fromStringOrNull is replaced by IChatBaseComponent.i(), so neither header
    // nor footer reaches the packet as null.
    PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter(
        (IChatBaseComponent) (playerListHeader == null
            ? IChatBaseComponent.i()
            : playerListHeader),
        (IChatBaseComponent) (playerListFooter == null
            ? IChatBaseComponent.i()
            : playerListFooter));
    for (Player player : players) {
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) packet);
    }
  }

  @Override
  public void sendTitlePacket(Collection<Player> players, String title, String subtitle,
                              int fadeIn, int stay, int fadeOut) {
    // Timings go into the animation packet unchanged; all three packets are built once and reused
    // for every player.
    ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(
        fadeIn, stay,
        fadeOut);
    ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(
        CraftChatMessage.fromString(title)[0]);
    ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(
        CraftChatMessage.fromString(subtitle)[0]);

    // For each player the timing packet comes before the title and subtitle.
    for (Player player : players) {
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) packetTimes);
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) packetTitle);
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) packetSubtitle);
    }
  }

  @Override
  public void sendActionBarPacket(Collection<Player> players, String message) {
    for (Player player : players) {
      // Goes through the Spigot API rather than a raw packet. fromLegacyText only understands
      // section-sign codes, so '&' codes are honored only if message already went through
      // translateColorCodes.
      player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }
  }

  @Override
  public String translateColorCodes(String rawMessage) {
    StringBuilder translatedMessage = new StringBuilder(rawMessage.length());
    int length = rawMessage.length();

    for (int i = 0; i < length; i++) {
      // i + 7 < length ensures the six digits at i+2 through i+7 exist before isHexColorCode reads
      // them, e.g. "&#FF00AAHi" (length 10) passes at i = 0 since 7 < 10.
      if (rawMessage.charAt(i) == '&' && i + 7 < length && rawMessage.charAt(i + 1) == '#'
          && isHexColorCode(rawMessage, i + 2)) {
        // substring(i + 1, i + 8) is the seven characters "#RRGGBB" that ChatColor.of takes;
        // adding 7 plus the loop's own increment lands on the character after the last digit, e.g.
        // 'H' at index 8.
        translatedMessage.append(ChatColor.of(rawMessage.substring(i + 1, i + 8)));
        i += 7;
      } else {
        // Anything else, including an '&' not followed by a full hex code such as "&#FF00G0", is
        // copied as-is for the legacy pass.
        translatedMessage.append(rawMessage.charAt(i));
      }
    }

    return ChatColor.translateAlternateColorCodes('&', translatedMessage.toString());
  }

  /**
   * Reads exactly the six characters from start, so callers must ensure start + 6 <= str.length().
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
    // ASCII hex digits only, in either case.
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
  }

  @Override
  public void changeChestState(Collection<Player> players, Location location, boolean open,
                               boolean silent) {
    // 1 for open and 0 for closed; it becomes the action's parameter, alongside action id 1.
    byte dataByte = open ? (byte) 1 : (byte) 0;

    for (Player player : players) {
      if (!silent) {
        // The sound plays for this player only and is chosen from the block's current type.
        playCorrectChestSound(player, location, open);
      }
      BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(),
                                                 location.getBlockZ());

      // The block type is read from the live world at location on every iteration, so the packet
      // names whatever block stands there now.
      net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(
          location.getBlock().getType())).getState().b();

      PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock,
                                                                                1, dataByte);
      ((CraftPlayer) player).getHandle().f.b((Packet<?>) blockActionPacket);
    }
  }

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

  @Override
  public void setBlockTexture(Block block, String base64) {
    // setType has to run first so that a skull tile entity exists at the position before it is
    // looked up and cast to TileEntitySkull.
    block.setType(Material.PLAYER_HEAD);
    TileEntitySkull skullTile =
        (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
                                                         .c_(new BlockPosition(
                                                             block.getX(), block.getY(),
                                                             block.getZ()));

    // Same UUID and name recipe as sendTexturedBlockUpdatePacket, so the same base64 yields the
    // same profile in both places.
    UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
    GameProfile profile = new GameProfile(uuid,
                                          clamp10(uuid.toString()));
    profile.getProperties().put("textures",
                                new Property("textures", base64));

    skullTile.a(new ResolvableProfile(profile));
    // Passing true forces the state to be applied even if the block's type no longer matches the
    // snapshot.
    block.getState().update(true);
  }

  @Override
  public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
    // The array must hold exactly 41 entries, checked with Validate.isTrue before any slot is
    // written: indices 0-35 are storage, 36-39 armor in the order setArmorContents expects, and 40
    // the single extra slot.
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

    // Storage, armor and extra are applied in that order; null entries are passed through as they
    // are.
    inventory.setStorageContents(storageContents);
    inventory.setArmorContents(armorContents);
    inventory.setExtraContents(extraContents);
  }

  @Override
  public BlockFace getBlockFace(Block block) {
    BlockData blockData = block.getBlockData();

    // Orientable blocks are not checked and, like any other data, report NORTH.
    if (blockData instanceof Directional) {
      return ((Directional) blockData).getFacing();
    } else if (blockData instanceof Rotatable) {
      // Reverses the opposite-face rule that setBlockFace uses when setting a rotation.
      return ((Rotatable) blockData).getRotation().getOppositeFace();
    } else {
      return BlockFace.NORTH;
    }
  }

  @Override
  public ItemStack createTexturedSkullFromUrl(String url) {
    ItemStack item = new ItemStack(Material.PLAYER_HEAD);
    // A fresh PLAYER_HEAD stack is made and passed to the two-argument overload, which is given
    // the same url.
    return createTexturedSkullFromUrl(item, url);
  }

  @Override
  public ItemStack createTexturedSkullFromBase64(String base64) {
    ItemStack item = new ItemStack(Material.PLAYER_HEAD);
    return createTexturedSkullFromBase64(item, base64);
  }

  @Override
  public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
    // A null or empty url leaves the skull untouched and returns it as given.
    if (url == null || url.isEmpty()) {
      return skull;
    }

    // The url is wrapped in the text {textures:{SKIN:{url:"<url>"}}} and that text is
    // Base64-encoded, e.g. url "x" encodes {textures:{SKIN:{url:"x"}}}.
    byte[] encodedData = Base64.getEncoder().encode(
        String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
    return createTexturedSkullFromBase64(skull, new String(encodedData));
  }

  @Override
  public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
    // Invalid input is logged at warning level and the skull comes back unchanged.
    if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
      Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
      return skull;
    }
    // Here the UUID is derived from the decoded bytes rather than from the base64 text as the
    // block methods do, so an item head and a placed head with the same texture get different
    // UUIDs.
    UUID uuid = UUID.nameUUIDFromBytes(java.util.Base64.getDecoder().decode(base64));
    // Assumes the stack's meta is a SkullMeta; any other item type fails at this cast with
    // ClassCastException.
    SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
    GameProfile profile = new GameProfile(uuid,
                                          clamp10(uuid.toString()));
    profile.getProperties().put("textures",
                                new Property("textures", base64));

    Field profileField = null;
    try {
      // The meta's profile field is set by reflection: a ResolvableProfile is tried first, and if
      // that set throws IllegalArgumentException or IllegalAccessException a raw GameProfile is
      // stored instead.
      profileField = skullMeta.getClass().getDeclaredField("profile");
      profileField.setAccessible(true);
      try {
        profileField.set(skullMeta, new ResolvableProfile(profile));
      } catch (IllegalArgumentException | IllegalAccessException ignored) {
        profileField.set(skullMeta, profile);
      }
    } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
      // A missing field or denied access is printed, and the meta is still set back on the stack
      // as it is.
      ex.printStackTrace();
    }

    // Bukkit's getItemMeta returns a copy, so the change reaches the stack only once setItemMeta
    // applies it.
    skull.setItemMeta(skullMeta);
    return skull;
  }

  @Override
  public BlockSounds getBlockSounds(Block block) {
    // Reads the block's SoundEffectType from its server-side state, converts each of its five
    // sounds with CraftSound.minecraftToBukkit and copies them, with volume and pitch, into a new
    // BlockSoundsImpl.
    BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
    IBlockData blockData = ((CraftBlock) block).getHandle().a_(position);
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
   * Plays the open or close sound at volume 1 and pitch 1 for chests, ender chests and every
   * shulker box color; any other block type gets no sound.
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
          player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1.0F, 1.0F);
        } else {
          player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1.0F, 1.0F);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Maps a face to the axis it lies along: NORTH and SOUTH to Z, EAST and WEST to X, UP and DOWN
   * to Y; any other face, e.g. NORTH_EAST or SELF, falls back to X.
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
