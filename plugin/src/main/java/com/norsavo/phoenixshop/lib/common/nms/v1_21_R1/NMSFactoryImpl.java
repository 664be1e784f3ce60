/*
 * Implements the NMSFactory contract on the server internals imported here: it builds fake or
 * wrapped entities, sends hand-built packets for blocks, chests, titles and tab lists, writes
 * player-head textures onto items and blocks, and adds or removes a per-player inbound Netty
 * handler. init must run before anything that reads PLUGIN_INSTANCE or handlerName, because both
 * are set only there. Each packet method builds one packet and passes that same instance to the
 * connection of every player in the given collection. The texture methods share one scheme: a UUID
 * hashed from the texture, a profile name cut to ten characters by clamp10, and a "textures"
 * property that holds the base64 string.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.wrappers.PlayerWrapperImpl;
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
import org.bukkit.craftbukkit.v1_21_R1.CraftSound;
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftChatMessage;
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
	 * Static and set by init, so every instance sees the last plugin passed to init. It is null
	 * until then, and modifyEntity(Entity) and the inbound handlers created here read it.
	 */
	public static ServerPlugin PLUGIN_INSTANCE;
	/**
	 * Name under which the inbound handler sits in each player's pipeline; init builds it, so
	 * inject and uninject depend on init having run.
	 */
	private String handlerName;

	/**
	 * Always true here, because glow flags are sent per viewer through GlowMetadataRewriter.
	 */
	@Override
	public boolean supportsPerViewerGlow() {
		return true;
	}

	@Override
	public void sendEntityFlags(Player player, Entity entity) {
		GlowMetadataRewriter.sendFlags(player, entity);
	}

	@Override
	public PacketTeams getPacketTeams() {
		// Every call returns the one shared PacketTeamsImpl instance.
		return PacketTeamsImpl.INSTANCE;
	}

	@Override
	public void init(ServerPlugin plugin) {
		PLUGIN_INSTANCE = plugin;
		// Example: a plugin named "Phoenix Shop" gives "phoenix_shop_listener". Only spaces are
		// replaced; the rest of the name is used as is, lowercased.
		this.handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
	}

	@Override
	public PlayerWrapper wrapPlayer(Player target) {
		return new PlayerWrapperImpl(this, target);
	}

	@Override
	public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
		// Wrapper enums are mapped to Bukkit enums by constant name, so a wrapper constant with no
		// Bukkit counterpart makes valueOf throw IllegalArgumentException. The bar starts with no
		// flags.
		return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]));
	}

	@Override
	public void forceDeleteFile(File file) {
		// FORCE also deletes directories together with their contents. deleteQuietly reports
		// failure through a boolean instead of throwing, and that result is ignored here.
		FileDeleteStrategy.FORCE.deleteQuietly(file);
	}

	@Override
	public void injectFakeEntityPacketListener(Player player) {
		modifyPipeline(player, pipeline -> {
			// Any handler already under this name is removed first, because Netty rejects a second
			// handler with a name already in the pipeline; re-injecting therefore replaces the old
			// handler.
			ChannelHandler currentListener = pipeline.get(handlerName);

			if (currentListener != null) {
				pipeline.remove(handlerName);
			}

			// Placed before "packet_handler" so it receives inbound packets ahead of that handler.
			// If no handler has that name, Netty throws NoSuchElementException and the handler
			// goes to the head of the pipeline instead.
			try {
				pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
			} catch (NoSuchElementException ex) {
				pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
			}
		});
	}

	@Override
	public void uninjectFakeEntityPacketListener(Player player) {
		// Does nothing when the handler is absent, so it can be called twice or without a prior
		// inject.
		modifyPipeline(player, pipeline -> {
			ChannelHandler currentListener = pipeline.get(handlerName);

			if (currentListener != null) {
				pipeline.remove(handlerName);
			}
		});
	}

	/**
	 * Looks up the player's Netty channel and queues pipelineModifierTask on that channel's event
	 * loop, so pipeline edits run on Netty's thread. Because the task is queued, it may run after
	 * this method returns.
	 */
	private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
		Channel channel;
		PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
		NetworkManager networkManager = null;
		try {
			// The NetworkManager is read reflectively from the field "e" declared on
			// ServerCommonPacketListenerImpl. If the lookup or the read fails, the stack trace is
			// printed and no task is queued.
			Field networkField = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
			networkField.setAccessible(true);
			networkManager = (NetworkManager) networkField.get(playerConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		channel = networkManager.n;
		channel.eventLoop().execute(() -> {
			// Checked again once on the event loop: a player who disconnected after the task was
			// queued is skipped, and exceptions from the task are printed rather than passed to
			// the event loop.
			if (player.isOnline()) {
				try {
					ChannelPipeline pipeline = channel.pipeline();
					pipelineModifierTask.accept(pipeline);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType entityType, Location location) {
		CraftWorld craftWorld = (CraftWorld) location.getWorld();
		net.minecraft.world.entity.Entity entity = null;
		// DROPPED_ITEM is built directly as an EntityItem at the location's coordinates; every
		// other type is created from its Bukkit entity class. This method never adds the entity to
		// the world.
		if (entityType.equals(FakeEntityType.DROPPED_ITEM)) {
			entity = new EntityItem(EntityTypes.ag, craftWorld.getHandle());
			entity.a_(location.getX(), location.getY(), location.getZ());
		} else
			entity = craftWorld.createEntity(location, entityType.toBukkit().getEntityClass(), true);

		// The checks run from narrow to broad and the first match wins. Frogs, bats and slimes are
		// also EntityInsentient, and EntityInsentient is also EntityLiving, so moving a broad
		// check higher would give those entities a more general wrapper.
		if (entity instanceof Display.TextDisplay)
			return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) entity);

		if (entity instanceof Display.BlockDisplay)
			return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) entity);

		if (entity instanceof Interaction)
			return new FakeInteractionEntityImpl(plugin, (Interaction) entity);

		if (entity instanceof Display.ItemDisplay)
			return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) entity);

		if (entity instanceof EntityArmorStand)
			return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) entity);

		if (entity instanceof EntityItem)
			return new FakeItemEntityImpl(plugin, (EntityItem) entity);

		if (entity instanceof Frog frog)
			return new FakeFrogEntityImpl(plugin, frog);

		if (entity instanceof EntityBat bat)
			return new FakeBatEntityImpl(plugin, bat);

		// Slimes are recognised through their Bukkit view, then wrapped as EntityInsentient.
		if (entity.getBukkitEntity() instanceof Slime)
			return new FakeSlimeEntityImpl(plugin, entityType, (EntityInsentient) entity);

		if (entity instanceof EntityInsentient)
			return new FakeEquipableEntityImpl(plugin, entityType, (EntityInsentient) entity);

		if (entity instanceof EntityLiving livingEntity)
			return new FakeLivingEntityImpl(plugin, entityType, livingEntity);

		// Anything that matched none of the checks above, such as a non-living entity, gets the
		// plain wrapper.
		return new FakeEntityImpl(plugin, entityType, entity);
	}

	@Override
	public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
		// Wraps an entity that already exists instead of creating one; NOTSET marks that no
		// FakeEntityType was chosen.
		return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
	}

	@Override
	public FakeEntity modifyEntity(Entity entity) {
		// Same as the overload above, but the plugin comes from PLUGIN_INSTANCE.getOriginal(), so
		// init must have run.
		return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
	}

	@SuppressWarnings("deprecation")
	@Override
	public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType entityType, Location location) {
		CraftWorld craftWorld = (CraftWorld) location.getWorld();
		net.minecraft.world.entity.Entity entity = null;
		if (entityType.equals(FakeEntityType.DROPPED_ITEM)) {
			entity = new EntityItem(EntityTypes.ag, craftWorld.getHandle());
			entity.a_(location.getX(), location.getY(), location.getZ());
		} else
			entity = craftWorld.createEntity(location, entityType.toBukkit().getEntityClass(), true);

		if (entity instanceof Display.TextDisplay)
			return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) entity);

		if (entity instanceof Display.BlockDisplay)
			return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) entity);

		if (entity instanceof Interaction)
			return new FakeInteractionEntityImpl(plugin, (Interaction) entity);

		if (entity instanceof Display.ItemDisplay)
			return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) entity);

		if (entity instanceof EntityArmorStand)
			return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) entity);

		if (entity instanceof EntityItem)
			return new FakeItemEntityImpl(plugin, (EntityItem) entity);

		if (entity instanceof Frog frog)
			return new FakeFrogEntityImpl(plugin, frog);

		if (entity instanceof EntityBat bat)
			return new FakeBatEntityImpl(plugin, bat);

		if (entity.getBukkitEntity() instanceof Slime)
			return new FakeSlimeEntityImpl(plugin, entityType, (EntityInsentient) entity);

		if (entity instanceof EntityInsentient)
			return new FakeEquipableEntityImpl(plugin, entityType, (EntityInsentient) entity);

		if (entity instanceof EntityLiving living)
			return new FakeLivingEntityImpl(plugin, entityType, living);

		// Only an entity that matched none of the checks above reaches this call; every earlier
		// branch returns without calling addEntityToWorld.
		craftWorld.addEntityToWorld(entity, CreatureSpawnEvent.SpawnReason.CUSTOM);
		return new FakeEntityImpl(plugin, entityType, entity);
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
		// The first argument is the block position's hash, so every call for the same block passes
		// the same value; state is passed through unchanged.
		PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(),
				pos, state);
		for (Player player : players)
			((CraftPlayer) player).getHandle().c.b((Packet) packet);
	}

	@Override
	public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
		// The data starts as the material's default state, so any property not set below keeps its
		// default.
		CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

		// The face is applied according to what the data supports: Directional blocks face it,
		// Orientable blocks take its axis and Rotatable blocks take the opposite face. Any other
		// block ignores it. Example: a Rotatable head given NORTH gets rotation SOUTH.
		if (craftData instanceof Directional)
			((Directional) craftData).setFacing(face);
		else if (craftData instanceof Orientable)
			((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
		else if (craftData instanceof Rotatable)
			((Rotatable) craftData).setRotation(face.getOppositeFace());

		IBlockData state = craftData.getState();
		PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(
				new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

		// Only the listed players receive the packet; the block stored in the world stays as it
		// was.
		for (Player player : players)
			((CraftPlayer) player).getHandle().c.b((Packet) packet);
	}

	@Override
	public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
		World craftWorld = location.getWorld();

		// Without a world no skull can be built, so nothing is sent.
		if (craftWorld == null)
			return;

		BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(),
				location.getBlockZ());

		// nameUUIDFromBytes is deterministic, so the same base64 string always yields the same
		// UUID and profile name. The bytes hashed here are those of the string itself, not of its
		// decoded content.
		UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());

		// A UUID's text is 36 characters, so clamp10 keeps its first ten as the profile name.
		GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
		profile.getProperties().put("textures", new Property("textures", base64));

		IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD))
				.getState();

		// A standalone skull tile entity for the head state at pos, given the world and the
		// textured profile; its f() result is the packet sent below.
		TileEntitySkull skull = new TileEntitySkull(pos, state);
		skull.a(((CraftWorld) craftWorld).getHandle());
		skull.a(new ResolvableProfile(profile));

		// For each player the head's block change goes first, and the packet built from the skull
		// follows it.
		sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);
		for (Player player : players)
			((CraftPlayer) player).getHandle().c.b((Packet) skull.f());
	}

	/**
	 * Returns at most the first ten characters. Example: "123e4567-e89b-12d3-a456-426614174000"
	 * becomes "123e4567-e".
	 */
	private String clamp10(String uuid) {
		if (uuid.length() > 10)
			return uuid.substring(0, 10);
		return uuid;
	}

	@Override
	public void sendTablistPacket(Collection<Player> players, String header, String footer) {
		// When a conversion yields null, IChatBaseComponent.i() is used in its place, so the
		// packet is never given a null component.
		Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
		Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);

		// Create the packet with the header and footer
		PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter(
				(IChatBaseComponent) (playerListHeader == null ? IChatBaseComponent.i() : playerListHeader),
				(IChatBaseComponent) (playerListFooter == null ? IChatBaseComponent.i() : playerListFooter));

		// Send the packet to each player
		for (Player player : players) {
			((CraftPlayer) player).getHandle().c.b((Packet) packet);
		}
	}

	@Override
	public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeInTick, int durationTick, int fadeOutTick) {
		// Each player receives the three packets in the order times, title, subtitle. Only the
		// first component converted from each string is used.
		ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeInTick, durationTick, fadeOutTick);
		ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
		ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);

		for (Player player : players) {
			((CraftPlayer) player).getHandle().c.b((Packet) packetTimes);
			((CraftPlayer) player).getHandle().c.b((Packet) packetTitle);
			((CraftPlayer) player).getHandle().c.b((Packet) packetSubtitle);
		}
	}

	@Override
	public void sendActionBarPacket(Collection<Player> players, String message) {
		// Uses the Spigot chat API instead of a raw packet; fromLegacyText reads § codes, which is
		// the form translateColorCodes produces.
		for (Player player : players) {
			// Send the message using Spigot's ActionBar message type
			player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
		}
	}

	@Override
	public String translateColorCodes(String rawMessage) {
		// Works in two passes: hex codes written as &#RRGGBB become Bungee ChatColor values first,
		// then translateAlternateColorCodes handles the remaining & codes.
		StringBuilder translatedMessage = new StringBuilder(rawMessage.length());

		int length = rawMessage.length();
		for (int i = 0; i < length; i++) {
			// The test i + 7 < length ensures the eight characters &#RRGGBB all lie within the
			// string, so isHexColorCode never reads past its end.
			char c = rawMessage.charAt(i);
			// Check for '&' followed by '#'
			if (c == '&' && i + 7 < length && rawMessage.charAt(i + 1) == '#') {
				// Attempt to extract and parse the hex color code
				if (isHexColorCode(rawMessage, i + 2)) {
					// Example: in "&#FF8800Hi" the substring "#FF8800" becomes a ChatColor, and i
					// += 7 plus the loop's ++ resumes at 'H'. A malformed code such as "&#GG0000"
					// is copied as is and left to the second pass.
					translatedMessage.append(ChatColor.of(rawMessage.substring(i + 1, i + 8)));
					i += 7;
					continue;
				}
			}
			// Append the current character if not a valid hex color code
			translatedMessage.append(rawMessage.charAt(i));
		}

		// Translate standard Minecraft color codes
		return ChatColor.translateAlternateColorCodes('&', translatedMessage.toString());
	}

	/**
	 * Checks exactly six characters from start. The caller has already made sure they exist, so
	 * there is no bounds check here.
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
		// Both letter cases are accepted, so "&#ff8800" and "&#FF8800" are treated alike.
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	@Override
	public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
		byte dataByte = open ? (byte) 1 : (byte) 0;

		for (Player player : players) {
			// The sound plays for each player unless silent is set, and only for the block types
			// that playCorrectChestSound handles.
			if (!silent)
				playCorrectChestSound(player, location, open);

			BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
			// The block placed in the packet comes from the real block now at location, so the
			// animation follows whatever block is actually there.
			net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().b();

			// Sent with action number 1 and the open flag (1 for open, 0 for closed) as its
			// parameter; the block in the world is not changed.
			PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);

			((CraftPlayer) player).getHandle().c.b((Packet) blockActionPacket);
		}
	}

	@Override
	public void setBlockFace(Block block, BlockFace face) {
		// Unlike sendBlockUpdatePacket, this changes the real block. The data is written back only
		// when it supports a facing, an axis or a rotation; otherwise the block stays as it is.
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
		// The block is made a player head first, so that a skull tile entity exists at the
		// position for the cast below.
		block.setType(Material.PLAYER_HEAD);

		TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle()
				.c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));

		// Same UUID and name scheme as sendTexturedBlockUpdatePacket, so a real block and a
		// packet-only block with the same texture share one profile UUID.
		UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());

		GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
		profile.getProperties().put("textures", new Property("textures", base64));

		skullTile.a(new ResolvableProfile(profile));
		block.getState().update(true);
	}

	@Override
	public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
		// 41 slots = 36 storage + 4 armor + 1 extra. Any other length fails the Validate.isTrue
		// check before the inventory is touched.
		Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);
		ItemStack[] storageContents = new ItemStack[36];
		ItemStack[] armorContents = new ItemStack[4];
		ItemStack[] extraContents = new ItemStack[1];

		// Index layout: 0–35 storage, 36–39 armor, 40 extra.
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
		BlockData blockData = block.getBlockData();
		// Mirrors setBlockFace: a Rotatable given face F stores the opposite of F, and reading it
		// back flips it again to return F. Orientable blocks and blocks without a direction report
		// NORTH.
		if (blockData instanceof Directional)
			return ((Directional) blockData).getFacing();
		else if (blockData instanceof Rotatable)
			return ((Rotatable) blockData).getRotation().getOppositeFace();
		return BlockFace.NORTH;
	}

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

	@Override
	public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
		// A null or empty url leaves the item unchanged. Otherwise the url U is wrapped as
		// {textures:{SKIN:{url:"U"}}}, base64-encoded and passed to the base64 overload.
		if (url == null || url.isEmpty())
			return skull;

		byte[] encodedData = Base64.getEncoder()
				.encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
		return createTexturedSkullFromBase64(skull, new String(encodedData));
	}

	@Override
	public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
		// Input that the project's Base64.isValid rejects is logged, and the item is returned
		// unchanged.
		if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
			Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
			return skull;
		}

		// The decoded bytes are hashed here, while the block methods hash the string's own bytes,
		// so one texture gives an item and a block different UUIDs.
		UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
		SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();

		GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
		profile.getProperties().put("textures", new Property("textures", base64));

		Field profileField = null;
		try {
			// The meta's "profile" field is set reflectively. A ResolvableProfile is tried first;
			// if set throws IllegalArgumentException or IllegalAccessException, the plain
			// GameProfile is set instead.
			profileField = skullMeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			try {
				profileField.set(skullMeta, new ResolvableProfile(profile));
			} catch (final IllegalArgumentException | IllegalAccessException ex) {
				profileField.set(skullMeta, profile);
			}
		} catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
			ex.printStackTrace();
		}
		// Changes to the meta from getItemMeta only reach the item once setItemMeta is called.
		skull.setItemMeta(skullMeta);
		return skull;
	}

	@Override
	public BlockSounds getBlockSounds(Block block) {
		// The state is read through the CraftBlock's handle at the block's position. Its
		// SoundEffectType supplies five sounds, each converted to a Bukkit Sound, and its volume
		// and pitch are copied unchanged.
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
	 * Only chests, ender chests and the listed shulker boxes play a sound. Any other type, such as
	 * a trapped chest, plays nothing. Volume and pitch are both 1.
	 */
	private static void playCorrectChestSound(Player player, Location location, boolean open) {
		Block block = location.getBlock();

		switch (block.getType()) {
			case CHEST:
				if (open)
					player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1.0F, 1.0F);
				else
					player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1.0F, 1.0F);
				break;
			case ENDER_CHEST:
				if (open)
					player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1.0F, 1.0F);
				else
					player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1.0F, 1.0F);
				break;
			case SHULKER_BOX:
			case BLACK_SHULKER_BOX:
			case BLUE_SHULKER_BOX:
			case BROWN_SHULKER_BOX:
			case CYAN_SHULKER_BOX:
			case GRAY_SHULKER_BOX:
			case GREEN_SHULKER_BOX:
			case LIGHT_BLUE_SHULKER_BOX:
			case LIGHT_GRAY_SHULKER_BOX:
			case LIME_SHULKER_BOX:
			case MAGENTA_SHULKER_BOX:
			case ORANGE_SHULKER_BOX:
			case PINK_SHULKER_BOX:
			case PURPLE_SHULKER_BOX:
			case RED_SHULKER_BOX:
			case WHITE_SHULKER_BOX:
			case YELLOW_SHULKER_BOX:
				if (open)
					player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1.0F, 1.0F);
				else
					player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1.0F, 1.0F);
				break;
			default:
				break;
		}
	}

	/**
	 * NORTH and SOUTH map to Z, EAST and WEST to X, UP and DOWN to Y. Any other face, such as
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
