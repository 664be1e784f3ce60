/*
 * Implements the adapter's sine and cosine by narrowing the radian argument to float and returning
 * what MathHelper's a and b give for it as a double.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

/**
 * <p>
 * Implementation for the {@link MathAdapter} interface.
 * </p>
 */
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
