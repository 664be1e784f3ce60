/*
 * Immutable pair of a bone name and the BoneFlag that picks which armor stand part it drives.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

import lombok.Getter;

@Getter
public class AnimationBone {

    private final String name;
    private final BoneFlag flag;

    public AnimationBone(String name, BoneFlag flag) {
        this.name = name;
        this.flag = flag;
    }

}
