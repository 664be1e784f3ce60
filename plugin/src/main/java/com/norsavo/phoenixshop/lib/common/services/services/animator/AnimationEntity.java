/*
 * Named group of bones keyed by bone name; an AnimationSession gives each such entity one armor
 * stand.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class AnimationEntity {

    private String name;
    private Map<String, AnimationBone> bones = new HashMap<>();

    public AnimationEntity(String name) {
        this.name = name;
    }
}
