// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.scores.ScoreboardTeam), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.EnumChatFormat;
import net.minecraft.network.chat.IChatBaseComponent;

/**
 * The server's team (Spigot name ScoreboardTeam; Mojang
 * PlayerTeam), with its mapped setters: display name, prefix and suffix ({@code a, b, c} with a
 * component), colour, name tag visibility, collision, friendly fire and seeing invisible team
 * members ({@code a, b} with a boolean); {@code h()} is its live set of members.
 */
public class ScoreboardTeam extends ScoreboardTeamBase {
    private final Scoreboard scoreboard;
    private final String name;
    private final Collection<String> players = new LinkedHashSet<>();
    private IChatBaseComponent displayName;
    private IChatBaseComponent prefix = IChatBaseComponent.i();
    private IChatBaseComponent suffix = IChatBaseComponent.i();
    private EnumChatFormat color = EnumChatFormat.v;
    private EnumNameTagVisibility nameTagVisibility = EnumNameTagVisibility.a;
    private EnumTeamPush collisionRule = EnumTeamPush.a;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    public ScoreboardTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = new IChatBaseComponent(name);
    }

    public String getName() {
        return name;
    }

    public Collection<String> h() {
        return players;
    }

    public void a(IChatBaseComponent displayName) {
        this.displayName = displayName;
    }

    public void b(IChatBaseComponent prefix) {
        this.prefix = prefix;
    }

    public void c(IChatBaseComponent suffix) {
        this.suffix = suffix;
    }

    public void a(EnumChatFormat color) {
        this.color = color;
    }

    public void a(EnumNameTagVisibility nameTagVisibility) {
        this.nameTagVisibility = nameTagVisibility;
    }

    public void a(EnumTeamPush collisionRule) {
        this.collisionRule = collisionRule;
    }

    public void a(boolean allowFriendlyFire) {
        this.allowFriendlyFire = allowFriendlyFire;
    }

    public void b(boolean seeFriendlyInvisibles) {
        this.seeFriendlyInvisibles = seeFriendlyInvisibles;
    }

    /**
     * The options as a team packet carries them.
     */
    public String options() {
        return "displayName=" + displayName + ", prefix=" + prefix + ", suffix=" + suffix + ", color=" + color
                + ", nameTagVisibility=" + nameTagVisibility + ", collisionRule=" + collisionRule
                + ", friendlyFire=" + allowFriendlyFire + ", seeFriendlyInvisibles=" + seeFriendlyInvisibles;
    }
}
