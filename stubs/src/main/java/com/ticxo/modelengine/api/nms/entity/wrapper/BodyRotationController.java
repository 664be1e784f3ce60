// Stand-in for ModelEngine's BodyRotationController (com.ticxo.modelengine.api.nms.entity.wrapper).
package com.ticxo.modelengine.api.nms.entity.wrapper;

import lombok.Getter;
import lombok.Setter;

/** The yaw the body of a model faces. */
@Getter
@Setter
public class BodyRotationController {
    private float yBodyRot;
}
