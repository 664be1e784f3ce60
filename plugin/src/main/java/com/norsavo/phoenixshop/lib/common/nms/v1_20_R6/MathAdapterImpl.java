/*
 * Answers sin and cos by casting the radian argument to float and passing it to MathHelper's a and
 * b respectively, so the input loses double precision before the call.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

public class MathAdapterImpl implements MathAdapter {
    @Override
    public double sin(double radians) {
        return MathHelper.a((float) radians);
    }

    @Override
    public double cos(double radians) {
        return MathHelper.b((float) radians);
    }
}
