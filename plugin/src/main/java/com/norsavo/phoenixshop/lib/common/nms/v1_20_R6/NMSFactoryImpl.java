/*
 * Implements the NMSFactory abstraction for one server internals version: it builds packets by
 * hand, wraps Bukkit objects in version-specific helpers and patches network pipelines so plugin
 * code never touches server internals directly. init must run first, because it fills the static
 * PLUGIN_INSTANCE and the per-instance handler name that the pipeline and entity methods read. The
 * packet helpers only change what the listed players see; the world's blocks are left as they are.
 * Entity creation picks a wrapper class by testing the created entity's type from most to least
 * specific.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6;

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
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeArmorStandEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeBatEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeBlockDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeEquipableEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeFrogEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeInteractionEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeItemDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeItemEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeLivingEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeSlimeEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.FakeTextDisplayEntityImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.inbound.InboundPacketHandler;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.teams.PacketTeamsImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.wrappers.BossBarWrapperImpl;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.wrappers.PlayerWrapperImpl;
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
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.craftbukkit.v1_20_R4.CraftSound;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.block.CraftBlock;
import org.bukkit.craftbukkit.v1_20_R4.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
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
     * Static, so every factory instance and any code reading it shares the plugin given to the
     * last init call; it stays null until init runs.
     */
    public static ServerPlugin PLUGIN_INSTANCE;
    /**
     * Netty handler name derived in init; inject and uninject both look the handler up by this
     * name, so it must be the same for both.
     */
    private String handlerName;

    /**
     * Always true here, since per-viewer flags are delegated to GlowMetadataRewriter.
     */
    @Override
    public boolean supportsPerViewerGlow() {
    	return true;
    }

    @Override
    public void sendEntityFlags(org.bukkit.entity.Player viewer, org.bukkit.entity.Entity target) {
        GlowMetadataRewriter.sendFlags(viewer, target);
    }

    @Override
    public PacketTeams getPacketTeams() {
        // Returns the shared singleton, so all callers work on the same team state.
        return PacketTeamsImpl.INSTANCE;
    }

    @Override
    public void init(ServerPlugin plugin) {
        PLUGIN_INSTANCE = plugin;
        // Lower-cases the name and turns spaces into underscores, so a plugin named "My Shop" gets
        // the handler name "my_shop_listener".
        this.handlerName = String.format("%s_listener", plugin.getName().toLowerCase().replace(" ", "_"));
    }

    @Override
    public PlayerWrapper wrapPlayer(org.bukkit.entity.Player player) {
        return new PlayerWrapperImpl(this, player);
    }

    @Override
    public BossBarWrapper createBossBar(String title, BarColorWrapper color, BarStyleWrapper style) {
        // Maps the wrapper enums to Bukkit's by constant name; valueOf throws
        // IllegalArgumentException if a wrapper constant has no Bukkit constant with the same
        // name.
        return new BossBarWrapperImpl(this, Bukkit.createBossBar(title, BarColor.valueOf(color.name()), BarStyle.valueOf(style.name()), new BarFlag[0]));
    }

    @Override
    public void forceDeleteFile(File file) {
        // FORCE also deletes directories together with their contents, and deleteQuietly swallows
        // failures, so a file that cannot be deleted is silently left in place.
        FileDeleteStrategy.FORCE.deleteQuietly(file);
    }

    @Override
    public void injectFakeEntityPacketListener(org.bukkit.entity.Player player) {
        // Runs asynchronously on the channel's event loop, so the handler may not be in place yet
        // when this method returns.
        this.modifyPipeline(player, pipeline -> {
            ChannelHandler currentListener = pipeline.get(this.handlerName);
            // Removing any existing handler first lets a repeated inject replace the handler
            // instead of failing, because Netty rejects a duplicate handler name.
            if (currentListener != null) {
                pipeline.remove(this.handlerName);
            }

            try {
                // Placing the handler before "packet_handler" lets it see inbound packets before
                // the server's own handler does.
                pipeline.addBefore("packet_handler", this.handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            } catch (NoSuchElementException e) {
                // addBefore throws NoSuchElementException when "packet_handler" is absent, so the
                // handler is put at the very front instead.
                pipeline.addFirst(this.handlerName, new InboundPacketHandler(PLUGIN_INSTANCE, player));
            }

        });
    }

    @Override
    public void uninjectFakeEntityPacketListener(org.bukkit.entity.Player player) {
        // Does nothing when no handler with this name is present, so calling it more than once is
        // harmless.
        this.modifyPipeline(player, (pipeline) -> {
            ChannelHandler currentListener = pipeline.get(this.handlerName);
            if (currentListener != null) {
                pipeline.remove(this.handlerName);
            }

        });
    }

    /**
     * Finds the player's Netty channel and runs the task on that channel's event loop, so pipeline
     * changes never race with the network thread. If the reflective lookup fails, the task is
     * dropped after printing the stack trace.
     */
    private void modifyPipeline(org.bukkit.entity.Player player, Consumer<ChannelPipeline> pipelineModifierTask) {
        PlayerConnection playerConnection = ((CraftPlayer)player).getHandle().c;
        NetworkManager networkManager = null;

        // The connection field is not accessible, read it reflectively
        try {
            Field field = ServerCommonPacketListenerImpl.class.getDeclaredField("e");
            field.setAccessible(true);
            networkManager = (NetworkManager)field.get(playerConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // The reflective lookup either returns early or assigns networkManager, so it is set
        // before this dereference.
        Channel channel = networkManager.n;
        channel.eventLoop().execute(() -> {
            // Checked again on the event loop because the player may have left between scheduling
            // and execution; a task for an offline player is skipped.
            if (player.isOnline()) {
                try {
                    // Exceptions from the task are printed rather than thrown, so one failing
                    // pipeline change does not break the event loop.
                    pipelineModifierTask.accept(channel.pipeline());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds an entity object and wraps it without adding it to the world. The instanceof chain
     * must run from specific to general: Frog, bat and slime entities are also EntityLiving, so
     * moving the general checks up would hand them the plain living wrapper.
     */
    @Override
	public FakeEntity createFakeEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
    	CraftWorld craftWorld = (CraftWorld) location.getWorld();
    	net.minecraft.world.entity.Entity nmsEntity = null;
    	
    	// Dropped items are built directly from EntityTypes.ag and the world handle, and the
    	// location's x, y and z are passed to a_. Every other type goes through createEntity with
    	// the Bukkit entity class of type.toBukkit().
    	if(type.equals(FakeEntityType.DROPPED_ITEM)) {
    		EntityItem entityItem = new EntityItem(EntityTypes.ag, craftWorld.getHandle());
		    nmsEntity = entityItem;   
		    nmsEntity.a_(location.getX(), location.getY(), location.getZ());
    	} else {
    		nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
    	}

        if(nmsEntity instanceof Display.TextDisplay) {
        	return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay)nmsEntity);
        }
        if(nmsEntity instanceof Display.BlockDisplay) {
        	return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay)nmsEntity);
        }
        if(nmsEntity instanceof Interaction) {
        	return new FakeInteractionEntityImpl(plugin, (Interaction)nmsEntity);
        }
        if(nmsEntity instanceof Display.ItemDisplay) {
        	return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay)nmsEntity);
        }
        if(nmsEntity instanceof EntityArmorStand) {
        	return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand)nmsEntity);
        }
        if(nmsEntity instanceof EntityItem) {
        	return new FakeItemEntityImpl(plugin, (EntityItem)nmsEntity);
        }
        if(nmsEntity instanceof Frog) {
        	return new FakeFrogEntityImpl(plugin, (Frog)nmsEntity);
        }
        if(nmsEntity instanceof EntityBat) {
        	return new FakeBatEntityImpl(plugin, (EntityBat)nmsEntity);
        }
		// Tested on the Bukkit entity instead of an NMS class, and placed before the
		// EntityInsentient test, which would otherwise catch slimes first.
		if (nmsEntity.getBukkitEntity() instanceof Slime) {
			return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
		}
		if (nmsEntity instanceof EntityInsentient) {
			return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
		}
		if (nmsEntity instanceof EntityLiving) {
			return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
		}

		// Reached only by entities matching none of the tests above; the wrapper gets the raw NMS
		// entity.
		return new FakeEntityImpl(plugin, type, nmsEntity);
    }
    
    @Override
	public FakeEntity modifyEntity(JavaPlugin plugin, org.bukkit.entity.Entity entity) {
    	// Wraps an existing entity instead of creating one, so NOTSET marks the wrapper as having
    	// no fake type.
    	return new FakeEntityImpl(plugin, FakeEntityType.NOTSET, ((CraftEntity)entity).getHandle());
    }
    
    @Override
	public FakeEntity modifyEntity(org.bukkit.entity.Entity entity) {
    	// Same as the overload above, with the JavaPlugin taken from
    	// PLUGIN_INSTANCE.getOriginal(), so init must have run first.
    	return new FakeEntityImpl(PLUGIN_INSTANCE.getOriginal(), FakeEntityType.NOTSET, ((CraftEntity)entity).getHandle());
    }
    
    /**
     * Same creation and wrapper choice as createFakeEntity; the one difference is the
     * addEntityToWorld call on the fallback path.
     */
    @Override
    public FakeEntity spawnEntity(JavaPlugin plugin, FakeEntityType type, Location location) {
    	CraftWorld craftWorld = (CraftWorld) location.getWorld();
    	net.minecraft.world.entity.Entity nmsEntity = null;
    	
    	if(type.equals(FakeEntityType.DROPPED_ITEM)) {
    		EntityItem entityItem = new EntityItem(EntityTypes.ag, craftWorld.getHandle());
		    nmsEntity = entityItem;   
		    nmsEntity.a_(location.getX(), location.getY(), location.getZ());
    	} else {
    		nmsEntity = craftWorld.createEntity(location, type.toBukkit().getEntityClass(), true);
    	}

        if(nmsEntity instanceof Display.TextDisplay) {
			return new FakeTextDisplayEntityImpl(plugin, (Display.TextDisplay)nmsEntity);
        }
        if(nmsEntity instanceof Display.BlockDisplay) {
        	return new FakeBlockDisplayEntityImpl(plugin, (Display.BlockDisplay)nmsEntity);
        }
        if(nmsEntity instanceof Interaction) {
        	return new FakeInteractionEntityImpl(plugin, (Interaction)nmsEntity);
        }
        if(nmsEntity instanceof Display.ItemDisplay) {
        	return new FakeItemDisplayEntityImpl(plugin, (Display.ItemDisplay)nmsEntity);
		}
        if(nmsEntity instanceof EntityArmorStand) {
        	return new FakeArmorStandEntityImpl(plugin, (EntityArmorStand)nmsEntity);
        }
        if(nmsEntity instanceof EntityItem) {
        	return new FakeItemEntityImpl(plugin, (EntityItem)nmsEntity);
        }
        if(nmsEntity instanceof Frog) {
        	return new FakeFrogEntityImpl(plugin, (Frog)nmsEntity);
        }
        if(nmsEntity instanceof EntityBat) {
			return new FakeBatEntityImpl(plugin, (EntityBat)nmsEntity);
        }
        if(nmsEntity.getBukkitEntity() instanceof Slime) {
			return new FakeSlimeEntityImpl(plugin, type, (EntityInsentient)nmsEntity);
		}
		if (nmsEntity instanceof EntityInsentient) {
			return new FakeEquipableEntityImpl(plugin, type, (EntityInsentient) nmsEntity);
		}
		if (nmsEntity instanceof EntityLiving) {
			return new FakeLivingEntityImpl(plugin, type, (EntityLiving) nmsEntity);
		}

    	// Only entities that matched none of the typed branches reach this call, since each typed
    	// branch returns first.
    	craftWorld.addEntityToWorld(nmsEntity, CreatureSpawnEvent.SpawnReason.CUSTOM);
	    return new FakeEntityImpl(plugin, type, nmsEntity);
    }

    @Override
    public void disableBukkitLivingEntityAI(LivingEntity bukkitEntity) {
		// Uses the plain Bukkit API, so the factory needs no version-specific code for this.
		bukkitEntity.setAI(false);
    }

	@Override
	public void disableBukkitLivingEntitySound(LivingEntity bukkitEntity) {
		bukkitEntity.setSilent(true);
	}

	@Override
	public void sendBlockBreakAnimationPacket(Collection<org.bukkit.entity.Player> players, Block block, int state) {
		// Built from the block's integer coordinates; the block itself is not changed.
		BlockPosition pos = new BlockPosition(block.getX(), block.getY(), block.getZ());
        
        // The position's hash code serves as the animation id, so repeated calls for the same
        // block always use the same id, while different blocks usually get different ids.
        PacketPlayOutBlockBreakAnimation packet = new PacketPlayOutBlockBreakAnimation(pos.hashCode(), pos, state);
        // One packet instance is built and handed to every player in the collection; an empty
        // collection sends nothing.
        for(org.bukkit.entity.Player player : players)
        	((CraftPlayer)player).getHandle().c.b((Packet) packet);
	}
    
	@Override
    public void sendBlockUpdatePacket(Collection<org.bukkit.entity.Player> players, Location location, Material newMaterial, byte data, BlockFace face) {
		// Creates fresh block data for the material, so the facing rules below start from the
		// material's default state and not from the real block.
		CraftBlockData craftData = (CraftBlockData) Bukkit.createBlockData(newMaterial);
		// Directional blocks take the face as given, orientable ones take its axis, and rotatable
		// ones take the opposite face; any other block data keeps its default.
		if (craftData instanceof Directional)
			((Directional)craftData).setFacing(face);
		else if(craftData instanceof Orientable)
			((Orientable)craftData).setAxis(convertBlockFaceToAxis(face));
		else if(craftData instanceof Rotatable)
			((Rotatable)craftData).setRotation(face.getOppositeFace());
		// Converts the edited Bukkit data into the NMS state the block change packet needs.
		IBlockData state = craftData.getState();
	    
	    // Create packet
	    PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state);
	    
		for(org.bukkit.entity.Player player : players)
	        ((CraftPlayer)player).getHandle().c.b((Packet) packet);
		
		
    }
	
	/**
	 * Shows a textured player head at the location to the listed players only. The world block is
	 * left as it is, and the skull tile built here is never placed in the world.
	 */
	@Override
	public void sendTexturedBlockUpdatePacket(Collection<org.bukkit.entity.Player> players, Location location, String base64, BlockFace face) {
		BlockPosition pos = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
		
		// Hashes the base64 text into a name-based UUID, so the same texture string always yields
		// the same profile id.
		UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());

		// The profile name is the first ten characters of the UUID string, for example
		// "1b4e28ba-2".
		GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        // The texture value is stored under the "textures" property key.
        profile.getProperties().put("textures", new Property("textures", base64));
        IBlockData state = ((CraftBlockData)Bukkit.createBlockData(Material.PLAYER_HEAD)).getState();
		// A standalone skull tile at the target position is used only to carry the profile into
		// the packet sent below.
		TileEntitySkull skull = new TileEntitySkull(pos, state);
		skull.a(new ResolvableProfile(profile));
		
		// The head block is sent before the tile packet, using the same facing rules as
		// sendBlockUpdatePacket.
		sendBlockUpdatePacket(players, location, Material.PLAYER_HEAD, (byte)0, face);
		
		for(org.bukkit.entity.Player player : players)
            ((CraftPlayer)player).getHandle().c.b((Packet) skull.f());
		
	}
	
	/**
	 * Returns strings of ten characters or fewer unchanged, so "abc" stays "abc" and a
	 * 36-character UUID string becomes its first ten characters.
	 */
	private String clamp10(String input) {
		if(input.length() > 10) return input.substring(0,10);
		return input;
	}

	@Override
	public void sendTablistPacket(Collection<org.bukkit.entity.Player> players, String header, String footer) {
		Object playerListHeader = CraftChatMessage.fromStringOrNull(header, true);
		Object playerListFooter = CraftChatMessage.fromStringOrNull(footer, true);
		// A null header or footer from the conversion is replaced by IChatBaseComponent.i(), so
		// the packet never receives a null component.
		PacketPlayOutPlayerListHeaderFooter packet = new PacketPlayOutPlayerListHeaderFooter((IChatBaseComponent)(playerListHeader == null ? IChatBaseComponent.i() : playerListHeader), (IChatBaseComponent)(playerListFooter == null ? IChatBaseComponent.i() : playerListFooter));
		
		for(org.bukkit.entity.Player player : players)
			((CraftPlayer)player).getHandle().c.b((Packet) packet);
		
	}

	@Override
	public void sendTitlePacket(Collection<org.bukkit.entity.Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		// The timing values are passed straight into the animation packet without any range
		// checks.
		ClientboundSetTitlesAnimationPacket packetTimes = new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut); 
		// fromString returns an array of components, and only the first one is used for the title
		// and for the subtitle.
		ClientboundSetTitleTextPacket packetTitle = new ClientboundSetTitleTextPacket(CraftChatMessage.fromString(title)[0]); 
		ClientboundSetSubtitleTextPacket packetSubtitle = new ClientboundSetSubtitleTextPacket(CraftChatMessage.fromString(subtitle)[0]); 
		
		// Each player gets the timing packet first, then the title, then the subtitle.
		for(org.bukkit.entity.Player player : players) {
			((CraftPlayer)player).getHandle().c.b((Packet) packetTimes); 
			((CraftPlayer)player).getHandle().c.b((Packet) packetTitle);
			((CraftPlayer)player).getHandle().c.b((Packet) packetSubtitle);
		}
	}

	@Override
	public void sendActionBarPacket(Collection<org.bukkit.entity.Player> players, String message) {
		for(org.bukkit.entity.Player player : players)
			player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
	}

	/**
	 * Converts hex codes such as "&#ff8800" into the color they name, then passes the rest to
	 * translateAlternateColorCodes for the classic '&' codes.
	 */
	@Override
	public String translateColorCodes(String rawMessage) {
		StringBuilder translatedMessage = new StringBuilder(rawMessage.length());
		int length = rawMessage.length();
		for (int i = 0; i < length; i++)  {
			// Code 38 is the '&' character. The check i + 7 < length makes sure all six hex digits
			// exist: in "&#ff8800", where length is 8, i = 0 passes because 7 < 8.
			if (rawMessage.charAt(i) == 38 && i + 7 < length && rawMessage.charAt(i + 1) == '#') {
				// An ampersand-hash followed by anything other than six hex digits is not
				// converted, and each character is copied through one at a time.
				if (isHexColorCode(rawMessage, i + 2)) {
					// The substring covers the '#' and the six digits, for example "#ff8800",
					// which ChatColor.of turns into a hex color.
					translatedMessage.append(ChatColor.of(rawMessage.substring(i + 1, i + 8)));
					// Skips the six digits and the '#'; the loop's own increment then moves past
					// the last digit, so for "&#ff8800Hi" scanning resumes at index 8.
					i += 7;
					continue;
				} 
			}
			translatedMessage.append(rawMessage.charAt(i));
		}
		// Runs after the hex pass, so only the remaining classic codes such as "&a" are translated
		// here.
		return ChatColor.translateAlternateColorCodes('&', translatedMessage.toString());
	}

	/**
	 * The caller must ensure start + 5 is a valid index; translateColorCodes does this with its i
	 * + 7 < length check.
	 */
	private static boolean isHexColorCode(String str, int start) {
		for (int i = start; i < start + 6; i++) {
			if (!isHexChar(str.charAt(i)))
				return false; 
		} 
		return true;
	}

	private static boolean isHexChar(char c) {
		// Accepts both upper- and lower-case hex letters.
		return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'));
	}

	@Override
	public void changeChestState(Collection<org.bukkit.entity.Player> players, Location location, boolean open, boolean silent) {
		// Sent as the action parameter, where 1 means open and 0 means closed.
		byte dataByte = open ? (byte)1 : (byte)0;
		for(org.bukkit.entity.Player player : players) {
			// The sound is played for each player individually, so only the listed players hear
			// it.
			if(!silent) playCorrectChestSound(player, location, open);
			BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
			// Takes the NMS block from the real block's current type at the location, so the
			// packet matches whatever block is there now.
			net.minecraft.world.level.block.Block nmsBlock = ((CraftBlockData)Bukkit.createBlockData(location.getBlock().getType())).getState().b();
			// Action id 1 with the open/closed byte; like the other helpers, this changes what the
			// client shows and not the world.
			PacketPlayOutBlockAction blockActionPacket = new PacketPlayOutBlockAction(position, nmsBlock, 1, dataByte);
			((CraftPlayer)player).getHandle().c.b((Packet) blockActionPacket);
		}
	}

	/**
	 * Uses the same facing rules as sendBlockUpdatePacket but writes to the real block, and only
	 * when its data is directional, orientable or rotatable.
	 */
	@Override
	public void setBlockFace(Block block, BlockFace face) {
		BlockData blockData = block.getBlockData();
		if(blockData instanceof Directional) {
			((Directional)blockData).setFacing(face); block.setBlockData(blockData);
		} else if(blockData instanceof Orientable) {
			((Orientable)blockData).setAxis(convertBlockFaceToAxis(face)); block.setBlockData(blockData);
		} else if(blockData instanceof Rotatable) {
			((Rotatable)blockData).setRotation(face.getOppositeFace()); block.setBlockData(blockData);
		}
	}
	
	/**
	 * Turns the real block into a player head and writes the texture profile into its tile in the
	 * world.
	 */
	@Override
	public void setBlockTexture(Block block, String base64) {
		block.setType(Material.PLAYER_HEAD);
		// The tile is read back only after the block type is set, so the position holds a skull
		// tile at this point.
		TileEntitySkull skullTile = (TileEntitySkull) (Object)((CraftWorld)block.getWorld()).getHandle().c_(new BlockPosition(block.getX(), block.getY(), block.getZ()));
		
		// Hashes the base64 text itself, the same way sendTexturedBlockUpdatePacket does.
		UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());

		GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
        profile.getProperties().put("textures", new Property("textures", base64));
		skullTile.a(new ResolvableProfile(profile));		
		
		// A forced state update writes the changed block state back to the world.
		block.getState().update(true);
	}
	
	/**
	 * Expects the 41-slot layout: indexes 0–35 are storage, 36–39 are armor and 40 is the extra
	 * slot.
	 */
	@Override
	public void setInventoryContents(PlayerInventory inventory, ItemStack[] items) {
		// Any other array length fails through Validate.isTrue before the inventory is touched.
		Validate.isTrue(items.length == 41, "Expected 41 array size, founded " + items.length);
		ItemStack[] storageContents = new ItemStack[36];
		ItemStack[] armorContents = new ItemStack[4];
		ItemStack[] extraContents = new ItemStack[1];
		
		for(int i = 0; i < 36; i++) storageContents[i] = items[i];
		// Armor is read from offset 36, so items[38], for example, becomes armorContents[2].
		for(int i = 0; i < 4; i++) armorContents[i] = items[36+i];
		// The single extra slot, which on a player inventory is the off hand.
		extraContents[0] = items[40];
		
		inventory.setStorageContents(storageContents);
		inventory.setArmorContents(armorContents);
		inventory.setExtraContents(extraContents);
	}
	
	/**
	 * Reverses the rules of setBlockFace for directional and rotatable blocks.
	 */
	@Override
	public BlockFace getBlockFace(Block block) {
		BlockData blockData = block.getBlockData();
		if (blockData instanceof Directional)
			return ((Directional)blockData).getFacing();
		else if(blockData instanceof Rotatable)
			return ((Rotatable)blockData).getRotation().getOppositeFace();
		// Orientable blocks, and blocks with no facing at all, fall back to NORTH, because an axis
		// cannot name one face.
		return BlockFace.NORTH;
	}

	/**
	 * Starts from a new player head item and applies the url texture to it.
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

	@Override
	public ItemStack createTexturedSkullFromUrl(ItemStack skull, String url) {
		// A null or empty url returns the item unchanged.
		if (url == null || url.isEmpty()) {
	        return skull;
	    }
	    // A url u is wrapped as {textures:{SKIN:{url:"u"}}} and base64-encoded using the
	    // platform's default charset.
	    byte[] encodedData = java.util.Base64.getEncoder().encode(String.format("{textures:{SKIN:{url:\"%s\"}}}", url).getBytes());
	    return createTexturedSkullFromBase64(skull, new String(encodedData));
	}

	/**
	 * Writes a texture profile directly into the item's skull meta and returns the same item
	 * instance.
	 */
	@Override
	public ItemStack createTexturedSkullFromBase64(ItemStack skull, String base64) {
		// An invalid string is logged with a warning and the item is returned untouched.
		if (!com.norsavo.phoenixshop.lib.common.utils.objects.Base64.isValid(base64)) {
			Bukkit.getLogger().warning("Textured Skull requested with an invalid base64: " + base64);
		    return skull;
		}
		
		// Unlike the block methods, this one builds the UUID from the decoded bytes and not from
		// the base64 text, so the same texture gets a different id here.
		UUID uuid = UUID.nameUUIDFromBytes(java.util.Base64.getDecoder().decode(base64));

	    SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
		GameProfile profile = new GameProfile(uuid, clamp10(uuid.toString()));
		profile.getProperties().put("textures", new Property("textures", base64));
		Field profileField = null;
		try {
			// getDeclaredField searches only the meta's runtime class, not its superclasses.
			profileField = skullMeta.getClass().getDeclaredField("profile");
		} catch (NoSuchFieldException | SecurityException ex) {
			ex.printStackTrace();
		}
		profileField.setAccessible(true);
		try {
			// The private "profile" field is set to a ResolvableProfile wrapping the new profile.
			profileField.set(skullMeta, new ResolvableProfile(profile));
		} catch (IllegalArgumentException | IllegalAccessException ex) {
			ex.printStackTrace();
		}
		// Writing the meta back is required, because getItemMeta hands out a copy and changes to
		// it would otherwise be lost.
		skull.setItemMeta(skullMeta);
		return skull;
	}
	
	/**
	 * Reads the block's NMS sound set and copies its five sounds, converted with
	 * CraftSound.minecraftToBukkit, along with its volume and pitch into a new BlockSoundsImpl.
	 */
	@Override
	public BlockSounds getBlockSounds(Block block) {
		BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
		IBlockData blockData = ((CraftBlock)block).getHandle().a_(position);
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
	 * Chests, ender chests and the seventeen shulker box types play their open or close sound at
	 * volume 1 and pitch 1, heard only by the given player.
	 */
	private static void playCorrectChestSound(org.bukkit.entity.Player player, Location location, boolean open) {
		Block block = location.getBlock();
		// The sound follows the block currently at the location.
		switch(block.getType()) {
			case CHEST: {
				if(open) 
					player.playSound(location, Sound.BLOCK_CHEST_OPEN, 1, 1);
				else
					player.playSound(location, Sound.BLOCK_CHEST_CLOSE, 1, 1);
				break;
			}
			case ENDER_CHEST: {
				if(open) 
					player.playSound(location, Sound.BLOCK_ENDER_CHEST_OPEN, 1, 1);
				else
					player.playSound(location, Sound.BLOCK_ENDER_CHEST_CLOSE, 1, 1);
				break;
			}
			case WHITE_SHULKER_BOX: case ORANGE_SHULKER_BOX: case MAGENTA_SHULKER_BOX: case LIGHT_BLUE_SHULKER_BOX:
			case YELLOW_SHULKER_BOX: case LIME_SHULKER_BOX: case PINK_SHULKER_BOX: case GRAY_SHULKER_BOX:
			case LIGHT_GRAY_SHULKER_BOX: case CYAN_SHULKER_BOX: case PURPLE_SHULKER_BOX: case BLUE_SHULKER_BOX:
			case BROWN_SHULKER_BOX: case GREEN_SHULKER_BOX: case RED_SHULKER_BOX: case BLACK_SHULKER_BOX: case SHULKER_BOX: {
				if(open) 
					player.playSound(location, Sound.BLOCK_SHULKER_BOX_OPEN, 1, 1);
				else
					player.playSound(location, Sound.BLOCK_SHULKER_BOX_CLOSE, 1, 1);
				break;
			}
			// Any other block type plays no sound, and the block action packet is still sent.
			default: break;
		}
	}
    
    /**
     * NORTH and SOUTH map to Z, EAST and WEST to X, and UP and DOWN to Y.
     */
    private static Axis convertBlockFaceToAxis(BlockFace face) {
        switch(face) {
        	case NORTH: case SOUTH: return Axis.Z;
        	case EAST: case WEST: return Axis.X;
        	case UP: case DOWN: return Axis.Y;
            // Diagonal and other faces fall back to X; NORTH_EAST, for example, gives Axis.X.
            default: return Axis.X;
        }
    }
}
