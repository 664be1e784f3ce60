/*
 * Supplies sine and cosine through Minecraft's Mth helpers. The double input is narrowed to float,
 * so results carry only float precision.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.Mth;

public class MathAdapterImpl implements MathAdapter {

    @Override
    public double sin(double radians) {
        return Mth.sin((float) radians);
    }

    @Override
    public double cos(double radians) {
        return Mth.cos((float) radians);
    }
}
