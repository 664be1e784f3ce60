/*
 * Implements sin and cos by delegating to the server's MathHelper, narrowing the radian argument
 * to float first, so input precision is reduced.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.MathAdapter;

import net.minecraft.util.MathHelper;

public class MathAdapterImpl implements MathAdapter {
  @Override
  public double sin(double radian) {
    return MathHelper.a((float)radian);
  }

  @Override
  public double cos(double radian) {
    return MathHelper.b((float)radian);
  }
}
