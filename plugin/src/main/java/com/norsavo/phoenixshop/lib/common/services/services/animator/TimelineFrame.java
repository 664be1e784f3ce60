/*
 * Holds one point on an animation timeline: a position vector and a rotation angle per bone name,
 * plus an ordered list of effect instruction names.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class TimelineFrame {
    @Getter
    private final Map<String, Vector> positionFrames = new HashMap<>(); // bone_name -> vector
    @Getter
    private final Map<String, EulerAngle> rotationFrames = new HashMap<>(); // Bone name -> rotation vector
    @Getter
    private final List<String> effectFrames = new ArrayList<>(); // effect instructions

    // Methods to add frames
    public void addPositionFrame(String boneName, Vector vector) {
        // A second position for the same bone replaces the first, so the last one added wins.
        positionFrames.put(boneName, vector);
    }

    public void addRotationFrame(String boneName, EulerAngle rotationVector) {
        // As with positions, a repeated bone name overwrites its earlier rotation.
        rotationFrames.put(boneName, rotationVector);
    }

    public void addScriptFrame(String scriptName) {
        // Unlike the bone maps, this list keeps duplicates and insertion order.
        effectFrames.add(scriptName);
    }
}
