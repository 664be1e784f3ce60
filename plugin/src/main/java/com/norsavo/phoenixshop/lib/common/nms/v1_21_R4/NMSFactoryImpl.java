/*
 * Implements the server-internal side of the NMSFactory contract for one server build. It builds
 * fake entities by wrapping newly created internal entities in type-specific wrapper classes, and
 * sends block, skull, tab-list, title and chest packets straight to each player's connection. It
 * also edits each player's Netty pipeline to add or remove an inbound packet handler. init must
 * run first, because it stores the plugin in the shared static PLUGIN_INSTANCE and builds the
 * handler name that inject and uninject look up. The texture helpers turn a URL or base64 texture
 * into a GameProfile keyed by a name-based UUID, then write that profile into a skull block entity
 * or into item meta.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.wrappers.PlayerWrapperImpl;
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
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.boss.BarStyle;
import org.bukkit.craftbukkit.v1_21_R3.CraftSound;
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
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

public class NMSFactoryImpl implements NMSFactory {
    /**
     * Set by init and read by the pipeline handler constructor and by modifyEntity(Entity). It
     * stays null until init runs, so those paths need init to have run first.
     */
    public static ServerPlugin PLUGIN_INSTANCE = null;

    /**
     * Netty handler name for this plugin, built once in init; it is null before init.
     */
    private String handlerName;

    @Override
    public boolean supportsPerViewerGlow() {
        // Reports true because sendEntityFlags below sends the glow flags to a single viewer
        // through GlowMetadataRewriter.
        return true;
    }

    @Override
    public void sendEntityFlags(Player viewer, Entity target) {
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    @Override
    public PacketTeams getPacketTeams() {
        return PacketTeamsImpl.INSTANCE;
    }

    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        // Lower-cases the plugin name and turns spaces into underscores, so a plugin named "My
        // Shop" gets "my_shop_listener". Inject and uninject both look the handler up by this
        // exact string.
        handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // Maps the wrapper enums to Bukkit's enums by constant name. Each wrapper constant needs a
        // Bukkit constant with the same name, or valueOf throws IllegalArgumentException.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, org.bukkit.boss.BarColor.valueOf(color.name()), BarStyle.valueOf(style.name())));
    }

    @Override
    public void forceDeleteFile(File file) {
        // Deletes without throwing and ignores the result, so callers get no signal when the file
        // is still there.
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    @Override
    public void injectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, (pipeline) -> {
            // A handler already registered under this name, for example from an earlier injection
            // for the same player, is removed first, because Netty rejects a duplicate handler
            // name when one is added.
            ChannelHandler currentListener = pipeline.get(this.handlerName);

            if (currentListener != null)
                pipeline.remove(this.handlerName);
            try {
                // Placing the handler before "packet_handler" lets it see inbound packets before
                // the server's own handler does. Netty throws NoSuchElementException when that
                // base name is absent, which is what triggers the fallback.
                pipeline.addBefore("packet_handler", this.handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                // No "packet_handler" in the pipeline: put the listener at the head instead
                pipeline.addFirst(this.handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, (pipeline) -> {
            // Only removes the handler. Doing nothing when it is absent makes uninject harmless to
            // call twice, or without an earlier inject.
            ChannelHandler currentListener = pipeline.get(this.handlerName);

            if (currentListener != null)
                pipeline.remove(this.handlerName);
        });
    }

    /**
     * Finds the player's Netty channel and queues the given edit on that channel's event loop, so
     * pipeline changes run on the channel's own thread and not on the caller's.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().f;
        NetworkManager networkManager = null;
        try {
            // Reads the network manager by reflection from the declared field "e" of the common
            // listener class. If the field is missing or cannot be read, the stack trace is
            // printed and no edit is queued.
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
            field.setAccessible(true);
            networkManager = (NetworkManager) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        Channel channel = networkManager.n;
        // The task is queued, not run at once, so the edit happens after this method returns. A
        // player who goes offline before it runs is skipped by the online check.
        channel.eventLoop().execute(() -> {
            if (!player.isOnline())
                return;

            try {
                // Errors thrown by the edit are printed and swallowed, so none of them escape onto
                // the event loop.
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Creates an internal entity without adding it to any world, then wraps it in the most
     * specific fake-entity class that matches.
     */
    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;

        // Dropped items are built directly from the item entity constructor and then positioned by
        // hand. All other types go through CraftWorld.createEntity with the Bukkit entity class of
        // the requested type.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.aq, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // The checks run from most to least specific: display, interaction, armor stand, item,
        // frog and bat first, then slimes, then any mob through EntityInsentient, then any living
        // entity. The plain FakeEntityImpl catches the rest. Moving a broad check such as
        // EntityLiving above a narrower one would send an armor stand, for example, into the
        // generic living wrapper.
        if (nmsEntity instanceof Display.TextDisplay)
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) (nmsEntity));

        if (nmsEntity instanceof Display.BlockDisplay)
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) (nmsEntity));

        if (nmsEntity instanceof Interaction)
            return new FakeInteractionEntityImpl(plugin, (Interaction) (nmsEntity));

        if (nmsEntity instanceof Display.ItemDisplay)
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) (nmsEntity));

        if (nmsEntity instanceof EntityArmorStand)
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) (nmsEntity));

        if (nmsEntity instanceof EntityItem)
            return new FakeItemEntityImpl(plugin, (EntityItem) (nmsEntity));

        if (nmsEntity instanceof Frog)
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);

        if (nmsEntity instanceof EntityBat)
            return new FakeBatEntityImpl(plugin, ((EntityBat) nmsEntity));

        // Slimes are detected through the Bukkit view rather than the internal class, and are
        // passed on with the requested type.
        if (nmsEntity.getBukkitEntity() instanceof Slime)
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);

        if (nmsEntity instanceof EntityInsentient)
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);

        if (nmsEntity instanceof EntityLiving)
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);

        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, org.bukkit.entity.Entity entity) {
        // Wraps an existing world entity instead of creating one, using the type NOTSET.
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    @Override
    public FakeEntity modifyEntity(org.bukkit.entity.Entity entity) {
        // Same as the overload above, but takes the plugin stored by init. It throws a
        // NullPointerException if init has not run.
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Builds and classifies the entity the same way createFakeEntity does.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;

        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.aq, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        if (nmsEntity instanceof Display.TextDisplay)
            return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) (nmsEntity));

        if (nmsEntity instanceof Display.BlockDisplay)
            return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) (nmsEntity));

        if (nmsEntity instanceof Interaction)
            return new FakeInteractionEntityImpl(plugin, (Interaction) (nmsEntity));

        if (nmsEntity instanceof Display.ItemDisplay)
            return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) (nmsEntity));

        if (nmsEntity instanceof EntityArmorStand)
            return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) (nmsEntity));

        if (nmsEntity instanceof EntityItem)
            return new FakeItemEntityImpl(plugin, (EntityItem) (nmsEntity));

        if (nmsEntity instanceof Frog)
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);

        if (nmsEntity instanceof EntityBat)
            return new FakeBatEntityImpl(plugin, ((EntityBat) nmsEntity));

        if (nmsEntity.getBukkitEntity() instanceof Slime)
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);

        if (nmsEntity instanceof EntityInsentient)
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);

        if (nmsEntity instanceof EntityLiving)
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);

        // Adds the entity to the world with the CUSTOM spawn reason before wrapping it.
        craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    @Override
    public void disableBukkitLivingEntityAI(LivingEntity entity) {
        entity.setAI(false);
    }

    @Override
    public void disableBukkitLivingEntitySound(LivingEntity entity) {
        entity.setSilent(true);
    }

    @Override
    public void sendBlockBreakAnimationPacket(Collection<Player> players, Block block, int state) {
        BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        // The block position's hashCode serves as the packet's entity id, so repeated calls for
        // the same block reuse the same id; state is passed through unchanged.
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);
        // One packet instance is built once and sent to every player.
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().f.b(packet);
        }
    }

    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        // Creates fresh block data for the new material and orients it from face before the state
        // is taken.
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);
        // Only one kind of orientation is applied. Directional blocks face the given face, axis
        // blocks get the matching axis, and rotatable blocks get the opposite face, so NORTH gives
        // a SOUTH rotation. Blocks of none of these kinds are sent unoriented.
        if (craftData instanceof Directional directional)
            directional.setFacing(face);
        else if (craftData instanceof Orientable orientable)
            orientable.setAxis(convertBlockFaceToAxis(face));
        else if (craftData instanceof Rotatable rotatable)
            rotatable.setRotation(face.getOppositeFace());

        IBlockData state = craftData.getState();
        // The change exists only in the packet, so the server world keeps its real block.
        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().f.b(packet);
        }
    }

    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        org.bukkit.World world = location.getWorld();
        // Without a world there is no level to attach the skull entity to, so nothing is sent.
        if (world == null) return;
        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // The UUID is name-based on the bytes of the base64 text, so the same texture always gets
        // the same UUID and the same profile name.
        java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(base64.getBytes());
        // A UUID string is 36 characters long, so clamp10 always cuts it: the name is the first 8
        // hex digits, the hyphen, and one more digit.
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", base64));
        IBlockData state = ((CraftBlockData) Bukkit.createBlockData(org.bukkit.Material.PLAYER_HEAD)).getState();
        // A detached skull block entity is made only to build its data packet. It is given the
        // world handle and the textured profile, but it is never placed in the world.
        TileEntitySkull skull = new TileEntitySkull(pos, state);
        skull.a(((CraftWorld) world).getHandle());
        skull.a(new ResolvableProfile(profile));
        // The head block change goes out first, so the block-entity packet that follows applies to
        // a head at that spot.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);
        for (Player player : players) {
            ((CraftPlayer) player).getHandle().f.b(skull.f());
        }
    }

    /**
     * Keeps at most the first 10 characters; shorter strings are returned unchanged.
     */
    private String clamp10(String input) {
        if (input.length() > 10)
            return input.substring(0, 10);
        return input;
    }

    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        IChatBaseComponent playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        IChatBaseComponent playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
        // When fromStringOrNull returns null, IChatBaseComponent.i() is used in its place, so the
        // packet never holds a null component.
        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter(playerListHeader == null ? IChatBaseComponent.i() : playerListHeader, playerListFooter == null ? IChatBaseComponent.i() : playerListFooter);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().f.b(packet);
        }
    }

    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // For each player the timing packet goes first, then the title, then the subtitle. Only
        // the first component from fromString is used for each line.
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().f.b(packetTimes);
            ((CraftPlayer) player).getHandle().f.b(packetTitle);
            ((CraftPlayer) player).getHandle().f.b(packetSubtitle);
        }
    }

    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players) {
            // Unlike the other senders, this goes through the Spigot chat API, and fromLegacyText
            // parses the legacy colour codes in the message.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
    }

    /**
     * Lookup table indexed by character code: an entry is true when that character may follow '&'
     * as a legacy colour or format code. Every code in the string below is ASCII, and the caller
     * checks next < 128 before indexing.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];

    static {
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    @Override
    public String translateColorCodes(String rawMessage) {
        // Makes one pass over the text. It turns '&#RRGGBB' into the section-sign hex form and '&'
        // plus a valid code into a section-sign code, and copies everything else unchanged.
        int length = rawMessage.length();
        char[] c = rawMessage.toCharArray();
        StringBuilder result = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char current = c[i];

            // The hex form needs '&', '#' and six more characters, so i + 7 must still be a valid
            // index.
            if (current == '&' && i + 7 < length && c[i + 1] == '#') {
                boolean isValidHex = true;
                // Checks the six characters after '#'. If any of them is not hex, the code falls
                // through to the single-code path, where '#' is not in the table, so the '&' is
                // copied as plain text.
                for (int j = i + 2; j < i + 8; j++) {
                    char hexChar = c[j];
                    if (!((hexChar >= '0' && hexChar <= '9') ||
                            (hexChar >= 'a' && hexChar <= 'f') ||
                            (hexChar >= 'A' && hexChar <= 'F'))) {
                        isValidHex = false;
                        break;
                    }
                }

                if (isValidHex) {
                    // string holds the '#' followed by the six hex digits.
                    String string = new String(c, i + 1, 7);
                    try {
                        Integer.parseInt(string.substring(1), 16);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }
                    // Each hex digit gets its own section sign after "§x", so '&#FF8800' becomes
                    // '§x§F§F§8§8§0§0' with the digits' case kept. i advances by 7 so that the
                    // loop's i++ lands just past the last digit.
                    StringBuilder magic = new StringBuilder("§x");
                    char[] charArray = string.substring(1).toCharArray();
                    for (char index : charArray) {
                        magic.append('§').append(index);
                    }
                    result.append(magic);
                    i += 7;
                    continue;
                }
            }

            if (current == '&' && i + 1 < length) {
                char next = c[i + 1];
                if (next < 128 && COLOR_CODES[next]) {
                    // Upper-case letters are lowered by setting bit 0x20, so 'A' (0x41) becomes
                    // 'a' (0x61) and '&A' turns into '§a'. The extra i++ skips the code character.
                    char lowerCase = (next >= 'A' && next <= 'Z') ? (char) (next | 0x20) : next;
                    result.append('§').append(lowerCase);
                    i++;
                    continue;
                }
            }

            // A trailing '&', or an '&' followed by a character not in the table, is copied
            // unchanged.
            result.append(current);
        }

        return result.toString();
    }


    private static boolean isHexColorCode(String str, int start) {
        for (int i = start; i < start + 6; i++)
            if (!isHexChar(str.charAt(i)))
                return false;
        return true;
    }

    private static boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }



    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        // The data byte is 1 for open and 0 for close. It is sent together with action id 1 in the
        // block action packet below.
        byte dataByte = open ? (byte) 1 : (byte) 0;
        for (Player player : players) {
            // Unless silent is set, the sound plays only for this player and goes out before the
            // packet.
            if (!silent)
                playCorrectChestSound(player, location, open);

            BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // The block type is read from the world at location on every pass of the loop. The
            // packet carries the internal block taken from the default data of that type.
            net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();

            PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);
            ((CraftPlayer) player).getHandle().f.b(blockActionPacket);
        }
    }

    @Override
    public void setBlockFace(Block block, BlockFace face) {
        // Uses the same orientation rules as sendBlockUpdatePacket, but applies them to the real
        // block. Block data of any other kind is left alone and not written back.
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
        // The block becomes a player head first, so that the block entity read back at that
        // position is a skull and the cast holds.
        block.setType(Material.PLAYER_HEAD);
        TileEntitySkull skullTile = (TileEntitySkull) (Object) ((CraftWorld) block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));

        // Builds the UUID and profile the same way as sendTexturedBlockUpdatePacket, so a given
        // texture gets the same profile on both paths.
        java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", base64));

        skullTile.a(new ResolvableProfile(profile));
        // update(true) forces the state to be written even if the block's type no longer matches
        // the snapshot.
        block.getState().update(true);
    }

    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // Expects exactly 41 items: 36 storage slots (0-35), 4 armour slots (36-39) and 1 extra
        // slot (40). Any other length fails the Validate check before the inventory is changed.
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);
        ItemStack[] storageContents = new ItemStack[36];
        ItemStack[] armorContents = new ItemStack[4];
        ItemStack[] extraContents = new ItemStack[1];

        for (int i = 0; i < 36; i++)
            storageContents[i] = items[i];

        for (int i = 0; i < 4; i++)
            armorContents[i] = items[36 + i];

        extraContents[0] = items[40];

        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    @Override
    public BlockFace getBlockFace(Block block) {
        // Reverses setBlockFace for directional and rotatable blocks. Rotatable data is flipped
        // back, so a block stored with rotation SOUTH reports NORTH. Axis-only blocks and all
        // others report NORTH.
        BlockData blockData = block.getBlockData();

        if (blockData instanceof Directional) {
            return ((Directional) blockData).getFacing();
        } else if (blockData instanceof Rotatable) {
            return ((Rotatable) blockData).getRotation().getOppositeFace();
        } else return BlockFace.NORTH;
    }

    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // Starts from a new player head and hands it to the ItemStack overload.
        return createTexturedSkullFromUrl(item, url);
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            return createTexturedSkullFromBase64(item,base64);
        }

    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        // A null or empty URL leaves the item untouched. Otherwise the URL is put into a textures
        // payload, base64-encoded, and then handled like any other base64 texture.
        if (url == null || url.isEmpty()) return skull;
        byte[] encodedData = Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        // Input that fails the project's Base64 check is logged as a warning and the item is
        // returned unchanged, so the decode below only sees input that the check accepted.
        if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            org.bukkit.Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        // Here the UUID is name-based on the decoded bytes, while the block methods use the bytes
        // of the base64 text itself.
        UUID uuid = UUID.nameUUIDFromBytes(java.util.Base64.getDecoder().decode(base64));
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", base64));

        Field profileField = null;

        try {
            // Sets the meta's declared profile field by reflection. A ResolvableProfile is tried
            // first, and if the field rejects it, the bare GameProfile is set instead. If the
            // field is absent, the stack trace is printed and the meta is written back without a
            // profile change.
            profileField = skullMeta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            try {
                profileField.set(skullMeta, new ResolvableProfile(profile));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
            ex.printStackTrace();
        }

        // Writing the meta back onto the item is what lets the profile change reach it.
        skull.setItemMeta(skullMeta);
        return skull;
    }

    @Override
    public BlockSounds getBlockSounds(Block block) {
        // Reads the sound group of the block's internal state and maps its break, hit, step, place
        // and fall sounds to Bukkit Sound values, along with the group's volume and pitch.
        BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData blockData = ((org.bukkit.craftbukkit.v1_21_R3.block.CraftBlock) block).getHandle().a_(position);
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
     * listed shulker box colour; any other block type plays nothing.
     */
    private static void playCorrectChestSound(Player player, Location location, boolean open) {
        Block block = location.getBlock();
        switch (block.getType()) {
            case CHEST:
                if (open)
                    player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1, 1);
                else
                    player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1, 1);
                break;
            case ENDER_CHEST:
                if (open)
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1, 1);
                else
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1, 1);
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
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1, 1);
                else
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1, 1);
                break;
        }
    }


    /**
     * Maps a face to the axis it lies along, so EAST gives X. Diagonal faces and SELF fall back to
     * X.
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
