// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.RegionQuery): flag values and build rights at a position.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.List;

/**
 * The region of highest priority that sets a flag decides its value; where none does, the flag's
 * default applies.
 */
public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    public <V> V queryValue(Location location, LocalPlayer player, Flag<V> flag) {
        for (ProtectedRegion region : regionsAt(location)) {
            V value = region.getFlag(flag);
            if (value != null) {
                return value;
            }
        }
        return flag.getDefault();
    }

    /** True when some flag allows and none denies. */
    public boolean testState(Location location, LocalPlayer player, StateFlag... flags) {
        boolean allowed = false;
        for (StateFlag flag : flags) {
            StateFlag.State state = queryValue(location, player, flag);
            if (state == StateFlag.State.DENY) {
                return false;
            }
            allowed |= state == StateFlag.State.ALLOW;
        }
        return allowed;
    }

    /**
     * Anyone may build outside regions; inside, only who is a member of every region there
     * (the world-wide region does not count), and never where one of the flags denies.
     */
    public boolean testBuild(Location location, LocalPlayer player, StateFlag... flags) {
        for (StateFlag flag : flags) {
            if (queryValue(location, player, flag) == StateFlag.State.DENY) {
                return false;
            }
        }
        for (ProtectedRegion region : regionsAt(location)) {
            if (!(region instanceof GlobalProtectedRegion) && (player == null || !region.isMember(player))) {
                return false;
            }
        }
        return true;
    }

    private List<ProtectedRegion> regionsAt(Location location) {
        return container.get(location.getExtent()).getApplicableRegions(location.toVector());
    }
}
