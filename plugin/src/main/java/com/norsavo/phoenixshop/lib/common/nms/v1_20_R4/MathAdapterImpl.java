package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

/**
 * Routes sin and cos through the server's math helper so results match the game's own values.
 */
public class MathAdapterImpl implements MathAdapter {

    @Override
    public double sin(double radians) {
        // The input is narrowed to float before the call, so precision beyond float is lost.
        return MathHelper.a((float) radians);
    }

    @Override
    public double cos(double radians) {
        return MathHelper.b((float) radians);
    }
}
