/*
 * Bridges plugin code to Bukkit, CraftBukkit and server internals behind one factory. It builds
 * fake entities and picks the wrapper class that fits each created entity. It sends client-only
 * packets for block changes, break animation, chest animation, the tab list and titles. It adds or
 * removes an inbound handler in each player's Netty pipeline, and also handles textured heads,
 * block facing, block sounds and legacy color codes. init must run first: it stores the plugin in
 * the static PLUGIN_INSTANCE and builds the handler name that the pipeline methods look up.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.wrappers.PlayerWrapperImpl;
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
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.ambient.EntityBat;
import net.minecraft.world.entity.animal.frog.Frog;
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
import org.bukkit.boss.BarStyle;
import org.bukkit.craftbukkit.v1_21_R4.CraftSound;
import org.bukkit.craftbukkit.v1_21_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R4.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R4.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R4.util.CraftChatMessage;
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
 * Wrappers made here, for players and boss bars, get this factory passed in, so one factory
 * instance serves the whole plugin after init.
 */
public class NMSFactoryImpl implements NMSFactory {

    /**
     * Static and set only by init; injectFakeEntityPacketListener and the one-argument
     * modifyEntity read it, so they need init to have run on some instance first.
     */
    public static ServerPlugin PLUGIN_INSTANCE;

    /**
     * Returns true with no condition; per-viewer glow flags are sent through sendEntityFlags
     * instead.
     */
    @Override
    public boolean supportsPerViewerGlow() {
        return true;
    }

    @Override
    public void sendEntityFlags(Player viewer, Entity target) {
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    /**
     * Returns the same shared PacketTeamsImpl singleton on every call, not a new object.
     */
    @Override
    public PacketTeams getPacketTeams() {
        return PacketTeamsImpl.INSTANCE;
    }

    /**
     * Pipeline name of the injected inbound handler; it stays null until init runs, and inject and
     * uninject both depend on it.
     */
    private String handlerName;
    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        // Lower-cases the plugin name and turns spaces into underscores, so a plugin named "My
        // Shop" gives "my_shop_listener".
        handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        // Makes a new wrapper on every call; nothing is cached per player.
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // Maps the wrapper enums to Bukkit enums by constant name, so valueOf throws
        // IllegalArgumentException if a wrapper constant has no Bukkit constant with the same
        // name.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name())));
    }

