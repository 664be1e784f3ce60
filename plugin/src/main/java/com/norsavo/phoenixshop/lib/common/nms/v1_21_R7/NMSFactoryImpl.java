/*
 * Implements the NMSFactory contract against the server internals, so plugin code can work with
 * fake entities, client-only block and skull changes, titles, tab lists, action bars, chest
 * animations, skull textures and colour codes without touching server classes. init must run
 * first: it stores the plugin in the static PLUGIN_INSTANCE and derives handlerName, which the
 * pipeline methods, the plugin-less modifyEntity overload and the injected InboundPacketHandler
 * depend on. Packet-sending methods build a packet once and write it to each listed player's
 * connection, so only those players see the change and the world is left alone. The skull helpers
 * share one way of building a textured GameProfile: a name-based UUID plus a ten-character name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.wrappers.PlayerWrapperImpl;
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
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.craftbukkit.v1_21_R5.CraftSound;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R5.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftChatMessage;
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
     * Static and public, so every instance and any code holding the class shares the plugin set by
     * the most recent init call; it stays null until init runs.
     */
    public static ServerPlugin PLUGIN_INSTANCE;
    /**
     * Netty pipeline name under which the inbound listener is registered; null until init has run.
     */
    private String handlerName;
    /**
     * Returns true because sendEntityFlags can send entity flag metadata to a single viewer
     * through GlowMetadataRewriter.
     */
    @Override public boolean supportsPerViewerGlow() { return true; }
    @Override public void sendEntityFlags(final Player viewer, final Entity target) {
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    /**
     * Always hands out the same shared PacketTeamsImpl instance rather than one per factory.
     */
    @Override public PacketTeams getPacketTeams() { return PacketTeamsImpl.INSTANCE; }

    /**
     * Must run before injection or any use of PLUGIN_INSTANCE. The handler name is the plugin name
     * lower-cased with spaces turned into underscores plus "_listener", so a plugin named "My
     * Shop" registers "my_shop_listener".
     */
    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    /**
     * Each call creates a new wrapper, given this factory so the wrapper can call back into it.
     */
    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }
    /**
     * Converts the wrapper enums to Bukkit enums by constant name, so a wrapper constant named RED
     * becomes BarColor.RED; a wrapper name with no Bukkit counterpart makes valueOf throw
     * IllegalArgumentException.
     */
    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper colorWrapper, BarStyleWrapper style) {
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(colorWrapper.name()), BarStyle.valueOf(style.name())));
    }
    /**
     * FORCE deletes directories together with their contents, and deleteQuietly reports failure
     * through its return value instead of throwing, which is ignored here, so a file that cannot
     * be removed is left without any signal.
     */
    @Override
    public void forceDeleteFile(File file) {
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }
    /**
     * Runs asynchronously on the player's channel, so the handler may not be in place yet when
     * this method returns.
     */
    @Override
    public void injectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            // An existing handler with the same name is removed first, because Netty refuses to
            // add a second handler under a name already in the pipeline; this lets a repeated call
            // swap in a fresh InboundPacketHandler.
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }
            try {
                // The handler goes directly before "packet_handler" so it sees inbound packets
                // before that handler does; if no handler of that name is present, addBefore
                // throws NoSuchElementException and the listener is put at the head of the
                // pipeline instead.
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    /**
     * Removes only the handler registered under handlerName; when none is present the pipeline is
     * left as it is.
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
     * Shared by inject and uninject. It reaches the player's Netty channel in two steps: the
     * connection object from the CraftPlayer handle, then the NetworkManager held in the declared
     * field "e" of ServerCommonPacketListenerImpl, read through reflection.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().g;
        NetworkManager networkManager = null;
        try {
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
            field.setAccessible(true);
            networkManager = (NetworkManager) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        Channel channel = networkManager.n;
        // The task is queued on the channel's event loop so the pipeline change is ordered with
        // the channel's own I/O work; the online check runs when the task executes, so a player
        // who logged out in the meantime is skipped.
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
     * Builds a server entity that is never added to the world and wraps it in the most specific
     * fake entity class that matches. The location must carry a world, since its handle is read
     * straight away.
     */
    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();

        net.minecraft.world.entity.Entity nmsEntity = null;

        // DROPPED_ITEM is constructed directly as an EntityItem from the world handle and then
        // given the location's x, y and z; every other type goes through CraftWorld.createEntity
        // using the Bukkit entity class of the type.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.as, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // The order of the checks matters because the first match wins: concrete types such as the
        // display entities, armor stand, item, frog and bat are tested before the general
        // EntityInsentient and EntityLiving branches, which would otherwise catch some of them.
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
        }
        else if (nmsEntity instanceof EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        } else if (nmsEntity instanceof EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
        }

        // Reached only when no specialised branch matched, for example a server entity that is not
        // even an EntityLiving.
        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    /**
     * Wraps an entity that already exists, always as a plain FakeEntityImpl with type NOTSET,
     * whatever its real subtype is.
     */
    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, org.bukkit.entity.Entity entity) {
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Same as the overload above but takes the plugin from PLUGIN_INSTANCE, so it throws
     * NullPointerException if init has not run.
     */
    @Override
    public FakeEntity modifyEntity(org.bukkit.entity.Entity entity) {
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Builds the entity the same way as createFakeEntity and picks the wrapper with the same
     * ordered type checks.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();

        net.minecraft.world.entity.Entity nmsEntity = null;

        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.as, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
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
        }
        else if (nmsEntity instanceof EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        } else if (nmsEntity instanceof EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
        }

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
        // The breaker id is the position's hash, so repeated calls for the same block always use
        // the same id, while different blocks usually get different ones.
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) packet);
    }

    /**
     * Sends a fake block only to the listed players; the server world is not changed. The block
     * starts from the material's default data and is then turned toward face when its data
     * supports orientation.
     */
    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);
        // Directional blocks take face as given, Orientable blocks take the matching axis, and
        // Rotatable blocks take the opposite face, which getBlockFace undoes by taking the
        // opposite again. Other block data keeps its default orientation.
        if (craftData instanceof Directional)
            ((Directional) craftData).setFacing(face);
        else if (craftData instanceof Orientable) {
            ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        } else if (craftData instanceof Rotatable) {
            ((Rotatable) craftData).setRotation(face.getOppositeFace());
        }

        IBlockData state = craftData.getState();
        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(
                new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) packet);
    }

    /**
     * Shows a textured player head to the listed players without placing it in the world; returns
     * silently when the location has no world.
     */
    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        World world = location.getWorld();
        if (world == null)
            return;
        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());

        // The UUID is name-based and derived from the bytes of the base64 string, so the same
        // texture string always produces the same UUID; the name is the first ten hex digits of
        // that UUID with the dashes removed.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")));
        profile.getProperties().put("textures",
                new com.mojang.authlib.properties.Property("textures", base64));
        IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
        // The skull block entity lives only in this method: it is given the world handle and the
        // textured profile so it can produce its packet, but it is never added to the world.
        TileEntitySkull skull = new TileEntitySkull(pos, state);
        skull.a(((CraftWorld) world).getHandle());
        skull.a(new net.minecraft.world.item.component.ResolvableProfile(profile));

        // The head block change goes out before the skull's own packet so that, at that position,
        // the client already has a player head when the texture data arrives.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) skull.f());
    }

    /**
     * Shortens a string to at most ten characters; for a 32-digit hex string such as a dashless
     * UUID, only the first ten digits are kept.
     */
    private String clamp10(String input) {
        if (input.length() > 10)
            return input.substring(0, 10);
        else
            return input;
    }

    /**
     * A header or footer that CraftChatMessage.fromStringOrNull turns into null is replaced with
     * IChatBaseComponent.i() so the packet constructor never receives null.
     */
    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);

        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter((IChatBaseComponent) (playerListHeader == null ? IChatBaseComponent.i() : playerListHeader),
                (IChatBaseComponent) (playerListFooter == null ? IChatBaseComponent.i() : playerListFooter));

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) packet);
    }

    /**
     * Builds the three packets once and sends them to each player in a fixed order: timings first,
     * then title, then subtitle. Only the first component from CraftChatMessage.fromString is used
     * for each text.
     */
    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) packetTimes);
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) packetTitle);
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) packetSubtitle);
        }
    }

    /**
     * Uses the Bungee chat API rather than raw packets; fromLegacyText parses § colour codes, so
     * text from translateColorCodes is shown with its colours.
     */
    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players) {
            player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, net.md_5.bungee.api.chat.TextComponent.fromLegacyText(message));
        }
    }

    /**
     * Lookup table indexed by ASCII character; an entry is true when that character may follow '&'
     * as a colour or format code. Characters at 128 or above are kept out of the lookup by the
     * caller's range check.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];

    static {
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    /**
     * Converts '&' codes to '§' codes in one left-to-right pass. A hex code '&#' plus six hex
     * digits becomes '§x' followed by '§' and each digit, so "&#FF00aa" turns into
     * "§x§F§F§0§0§a§a", with the digits keeping their case. A single code letter is lower-cased,
     * so "&A" turns into "§a". Any other '&' is copied as it is.
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        final int length = rawMessage.length();
        final char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char current = chars[i];

            // The hex form needs eight characters starting at i; the check i + 7 < length ensures
            // chars[i + 7], the last hex digit, exists. A shorter tail such as "&#abc" falls
            // through to the single-code path, where '#' is not a code, so the '&' is kept as
            // plain text.
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
                boolean isValidHex = true;
                for (int j = i + 2; j < i + 8; j++) {
                    char hexChar = chars[j];
                    if (!(hexChar >= '0' && hexChar <= '9') &&
                            !((hexChar >= 'a' && hexChar <= 'f') || (hexChar >= 'A' && hexChar <= 'F'))) {
                        isValidHex = false;
                        break;
                    }
                }
                if (isValidHex) {
                    // Create the substring directly from the char array
                    String string = new String(chars, i + 1, 7);
                    try {
                        Integer.parseInt(string.substring(1), 16);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }
                    StringBuilder magic = new StringBuilder("§x");
                    for (char c : string.substring(1).toCharArray()) {
                        magic.append('§').append(c);
                    }
                    translated.append(magic);
                    // Together with the loop's own i++, this moves past the '#' and the six
                    // digits, eight characters in total.
                    i += 7; // Skip the next 7 characters
                    continue;
                }
            }

            if (current == '&' && i + 1 < length) {
                char next = chars[i + 1];
                // The next < 128 test keeps non-ASCII characters from indexing past the end of the
                // 128-entry table.
                if (next < 128 && COLOR_CODES[next]) {
                    // Setting bit 32 turns an ASCII upper-case letter into its lower-case form,
                    // for example 'K' (75) into 'k' (107).
                    if (next >= 'A' && next <= 'Z') next |= 32;
                    translated.append('§').append(next);
                    i++; // Skip the next character
                    continue;
                }
            }
            translated.append(current);
        }

        return translated.toString();
    }

    /**
     * Checks the six characters beginning at start; throws StringIndexOutOfBoundsException when
     * fewer than six remain after start.
     */
    private static boolean isHexColorCode(String str, int start) {
        for (int i = start; i < start + 6; i++) {
            if (!isHexChar(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only ASCII digits and the letters a–f in either case.
     */
    private static boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'f') ||
                (c >= 'A' && c <= 'F');
    }

    /**
     * Plays the lid animation only for the listed players by sending a block action packet; the
     * real container stays as it is. The data byte is 1 to open and 0 to close, and a sound is
     * played first unless silent is set.
     */
    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        byte dataByte = open ? (byte) 1 : (byte) 0;
        for (Player player : players) {

            if (!silent) playCorrectChestSound(player, location, open);

            BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // The server block is taken from the current type of the world block at the location,
            // so a location whose block has changed animates as whatever is there now.
            net.minecraft.world.level.block.Block NMS_block = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();
            PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, NMS_block, 1, dataByte);
            ((CraftPlayer) player).getHandle().g.b((net.minecraft.network.protocol.Packet<?>) blockActionPacket);
        }
    }

    /**
     * Changes the real block in the world using the same orientation rules as
     * sendBlockUpdatePacket; the change only takes effect when the modified data is written back
     * with setBlockData. Blocks with no orientation are left as they are.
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
     * Turns the real block into a player head and sets its texture. The type must be set first so
     * that a skull block entity exists at that position for the cast below; the UUID is built from
     * the raw base64 string bytes, as in sendTexturedBlockUpdatePacket.
     */
    @Override
    public void setBlockTexture(Block block, String base64) {
        block.setType(Material.PLAYER_HEAD);
        TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
                .c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));

        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")));
        profile.getProperties().put("textures",
                new com.mojang.authlib.properties.Property("textures", base64));
        skullTile.a(new net.minecraft.world.item.component.ResolvableProfile(profile));
        // update(true) forces the block state to be written back and sent to clients so the new
        // texture is shown.
        block.getState().update(true);
    }

    /**
     * Expects the 41-slot layout: indices 0–35 are main storage, 36–39 armor, and 40 the single
     * extra slot; any other length fails the Validate.isTrue check before the inventory is
     * touched.
     */
    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);

        ItemStack[] storageContents = new ItemStack[36];
        ItemStack[] armorContents = new ItemStack[4];
        ItemStack[] extraContents = new ItemStack[1];

        // Populate the storageContents
        for (int i = 0; i < 36; i++) {
            storageContents[i] = items[i];
        }

        // Populate the armorContents
        for (int i = 0; i < 4; i++) {
            armorContents[i] = items[36 + i];
        }

        extraContents[0] = items[40];

        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    /**
     * Orientable blocks are not handled here, so they fall through to NORTH like blocks without
     * any orientation. For Rotatable blocks the opposite face is returned, which reverses the
     * inversion applied when the rotation was set.
     */
    @Override
    public BlockFace getBlockFace(Block block) {
        BlockData blockData = block.getBlockData();
        if (blockData instanceof Directional) {
            return ((Directional) blockData).getFacing();
        } else if (blockData instanceof Rotatable) {
            return ((Rotatable) blockData).getRotation().getOppositeFace();
        }
        return BlockFace.NORTH;
    }

    /**
     * Both no-item overloads start from a new player head stack and hand off to the overloads that
     * take an existing item.
     */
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
     * A null or empty url leaves the item as it is. Otherwise the url is placed in the texture
     * JSON form {textures:{SKIN:{url:"..."}}}, base64-encoded and passed on to
     * createTexturedSkullFromBase64.
     */
    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url){
        if(url == null || url.isEmpty()) return skull;

        byte[] encodedData = Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    /**
     * The item's meta must be a SkullMeta, or the cast fails. A value refused by the project's
     * Base64.isValid check is logged and the item is returned unchanged. The UUID here comes from
     * the decoded bytes, so it differs from the one the block methods derive from the raw string.
     */
    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")));
        profile.getProperties().put("textures",
                new com.mojang.authlib.properties.Property("textures", base64));
        java.lang.reflect.Field profileField = null;

        try {
            // The profile is written straight into the meta's private "profile" field: first as a
            // ResolvableProfile, and if the field does not accept that type, as the bare
            // GameProfile.
            profileField = skullMeta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);

            try {
                profileField.set(skullMeta, new net.minecraft.world.item.component.ResolvableProfile(profile));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
            ex.printStackTrace();
        }

        // getItemMeta hands out a copy, so the modified meta must be set back on the item for the
        // texture to stick.
        skull.setItemMeta(skullMeta);
        return skull;
    }

    /**
     * Reads the sound type of the block's server state, converts each of the five sounds to a
     * Bukkit Sound with CraftSound.minecraftToBukkit, and copies volume and pitch as read into a
     * new BlockSoundsImpl.
     */
    @Override
    public BlockSounds getBlockSounds(Block block) {
        BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData nmsBlock = ((CraftBlock) block).getHandle().a_(position);

        SoundEffectType type = nmsBlock.A();

        BlockSoundsImpl blockSounds = new BlockSoundsImpl();
        blockSounds.setBreakSound(org.bukkit.craftbukkit.v1_21_R5.CraftSound.minecraftToBukkit(type.c()));
        blockSounds.setHitSound(CraftSound.minecraftToBukkit(type.f()));
        blockSounds.setStepSound(CraftSound.minecraftToBukkit(type.d()));
        blockSounds.setPlaceSound(CraftSound.minecraftToBukkit(type.e()));
        blockSounds.setFallSound(CraftSound.minecraftToBukkit(type.g()));
        blockSounds.setVolume(type.a());
        blockSounds.setPitch(type.b());

        return blockSounds;
    }

    /**
     * Plays open or close sounds at volume 1 and pitch 1 for chests, ender chests and every
     * shulker box colour; any other block type, a trapped chest or barrel for example, makes no
     * sound.
     */
    private static void playCorrectChestSound(Player to, Location location, boolean open) {
        Block block = location.getBlock();
        switch (block.getType()) {
            case CHEST:
                if (open) {
                    to.playSound(location, Sound.BLOCK_CHEST_OPEN, 1, 1);
                } else {
                    to.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1, 1);
                }
                break;
            case ENDER_CHEST:
                if (open) {
                    to.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1, 1);
                } else {
                    to.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1, 1);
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
                    to.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1, 1);
                } else {
                    to.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * NORTH and SOUTH map to Z, EAST and WEST to X, UP and DOWN to Y; any other face, such as
     * NORTH_EAST or SELF, falls back to X.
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
