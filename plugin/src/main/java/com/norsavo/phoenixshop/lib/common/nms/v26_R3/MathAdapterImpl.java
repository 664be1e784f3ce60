/*
 * Wraps Minecraft's Mth sine and cosine: the angle in radians is narrowed to float, so results
 * carry float precision before widening back to double.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3;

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
