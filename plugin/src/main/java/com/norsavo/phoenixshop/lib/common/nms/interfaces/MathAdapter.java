package com.norsavo.phoenixshop.lib.common.nms.interfaces;

/**
 * Trigonometry through the server's own math helper. Angles are in radians.
 */
public interface MathAdapter {
    double sin(double radians);

    double cos(double radians);
}
