/*
 * Implements the server-version-specific NMSFactory. It builds client-side fake entities over
 * server entity objects, injects a per-player Netty handler for inbound packets, and sends block,
 * chest, title, tab-list and action-bar packets straight to player connections. init sets both the
 * static PLUGIN_INSTANCE and the handlerName field, so it must run before any listener injection
 * or the one-argument modifyEntity. Every pipeline change goes through modifyPipeline, which finds
 * the player's Netty channel by reflection and runs the change on that channel's event loop.
 * Textured heads, whether items, placed blocks or client-only blocks, are built from a GameProfile
 * that holds one textures property taken from a base64 string.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1;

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
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeMannequinEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.wrappers.PlayerWrapperImpl;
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
	 * Static reference to the plugin passed to init. Injected InboundPacketHandler instances and
	 * modifyEntity(Entity) read it, so it is null until init runs.
	 */
	public static ServerPlugin PLUGIN_INSTANCE;

	@Override
	public boolean supportsPerViewerGlow() {
		return true;
	}

	@Override
	public void sendEntityFlags(Player viewer, Entity target) {
		GlowMetadataRewriter.sendFlags(viewer, target);
	}

	@Override
	public PacketTeams getPacketTeams() {
		// Returns the shared singleton, so every caller works with the same PacketTeams instance.
		return PacketTeamsImpl.INSTANCE;
	}
	
	/**
	 * Netty pipeline name for the inbound handler, built from the plugin name. It is null until
	 * init runs.
	 */
	private String handlerName;
	
	@Override
	public void init(ServerPlugin plugin) {
		PLUGIN_INSTANCE = plugin;
		// Lower-cases the plugin name and turns spaces into underscores, e.g. "Phoenix Shop"
		// becomes "phoenix_shop_listener".
		this.handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
	}

	@Override
	public boolean isSupported(FakeEntityType type) {
		return type.isSupported();
	}
	
	@Override
	public PlayerWrapper wrapPlayer(org.bukkit.entity.Player player) {
		return new PlayerWrapperImpl(this, player);
	}

	@Override
	public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
		// Wrapper enum constants map to Bukkit's by identical name. A name with no Bukkit
		// counterpart makes valueOf throw IllegalArgumentException. The bar is created with no
		// flags.
		return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()),
				BarStyle.valueOf(style.name()), new BarFlag[] {}));
	}

	@Override
	public void forceDeleteFile(File file) {
		// The FORCE strategy also deletes a directory together with its contents. deleteQuietly
		// reports failure through a boolean that is ignored here, instead of throwing.
		FileDeleteStrategy.FORCE.deleteQuietly(file);
	}
	
	@Override
	public void injectFakeEntityPacketListener(Player player) {
		// The lambda runs later on the channel's event loop, not on the calling thread, so the
		// handler may not be installed yet when this method returns.
		modifyPipeline(player, pipeline -> {
			ChannelHandler currentListener = pipeline.get(handlerName);

			// Any handler already registered under this name is removed first, because Netty
			// rejects a duplicate handler name. Re-injecting therefore replaces the old handler
			// instead of failing.
			if (currentListener != null) {
				pipeline.remove(handlerName);
			}

			try {
				// The handler goes before the server's packet_handler so inbound packets reach it
				// first. If that name is missing, addBefore throws NoSuchElementException and the
				// handler is put at the head of the pipeline instead.
				pipeline.addBefore("packet_handler", handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
			} catch (NoSuchElementException e) {
				pipeline.addFirst(handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
			}
		});
	}

	@Override
	public void uninjectFakeEntityPacketListener(Player player) {
		modifyPipeline(player, pipeline -> {
			// When no handler is registered under the name, nothing is removed, so this is
			// harmless for players who were never injected.
			ChannelHandler currentListener = pipeline.get(handlerName);
			if (currentListener != null) {
				pipeline.remove(handlerName);
			}
		});
	}
	
	/**
	 * Finds the player's Netty channel and queues pipelineModifierTask on its event loop. If the
	 * reflective lookup fails, the stack trace is printed and nothing is queued. Exceptions from
	 * the task are printed and swallowed, so they never reach the caller.
	 */
	private void modifyPipeline(Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
		ServerGamePacketListenerImpl playerConnection = ((CraftPlayer) player).getHandle().connection;
		Connection networkManager = null;
		try {
			// The underlying network connection is not exposed, read it reflectively
			Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("connection");
			// The field is not public. Without this call, field.get throws IllegalAccessException,
			// which the catch below would handle by giving up.
			field.setAccessible(true);

			networkManager = (Connection) field.get(playerConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		Channel channel = networkManager.channel;
		// Pipeline edits run on the channel's own event loop thread, in order with that channel's
		// other work.
		channel.eventLoop().execute(() -> {
			// The task may run after the player has disconnected, in which case the pipeline is
			// left alone.
			if (player.isOnline() == false) {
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
	 * Builds a server entity object and wraps it in the most specific fake entity class, without
	 * adding it to the world. The instanceof chain runs from specific to general: the Slime test
	 * must precede Mob, and Mob must precede LivingEntity, or narrower types would get a more
	 * generic wrapper.
	 */
	@Override
	public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
		CraftWorld craftWorld = (CraftWorld) location.getWorld();
		net.minecraft.world.entity.Entity nmsEntity = null;

		// Dropped items are constructed directly with the ITEM type and positioned by hand. Every
		// other type is created through CraftWorld from the entity class of its Bukkit
		// counterpart.
		if (type.equals(FakeEntityType.DROPPED_ITEM)) {
			nmsEntity = new ItemEntity(net.minecraft.world.entity.EntityType.ITEM, craftWorld.getHandle());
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
		}

		// Fallback for entities that match no branch above. The requested type is kept on the
		// wrapper.
		return new FakeEntityImpl(plugin, type, nmsEntity);
	}

	@Override
	public FakeEntity modifyEntity(JavaPlugin plugin, Entity entity) {
		// Wraps an entity that already exists. NOTSET marks that it was not created from a
		// FakeEntityType.
		return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
	}

	@Override
	public FakeEntity modifyEntity(Entity entity) {
		// Reads getOriginal() from the plugin stored by init, so calling this before init throws
		// NullPointerException.
		return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity) entity).getHandle());
	}

	/**
	 * Builds the entity and chooses its wrapper exactly as createFakeEntity does, with the same
	 * branch order.
	 */
	@Override
	public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
		CraftWorld craftWorld = (CraftWorld) location.getWorld();
		net.minecraft.world.entity.Entity nmsEntity = null;

		if (type.equals(FakeEntityType.DROPPED_ITEM)) {
			nmsEntity = new ItemEntity(net.minecraft.world.entity.EntityType.ITEM, craftWorld.getHandle());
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
		}

		// Reached only when no branch above returned. In that case the entity is added to the
		// world with the CUSTOM spawn reason before it is wrapped.
		craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);
		return new FakeEntityImpl(plugin, type, nmsEntity);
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
	public void sendBlockBreakAnimationPacket(Collection<Player> players, Block block, int state) {
		// The BlockPos hash serves as the breaker id. Equal coordinates always give the same id,
		// so repeated calls for one block update a single crack animation instead of stacking
		// several.
		BlockPos pos = new BlockPos(block.getX(), block.getY(), block.getZ());
		// state is passed unchanged as the crack stage; there is no range check here.
		ClientboundBlockDestructionPacket packet = new ClientboundBlockDestructionPacket(pos.hashCode(), pos, state);

		for (Player player : players) {
			((CraftPlayer) player).getHandle().connection.send(packet);
		}
	}

	/**
	 * Shows newMaterial at location to the given players only; the world itself is not changed.
	 * Orientation follows the same rules as setBlockFace, so for Rotatable data a face of NORTH
	 * sets the rotation to SOUTH.
	 */
	@Override
	public void sendBlockUpdatePacket(Collection<Player> players, Location location, Material newMaterial, byte data,
			BlockFace face) {
		final CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);

		// Apply face
		if (craftData instanceof Directional) {
			((Directional) craftData).setFacing(face);
		} else if (craftData instanceof Orientable) {
			((Orientable) craftData).setAxis(convertBlockFaceToAxis(face));
		} else if (craftData instanceof Rotatable) {
			((Rotatable) craftData).setRotation(face.getOppositeFace());
		}

		// The block state is taken after the facing or axis was applied, so the packet carries
		// that orientation.
		final BlockState state = (craftData).getState();
		ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(
				new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);

		for (Player player : players) {
			((CraftPlayer) player).getHandle().connection.send(packet);
		}
	}

	/**
	 * Makes the given players see a textured head at location without touching the world. A block
	 * update first turns the spot into a head, then the skull's block entity update carries the
	 * texture. Nothing is sent when the location has no world.
	 */
	@Override
	public void sendTexturedBlockUpdatePacket(Collection<Player> players, Location location, String base64,
			BlockFace face) {
		final World world = location.getWorld();
		if (world == null) {
			return;
		}

		final BlockPos pos = new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		// A name-based UUID over the base64 string's bytes, so the same texture string always
		// produces the same profile id.
		final UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
		final Multimap<String, Property> textureMap = LinkedHashMultimap.<String, Property>create();
		textureMap.put("textures", new Property("textures", base64));
		// The profile name is the first 10 hex digits of that UUID with its dashes stripped, so
		// the name is also deterministic.
		final GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")),
				new PropertyMap(textureMap));

		final BlockState state = ((CraftBlockData) Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
		// This skull block entity is never placed in the world. It only supplies the update packet
		// sent below.
		SkullBlockEntity skull = new SkullBlockEntity(pos, state);
		skull.setLevel(((CraftWorld) world).getHandle());
		skull.owner = ResolvableProfile.createResolved(profile);

		// Show the head block first, then its texture data
		sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte) 0, face);

		// This loop runs after every player has already received the head block update.
		// getUpdatePacket is called again for each player.
		for (Player player : players) {
			((CraftPlayer) player).getHandle().connection.send(skull.getUpdatePacket());
		}
	}

	/**
	 * Returns at most the first 10 characters. Shorter input comes back unchanged, and a
	 * 32-character UUID hex string becomes its first 10 characters.
	 */
	private String clamp10(String input) {
		if (input.length() > 10) {
			return input.substring(0, 10);
		}

		return input;
	}

	@Override
	public void sendTablistPacket(Collection<Player> players, String header, String footer) {
		// Whenever fromStringOrNull yields null, an empty component is used instead, so the packet
		// never carries a null header or footer.
		Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
		Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);

		ClientboundTabListPacket packet = new ClientboundTabListPacket(
				(Component) (playerListHeader == null ? Component.empty() : playerListHeader),
				(Component) (playerListFooter == null ? Component.empty() : playerListFooter));

		for (Player player : players) {
			((CraftPlayer) player).getHandle().connection.send(packet);
		}
	}

	@Override
	public void sendTitlePacket(Collection<Player> players, String title, String subtitle, int fadeIn, int stay,
			int fadeOut) {
		// The three packets are built once and reused for every player, and the timing packet is
		// sent before the texts. Only the first component from each fromString result is used.
		ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut);
		ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]);
		ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]);
	
		for (Player player : players) {
			((CraftPlayer) player).getHandle().connection.send(packetTimes);
			((CraftPlayer) player).getHandle().connection.send(packetTitle);
			((CraftPlayer) player).getHandle().connection.send(packetSubtitle);
		}
	}

	@Override
	public void sendActionBarPacket(Collection<Player> players, String message) {
		// Sends through the Bungee chat API on Player.spigot() rather than a raw packet.
		// fromLegacyText parses the section-sign codes in message.
		for (Player player : players)
			player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
	}

	/**
	 * Table indexed by character code that marks which characters may follow '&' as a formatting
	 * code. It has 128 entries, so any index must be checked to be below 128.
	 */
	private static final boolean[] COLOR_CODES = new boolean[128];

    static {
		// Both letter cases are listed, so '&A' and '&a' are both accepted. x is included as well,
		// so a lone '&x' also becomes a section-sign code.
		String validCodes = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
		for (char c : validCodes.toCharArray()) {
			COLOR_CODES[c] = true;
		}
    }

    /**
     * Converts '&' codes into section-sign codes in one left-to-right pass. '&#RRGGBB' becomes
     * '§x' followed by each digit prefixed with '§'. '&' followed by a character from COLOR_CODES
     * becomes '§' and that character in lower case. Any other '&' is copied unchanged. Example:
     * "&#FF00aa&LHi" becomes "§x§F§F§0§0§a§a§lHi".
     */
    @Override
    public String translateColorCodes(String rawMessage) {
        int length = rawMessage.length();
        char[] chars = rawMessage.toCharArray();
        StringBuilder translated = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char current = chars[i];
            // i + 7 < length guarantees that the six digits at i+2 through i+7 exist. For example,
            // "&#123456" has length 8 and passes at i = 0 because 7 < 8.
            if (current == '&' && i + 7 < length && chars[i + 1] == '#') {
                boolean isValidHex = true;
                for (int j = i + 2; j < i + 8; j++) {
                    char hexChar = chars[j];
                    if (!((hexChar >= '0' && hexChar <= '9') || (hexChar >= 'a' && hexChar <= 'f') || (hexChar >= 'A' && hexChar <= 'F'))) {
                        isValidHex = false;
                        break;
                    }
                }
                
                // Hex digits keep their case; only single-letter codes are lower-cased. If any of
                // the six characters is not hex, control falls through to the single-code check.
                // There '#' is not a code, so '&' and '#' are copied literally.
                if (isValidHex) {
                    String string = new String(chars, i + 1, 7);
                    try {
                        Integer.parseInt(string.substring(1), 16);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Illegal hex string " + string);
                    }

                    StringBuilder magic = new StringBuilder("§x");

                    char[] hexDigits = string.substring(1).toCharArray();
                    for (char c : hexDigits) {
                        magic.append('§').append(c);
                    }

                    translated.append(magic);

                    // Skips '#' and the six digits. The loop's own increment then moves past the
                    // last digit, so eight characters are consumed in all.
                    i += 7;
                    
                    continue;
                }
            }
            
            // A trailing '&' with nothing after it fails this test and is copied unchanged.
            if (current == '&' && i + 1 < length) {
                char next = chars[i + 1];
                // next < 128 keeps the index inside COLOR_CODES, since characters beyond ASCII
                // would exceed the table.
                if (next < 128 && COLOR_CODES[next]) {
                    // Setting bit 0x20 turns an ASCII capital into its lower-case letter, e.g. 'K'
                    // (0x4B) becomes 'k' (0x6B).
                    char lowerNext = (next >= 'A' && next <= 'Z') ? (char) (next | 0x20) : next;
    
                    translated.append('§').append(lowerNext);
                    // Skips the code character so it is not also copied by the next iteration.
                    i++;
                    continue;
                }
            }
    
            translated.append(current);
        }

		return translated.toString();
	}

	/**
	 * True when the six characters from start are all hex digits. start + 6 must not exceed the
	 * string length, or charAt throws.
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
		return (c >= '0' && c <= '9') ||
				(c >= 'a' && c <= 'f') ||
				(c >= 'A' && c <= 'F');
	}

	/**
	 * Animates a container lid at location for the given players with a block event of type 1. Its
	 * parameter is 1 when open and 0 when closed. The block is read from the world's current block
	 * at location. When silent is false, each player hears a matching sound before its packet
	 * arrives.
	 */
	@Override
	public void changeChestState(Collection<Player> players, Location location, boolean open, boolean silent) {
		byte dataByte = open ? (byte) 1 : (byte) 0;
		for (Player player : players) {
			if (silent == false) {
				playCorrectChestSound(player, location, open);
			}

			// Position and block are recomputed for every player, even though neither depends on
			// the player.
			BlockPos position = new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
			net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData) Bukkit.createBlockData(location.getBlock().getType())).getState().getBlock();
			ClientboundBlockEventPacket blockActionPacket = new ClientboundBlockEventPacket(position, nmsBlock, 1, dataByte);

			((CraftPlayer) player).getHandle().connection.send(blockActionPacket);
		}
	}

	/**
	 * Changes the real block in the world. Directional data faces face, Orientable data takes the
	 * matching axis, and Rotatable data takes the opposite face. Any other block data is left
	 * alone and the block is not updated.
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
	 * Turns the block into a player head in the world, then sets the head's owner to a profile
	 * that carries the base64 texture. If no block entity exists at the position afterwards, the
	 * method returns without applying a texture.
	 */
	@Override
	public void setBlockTexture(Block block, String base64) {
		block.setType(Material.PLAYER_HEAD);
		SkullBlockEntity skullTile = (SkullBlockEntity) ((CraftWorld) block.getWorld()).getHandle()
				.getBlockEntity(new BlockPos(block.getX(), block.getY(), block.getZ()));
		if (skullTile == null)
			return;
		// The profile is built as in sendTexturedBlockUpdatePacket: a name-based UUID over the
		// string's bytes and a 10-character name taken from that UUID.
		final UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());

		final Multimap<String, Property> textureMap = LinkedHashMultimap.<String, Property>create();
		textureMap.put("textures", new Property("textures", base64));
		final GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")),
				new PropertyMap(textureMap));
		
		skullTile.owner = ResolvableProfile.createResolved(profile);

		// Writes the block state back with force set to true, after the owner was assigned
		// directly on the block entity.
		block.getState().update(true);
	}

	/**
	 * Reads the sound set of the block's current state and converts each of its five sounds to a
	 * Bukkit Sound. Volume and pitch are copied as they are.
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
	 * Chooses the open or close sound for the block now at location, at volume 1 and pitch 1. Any
	 * type not listed, such as a barrel or trapped chest, plays no sound.
	 */
	private static void playCorrectChestSound(Player player, Location location, boolean open) {
		Block block = location.getBlock();

		switch (block.getType()) {
			case CHEST:// Single chest has type CHEST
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
			default:
				break;
		}
	}

	/**
	 * Expects exactly 41 items in player-inventory order. Indices 0 to 35 go to storage, 36 to 39
	 * to armor, and 40 to the single extra slot. For any other length, Validate.isTrue receives a
	 * false condition.
	 */
	@Override
	public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
		Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);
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

		// The three arrays are new, but they hold the same ItemStack references that items holds.
		inventory.setStorageContents(storageContents);
		inventory.setArmorContents(armorContents);
		inventory.setExtraContents(extraContents);
	}

	/**
	 * Any face without a single axis, such as NORTH_EAST or SELF, falls back to X.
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

	/**
	 * Reverses setBlockFace for Directional and Rotatable data: a Rotatable rotation of SOUTH
	 * reads back as NORTH. Orientable blocks and all other blocks report NORTH, because an axis
	 * alone does not identify one face.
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

	@Override
	public ItemStack createTexturedSkullFromUrl(String url) {
		final ItemStack item = new ItemStack(Material.PLAYER_HEAD);
		// Textures a fresh player head through the URL overload.
		return createTexturedSkullFromUrl(item, url);
	}

	@Override
	public ItemStack createTexturedSkullFromBase64(String base64) {
		final ItemStack item = new ItemStack(Material.PLAYER_HEAD);
		return createTexturedSkullFromBase64(item, base64);
	}

	/**
	 * A null or empty url returns skull untouched. Otherwise the url is placed in the texture JSON
	 * shape and base64-encoded, then the base64 overload applies it.
	 */
	@Override
	public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
		if (url == null || url.isEmpty()) {
			return skull;
		}
		final byte[] encodedData = Base64.getEncoder()
				.encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
		return createTexturedSkullFromBase64(skull, new String(encodedData));

	}

	/**
	 * skull's meta is cast to SkullMeta without a check, so skull must be a player head. Invalid
	 * base64 logs a warning and returns skull unchanged.
	 */
	@Override
	public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
		if (com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64) == false) {
			Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
			return skull;
		}

		// Unlike the block methods, which hash the base64 string itself, this UUID comes from the
		// decoded bytes. The same texture therefore gets a different id as an item than as a
		// block.
		final UUID uuid = UUID.nameUUIDFromBytes(Base64.getDecoder().decode(base64));
		final SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
		final Multimap<String, Property> textureMap = LinkedHashMultimap.<String, Property>create();
		textureMap.put("textures", new Property("textures", base64));
		final GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString().replace("-", "")),
				new PropertyMap(textureMap));

		Field profileField = null;
		try {
			// Writes the meta's private profile field by reflection. A ResolvableProfile is tried
			// first. If the field rejects that type, set throws IllegalArgumentException and the
			// bare GameProfile is stored instead.
			profileField = skullMeta.getClass().getDeclaredField("profile");
			profileField.setAccessible(true);
			try {
				profileField.set(skullMeta, ResolvableProfile.createResolved(profile));
			} catch (IllegalArgumentException | IllegalAccessException ignored) {
				profileField.set(skullMeta, profile);
			}
		} catch (NoSuchFieldException | SecurityException | IllegalAccessException ex) {
			// A missing field or denied access only prints the stack trace. The meta is still
			// written back below, without the new profile.
			ex.printStackTrace();
		}
		// The meta from getItemMeta is a copy, so the changes reach the item only when it is
		// stored back here.
		skull.setItemMeta(skullMeta);

		return skull;
	}
}
