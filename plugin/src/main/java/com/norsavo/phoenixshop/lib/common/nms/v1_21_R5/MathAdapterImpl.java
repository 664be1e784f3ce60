/*
 * Implements the adapter's sine and cosine by handing the angle to Minecraft's MathHelper after
 * narrowing it from double to float.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

public class MathAdapterImpl implements MathAdapter {

    @Override
    public double sin(double radians) {
        // The cast to float drops precision beyond float range before the call.
        return MathHelper.a((float) radians);
    }

    @Override
    public double cos(double radians) {
        return MathHelper.b((float) radians);
    }

}
