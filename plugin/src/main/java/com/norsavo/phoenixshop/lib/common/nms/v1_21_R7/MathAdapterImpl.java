/*
 * Serves the sin and cos calls by narrowing each double argument to float and passing it to a
 * MathHelper method, returning that result.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

public class MathAdapterImpl implements MathAdapter {

    @Override
    public double sin(double value) {
        return MathHelper.a((float) value);
    }

    @Override
    public double cos(double value) {
        return MathHelper.b((float) value);
    }

}
