/*
 * Plays an ArmorStandAnimation for a fixed list of viewers, creating one fake armor stand per
 * animation entity at a base location. start applies the first frame at once, schedules tick every
 * server tick at that location and hands the stands to the watcher service without audience
 * auto-update; stop undoes both. Each tick looks up the timeline frame for the current tick,
 * applies rotation frames to poses or body yaw and position frames relative to the location's yaw,
 * and passes effect scripts to the script consumer. It then sends the teleport and metadata
 * packets itself, and the animation type decides what happens past the duration.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeArmorStandEntity;
import com.norsavo.phoenixshop.lib.common.services.Services;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.utility.RotationUtil;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

@Getter
public class AnimationSession {

    private final ServerPlugin plugin;
    private final Location location;

    private final ArmorStandAnimation animation;
    private final Map<String, FakeArmorStandEntity> entities = new HashMap<>();
    /**
     * Becomes the audience of every stand this session creates.
     */
    private final List<Player> viewers;

    /**
     * Current timeline key; set to 0 by start and by a LOOP wrap.
     */
    private int tick;
    private boolean started;
    private Task currentTask;

    /**
     * The default consumer does nothing, so effect scripts are dropped until one is set.
     */
    @Setter
    private ScriptConsumer scriptConsumer = (s) -> {
    };

    public AnimationSession(ServerPlugin plugin, Location location, ArmorStandAnimation animation, List<Player> viewers) {
        this.plugin = plugin;
        this.location = location;
        this.animation = animation;
        this.viewers = viewers;

        // One stand per entity name, all spawned at the base location; position frames move them
        // apart later.
        for (String entityName : animation.getEntities().keySet()) {
            this.entities.put(entityName, createEntity());
        }
    }

    private FakeArmorStandEntity createEntity() {
        FakeArmorStandEntity entity = Utilities.getNMSFactory().createFakeArmorStand(this.plugin, this.location);
        entity.setBasePlate(false);
        entity.setGravity(false);
        entity.setInvisible(false);
        entity.setArms(true);
        entity.setAudience(this.viewers);
        // All six poses start at zero, so a part with no rotation frames stays straight.
        EulerAngle zero = new EulerAngle(0, 0, 0);
        entity.setHeadPose(zero);
        entity.setBodyPose(zero);
        entity.setLeftArmPose(zero);
        entity.setRightArmPose(zero);
        entity.setLeftLegPose(zero);
        entity.setRightLegPose(zero);
        return entity;
    }

    public void start() {
        // A second start while running does nothing.
        if (this.started)
            return;
        this.started = true;
        this.tick = 0;

        // Frame 0 is applied before the stands are registered, so they already hold its poses and
        // positions when the watcher service sends their first bundle.
        this.tick();
        // Runs every tick; the task is kept so stop can cancel it.
        currentTask = this.plugin.getScheduler().scheduleSync(this.location, this::tick, 0L, 1L);

        for (FakeArmorStandEntity entity : this.entities.values()) {
            Services.getWatcherService().startWatching(entity, false);
        }
    }

    public void stop() {
        if (!this.started) {
            return;
        }
        this.started = false;
        // Stopping the watch sends destroy packets, which removes the stands from the viewers'
        // clients.
        for (FakeArmorStandEntity entity : this.entities.values()) {
            Services.getWatcherService().stopWatching(entity);
        }

        if (currentTask != null) {
            currentTask.cancel();
        }

    }

    private void tick() {
        // With durationTicks 40, ticks 0 to 40 play; at 41 LOOP resets to 0 and plays frame 0 in
        // the same call, HOLD returns before the increment so the last pose stays, and ONCE stops
        // the session.
        if (this.tick > animation.getDurationTicks()) {
            switch (animation.getType()) {
                case LOOP:
                    tick = 0;
                    break;
                case HOLD:
                    return;
                case ONCE:
                    this.stop();
                    return;
            }
        }

        // The timeline is sparse, so ticks with no frame only flush pending packets.
        TimelineFrame frame = animation.getTimeline().get(tick);
        if (frame != null) {
            for (String boneName : frame.getRotationFrames().keySet()) {
                // Bones not in the lookup map are logged and skipped instead of failing the tick.
                AnimationEntity animationEntity = this.animation.getBoneToEntityLookupMap().get(boneName);
                if (animationEntity == null) {
                    this.plugin.getLogger().info("Unknown bone " + boneName + " for a crate animation");
                    continue;
                }

                AnimationBone bone = animationEntity.getBones().get(boneName);
                if (bone == null) continue;
                BoneFlag boneFlag = bone.getFlag();
                EulerAngle eulerAngle = frame.getRotationFrames().get(boneName);
                FakeArmorStandEntity entity = this.entities.get(animationEntity.getName());

                // An ENTITY bone turns the whole stand by adding the angle's Y part to the base
                // yaw, for example yaw 90 plus 10 gives 100; the other flags set one limb pose.
                switch (boneFlag) {
                    case ENTITY:
                        entity.setBodyYaw((float) (this.location.getYaw() + eulerAngle.getY()));
                        break;
                    case HEAD:
                        entity.setHeadPose(eulerAngle);
                        break;
                    case BODY:
                        entity.setBodyPose(eulerAngle);
                        break;
                    case LEFT_ARM:
                        entity.setLeftArmPose(eulerAngle);
                        break;
                    case RIGHT_ARM:
                        entity.setRightArmPose(eulerAngle);
                        break;
                    case LEFT_LEG:
                        entity.setLeftLegPose(eulerAngle);
                        break;
                    case RIGHT_LEG:
                        entity.setRightLegPose(eulerAngle);
                        break;
                }
            }

            for (String boneName : frame.getPositionFrames().keySet()) {
                AnimationEntity animationEntity = this.animation.getBoneToEntityLookupMap().get(boneName);
                if (animationEntity == null) {
                    this.plugin.getLogger().info("Unknown bone " + boneName + " for a crate animation");
                    continue;
                }

                AnimationBone bone = animationEntity.getBones().get(boneName);
                // Only ENTITY bones move a stand; position frames on limb bones are ignored.
                if (bone == null || bone.getFlag() != BoneFlag.ENTITY)
                    continue;

                // Cloned so the rotation below does not alter the vector stored in the frame.
                Vector position = frame.getPositionFrames().get(boneName).clone();

                // The offset is turned by the base yaw minus 180 and its Z is negated when added,
                // so offsets turn with the base location's yaw.
                RotationUtil.applyYawRot(position, -180 + this.location.getYaw());
                Location newLocation = this.location.clone().add(position.getX(), position.getY(), -position.getZ());

                FakeArmorStandEntity entity = this.entities.get(animationEntity.getName());

                entity.setPosition(newLocation.getX(), newLocation.getY(), newLocation.getZ());
            }

            for (String script : frame.getEffectFrames()) {
                // One entry may hold several instructions split on ';', passed in order; "a;b"
                // gives "a" then "b".
                String[] instructions = script.split(";");
                for (String instruction : instructions) {
                    scriptConsumer.consume(instruction);
                }
            }
        }

        // Packets are sent after all frame data is applied, so each stand sends at most one
        // teleport and one metadata packet per tick.
        for (FakeArmorStandEntity entity : this.entities.values()) {
            if (entity.hasPositionChanged()) {
                entity.prepareTeleportPacket().sendPacket(entity.getAudience());
                entity.setPositionChanged(false);
            }
            if (entity.hasMetadataChanged()) {
                entity.prepareMetadataPacket().sendPacket(entity.getAudience());
                entity.setMetadataChanged(false);
            }
        }

        tick++;
    }

    public FakeArmorStandEntity getEntity(String name) {
        // Keyed by animation entity name; an unknown name gives null.
        return entities.get(name);
    }

    @Deprecated
    public FakeArmorStandEntity getEntity() {
        // Returns whichever stand the HashMap yields first and throws NoSuchElementException when
        // there are none.
        return entities.values().iterator().next();
    }

    public interface ScriptConsumer {
        /**
         * Receives one instruction at a time, already split on ';'.
         */
        void consume(String effect);
    }

}
