/*
 * Passes sine and cosine to Minecraft's MathHelper, narrowing the double argument to float first
 * and widening the float result again.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

public class MathAdapterImpl implements MathAdapter {

    @Override
    public double sin(double radians) {
        // The cast to float drops double precision before the call, so results are only
        // float-accurate.
        return MathHelper.a((float) radians);
    }

    @Override
    public double cos(double radians) {
        return MathHelper.b((float) radians);
    }
}
