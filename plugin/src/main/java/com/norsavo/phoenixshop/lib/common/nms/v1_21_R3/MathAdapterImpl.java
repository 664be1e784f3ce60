/*
 * Routes the adapter's sin and cos calls to two MathHelper methods, narrowing the radian argument
 * from double to float first, so results have only float precision.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3;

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