    @Override
    public void forceDeleteFile(File file) {
        // Commons IO FORCE deletes a directory together with its contents, and deleteQuietly
        // swallows failures instead of throwing, so callers get no signal when the delete fails.
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    /**
     * Puts exactly one inbound handler under handlerName into the player's pipeline, placed before
     * "packet_handler" when that entry exists. Calling it again replaces the old handler instead
     * of stacking a second one. Runs later on the connection's event loop through modifyPipeline.
     */
    @Override
    public void injectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            ChannelHandler currentListener = pipeline.get(handlerName);

            // Netty refuses to add a second handler under a name already in the pipeline, so any
            // earlier instance is removed before the new one is added.
            if(currentListener != null) pipeline.remove(handlerName);
            try {
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    /**
     * Removes the handler under handlerName if one is present and does nothing otherwise; like
     * inject, it runs later on the event loop.
     */
    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            ChannelHandler currentListener = pipeline.get(handlerName);

            if(currentListener != null) pipeline.remove(handlerName);
        });
    }

    /**
     * Gets the player's Netty channel and runs the task on that channel's event loop. The call
     * returns before the task runs, so callers must not assume the pipeline has already changed.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().f;
        NetworkManager networkManager = null;

        try {
            // The field is private, so it is read by name through reflection after setAccessible.
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e"); //Connection
            field.setAccessible(true);
            networkManager = (NetworkManager) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the reflective read fails, the stack trace is printed and the task is dropped, so
            // inject and uninject silently do nothing for that player.
            return;
        }

        Channel channel = networkManager.n; //channel

        // Pipeline edits are queued onto the channel's own event loop rather than made from the
        // calling thread.
        channel.eventLoop().execute(() -> {
            // The player may log out between queuing and running, so the task is skipped for a
            // player who is no longer online.
            if(!player.isOnline()) return;

            try {
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds a server-side entity at the location and wraps it in the most specific fake-entity
     * class that matches. It does not call addEntityToWorld, unlike the fallback branch of
     * spawnEntity.
     */
    @Override
    public FakeEntity createFakeEntity(
            JavaPlugin plugin,
            FakeEntityType type,
            Location location
    ) {
        CraftWorld craftWorld = ((CraftWorld) location.getWorld());
        net.minecraft.world.entity.Entity nmsEntity = null;

        // Dropped items are built directly with the EntityItem constructor and given the
        // location's x, y and z through a_, instead of going through the Bukkit entity class that
        // every other type uses.
        if(type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new net.minecraft.world.entity.item.EntityItem(net.minecraft.world.entity.EntityTypes.ar, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            // Every other type is created by CraftWorld from the Bukkit entity class of
            // type.toBukkit().
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        // The order of the checks matters: the specific classes come before the broad
        // EntityInsentient and EntityLiving checks, which would otherwise catch them and return a
        // plain equipable or living wrapper.
        if(nmsEntity instanceof net.minecraft.world.entity.Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (net.minecraft.world.entity.Display.TextDisplay) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (net.minecraft.world.entity.Display.BlockDisplay) nmsEntity);

        } else if(nmsEntity instanceof Interaction) {
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.Display.ItemDisplay) {
            return new FakeItemDisplayEntityImpl(plugin, (net.minecraft.world.entity.Display.ItemDisplay) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return new FakeArmorStandEntityImpl(plugin, (net.minecraft.world.entity.decoration.EntityArmorStand) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.item.EntityItem) {
            return new FakeItemEntityImpl(plugin, (net.minecraft.world.entity.item.EntityItem) nmsEntity);

        } else if(nmsEntity instanceof Frog) {
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
        } else if(nmsEntity instanceof EntityBat) {
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);

        } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (net.minecraft.world.entity.EntityInsentient) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (net.minecraft.world.entity.EntityInsentient) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (net.minecraft.world.entity.EntityLiving) nmsEntity);

        } else {
            return new FakeEntityImpl(plugin, type, nmsEntity);
        }
    }

    /**
     * Wraps an existing Bukkit entity in a plain FakeEntityImpl tagged NOTSET, whatever its real
     * kind, so type-specific wrappers are never used here.
     */
    @Override
    public FakeEntity modifyEntity(
            JavaPlugin plugin,
            Entity entity
    ) {
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Same as the overload above, but uses PLUGIN_INSTANCE.getOriginal() as the owning plugin, so
     * init must have run first.
     */
    @Override
    public FakeEntity modifyEntity(
            Entity entity
    ) {
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Creates and wraps an entity exactly like createFakeEntity, using the same order of type
     * checks.
     */
    @Override
    public FakeEntity spawnEntity(
            JavaPlugin plugin,
            FakeEntityType type,
            Location location
    ) {
        CraftWorld craftWorld = ((CraftWorld) location.getWorld());
        net.minecraft.world.entity.Entity nmsEntity = null;

        if(type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new net.minecraft.world.entity.item.EntityItem(net.minecraft.world.entity.EntityTypes.ar, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
        }

        if(nmsEntity instanceof net.minecraft.world.entity.Display.TextDisplay) {
            return new FakeTextDisplayEntityImpl(plugin, (net.minecraft.world.entity.Display.TextDisplay) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.Display.BlockDisplay) {
            return new FakeBlockDisplayEntityImpl(plugin, (net.minecraft.world.entity.Display.BlockDisplay) nmsEntity);

        } else if(nmsEntity instanceof Interaction) {
            return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.Display.ItemDisplay) {
            return new FakeItemDisplayEntityImpl(plugin, (net.minecraft.world.entity.Display.ItemDisplay) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return new FakeArmorStandEntityImpl(plugin, (net.minecraft.world.entity.decoration.EntityArmorStand) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.item.EntityItem) {
            return new FakeItemEntityImpl(plugin, (net.minecraft.world.entity.item.EntityItem) nmsEntity);

        } else if(nmsEntity instanceof Frog) {
            return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);

        } else if(nmsEntity instanceof EntityBat) {
            return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);

        } else if (nmsEntity.getBukkitEntity() instanceof Slime) {
            return new FakeSlimeEntityImpl(plugin, type, (net.minecraft.world.entity.EntityInsentient) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.EntityInsentient) {
            return new FakeEquipableEntityImpl(plugin, type, (net.minecraft.world.entity.EntityInsentient) nmsEntity);

        } else if(nmsEntity instanceof net.minecraft.world.entity.EntityLiving) {
            return new FakeLivingEntityImpl(plugin, type, (net.minecraft.world.entity.EntityLiving) nmsEntity);

        } else {
            // This is the only branch in either factory method that calls addEntityToWorld with
            // the CUSTOM spawn reason; every typed branch returns its wrapper without that call.
            craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);
            return new FakeEntityImpl(plugin, type, nmsEntity);
        }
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
     * Sends one shared break-animation packet to every listed player; state is passed on
     * unchanged, with no range check.
     */
    @Override
    public void sendBlockBreakAnimationPacket(
            Collection<Player> players,
            Block block,
            int state
    ) {
        BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        // The first argument is the position's hashCode, so repeated calls for the same block
        // position pass the same value.
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);
        for(Player player : players)
            ((CraftPlayer) player).getHandle().f.b((Packet<?>)packet);
    }

    /**
     * Builds the default block data for newMaterial, turns it toward face, and sends one
     * block-change packet that every listed player receives; the world block itself is not
     * changed.
     */
    @Override
    public void sendBlockUpdatePacket(
            Collection<Player> players,
            Location location,
            Material newMaterial,
            byte data,
            BlockFace face
    ) {
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);
        // Only one interface is applied, checked in this order. Directional takes face as-is,
        // Orientable takes its axis (NORTH gives Z), and Rotatable takes the opposite face, so
        // NORTH becomes SOUTH. Other blocks keep their default orientation.
        if (craftData instanceof Directional) {
            ((Directional) craftData).setFacing(face);
        } else if (craftData instanceof Orientable) {
            ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        } else if (craftData instanceof Rotatable) {
            ((Rotatable) craftData).setRotation(face.getOppositeFace());
        }

        // The shared IBlockData is read only after the facing is applied, so the packet carries
        // the turned state.
        IBlockData state = craftData.getState();
        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(),
                location.getBlockY(), location.getBlockZ()), state);
        for(Player player : players)
            ((CraftPlayer) player).getHandle().f.b((Packet<?>) packet);
    }

    /**
     * Shows a player head with the given texture at the location, only to the listed players. A
     * skull block entity is built off-world from the texture, the head block change is sent, and
     * then the packet taken from that skull is sent to each player.
     */
    @Override
    public void sendTexturedBlockUpdatePacket(
            Collection<Player> players,
            Location location,
            String base64,
            BlockFace face
    ) {
        World world = location.getWorld();
        // A location with no world has no server level to attach the skull to, so nothing is sent.
        if(world == null) return;
        BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // The UUID here comes from the encoded string's bytes, while createTexturedSkullFromBase64
        // derives it from the decoded bytes, so the two paths give different UUIDs for the same
        // texture.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        // The profile name is the first ten characters of the UUID string, meaning eight hex
        // digits, a dash and one more hex digit.
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));
         IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
         TileEntitySkull skull = new TileEntitySkull(pos, state);
        skull.a(((CraftWorld)world).getHandle());
         skull.a(new ResolvableProfile(profile));
        // The head block change goes out before the skull's own packet, so each player already has
        // a head at that position when its texture data arrives.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte)0, face);
        for(Player player : players)
             ((CraftPlayer) player).getHandle().f.b((Packet<?>) skull.f());
    }

    /**
     * Returns at most the first ten characters; shorter input is returned unchanged, so "abc"
     * stays "abc".
     */
    private String clamp10(String input) {
        if (input.length() > 10)
            return input.substring(0, 10);
        return input;
    }

    /**
     * Sets the tab-list header and footer for every listed player, using one packet that all of
     * them receive.
     */
    @Override
    public void sendTablistPacket(
            Collection<Player> players,
            String header,
            String footer
    ) {
        Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);

        // A null result from fromStringOrNull is never passed to the packet constructor; the value
        // of IChatBaseComponent.i() takes its place for that side.
        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter(
                (IChatBaseComponent)(playerListHeader == null ? IChatBaseComponent.i() : playerListHeader),
                (IChatBaseComponent)(playerListFooter == null ? IChatBaseComponent.i() : playerListFooter)
        );

        for(Player player : players)
            ((CraftPlayer) player).getHandle().f.b((Packet<?>)packet);
    }

    /**
     * Sends three packets to each player in a fixed order: the timing first, then the title, then
     * the subtitle. The fade and stay values are passed through unchanged, in ticks.
     */
    @Override
    public void sendTitlePacket(
            Collection<Player> players,
            String title,
            String subtitle,
            int fadeIn,
            int stay,
            int fadeOut
    ) {
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        // fromString returns an array and only its first component is used, so any further
        // components are dropped; the subtitle is handled the same way.
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

        for(Player player : players) {
            ((CraftPlayer)player).getHandle().f.b(packetTimes);
            ((CraftPlayer)player).getHandle().f.b(packetTitle);
            ((CraftPlayer)player).getHandle().f.b(packetSubtitle);
        }
    }

    /**
     * Goes through the Spigot chat API instead of a raw packet. fromLegacyText reads § codes, so
     * output of translateColorCodes can be passed in directly.
     */
    @Override
    public void sendActionBarPacket(
            Collection<Player> players,
            String message
    ) {
        for(Player player : players) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
    }

    /**
     * Lookup table indexed by character code: true marks a character allowed after '&' as a legacy
     * code. It covers only codes 0 to 127, so callers must check the range first.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];

    static {
        // Holds both cases of each letter, so "&A" and "&a" are both accepted; x is included, so
        // "&x" also becomes "§x".
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    /**
     * Scans the text once from left to right and converts '&' codes into § codes. A hex code "&#"
     * followed by six hex digits is tried first, then a single code character; anything else is
     * copied unchanged, including a trailing '&'. For example, "&aHi &#FF8800!" becomes "§aHi
     * §x§F§F§8§8§0§0!".
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        final int length = rawMessage.length();
        final char[] chars = rawMessage.toCharArray();
        final StringBuilder translated = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            final char current = chars[i];

            // The test i + 7 < length makes sure the '&', the '#' and all six digits, at positions
            // i through i+7, lie inside the string before any of them is read.
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
                boolean isValidHex = true;
                // Checks the six characters after "&#"; one non-hex character makes the whole
                // sequence fall through to the single-code check, where '#' is not a code, so the
                // text is copied as written.
                for (int j = i + 2; j < i + 8; j++) {
                    final char hexChar = chars[j];
                    if (!(hexChar >= '0' && hexChar <= '9') &&
                            !(hexChar >= 'a' && hexChar <= 'f') &&
                            !(hexChar >= 'A' && hexChar <= 'F')) {
                        isValidHex = false;
                        break;
                    }
                }

                if (isValidHex) {
                    final String string = new String(chars, i + 1, 7);
                    try {
                        Integer.parseInt(string.substring(1), 16);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }

                    // Each hex digit gets its own § prefix after "§x", and its case is kept as
                    // written, unlike single codes.
                    final StringBuilder magic = new StringBuilder("§x");
                    final char[] hexDigits = string.substring(1).toCharArray();
                    final int hexLength = hexDigits.length;
                    for (int k = 0; k < hexLength; k++) {
                        final char c = hexDigits[k];
                        magic.append('§').append(c);
                    }
                    translated.append(magic);
                    // Together with the loop's own i++, this skips all eight characters of
                    // "&#RRGGBB".
                    i += 7;
                    continue;
                }
            }

            // Needs a following character; a lone '&' at the end is copied as plain text.
            if (current == '&' && i + 1 < length) {
                final char next = chars[i + 1];
                // The next < 128 test keeps characters above the table size from indexing past
                // COLOR_CODES.
                if (next < 128 && COLOR_CODES[next]) {
                    // Upper-case letters are lowered by setting bit 0x20, so 'B' (0x42) becomes
                    // 'b' (0x62); digits are left unchanged.
                    final char lowerNext = (next >= 'A' && next <= 'Z') ? (char) (next | 0x20) : next;
                    translated.append('§').append(lowerNext);
                    i++;
                    continue;
                }
            }

            translated.append(current);
        }
        return translated.toString();
    }

    /**
     * Tests the six characters starting at start; the caller must make sure start + 6 is at most
     * the string's length, or charAt throws.
     */
    private static boolean isHexColorCode(final String str, final int start) {
        for (int i = start; i < start + 6; i++) {
            if (!isHexChar(str.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Accepts only ASCII digits and the letters a to f in either case.
     */
    private static boolean isHexChar(final char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
    }

    /**
     * Plays the open or close animation of the container at the location for each listed player
     * and, unless silent, a matching sound. The block in the world does not change state.
     */
    @Override
    public void changeChestState(
            Collection<Player> players,
            Location location,
            boolean open,
            boolean silent
    ) {
        // 1 for open and 0 for closed is the last value of the block-action packet.
        byte dataByte = open ? (byte)1 : (byte)0;

        for(Player player : players) {
            if(!silent) { //Play sound
                playCorrectChestSound(player, location, open);
            }

            BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // The block used in the packet comes from the type of the block currently at the
            // location, so the action matches whatever container is really there.
            net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();
            PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);
            ((CraftPlayer)player).getHandle().f.b((Packet<?>)blockActionPacket);
        }
    }

    /**
     * Applies face to the real block with the same rules as sendBlockUpdatePacket, so a Rotatable
     * block is given the opposite face. Blocks without any of the three interfaces are not written
     * back.
     */
    @Override
    public void setBlockFace(Block block, BlockFace face) {
        BlockData blockData = block.getBlockData();
        if(blockData instanceof Directional) {
            ((Directional)blockData).setFacing(face);
            block.setBlockData(blockData);
        } else if(blockData instanceof Orientable) {
            ((Orientable) blockData).setAxis(convertBlockFaceToAxis(face));
            block.setBlockData(blockData);
        } else if(blockData instanceof Rotatable) {
            ((Rotatable) blockData).setRotation(face.getOppositeFace());
            block.setBlockData(blockData);
        }
    }

    /**
     * Turns the block into a player head and stores the texture profile on its block entity.
     */
    @Override
    public void setBlockTexture(Block block, String base64) {
        // setType must come first: only after it does the position hold a skull block entity for
        // the lookup and cast below.
        block.setType(Material.PLAYER_HEAD);
        TileEntitySkull skullTile = (TileEntitySkull) (Object)((CraftWorld) block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));
        skullTile.a(new ResolvableProfile(profile));
        // update(true) forces the state back onto the block once the profile is set.
        block.getState().update(true);
    }

    /**
     * Splits a 41-slot array into the three Bukkit inventory sections and sets each one, storage
     * first, then armor, then the extra slot.
     */
    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // The copy loops below read indices 0 to 40, so they depend on the array having exactly
        // the 41 entries checked here.
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length); //41 Array size

        ItemStack[] storageContents = new ItemStack[36]; //0~35
        ItemStack[] armorContents = new ItemStack[4]; //36~39
        ItemStack[] extraContents = new ItemStack[1]; //40

        for(int i=0;i<36;i++) storageContents[i] = items[i];
        for(int i=0;i<4;i++) armorContents[i] = items[36 + i];
        extraContents[0] = items[40];

        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    /**
     * Reads the block's facing; for a Rotatable block it returns the opposite of the stored
     * rotation, which reverses setBlockFace, so setting SOUTH and reading it back gives SOUTH.
     */
    @Override
    public BlockFace getBlockFace(Block block) {
        BlockData blockData = block.getBlockData();

        if (blockData instanceof Directional) {
            return ((Directional) blockData).getFacing();
        }
        if (blockData instanceof Rotatable) {
            return ((Rotatable) blockData).getRotation().getOppositeFace();
        }

        // Orientable blocks are not read here and, like any block without facing data, get NORTH.
        return BlockFace.NORTH; //Default value
    }

    /**
     * Starts from a new player head item and delegates to the overload that takes an existing
     * item.
     */
    @Override
    public ItemStack createTexturedSkullFromUrl(String url) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromUrl(item, url);
    }

    /**
     * Starts from a new player head item and delegates to the overload that takes an existing
     * item.
     */
    @Override
    public ItemStack createTexturedSkullFromBase64(String base64) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        return createTexturedSkullFromBase64(item, base64);
    }

    /**
     * A null or empty URL returns the item untouched. Otherwise the URL is wrapped in a textures
     * JSON snippet, Base64-encoded and handed to createTexturedSkullFromBase64.
     */
    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        if (url == null || url.isEmpty()) {
            return skull;
        }


        // getBytes uses the platform default charset, so non-ASCII characters in the URL are
        // encoded in that charset.
        byte[] encodedData = java.util.Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    /**
     * Sets a texture profile on the item's skull meta through reflection. An invalid base64 string
     * only logs a warning and leaves the item unchanged.
     */
    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        if(!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        // The UUID is name-based and built from the decoded bytes, so the same texture always
        // gives the same UUID and the same profile name.
        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
        // The item's meta must be a SkullMeta, as it is for a player head, or this cast throws
        // ClassCastException.
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));

        Field profileField = null;
        try {
            profileField = skullMeta.getClass().getDeclaredField("profile");
            profileField.setAccessible(true);
            // The profile field is first given a ResolvableProfile. If that set fails with a type
            // or access error, the raw GameProfile is stored instead.
            try {
                profileField.set(skullMeta, new ResolvableProfile(profile));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
                profileField.set(skullMeta, profile);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
            ex.printStackTrace();
        }
        // The meta is written back even after a failure, so the item is always returned with its
        // meta set.
        skull.setItemMeta(skullMeta);
        return skull;
    }

    /**
     * Reads the sound group of the block's current data and converts each sound event into a
     * Bukkit Sound through CraftSound. Five sounds are filled in, each from its own accessor,
     * along with the group's volume and pitch.
     */
    @Override
    public BlockSounds getBlockSounds(Block block) {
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
     * Plays an open or close sound only to the given player, at volume 1 and pitch 1. Only chests,
     * ender chests and shulker boxes of every colour are matched; any other block type, such as a
     * trapped chest, plays nothing.
     */
    private static void playCorrectChestSound(
            Player player,
            Location location,
            boolean open
    ) {
        Block block = location.getBlock();
        switch (block.getType()) {
            case CHEST:
                if(open) {
                    player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1F, 1F);
                } else {
                    player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1F, 1F);
                }

                break;
            case ENDER_CHEST:
                if(open) {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1F, 1F);
                } else {
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1F, 1F);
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
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1F, 1F);
                } else {
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1F, 1F);
                }
                break;
        }
    }

    /**
     * Maps a face to the axis it lies along, so NORTH and SOUTH give Z, EAST and WEST give X, and
     * UP and DOWN give Y.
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
            // Every other face, including the diagonal ones and SELF, falls back to X.
            default:
                return Axis.X; // Default value
        }
    }
}
