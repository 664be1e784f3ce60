/*
 * Implements sin and cos by narrowing the radians to float and returning the results of the server
 * MathHelper methods a and b.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11;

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
