/*
 * Holds an immutable pair of column and row counts, set through the constructor.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GridData {
    private final int cols;
    private final int rows;
}
