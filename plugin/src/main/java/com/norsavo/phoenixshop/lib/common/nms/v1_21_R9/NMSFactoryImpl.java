/*
 * Implements NMSFactory against net.minecraft and CraftBukkit classes, so the rest of the plugin
 * can create client-only entities, send raw packets, and edit blocks, skulls and inventories
 * without touching server internals itself. init must run before the pipeline methods: it stores
 * the plugin in the static PLUGIN_INSTANCE and derives the Netty handler name that inject and
 * uninject both look up. Packet senders build one packet and hand it to each player's connection
 * handle in turn. Small helpers are shared across methods: clamp10 by the skull methods,
 * convertBlockFaceToAxis by the two block-orientation methods, and playCorrectChestSound by
 * changeChestState. Skull profiles take their UUID and name from the texture string, so equal
 * textures give equal profiles.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeMannequinEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.wrappers.PlayerWrapperImpl;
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
import net.minecraft.world.entity.decoration.Mannequin;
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
import org.bukkit.craftbukkit.v1_21_R6.CraftSound;
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.block.CraftBlock;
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

public class NMSFactoryImpl implements NMSFactory{

    /**
     * Set by init and read by modifyEntity(Entity) and by each InboundPacketHandler created here;
     * being static, the last init call wins for every instance of this class.
     */
    public static ServerPlugin PLUGIN_INSTANCE;
    /**
     * Name under which the packet listener sits in each player's Netty pipeline; null until init
     * runs.
     */
    private String handlerName;

    @Override
    public boolean supportsPerViewerGlow() {
        // Always true here, telling callers that sendEntityFlags may be used for per-viewer glow.
        return true;
    }

    @Override
    public void sendEntityFlags(Player viewer, Entity target) {
        // Delegates entirely to GlowMetadataRewriter.sendFlags with the same viewer and target.
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    @Override
    public PacketTeams getPacketTeams() {
        // Every call returns the same shared instance, so all callers work on one team state.
        return PacketTeamsImpl.INSTANCE;
    }

    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        // Lower-cases the plugin name and turns spaces into underscores, e.g. "My Plugin" becomes
        // "my_plugin_listener".
        this.handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public boolean isSupported(FakeEntityType type) {
        // Defers to the type's own flag; nothing version-specific is checked here.
        return type.isSupported();
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        // Each call makes a new wrapper that holds this factory alongside the player.
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // Wrapper enums map to Bukkit's BarColor and BarStyle by constant name, so each wrapper
        // constant needs a Bukkit constant of the same name or valueOf throws
        // IllegalArgumentException; no bar flags are set.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]));
    }

    @Override
    public void forceDeleteFile(File file) {
        // The Commons IO FORCE strategy deletes directories recursively, and deleteQuietly reports
        // failure only through a return value that is ignored here, so a failed delete goes
        // unnoticed.
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    @Override
    public void injectFakeEntityPacketListener(Player player) {
        // The edit is queued on the channel's event loop and runs later, not on the calling
        // thread.
        modifyPipeline(player, pipeline -> {
            // Removing any handler already registered under this name keeps a repeat injection
            // from failing, since Netty rejects duplicate handler names in one pipeline.
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }

            // Placing the handler before the server's "packet_handler" lets it see inbound packets
            // ahead of it. If that handler is absent, Netty throws NoSuchElementException and the
            // listener goes to the head of the pipeline instead.
            try {
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        // Removes the handler only if it is present, so uninjecting a player who was never
        // injected, or uninjecting twice, changes nothing.
        modifyPipeline(player, pipeline -> {
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null) {
                pipeline.remove(handlerName);
            }
        });
    }

    /**
     * Finds the player's Netty channel and queues the given task on its event loop. The
     * NetworkManager is read reflectively from the field named "e" declared on
     * ServerCommonPacketListenerImpl, using the connection held by the player handle; if that
     * lookup fails, the stack trace is printed and the task never runs.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = (((CraftPlayer) player).getHandle().g);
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
        // Running on the event loop orders the change with the channel's own I/O. Online status is
        // checked when the task runs, so a player who left after it was queued is skipped;
        // exceptions from the task are printed rather than propagated.
        channel.eventLoop().execute(() -> {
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

    /**
     * Builds a server-side entity for the type and wraps it in the most specific FakeEntity
     * implementation; this method itself never adds the entity to the world.
     */
    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;
        // Dropped items are constructed directly and handed the location's x, y and z through a_.
        // Every other type goes through CraftWorld.createEntity with the Bukkit entity class of
        // the type.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.au, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // The instanceof chain runs from specific to general. Slime must be tested before
        // EntityInsentient, and EntityInsentient before EntityLiving, or slimes and mobs would get
        // a plainer wrapper. The Slime test goes through the entity's Bukkit view.
        if (nmsEntity instanceof Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        } else if (nmsEntity instanceof Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        } else if (nmsEntity instanceof net.minecraft.world.entity.Interaction){
            return new FakeInteractionEntityImpl(plugin, (net.minecraft.world.entity.Interaction) nmsEntity);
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
        } else if (nmsEntity instanceof net.minecraft.world.entity.decoration.Mannequin) {
            return new FakeMannequinEntityImpl(plugin, (net.minecraft.world.entity.decoration.Mannequin) nmsEntity);
        } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        } else if (nmsEntity instanceof EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        } else if (nmsEntity instanceof EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
        } else {
            // Non-living entities fall back to the generic wrapper, which keeps the requested
            // type.
            return new FakeEntityImpl(plugin, type, nmsEntity);
        }
    }

    /**
     * Wraps an existing Bukkit entity's handle with type NOTSET, so the wrapper carries no
     * specific entity type.
     */
    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, org.bukkit.entity.Entity entity) {
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    @Override
    public FakeEntity modifyEntity(org.bukkit.entity.Entity entity) {
        // Same as the overload above, but takes its plugin from PLUGIN_INSTANCE, so init must have
        // run first.
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Creates and selects the wrapper exactly as createFakeEntity does.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.au, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        if (nmsEntity instanceof Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
        } else if (nmsEntity instanceof Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
        } else if (nmsEntity instanceof net.minecraft.world.entity.Interaction){
            return new FakeInteractionEntityImpl(plugin, (net.minecraft.world.entity.Interaction) nmsEntity);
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
        } else if (nmsEntity instanceof net.minecraft.world.entity.decoration.Mannequin) {
            return new FakeMannequinEntityImpl(plugin, (net.minecraft.world.entity.decoration.Mannequin) nmsEntity);
        } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        } else if (nmsEntity instanceof EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        } else if (nmsEntity instanceof EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
        } else {
            // Only this fallback branch adds the entity to the world, with spawn reason CUSTOM,
            // before wrapping it; the other branches hand their wrapper the entity as created.
            craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);
            return new FakeEntityImpl(plugin, type, nmsEntity);
        }
    }

    /**
     * This helper and the next one use the plain Bukkit API on the real entity, with no packets
     * involved.
     */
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
        // The animation id is the position's hashCode, so repeated calls for the same block reuse
        // one id; state is passed through unchanged.
        BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);
        // The same packet instance goes to every player's connection.
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b(packet);
        }
    }
    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        // Starts from the material's default block data. The cast relies on Bukkit.createBlockData
        // returning CraftBlockData on this server.
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

        // Orientation follows setBlockFace: Directional blocks face the given side, Orientable
        // blocks take that side's axis, and Rotatable blocks such as heads are turned to the
        // opposite side. Any other block keeps its default.
        if (craftData instanceof Directional) {
            ((Directional) craftData).setFacing(face);
        } else if (craftData instanceof Orientable) {
            ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        } else if (craftData instanceof Rotatable) {
            ((Rotatable) craftData).setRotation(face.getOppositeFace());
        }

        // The state is only sent to the players and never placed, so the server world keeps its
        // real block.
        IBlockData state = craftData.getState();
        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b(packet);
        }
    }
    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        // Without a world no skull tile can be built, so nothing is sent.
        World world = location.getWorld();
        if(world == null) return;
        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // nameUUIDFromBytes gives a name-based UUID, so the same base64 string always yields the
        // same UUID. The profile name is its first ten hex digits: a UUID starting 3f2a9c01-77b4
        // gives "3f2a9c0177".
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));

        IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
        // This skull tile is never added to the world; it exists only to carry the profile to the
        // players below.
        TileEntitySkull skull = new TileEntitySkull(pos, state);
        skull.a(((CraftWorld) world).getHandle());
        skull.d = ResolvableProfile.a(profile);

        // The head block goes out first through sendBlockUpdatePacket, which also orients it by
        // face. Only then is the value from the skull tile sent to each player, so the skull data
        // follows the head block it belongs to.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b(skull.d());
        }
    }

    /**
     * Returns at most the first ten characters, so a 32-character dashless UUID becomes 10
     * characters; input of ten or fewer characters comes back unchanged.
     */
    private String clamp10(String input) {
        if (input.length() > 10) {
            return input.substring(0,10);
        } else {
            return input;
        }
    }

    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        // Both strings are converted with CraftChatMessage. A null result is replaced by the
        // component from IChatBaseComponent.i(), so the packet never holds null.
        IChatBaseComponent playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        IChatBaseComponent playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter(playerListHeader == null ? IChatBaseComponent.i() : playerListHeader, playerListFooter == null ? IChatBaseComponent.i() : playerListFooter);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b(packet);
        }
    }

    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Timing values pass through unchanged, and only the first component of each converted
        // string is used. Each player receives timing, then title, then subtitle.
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b(packetTimes);
            ((CraftPlayer) player).getHandle().g.b(packetTitle);
            ((CraftPlayer) player).getHandle().g.b(packetSubtitle);
        }
    }

    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players) {
            // Uses the Spigot chat API with legacy text parsing rather than a raw packet, so
            // section-sign codes in the message become formatting.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
    }

    /**
     * Lookup table indexed by character for the codes allowed after '&': digits, a-f, k-o, r and
     * x, in either case. Characters from 128 upward lie outside the table and are rejected before
     * it is indexed.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];

    static {
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    /**
     * Turns '&' codes into section-sign codes in one pass. "&#" followed by six hex digits becomes
     * the hex form with digit case kept: "&#FF8800" gives "§x§F§F§8§8§0§0". '&' followed by a
     * listed code becomes '§' plus the lower-cased code, so "&A" gives "§a". Anything else, such
     * as "&z", a trailing '&' or a short "&#12", is copied as is.
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        int length = rawMessage.length();
        char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char current = chars[i];

            // i + 7 < length guarantees that all seven characters after the '&' exist, so the hex
            // scan cannot run past the array.
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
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
                    String string = new String(chars, i + 1, 7);

                    try {
                        Integer.parseInt(string.substring(1), 16);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }

                    StringBuilder magic = new StringBuilder("§x");

                    char[] hexChars = string.substring(1).toCharArray();
                    for (char c : hexChars) {
                        magic.append('§').append(c);
                    }

                    translated.append(magic);
                    // Skips the '#' and the six digits; the loop's own i++ then steps past the
                    // last digit.
                    i += 7;
                    continue;
                }
            }

            if (current == '&' && i + 1 < length) {
                char next = chars[i + 1];

                if (next < 128 && COLOR_CODES[next]) {
                    // ASCII upper-case letters are lowered by setting bit 0x20, e.g. 'K' (0x4B)
                    // becomes 'k' (0x6B).
                    char lowerNext = (next >= 'A' && next <= 'Z') ? (char)(next | 0x20) : next;
                    translated.append('§').append(lowerNext);
                    // Skips the code character so it is not copied a second time.
                    i++;
                    continue;
                }
            }

            translated.append(current);
        }

        return translated.toString();
    }

    /**
     * Checks the six characters starting at start; the caller must make sure six exist, or charAt
     * throws StringIndexOutOfBoundsException.
     */
    private static boolean isHexColorCode(String text, int start) {
        for (int i = start; i < start + 6; i++) {
            if (!isHexChar(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        // The open flag becomes the block action parameter: 1 for open, 0 for closed.
        byte dataByte = (byte)(open? 1 : 0);

        for (Player player : players) {
            // The sound is played per player and skipped when silent is true.
            // playCorrectChestSound plays nothing for blocks other than chests, ender chests and
            // shulker boxes.
            if (!silent) playCorrectChestSound(player, location, open);
            BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // The packet's block comes from the default data of the block type currently in the
            // world at the location, and it is sent with action id 1 and the parameter above.
            net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();
            PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);
            ((CraftPlayer) player).getHandle().g.b(blockActionPacket);
        }
    }

    @Override
    public void setBlockFace(Block block, BlockFace face) {
        // Applies the same orientation rules as sendBlockUpdatePacket, but to the real block. Data
        // is written back only when one of the three interfaces matches, so other blocks are left
        // untouched.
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
        // The type is set first so that a skull tile exists at this position for the lookup below.
        // If the lookup returns null, the block stays a plain head without a texture.
        block.setType(Material.PLAYER_HEAD);

        TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));

        if (skullTile == null) {
            return;
        }
        // UUID and name are derived from the base64 string as in sendTexturedBlockUpdatePacket, so
        // a placed skull and a packet-only skull with the same texture share one profile.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));
        skullTile.d = ResolvableProfile.a(profile);
        // The forced update writes the block state back after the profile has been assigned.
        block.getState().update(true);
    }


    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // The array must hold exactly 41 slots or Validate fails: indices 0-35 are storage, 36-39
        // armour, and 40 the single extra slot.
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

    @Override
    public BlockFace getBlockFace(Block block) {
        // Reverses setBlockFace for Directional and Rotatable blocks, so a head rotated to SOUTH
        // reports NORTH. Orientable blocks and all other blocks report NORTH.
        BlockData blockData = block.getBlockData();
        if (blockData instanceof Directional) {
            return ((Directional) blockData).getFacing();
        } else if (blockData instanceof Rotatable) {
            return ((Rotatable) blockData).getRotation().getOppositeFace();
        }
        return BlockFace.NORTH;
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        // This overload and the next each start from a fresh single player head and delegate to
        // the two-argument form.
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromUrl(item, url);
    }
    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromBase64(item, base64);
    }
    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        // A null or empty URL returns the item untouched.
        if (url == null || url.isEmpty()) {
            return skull;
        }

        // Wraps the URL in the texture JSON shape, base64-encodes it using the platform default
        // charset, and reuses the base64 path.
        byte[] encodedData = Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        // Invalid input is logged and the item is returned unchanged.
        if(!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }
        // Here the UUID is derived from the decoded bytes rather than from the base64 string
        // itself, so an item skull's UUID differs from the one the block methods derive for the
        // same texture.
        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
        SkullMeta skullMeta = (SkullMeta)skull.getItemMeta();
        Multimap<String, Property> textureMap = LinkedHashMultimap.create();
        textureMap.put("textures", new Property("textures", base64));
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));
        Field profileField = null;
        try {
            // The profile is written reflectively into the "profile" field declared on the meta's
            // own class. A ResolvableProfile is tried first; if the field rejects it with
            // IllegalArgumentException, the raw GameProfile is stored instead. A missing field or
            // an access failure prints the stack trace and leaves the profile as it was.
            profileField = skullMeta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            try {
                profileField.set(skullMeta, ResolvableProfile.a(profile));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
            ex.printStackTrace();
        }
        // Bukkit's getItemMeta hands back a copy, so the edited meta must be set on the item again
        // to take effect.
        skull.setItemMeta(skullMeta);
        return skull;
    }


    @Override
    public BlockSounds getBlockSounds(Block block) {
        // Reads the block's NMS state, then copies each sound of its SoundEffectType, converted to
        // a Bukkit Sound, together with volume and pitch, into a new BlockSoundsImpl.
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
     * shulker box colour. Any other block type matches no case and plays nothing.
     */
    private static void playCorrectChestSound(Player player, Location location, boolean open) {
        Block block = location.getBlock();
        switch (block.getType()) {
            case CHEST -> {
                if (open) {
                    player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f);
                } else {
                    player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.0f);
                }
            }
            case ENDER_CHEST -> {
                if (open) {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1.0f, 1.0f);
                } else {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1.0f, 1.0f);
                }
            }
            case WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX, BLACK_SHULKER_BOX, SHULKER_BOX -> {
                if (open) {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1.0f, 1.0f);
                } else {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1.0f, 1.0f);
                }
            }
        }
    }


    /**
     * Maps a face to the axis it lies on: NORTH and SOUTH to Z, EAST and WEST to X, UP and DOWN to
     * Y. Diagonal faces and SELF fall back to X.
     */
    private static Axis convertBlockFaceToAxis(BlockFace face) {
        return switch (face) {
            case NORTH, SOUTH -> Axis.Z;
            case EAST, WEST -> Axis.X;
            case UP, DOWN -> Axis.Y;
            default -> Axis.X;
        };
    }
}
