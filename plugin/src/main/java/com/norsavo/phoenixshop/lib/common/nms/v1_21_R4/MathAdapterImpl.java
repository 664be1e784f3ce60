/*
 * Delegates sine and cosine to the server's MathHelper, narrowing the radians to float first, so
 * results carry only float precision.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4;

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
