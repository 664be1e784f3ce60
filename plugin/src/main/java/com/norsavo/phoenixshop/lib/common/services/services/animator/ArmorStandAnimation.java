/*
 * Holds one animation definition: entities with their bones, a reverse bone-to-entity map and a
 * sparse timeline keyed by tick. The add methods build these maps step by step, creating entities
 * and frames on first use, and AnimationSession reads them during playback.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

@Getter
@Setter
@NoArgsConstructor
public class ArmorStandAnimation {

    private String name;
    private AnimationType type;
    private int durationTicks;
    private Map<String, AnimationEntity> entities = new HashMap<>();
    /**
     * Bone names must be unique across entities: adding the same name under another entity points
     * this map to the later entity while the earlier entity keeps its copy.
     */
    private Map<String, AnimationEntity> boneToEntityLookupMap = new HashMap<>();
    /**
     * Keys are tick numbers, and a tick with no key has no frame.
     */
    private Map<Integer, TimelineFrame> timeline = new HashMap<>();

    public ArmorStandAnimation(String name, AnimationType type, int durationTicks) {
        this.name = name;
        this.type = type;
        this.durationTicks = durationTicks;
    }

    /**
     * Creates the entity on first use; a bone with an existing name replaces the earlier one.
     */
    public void addBone(String entityName, AnimationBone bone) {
        AnimationEntity entity = this.entities.get(entityName);

        if (entity == null) {
            entity = new AnimationEntity(entityName);
            this.entities.put(entityName, entity);
        }

        entity.getBones().put(bone.getName(), bone);
        this.boneToEntityLookupMap.put(bone.getName(), entity);
    }

    public void addEntity(AnimationEntity entity) {
        this.entities.put(entity.getName(), entity);
        // Also adds an ENTITY bone named after the entity, so frames for that name move and turn
        // the whole stand; an entity with the same name is replaced.
        this.addBone(entity.getName(), new AnimationBone(entity.getName(), BoneFlag.ENTITY));
    }

    public void addEffectFrame(int frame, String script) {
        // Several frames added for the same tick share one TimelineFrame.
        TimelineFrame frameData = this.timeline.computeIfAbsent(frame, k -> new TimelineFrame());
        frameData.addScriptFrame(script);
    }

    public void addPositionFrame(int frame, String bone, double x, double y, double z) {
        TimelineFrame frameData = this.timeline.computeIfAbsent(frame, k -> new TimelineFrame());
        frameData.addPositionFrame(bone, new Vector(x, y, z));
    }

    public void addRotationFrame(int frame, String bone, double x, double y, double z) {
        TimelineFrame frameData = this.timeline.computeIfAbsent(frame, k -> new TimelineFrame());
        frameData.addRotationFrame(bone, new EulerAngle(x, y, z));
    }

}
