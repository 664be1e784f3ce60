package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding.CustomPathfinder;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding.Pathfinder;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding.WrappedPathfinder;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.bukkit.entity.LivingEntity;

public interface FakeLivingEntity extends FakeEntity {

    /**
     * Head yaw is separate from the body yaw set through FakeEntity.
     */
    FakeLivingEntity setHeadYaw(float yaw);

    default Attribute getAttribute(AttributeType type) {
        throw new NotImplementedException("Not implemented on this version");
    }
    /**
     * When attributes are modified is necessary to send to the client the changes
     */
    default FakePacket prepareAttributesPacket() {
        // By default this returns a packet that does nothing, so bundling attributes is harmless
        // where they are not supported.
        return p -> {};
    }

    /**
     * For each version the way to disable ai changes, but this allows us to do that in a single line
     * without concerns about the version
     * @param active
     */
    default FakeLivingEntity setAI(boolean active) {
        // AI and pathfinding defaults throw, so only versions that override them support the
        // feature.
        throw new NotImplementedException("Not implemented on this version");
    }

    /**
     * Narrows the return type, so callers get a LivingEntity without casting.
     */
    @Override
    LivingEntity getBukkitEntity();
    /**
     * Add a pathfinder goal to the Fakeentity, allowing it to move using the "MinecraftAI" system and logic.
     * @param pathfinder : pathfinder goal to add
     * @param priority : priority of the goal
     * @param target : whether the goal belongs to the target goals instead of the regular goals
     */
    default void addPathfinder(Pathfinder pathfinder, int priority, boolean target) {
        throw new NotImplementedException("Not implemented on this version");
    }

    /**
     * Remove a pathfinder goal from the Fakeentity.
     * @param pathfinder : pathfinder goal to remove
     * @param target : whether the goal is removed from the target goals instead of the regular goals
     *
     * @see #addPathfinder(Pathfinder, int, boolean)
     * @see #removePathfinder(Pathfinder, boolean)
     */
    default void removePathfinder(Pathfinder pathfinder, boolean target) {
        throw new NotImplementedException("Not implemented on this version");
    }

    /**
     * Clear all pathfinder goals from the Fakeentity.
     *
     * @see #addPathfinder(Pathfinder, int, boolean)
     * @see #removePathfinder(Pathfinder, boolean)
     */
    default void clearPathfinders(boolean target) {
        throw new NotImplementedException("Not implemented on this version");
    }

    /**
     * Target selects the target goal set rather than the regular goals, as in the other pathfinder
     * methods.
     */
    default void addCustomPathfinder(CustomPathfinder customPathfinder, int priority, boolean target) {
        throw new NotImplementedException("Not implemented on this version");
    }

    default Set<WrappedPathfinder> getGoals(boolean target) {
        throw new NotImplementedException("Not implemented on this version");
    }

    default Collection<WrappedPathfinder> getRunningGoals(boolean target) {
        throw new NotImplementedException("Not implemented on this version");
    }

    default void setFlag(Pathfinder.PathfinderFlag pathfinderFlag, boolean target, boolean value) {
        throw new NotImplementedException("Not implemented on this version");
    }
}
