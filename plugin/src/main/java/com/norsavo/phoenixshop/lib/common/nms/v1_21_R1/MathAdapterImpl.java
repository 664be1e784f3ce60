/*
 * Supplies sine and cosine by narrowing the argument to float and delegating to the server's math
 * helper, so results carry only float precision.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

public class MathAdapterImpl implements MathAdapter {
    @Override
    public double sin(double number) {
        return MathHelper.a((float) number);
    }

    @Override
    public double cos(double number) {
        return MathHelper.b((float) number);
    }
}
