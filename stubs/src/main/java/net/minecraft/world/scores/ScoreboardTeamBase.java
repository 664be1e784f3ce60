// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.scores.ScoreboardTeamBase), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's team base (Spigot name ScoreboardTeamBase; Mojang
 * Team) with its two options. Their constants have mapped names ({@code a} is ALWAYS), and the
 * lookup by name takes the server's own names.
 */
public abstract class ScoreboardTeamBase {

    /** Who sees the name tags (Mojang Team.Visibility). */
    public static final class EnumNameTagVisibility {
        private static final Map<String, EnumNameTagVisibility> BY_NAME = new LinkedHashMap<>();
        /** ALWAYS. */
        public static final EnumNameTagVisibility a = new EnumNameTagVisibility("ALWAYS");

        static {
            for (String name : new String[]{"NEVER", "HIDE_FOR_OTHER_TEAMS", "HIDE_FOR_OWN_TEAM"})
                new EnumNameTagVisibility(name);
        }

        private final String name;

        private EnumNameTagVisibility(String name) {
            this.name = name;
            BY_NAME.put(name, this);
        }

        /**
         * The option of that name; an unknown name throws IllegalArgumentException, as an enum
         * lookup does.
         */
        public static EnumNameTagVisibility valueOf(String name) {
            return lookup(BY_NAME, name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Whom the members push (Mojang Team.CollisionRule). */
    public static final class EnumTeamPush {
        private static final Map<String, EnumTeamPush> BY_NAME = new LinkedHashMap<>();
        /** ALWAYS. */
        public static final EnumTeamPush a = new EnumTeamPush("ALWAYS");

        static {
            for (String name : new String[]{"NEVER", "PUSH_OTHER_TEAMS", "PUSH_OWN_TEAM"})
                new EnumTeamPush(name);
        }

        private final String name;

        private EnumTeamPush(String name) {
            this.name = name;
            BY_NAME.put(name, this);
        }

        public static EnumTeamPush valueOf(String name) {
            return lookup(BY_NAME, name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static <T> T lookup(Map<String, T> byName, String name) {
        T value = byName.get(name);
        if (value == null)
            throw new IllegalArgumentException("No constant " + name);
        return value;
    }
}
