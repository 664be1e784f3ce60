/*
 * Holds how paged items are laid out: a slot compound, an alignment and a direction, with the
 * two-argument constructor setting the direction to horizontal. ItemsAlign turns an item count
 * into offsets within a row of usable slots.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination;

import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PaginationSettings {

    private final SlotCompound compound;
    private final ItemsAlign align;

    private final ItemsDirection direction;

    public PaginationSettings(SlotCompound compound, ItemsAlign align) {
        this.compound = compound;
        this.align = align;
        this.direction = ItemsDirection.HORIZONTAL;
    }

    public enum ItemsAlign {
        LEFT, CENTER, RIGHT;

        /**
         * Returns one offset per item. For example, RIGHT with 9 usable and 3 occupied gives
         * offset 6, so 6, 7, 8, and CENTER with the same counts gives 3, 4, 5.
         */
        public int[] positions(int usable, int occupied) {
            int[] positions = new int[occupied];
            int emptySlots = usable - occupied;

            // An odd number of empty slots in an odd-sized row means an even item count, which
            // cannot sit around the middle as one block. For example, 9 usable and 4 occupied
            // gives centerIndex 4, left 2 and positions 2, 3, 5, 6.
            if (this == CENTER && emptySlots % 2 != 0 && usable % 2 != 0) {
                // Keep the middle slot free and split the items around it
                int centerIndex = usable / 2;
                int left = occupied / 2;

                for (int i = 0; i < occupied; i++) {
                    if (i < left) {
                        positions[i] = centerIndex - left + i; // left of the middle
                    } else {
                        positions[i] = centerIndex + 1 + (i - left); // right of the middle
                    }
                }
            } else {
                // Normal block alignment
                int offset = this == RIGHT ? emptySlots : (this == CENTER ? emptySlots / 2 : 0);
                for (int i = 0; i < occupied; i++) {
                    positions[i] = offset + i;
                }
            }
            return positions;
        }
    }


    public enum ItemsDirection {
        VERTICAL,
        HORIZONTAL
    }

}
