/*
 * Builds fake entities and wraps each in a type-specific wrapper, hooks an inbound packet handler
 * into each player's Netty pipeline, and sends client-only packets for block changes, textured
 * heads, tab list, titles and chest lids. It also translates '&' color codes and builds textured
 * player-head items and blocks from base64 texture data. init must run first, because it sets the
 * static PLUGIN_INSTANCE and the pipeline handler name that injection, uninjection and the
 * one-argument modifyEntity read. Each packet-sending method builds its packet once and reuses
 * that one object for every player in the collection.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeMannequinEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.wrappers.PlayerWrapperImpl;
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
import org.bukkit.craftbukkit.v1_21_R7.CraftSound;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage;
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
     * Static and shared by every instance. It stays null until init runs and is read by the
     * inbound handlers and by modifyEntity(Entity).
     */
    public static ServerPlugin PLUGIN_INSTANCE;
	/**
	 * Name under which the inbound handler sits in each pipeline, so it can be found and replaced
	 * later. It is null until init runs.
	 */
	private String handlerName;

    @Override
	public boolean supportsPerViewerGlow() {
		// Always true, so callers may route glow through sendEntityFlags, which hands the work to
		// GlowMetadataRewriter per viewer.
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
		// Lower-cases the plugin name, swaps spaces for underscores and appends a suffix, so a
		// plugin named "Phoenix Shop" gets "phoenix_shop_listener".
		this.handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public boolean isSupported(FakeEntityType type) {
        // Support is decided by the FakeEntityType itself; this factory adds no check of its own.
        return type.isSupported();
    }

    @Override
    public PlayerWrapper wrapPlayer(Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // Maps the wrapper enums to Bukkit enums by constant name, so every wrapper constant needs
        // a Bukkit constant with the same name or valueOf throws IllegalArgumentException. The bar
        // is created with no flags.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]));
    }

	@Override
	public void forceDeleteFile(File file) {
		// The FORCE strategy also removes non-empty directories, and deleteQuietly reports a
		// failure through its return value, which is ignored here, instead of throwing.
		FileDeleteStrategy.FORCE.deleteQuietly(file);
	}

    @Override
    public void injectFakeEntityPacketListener(Player player) {
		// The lambda runs later on the channel's event loop, not before this method returns.
		modifyPipeline(player, pipeline -> {
			// Any handler already under this name is removed first, so injecting twice for one
			// player leaves a single handler; Netty rejects a second handler with a name already
			// in use.
			final ChannelHandler currentListener = pipeline.get(handlerName);
			// removing previous listener
			if (currentListener != null) {
				pipeline.remove(handlerName);
			}
			try {

				// Placing the handler just before "packet_handler" lets it see inbound packets
				// before the server's own handler. If no handler of that name exists, addBefore
				// throws NoSuchElementException and the fallback puts it at the head of the
				// pipeline instead.
				pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));

			} catch (NoSuchElementException e) {
				pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
			}
		});
    }

    @Override
    public void uninjectFakeEntityPacketListener(Player player) {
		// Does nothing when no handler with this plugin's name is in the pipeline.
		modifyPipeline(player, pipeline -> {
			final ChannelHandler currentListener = pipeline.get(handlerName);
			// removing previous listener
			if (currentListener != null) {
				pipeline.remove(handlerName);
			}
		});
    }

	/**
	 * Reaches the player's Netty channel in three steps. It takes the PlayerConnection from the
	 * CraftPlayer handle, reads the NetworkManager from the field "e" declared on
	 * ServerCommonPacketListenerImpl by reflection, then reads the channel from that manager. The
	 * task is then queued on the channel's event loop. If the reflective read fails, the stack
	 * trace is printed and the task is dropped without any signal to the caller.
	 */
	private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
		final PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().g;
		NetworkManager networkManager = null;
		try {
			// The field is looked up again on every call, and setAccessible is needed because it
			// is not public.
			final Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
			field.setAccessible(true);
			networkManager = (NetworkManager) field.get(playerConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		final Channel channel = networkManager.k;
		// Pipeline edits run on the channel's own event-loop thread, where Netty expects them.
		channel.eventLoop().execute(() -> {

			// The player may have left between scheduling and running; in that case the task is
			// skipped.
			if(!player.isOnline()) {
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
     * Creates an NMS entity without adding it to the world, then picks a wrapper with the first
     * instanceof test that matches. The tests run from specific to general, so any new subtype
     * test must go above the EntityInsentient and EntityLiving tests, which would also match it.
     */
    @Override
	public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {

		final CraftWorld craftWorld = (CraftWorld) location.getWorld();
		net.minecraft.world.entity.Entity nmsEntity = null;
		// A dropped item is built directly from a fixed entity type and given the location's x, y
		// and z through a_. Every other type comes from createEntity, using the entity class of
		// type.toBukkit().
		if (type.equals(FakeEntityType.DROPPED_ITEM)) {
			nmsEntity = new EntityItem(EntityTypes.av, craftWorld.getHandle());
			nmsEntity.a_(location.getX(), location.getY(), location.getZ());
		} else {
			nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
		}
		if (nmsEntity instanceof Display.TextDisplay) {
			return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
		}
		if (nmsEntity instanceof Display.BlockDisplay) {
			return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
		}
		if (nmsEntity instanceof Display.ItemDisplay) {
			return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
		}
		if (nmsEntity instanceof Interaction) {
			return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
		}
		if (nmsEntity instanceof EntityArmorStand) {
			return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
		}
		if (nmsEntity instanceof EntityItem) {
			return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
		}
		if (nmsEntity instanceof Frog) {
			return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
		}
		if (nmsEntity instanceof EntityBat) {
			return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
		}
		if (nmsEntity instanceof Mannequin) {
			return new FakeMannequinEntityImpl(plugin, (Mannequin) nmsEntity);
		}
		// The Slime test looks at the Bukkit view, not the NMS class, and the cast that follows
		// expects the slime's handle to be an EntityInsentient.
		if (nmsEntity.getBukkitEntity() instanceof Slime) {
			return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
		}
		if (nmsEntity instanceof EntityInsentient) {
			return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
		}
		if (nmsEntity instanceof EntityLiving) {
			return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
		}
		// Reached only when none of the tests above matched, and gives a wrapper with no
		// type-specific behaviour.
		return new FakeEntityImpl(plugin, type, nmsEntity);
    }

	@Override
	public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
		// Wraps an entity that already exists, not a new one, and tags it NOTSET because no
		// FakeEntityType is known for it.
		return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
	}

	@Override
	public FakeEntity modifyEntity(Entity entity) {
		// Uses the plugin stored by init, so calling this before init throws NullPointerException.
		return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
	}

	/**
	 * Runs the same creation and dispatch as createFakeEntity. Only the final fallthrough calls
	 * addEntityToWorld; every specialised branch returns its wrapper without that call.
	 */
	@Override
	public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {

		final CraftWorld craftWorld = (CraftWorld) location.getWorld();
		net.minecraft.world.entity.Entity nmsEntity = null;
		if (type.equals(FakeEntityType.DROPPED_ITEM)) {
			nmsEntity = new EntityItem(EntityTypes.av, craftWorld.getHandle());
			nmsEntity.a_(location.getX(), location.getY(), location.getZ());
		} else {
			nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
		}
		if (nmsEntity instanceof Display.TextDisplay) {
			return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay) nmsEntity);
		}
		if (nmsEntity instanceof Display.BlockDisplay) {
			return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay) nmsEntity);
		}
		if (nmsEntity instanceof Display.ItemDisplay) {
			return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay) nmsEntity);
		}
		if (nmsEntity instanceof Interaction) {
			return new FakeInteractionEntityImpl(plugin, (Interaction) nmsEntity);
		}
		if (nmsEntity instanceof EntityArmorStand) {
			return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand) nmsEntity);
		}
		if (nmsEntity instanceof EntityItem) {
			return new FakeItemEntityImpl(plugin, (EntityItem) nmsEntity);
		}
		if (nmsEntity instanceof Frog) {
			return new FakeFrogEntityImpl(plugin, (Frog) nmsEntity);
		}
		if (nmsEntity instanceof EntityBat) {
			return new FakeBatEntityImpl(plugin, (EntityBat) nmsEntity);
		}
		if (nmsEntity instanceof Mannequin) {
			return new FakeMannequinEntityImpl(plugin, (Mannequin) nmsEntity);
		}
		if (nmsEntity.getBukkitEntity() instanceof Slime) {
			return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
		}
		if (nmsEntity instanceof EntityInsentient) {
			return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
		}
		if (nmsEntity instanceof EntityLiving) {
			return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
		}
		// The entity joins the world with spawn reason CUSTOM before it is wrapped.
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
		// The packet id is the position's hash, so repeated calls for the same block always use
		// the same id. The state value is passed through without a range check.
		BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
		final PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(
				pos.hashCode(),
 				pos,
				state);
		for(Player player : players) {
			((CraftPlayer) player).getHandle().g.b((Packet) packet);
		}
	}

	@Override
	public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
		final CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);
		if (craftData instanceof Directional) {
			((Directional) craftData).setFacing(face);
		} else if (craftData instanceof Orientable) {
			((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
		} else if (craftData instanceof Rotatable) {
			((Rotatable) craftData).setRotation(face.getOppositeFace());
		}
		// The NMS block state is what the block-change packet needs, so the Bukkit data is
		// unwrapped here.
		final IBlockData state = craftData.getState();
		final PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);
		for(Player player : players) {
			((CraftPlayer) player).getHandle().g.b((Packet) packet);
		}
	}

	@Override
	public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64, BlockFace face) {
		// A location with no world cannot reach an NMS world handle, so nothing is sent.
		final World world = location.getWorld();
		if (world == null) {
			return;
		}
		final BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		// Name-based UUID from the texture string's bytes, so the same base64 always yields the
		// same UUID. The profile name is the first 10 of its 32 hex digits with the dashes
		// removed.
		final UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
		Multimap<String, Property> textureMap = LinkedHashMultimap.<String, Property>create();
		textureMap.put("textures", new Property("textures", base64));
		final GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));
		final IBlockData state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
		// The skull tile is never placed in the world. It exists only to carry the profile into
		// the packet sent below.
		final TileEntitySkull skull = new TileEntitySkull(pos, state);
		skull.a(((CraftWorld) world).getHandle());
		skull.d = ResolvableProfile.a(profile);
		// The head block change goes out before the skull data, so each client already has a head
		// at that position when the data packet arrives.
		sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);
		for (Player player : players) {
			((CraftPlayer) player).getHandle().g.b((Packet)skull.d());
		}

	}

	/**
	 * Cuts to at most 10 characters, so "0123456789abcdef" becomes "0123456789", while shorter
	 * input comes back unchanged.
	 */
	private String clamp10(String input) {
		if (input.length() > 10) {
			return input.substring(0, 10);
		}
		return input;
	}

	@Override
	public void sendTablistPacket(Collection<Player> players, String header, String footer) {
		// Either result may be null; a null is replaced by IChatBaseComponent.i(), so the packet
		// never holds a null component.
		Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
		Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
		final PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter(
				(IChatBaseComponent) (playerListHeader == null ? IChatBaseComponent.i() : playerListHeader),
				(IChatBaseComponent) (playerListFooter == null ? IChatBaseComponent.i() : playerListFooter));
		for (Player player : players) {
			((CraftPlayer) player).getHandle().g.b((Packet) packet);
		}
	}

	@Override
	public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		// Each player receives three packets in a fixed order: timing first, then title, then
		// subtitle. Only the first component returned by fromString is used for each text.
		final ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
		final ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
		final ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);
		for (Player player : players) {
			((CraftPlayer) player).getHandle().g.b((Packet) packetTimes);
			((CraftPlayer) player).getHandle().g.b((Packet) packetTitle);
			((CraftPlayer) player).getHandle().g.b((Packet) packetSubtitle);
		}
	}

	@Override
	public void sendActionBarPacket(Collection<Player> players, String message) {
		for (Player player : players) {
			// The action bar goes through the Spigot chat API, not a raw packet, and legacy color
			// codes in message are parsed by fromLegacyText.
			player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
		}
	}

	/**
	 * Lookup table indexed by character code, with true for each legal code letter in both cases;
	 * characters at or above 128 must be rejected before indexing it.
	 */
	private static final boolean[] COLOR_CODES = new boolean[128];

	static {
		String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

		for (char c : validCodes.toCharArray()) {
			COLOR_CODES[c] = true;
		}
	}

	/**
	 * Walks the string once and handles two forms. "&#RRGGBB" becomes "§x" followed by "§" plus
	 * each hex digit, so "&#FF00aa" gives "§x§F§F§0§0§a§a" with the digits' case kept. "&" plus a
	 * code letter becomes "§" plus the lower-case letter. Anything else is copied as is, including
	 * a trailing "&" and an invalid hex form such as "&#GG0000".
	 */
	@Override
	public String translateColorCodes(String rawMessage) {

		int length = rawMessage.length();
		char[] chars = rawMessage.toCharArray();
		StringBuilder translated = new StringBuilder(length);

		for (int i = 0; i < length; i++) {

			char current = chars[i];

			if (current == '&'
					// is there enough room for a hex color?
					&& i + 7 < length
					// is there a hash character?
					&& chars[i + 1] == '#') {

				// check if hex color is valid
				boolean isValidHex = true;
				for (int j = i + 2; j < i + 8; j++) {
					char hexChar = chars[j];
					if (!(hexChar >= '0' && hexChar <= '9')
							&& !(hexChar >= 'a' && hexChar <= 'f')
							&& !(hexChar >= 'A' && hexChar <= 'F')) {
						isValidHex = false;
						break;
					}
				}

				if (isValidHex) {
					// found a valid hex color, change the colors!
					String string = new String(chars, i + 1, 7);
					try {
						//noinspection ResultOfMethodCallIgnored
						Integer.parseInt(string.substring(1), 16);
					} catch(NumberFormatException ex) {
						throw new IllegalArgumentException("Illegal hex string " + string);
					}

					StringBuilder magic = new StringBuilder("§x");
					for (char c : string.substring(1).toCharArray()) {
						magic.append('§').append(c);
					}

					translated.append(magic);
					// Together with the loop's own i++, this moves past the whole code; from i=0
					// the next character read is index 8.
					i += 7; // step to the end of the hex color
					continue;
				}
			}

			if (current == '&'
					// check if the color code is valid
					&& i + 1 < length
					&& chars[i + 1] < 128
					&& COLOR_CODES[chars[i + 1]]) {

				char next = chars[i + 1];
				if (next >= 'A' && next <= 'Z') {
					// valid color code BUT cast it to lower case
					next |= 0x20;
				}

				// found a valid color, translate that
				translated.append('§').append(next);
				i++; // step over the color character
			} else {
				// default to adding the character
				translated.append(current);
			}
		}

		return translated.toString();
	}

	private static boolean isHexColorCode(String str, int start) {
		for (int i = start; i < start + 6; i++) {
			if (!isHexChar(str.charAt(i))) return false;
		}

		return true;
	}

	private static boolean isHexChar(char c) {
		return (c >= '0' && c <= '9')
				|| (c >= 'a' && c <= 'f')
				|| (c >= 'A' && c <= 'F');
	}

	/**
	 * For each player, optionally plays the matching lid sound, then sends a block action whose
	 * data byte is 1 for open and 0 for closed. The NMS block is rebuilt from the real block type
	 * at the location on every pass.
	 */
	@Override
	public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
		byte dataByte = open ? (byte) 1 : (byte) 0;
		for (Player player : players) {
			if (!silent) {
				playCorrectChestSound(player, location, open);
			}
			BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
			final net.minecraft.world.level.block.Block b = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType()))
					.getState()
					.b();
			final PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, b, 1, dataByte);
			((CraftPlayer) player).getHandle().g.b((Packet) blockActionPacket);
		}
	}

	@Override
	public void setBlockFace(Block block, BlockFace face) {
		// Orientation follows the same three rules as sendBlockUpdatePacket. The block is written
		// back only when its data supports one of them, so other blocks are left untouched.
		final BlockData blockData = block.getBlockData();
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
		// The type is set first so a skull tile exists at the position; if none is found the
		// method returns with the block still turned into a head.
		block.setType(Material.PLAYER_HEAD);
		final TileEntitySkull skullTile = (TileEntitySkull) ((CraftWorld) block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		if (skullTile == null) {
			return;
		}
		// UUID and name are built the same way as in sendTexturedBlockUpdatePacket, so the same
		// texture gives the same profile on a real block and on a packet-only block.
		final UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
		final Multimap<String, Property> textureMap = LinkedHashMultimap.<String, Property>create();
		textureMap.put("textures", new Property("textures", base64));
		final GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));
		skullTile.d = ResolvableProfile.a(profile);
		// Pushes the block state back to the world with force set, after the tile's profile has
		// been replaced.
		block.getState().update(true);
	}

	@Override
	public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
		// Expects exactly 41 slots: 0–35 are storage, 36–39 armor, and 40 the single extra slot.
		// For example, items[38] ends up in armorContents[2].
		Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);

		// split contents snapshot in an array for storage, an array for armoir, and an array for extra items
		final ItemStack[] storageContents = new ItemStack[36];
		final ItemStack[] armorContents = new ItemStack[4];
		final ItemStack[] extraContents = new ItemStack[1];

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

	/**
	 * A Rotatable block returns the opposite of its rotation, which undoes setBlockFace, so
	 * setting EAST stores WEST and reads back as EAST. Orientable blocks and any block without
	 * facing report NORTH.
	 */
	@Override
	public BlockFace getBlockFace(Block block) {
		final BlockData blockData = block.getBlockData();
		if (blockData instanceof Directional) {
			return ((Directional) blockData).getFacing();
		}
		if (blockData instanceof Rotatable) {
			return ((Rotatable) blockData).getRotation().getOppositeFace();
		}
		return BlockFace.NORTH;
	}

	@Override
	public ItemStack createTexturedSkullFromUrl(String url) {
		final ItemStack item = new ItemStack(Material.PLAYER_HEAD);
		return createTexturedSkullFromUrl(item, url);
	}

	@Override
	public ItemStack createTexturedSkullFromBase64(String base64) {
		final ItemStack item = new ItemStack(Material.PLAYER_HEAD);
		return createTexturedSkullFromBase64(item, base64);
	}

	/**
	 * A null or empty url returns the item unchanged. Otherwise the url is wrapped in a small
	 * texture JSON, then base64-encoded with the platform's default charset.
	 */
	@Override
	public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
		if (url == null || url.isEmpty()) {
			return skull;
		}
		final byte[] encodedData = java.util.Base64.getEncoder().encode(
				String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
		return createTexturedSkullFromBase64(skull, new String(encodedData));
	}

	@Override
	public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {

		// Invalid input is logged and the item is returned unchanged.
		if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
			Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
			return skull;
		}

		// Unlike the block methods, the UUID here comes from the decoded bytes, so an item and a
		// block with the same texture get different UUIDs.
		final UUID uuid = UUID.nameUUIDFromBytes(java.util.Base64.getDecoder().decode(base64));
		final SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
		final Multimap<String, Property> textureMap = LinkedHashMultimap.<String, Property>create();
		textureMap.put("textures", new Property("textures", base64));
		final GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")), new PropertyMap(textureMap));
		Field profileField = null;
		try {
			// The profile is written straight into the meta's "profile" field by reflection. A
			// ResolvableProfile is tried first, and the raw GameProfile is tried if the field
			// rejects it. If the field is missing, the trace is printed and the meta is stored
			// without a new profile.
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
		// getItemMeta hands back a copy, so the changed meta must be set back on the item to take
		// effect.
		skull.setItemMeta(skullMeta);
		return skull;
	}

	/**
	 * Reads the NMS block state's sound type and converts each of its five sounds with
	 * CraftSound.minecraftToBukkit, storing each under the setter it is passed to, along with
	 * volume and pitch.
	 */
	@Override
	public BlockSounds getBlockSounds(Block block) {
		final BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
		final IBlockData blockData = ((CraftBlock) block).getHandle().a_(position);
		final SoundEffectType type = blockData.A();
		final BlockSoundsImpl sounds = new BlockSoundsImpl();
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
	 * Plays at volume and pitch 1 only for chests, ender chests and the 17 shulker box types; any
	 * other block type plays nothing.
	 */
	private static void playCorrectChestSound(Player player, Location location, boolean open) {
		final Block block = location.getBlock();
		switch (block.getType()) {
			case CHEST:
				if (open) {
					player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1.f, 1.f);

				} else {
					player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1.f, 1.f);
				}
				break;
			case ENDER_CHEST:
				if (open) {
					player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1.f, 1.f);
				} else {
					player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1.f, 1.f);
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
					player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1.f, 1.f);
				} else {
					player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1.f, 1.f);
				}
				break;
		}
	}

	/**
	 * The cardinal pairs map to their axis, and every other face, such as NORTH_EAST or SELF,
	 * falls back to X.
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
