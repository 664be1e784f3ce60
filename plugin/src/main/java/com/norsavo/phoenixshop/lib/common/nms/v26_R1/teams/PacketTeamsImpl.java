package com.norsavo.phoenixshop.lib.common.nms.v26_R1.teams;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeam;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamCollision;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamVisibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.util.CraftChatMessage;
import org.bukkit.entity.Player;

/**
 * Sends scoreboard team packets straight to clients without touching the server scoreboard; each
 * handle is a throwaway team on a new Scoreboard.
 */
public final class PacketTeamsImpl implements PacketTeams {

	public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

	private PacketTeamsImpl() {}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public void create(Collection<? extends Player> viewers, PacketTeam team) {
		if (viewers.isEmpty()) return;
		PlayerTeam handle = build(team);
		// Entries go only into the create packet; update sends team settings alone, so membership
		// changes use addEntries or removeEntries.
		handle.getPlayers().addAll(team.getEntries());
		send(viewers, ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(handle, true));
	}

	@Override
	public void update(Collection<? extends Player> viewers, PacketTeam team) {
		if (viewers.isEmpty()) return;
		send(viewers, ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(build(team), false));
	}

	@Override
	public void remove(Collection<? extends Player> viewers, String name) {
		if (viewers.isEmpty()) return;
		// A remove packet needs only the team name, so a bare team is built for it.
		send(viewers, ClientboundSetPlayerTeamPacket.createRemovePacket(new PlayerTeam(new Scoreboard(), name)));
	}

	@Override
	public void addEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
		entries(viewers, name, entries, ClientboundSetPlayerTeamPacket.Action.ADD);
	}

	@Override
	public void removeEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
		entries(viewers, name, entries, ClientboundSetPlayerTeamPacket.Action.REMOVE);
	}

	/**
	 * Send entry packets to viewers.
	 * @param viewers Viewers
	 * @param name Team name
	 * @param entries Entries
	 * @param action Action
	 */
	
	private static void entries(Collection<? extends Player> viewers, String name, Collection<String> entries, ClientboundSetPlayerTeamPacket.Action action) {
		// Null or empty entries send nothing; one packet per entry is built once and reused for
		// every viewer.
		if (viewers.isEmpty() || entries == null || entries.isEmpty()) return;
		PlayerTeam handle = new PlayerTeam(new Scoreboard(), name);
		List<Packet<?>> packets = new ArrayList<>(entries.size());
		for (String entry : entries) packets.add(ClientboundSetPlayerTeamPacket.createPlayerPacket(handle, entry, action));
		for (Player viewer : viewers) {
			for (Packet<?> packet : packets) send(viewer, packet);
		}
	}

	/**
	 * Build a team to send to client.
	 * @param team Team
	 * @return PlayerTeam
	 */
	
	private static PlayerTeam build(PacketTeam team) {
		PlayerTeam handle = new PlayerTeam(new Scoreboard(), team.getName());
		if (team.getDisplayName() != null) handle.setDisplayName(component(team.getDisplayName()));
		handle.setPlayerPrefix(component(team.getPrefix()));
		handle.setPlayerSuffix(component(team.getSuffix()));
		color(handle, team.getColor());
		handle.setNameTagVisibility(visibility(team.getNameTagVisibility()));
		handle.setCollisionRule(collision(team.getCollisionRule()));
		handle.setAllowFriendlyFire(team.isFriendlyFire());
		handle.setSeeFriendlyInvisibles(team.isSeeFriendlyInvisibles());
		return handle;
	}

	/**
	 * Set the color on the Team.
	 * @param handle PlayerTeam
	 * @param color ChatColor
	 */
	
	private static void color(PlayerTeam handle, ChatColor color) {
		// Formatting codes such as bold are not colours and fall back to RESET, like null; the
		// name lookup assumes both enums share constant names.
		handle.setColor(color != null && color.isColor() ? ChatFormatting.valueOf(color.name()) : ChatFormatting.RESET);
	}

	/**
	 * Create an empty component if the text is null or empty, otherwise convert the text to a component.
	 * @param text String to Component
	 * @return Component
	 */
	
	private static Component component(String text) {
		if (text == null || text.isEmpty()) return Component.empty();
		// Text that does not convert gives an empty component rather than null.
		Component component = CraftChatMessage.fromStringOrNull(text);
		return component == null ? Component.empty() : component;
	}

	/**
	 * Create a visibility or always by null.
	 * @param visibility Visibility
	 * @return Team.Visibility
	 */
	
	private static Team.Visibility visibility(TeamVisibility visibility) {
		// Null means ALWAYS; a non-null value must have a matching name in Team.Visibility or
		// valueOf throws.
		return visibility == null ? Team.Visibility.ALWAYS : Team.Visibility.valueOf(visibility.name());
	}

	/**
	 * Create a collision rule or always by null.
	 * @param collision Collision
	 * @return Team.CollisionRule
	 */
	
	private static Team.CollisionRule collision(TeamCollision collision) {
		return collision == null ? Team.CollisionRule.ALWAYS : Team.CollisionRule.valueOf(collision.name());
	}

	/**
	 * Send packet to viewers.
	 * @param viewers Viewers
	 * @param packet Packet
	 */
	
	private static void send(Collection<? extends Player> viewers, Packet<?> packet) {
		for (Player viewer : viewers) send(viewer, packet);
	}

	/**
	 * Send packet to viewer.
	 * @param viewer Viewer
	 * @param packet Packet
	 */
	
	private static void send(Player viewer, Packet<?> packet) {
		// Viewers that are offline, not CraftPlayer, or lack a connection are skipped silently.
		if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) return;
		ServerPlayer handle = ((CraftPlayer) viewer).getHandle();
		if (handle.connection != null) handle.connection.send(packet);
	}
}
