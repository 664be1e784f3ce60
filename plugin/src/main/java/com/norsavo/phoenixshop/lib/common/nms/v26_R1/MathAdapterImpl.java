/*
 * Implements the math adapter by narrowing the radians to float and handing them to Minecraft's
 * Mth sine and cosine, so results have only float precision.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1;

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
