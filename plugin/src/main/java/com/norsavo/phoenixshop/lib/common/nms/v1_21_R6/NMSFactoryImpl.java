/*
 * Bridges the plugin's NMSFactory interface to CraftBukkit and Minecraft server internals. init
 * must run first: it stores the plugin in the static PLUGIN_INSTANCE and derives the Netty handler
 * name. injectFakeEntityPacketListener and uninjectFakeEntityPacketListener both use that name,
 * and both route through modifyPipeline onto the connection's event loop. Entity methods pick a
 * wrapper class from the runtime type of the server entity they build or receive. Block, title,
 * tab list and chest methods build client packets and send them only to the listed players, while
 * setBlockFace and setBlockTexture change the real block. The skull helpers share one recipe for
 * item meta and block entities: a UUID hashed from the texture, a name cut to 10 characters, and a
 * "textures" property.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.wrappers.PlayerWrapperImpl;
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
     * Static, so every instance shares it and the last init call wins; the InboundPacketHandler
     * instances created here and modifyEntity(Entity) both read it.
     */
    public static ServerPlugin PLUGIN_INSTANCE;
    /**
     * Set by init; inject and uninject look the handler up by this name, so it has to stay
     * unchanged between the two calls for a player.
     */
    private String handlerName;

    /**
     * Returns true because sendEntityFlags below can send one target's flags to a single viewer
     * through GlowMetadataRewriter.sendFlags.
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
     * Every call returns the same PacketTeamsImpl.INSTANCE object.
     */
    @Override
    public PacketTeams getPacketTeams() {
        return PacketTeamsImpl.INSTANCE;
    }

    /**
     * Lower-cases the plugin name and replaces spaces with underscores, e.g. "Example Shop"
     * becomes "example_shop_listener".
     */
    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        this.handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    /**
     * Creates a new wrapper on each call and passes this factory to it; nothing is cached here.
     */
    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    /**
     * Maps the wrapper enums to Bukkit's by constant name through valueOf. Every BarColorWrapper
     * and BarStyleWrapper constant therefore needs a Bukkit constant of the same name, or valueOf
     * throws IllegalArgumentException.
     */
    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name())));
    }

    /**
     * The commons-io FORCE strategy also removes a directory with its contents. deleteQuietly
     * reports failure by its return value, which is dropped here, so the caller cannot tell
     * whether the delete worked.
     */
    @Override
    public void forceDeleteFile(File file) {
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    @Override
    public void injectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            // A handler already registered under handlerName is removed first, because Netty
            // rejects a duplicate name; a second injection for the same player therefore replaces
            // the old InboundPacketHandler.
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null)
                pipeline.remove(handlerName);

            // Placing the handler before "packet_handler" lets it see inbound packets before that
            // handler. If no handler has that name, Netty throws NoSuchElementException and the
            // new handler goes to the head of the pipeline instead.
            try {
                pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }
        });
    }

    /**
     * Only removes the handler named handlerName, and does nothing if it is absent; the removal is
     * queued and happens after this method returns.
     */
    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
        modifyPipeline(player, pipeline -> {
            ChannelHandler currentListener = pipeline.get(handlerName);
            if (currentListener != null)
                pipeline.remove(handlerName);
        });
    }

    /**
     * Finds the player's Netty channel and queues the pipeline change on that channel's event
     * loop, the thread Netty uses for its pipeline. The change therefore runs later, not inside
     * the caller's call.
     */
    private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().g;
        NetworkManager networkManager = null;
        // The NetworkManager is read by reflection from the field named "e" declared on
        // ServerCommonPacketListenerImpl. If the lookup or the read fails, the stack trace is
        // printed and the task is dropped without running.
        try {
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
            field.setAccessible(true);
            networkManager = (NetworkManager) field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        final Channel channel = networkManager.n;
        channel.eventLoop().execute(() -> {
            // The player can log out between queuing and running; the task is then skipped.
            if (!player.isOnline())
                return;

            // Exceptions from the task are printed rather than rethrown, so a failed edit ends
            // inside the event loop task.
            try {
                pipelineModifierTask.accept(channel.pipeline());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ---- FAKE ENTITIES ------ //

    @Override
    public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        // Only builds the server entity; this method never adds it to the world.
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;
        // A dropped item is built directly from EntityTypes.as and given the location's
        // coordinates through a_. Every other type goes through createEntity with the Bukkit
        // entity class of the requested type.
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.as, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ());
        } else {
            nmsEntity = craftWorld.createEntity(
                    location,
                    type.toBukkit().getEntityClass(),
                    true
            );
        }

        // The checks run from most to least specific, and the first match wins. The display,
        // interaction, armor stand, item, frog and bat wrappers do not receive the type argument.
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

        // The slime test uses the Bukkit view and must come before the EntityInsentient test. The
        // cast shows a slime is also an EntityInsentient, so it would otherwise get the equipable
        // wrapper.
        if (nmsEntity.getBukkitEntity() instanceof Slime)
            return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        // EntityInsentient is tested before EntityLiving because an insentient entity is also a
        // living one. An entity matching neither gets the plain FakeEntityImpl.
        if (nmsEntity instanceof EntityInsentient)
            return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
        if (nmsEntity instanceof EntityLiving)
            return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);

        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    /**
     * Wraps an entity already in the world as FakeEntityType.NOTSET, always with the base
     * FakeEntityImpl whatever its real kind.
     */
    @Override
    public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
        return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Takes the plugin from PLUGIN_INSTANCE, so calling it before init throws a
     * NullPointerException.
     */
    @Override
    public FakeEntity modifyEntity(Entity entity) {
        return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
    }

    /**
     * Like createFakeEntity, but an entity of no more specific kind is also added to the world.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
        // The construction step and the instanceof chain repeat createFakeEntity step for step, so
        // a new entity kind must be added to both chains for both to handle it alike.
        CraftWorld craftWorld = (CraftWorld) location.getWorld();
        net.minecraft.world.entity.Entity nmsEntity = null;
        if (type.equals(FakeEntityType.DROPPED_ITEM)) {
            nmsEntity = new EntityItem(EntityTypes.as, craftWorld.getHandle());
            nmsEntity.a_(location.getX(), location.getY(), location.getZ()); //setPosition
        } else {
            nmsEntity = craftWorld.createEntity(
                    location,
                    type.toBukkit().getEntityClass(),
                    true
            );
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

        // Only entities that failed every check above reach this line, so the specific kinds
        // returned earlier are not added to the world by this method.
        craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);

        return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    /**
     * Plain Bukkit call; the entity stays in the world but stops acting on its own.
     */
    @Override
    public void disableBukkitLivingEntityAI(LivingEntity bukkitEntity) {
        bukkitEntity.setAI(false);
    }

    @Override
    public void disableBukkitLivingEntitySound(LivingEntity bukkitEntity) {
        bukkitEntity.setSilent(true);
    }

    /**
     * Sends a crack stage for one block to the listed players only; the real block does not
     * change.
     */
    @Override
    public void sendBlockBreakAnimationPacket(Collection<Player> players, Block block, int state) {
        BlockPosition pos = new BlockPosition(
                block.getX(),
                block.getY(),
                block.getZ()
        );

        // The packet id is the position's hashCode, so repeated calls for the same block always
        // reuse one id.
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(
                pos.hashCode(),
                pos,
                state
        );

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g.b((Packet) packet);
    }

    /**
     * Builds a fresh block state from newMaterial, orients it and sends it as a block change, so
     * only the listed clients see the new block and the world keeps the old one.
     */
    @Override
    public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
        CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

        // Only the first matching interface applies. Directional takes the face as given,
        // Orientable takes its axis from convertBlockFaceToAxis, and Rotatable takes the opposite
        // face (NORTH becomes SOUTH). Materials with none of these keep their default state.
        if (craftData instanceof Directional)
            ((Directional)craftData).setFacing(face);
        else if (craftData instanceof Orientable)
            ((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
        else if (craftData instanceof Rotatable) // used for signs/banners
            ((Rotatable) craftData).setRotation(face.getOppositeFace());

        IBlockData state = craftData.getState();

        PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(
                new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                state
        );

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g.b((Packet) packet);
    }

    /**
     * Shows a textured player head to the listed players without touching the world. If the
     * location has no world, nothing is sent.
     */
    @Override
    public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
        World world = location.getWorld();
        if (world == null)
            return;

        BlockPosition pos = new BlockPosition(
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
        );

        // nameUUIDFromBytes is deterministic, so the same texture string always produces the same
        // UUID and profile name.
        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));

        // The skull block entity is built off-world at the target position from the default
        // PLAYER_HEAD state and handed the world's handle; it never enters the world.
        IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
        TileEntitySkull skull = new TileEntitySkull(pos, state);
        skull.a(((CraftWorld) world).getHandle());

        skull.a(new ResolvableProfile(profile));
        // The block change goes out first, so each client already holds a player head at that
        // position when the skull.f() packet arrives. The head is oriented through the Rotatable
        // branch of sendBlockUpdatePacket, which reverses the face.
        sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);

        for (Player player : players)
            ((CraftPlayer) player).getHandle().g.b((Packet) skull.f());
    }

    /**
     * Keeps at most the first 10 characters. A UUID string has the 8-4-4-4-12 layout, so the name
     * becomes 8 hex digits, a hyphen and one more digit. Shorter input is returned as is.
     */
    private String clamp10(String input) {
        if (input.length() > 10)
            return input.substring(0, 10);

        return input;
    }

    @Override
    public void sendTablistPacket(Collection<Player> players, String header, String footer) {
        Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
        Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);

        // A null parse result is replaced by IChatBaseComponent.i(), so the packet never carries a
        // null header or footer.
        PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter(
                playerListHeader == null ? IChatBaseComponent.i() : (IChatBaseComponent) playerListHeader,
                playerListFooter == null ? IChatBaseComponent.i() : (IChatBaseComponent) playerListFooter
        );

        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b((Packet) packet);
        }
    }

    /**
     * The times packet is sent before the texts so that the title uses the given fadeIn, stay and
     * fadeOut, counted in ticks. Only the first component from fromString is used for each text,
     * and all players receive the same three packet objects.
     */
    @Override
    public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
        ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
        ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);


        for (Player player : players) {
            ((CraftPlayer) player).getHandle().g.b((Packet) packetTimes);
            ((CraftPlayer) player).getHandle().g.b((Packet) packetTitle);
            ((CraftPlayer) player).getHandle().g.b((Packet) packetSubtitle);
        }
    }

    /**
     * Uses the Spigot chat API instead of raw packets; fromLegacyText turns §-codes, such as the
     * output of translateColorCodes, into components.
     */
    @Override
    public void sendActionBarPacket(Collection<Player> players, String message) {
        for (Player player : players)
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * Animates the lid with block action id 1, whose parameter is 1 for open and 0 for closed.
     * Only the listed players see it, and the block itself is unchanged.
     */
    @Override
    public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
        final byte dataByte = open ? (byte) 1 : (byte) 0;

        for (Player player : players) {
            // When not silent, each player alone hears a sound, chosen by playCorrectChestSound
            // from the block's current type.
            if(!silent)
                playCorrectChestSound(player, location, open);

            BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
            // The block in the packet comes from the default state of the material now at the
            // location, so the animation targets whatever block type stands there.
            net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();
            PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);
            ((CraftPlayer) player).getHandle().g.b((Packet) blockActionPacket);
        }
    }

    /**
     * Changes the real block, using the same interface order and Rotatable inversion as
     * sendBlockUpdatePacket. getBlockData returns a copy, so the data is written back only in a
     * branch that changed it, and a block with none of the three interfaces stays as it is.
     */
    @Override
    public void setBlockFace(Block block, BlockFace face){
        BlockData blockData = block.getBlockData();

        if (blockData instanceof Directional) {
            ((Directional)blockData).setFacing(face);
            block.setBlockData(blockData);
        }
        else if (blockData instanceof Orientable) {
            ((Orientable) blockData).setAxis(convertBlockFaceToAxis(face));
            block.setBlockData(blockData);
        }
        else if (blockData instanceof Rotatable) { // used for signs/banners
            ((Rotatable) blockData).setRotation(face.getOppositeFace());
            block.setBlockData(blockData);
        }
    }

    /**
     * The type must become PLAYER_HEAD first so that the block entity fetched with c_ at that
     * position is a skull and the cast holds. The profile is built as in
     * sendTexturedBlockUpdatePacket, and update(true) forces the state to be written back.
     */
    @Override
    public void setBlockTexture(Block block, String base64) {
        block.setType(Material.PLAYER_HEAD);

        TileEntitySkull skullTile = (TileEntitySkull) (Object) ((CraftWorld) block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));

        UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));
        skullTile.a(new ResolvableProfile(profile));

        block.getState().update(true);
    }

    @Override
    public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
        // The array follows the 41-slot player layout: indexes 0 to 35 go to storage, 36 to 39 go
        // to armor in array order, and 40 goes to the single extra slot. The length is checked
        // before any slot is written.
        Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);

        final ItemStack[] storageContents = new ItemStack[36];
        final ItemStack[] armorContents = new ItemStack[4];
        final ItemStack[] extraContents = new ItemStack[1];

        for (int i = 0; i < 36; i++)
            storageContents[i] = items[i];

        for (int i = 0; i < 4; i++)
            armorContents[i] = items[36 + i];

        extraContents[0] = items[40];

        inventory.setStorageContents(storageContents);
        inventory.setArmorContents(armorContents);
        inventory.setExtraContents(extraContents);
    }

    /**
     * ASCII lookup table indexed by character. It is true for the digits, a to f, k to o, r and x
     * in either case, which are the codes accepted after '&'.
     */
    private static final boolean[] COLOR_CODES = new boolean[128];

    static {
        String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (char c : validCodes.toCharArray()) {
            COLOR_CODES[c] = true;
        }
    }

    /**
     * Scans left to right and tries the hex form before the legacy code. Unmatched characters, a
     * lone trailing '&' included, are copied unchanged.
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        int length = rawMessage.length();
        char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char current = chars[i];

            // The hex form is '&', '#' and six hex digits, eight characters starting at i, hence i
            // + 7 < length. If any of the six is not a hex digit, the text falls through to the
            // legacy check below.
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
                boolean isValidHex = true;
                for (int j = i + 2; j < i + 8; j++) {
                    char hexChar = chars[j];
                    if ((hexChar < '0' || hexChar > '9') &&
                            (hexChar < 'a' || hexChar > 'f') &&
                            (hexChar < 'A' || hexChar > 'F')) {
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

                    // Each digit gets a '§' prefix after "§x" and keeps its case, e.g.
                    // "&#FF8800Hi" becomes "§x§F§F§8§8§0§0Hi". The i += 7 plus the loop step moves
                    // past all eight input characters.
                    StringBuilder magic = new StringBuilder("§x");
                    char[] hexDigits = string.substring(1).toCharArray();
                    int hexLength = hexDigits.length;
                    for (int hexIndex = 0; hexIndex < hexLength; hexIndex++) {
                        char c = hexDigits[hexIndex];
                        magic.append('§').append(c);
                    }
                    translated.append(magic);
                    i += 7;
                    continue;
                }
            }

            // The next < 128 test keeps non-ASCII characters out of the table lookup. Upper-case
            // codes are lowered by setting bit 0x20, so "&Ahi" gives "§ahi", while "&zhi" stays
            // unchanged.
            if (current == '&' && i + 1 < length) {
                char next = chars[i + 1];
                if (next < 128 && COLOR_CODES[next]) {
                    char lowerNext = (next >= 'A' && next <= 'Z') ? (char) (next | 0x20) : next;
                    translated.append('§').append(lowerNext);
                    i++;
                    continue;
                }
            }

            translated.append(current);
        }

        return translated.toString();
    }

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
     * Reverses setBlockFace for Directional and Rotatable data. A Rotatable set with face EAST
     * stores WEST, and the opposite taken here returns EAST. Orientable and every other block
     * report NORTH.
     */
    @Override
    public BlockFace getBlockFace(Block block) {
        BlockData blockData = block.getBlockData();

        if(blockData instanceof Directional)
            return ((Directional) blockData).getFacing();

        if (blockData instanceof Rotatable)
            return ((Rotatable) blockData).getRotation().getOppositeFace();

        return BlockFace.NORTH;
    }

    /**
     * Both single-argument overloads start from a new PLAYER_HEAD item and delegate to the
     * two-argument forms below.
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
     * Wraps the URL in the textures SKIN url form and Base64-encodes it, so it reaches the same
     * code path as a ready texture string. A null or empty URL returns the item unchanged.
     */
    @Override
    public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
        if (url == null || url.isEmpty()) {
            return skull;
        }
        byte[] encodedData = Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
        return createTexturedSkullFromBase64(skull, new String(encodedData));
    }

    @Override
    public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
        // If the project's Base64.isValid check fails, a warning is logged and the item comes back
        // unchanged.
        if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
            Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
            return skull;
        }

        // The UUID is hashed from the decoded bytes, so one texture always gives items the same
        // profile id.
        UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
        // The cast needs SkullMeta, which PLAYER_HEAD items provide; any other item makes it
        // throw.
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();

        GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));

        // The meta's private "profile" field is set by reflection. A ResolvableProfile is tried
        // first, and if the field rejects that type the raw GameProfile is stored instead. A
        // missing field only prints a stack trace, leaving the meta without a texture.
        Field profileField = null;
        try {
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

        // getItemMeta returns a copy, so the profile reaches the item only through setItemMeta.
        skull.setItemMeta(skullMeta);
        return skull;
    }

    /**
     * Reads the state at the block's position from the CraftBlock handle and takes its
     * SoundEffectType. Its five sounds are converted with CraftSound.minecraftToBukkit and copied,
     * with volume and pitch, into a new BlockSoundsImpl.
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
     * Plays an open or close sound at volume and pitch 1 for chests, ender chests and the 17
     * shulker box types (16 colours plus the plain box). Any other block type plays nothing.
     */
    private static void playCorrectChestSound(Player player, Location location, boolean open) {
        Block block = location.getBlock();
        switch (block.getType()) {
            case CHEST:
                if (open)
                    player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1f, 1f);
                else
                    player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1f, 1f);
                break;
            case ENDER_CHEST:
                if (open)
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1f, 1f);
                else
                    player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1f, 1f);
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
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1f, 1f);
                else
                    player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1f, 1f);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a face to the axis it lies on: NORTH and SOUTH to Z, EAST and WEST to X, UP and DOWN to
     * Y. Any other face, such as a diagonal, falls back to X.
     */
    private static Axis convertBlockFaceToAxis(BlockFace face){
        switch (face){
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

        return Axis.X;
    }

}
