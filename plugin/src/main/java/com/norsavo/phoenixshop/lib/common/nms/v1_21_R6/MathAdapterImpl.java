/*
 * Implements the adapter's sin and cos by delegating to MathHelper.a and MathHelper.b, narrowing
 * the radian argument to float first, so results have float precision.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6;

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
