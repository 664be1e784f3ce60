/*
 * Lists chest-style container sizes of nine columns by one to six rows. getSize gives the slot
 * count, such as 3 rows giving 27 slots.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.container;

import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ContainerType {

    CONTAINER_9X1(1),
    CONTAINER_9X2(2),
    CONTAINER_9X3(3),
    CONTAINER_9X4(4),
    CONTAINER_9X5(5),
    CONTAINER_9X6(6);

    private int rows;

    public int getSize() {
        return rows * 9;
    }

    public static ContainerType fromRows(int rows) {
        // Clamping to 1..6 keeps the built name within the declared constants: 0 maps to
        // CONTAINER_9X1 and 8 to CONTAINER_9X6.
        return ContainerType.valueOf("CONTAINER_9X" + MathUtil.clamp(rows, 1, 6));
    }

}
