package com.norsavo.phoenixshop.lib.common.utils.configuration.objects;

import com.google.common.primitives.Ints;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.Serializable;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@NoArgsConstructor
@ToString
@Serializable
public class SlotCompound implements Cloneable, Iterable<Integer> {
  
  @ConfigField @Setter
  private int[] slots = new int[0];

  public static SlotCompound fromGrid(int start, int rows, int cols) {
    // Positions that run past the grid edge are clamped to 9 and 6. That can repeat the same slot,
    // and the array keeps those repeats.
    int[] slots = new int[rows * cols];
    
    int[] xy = InventoryUtil.getXYPosition(start);
    int startX = xy[0];
    int startY = xy[1];
    int i = 0;

    for(int y = 0; y < rows; y++) {
      int yy = Math.min(startY + y, 6);

      for(int x = 0; x < cols; x++) {
        int xx = Math.min(startX + x, 9);
        slots[i] = InventoryUtil.getPositionRaw(xx, yy);
        i++;
      }
    }
    return new SlotCompound(slots);
  }

  public static SlotCompound from(int x, int y) {
    return new SlotCompound(InventoryUtil.getPositionRaw(x, y));
  }

  public static SlotCompound fromRange(int startSlot, int endSlot) {
    return new SlotCompound(startSlot, endSlot);
  }

  /**
   * Inclusive range
   * @param startX
   * @param startY
   * @param endX
   * @param endY
   * @return the slot compound
   */
  public static SlotCompound fromRange(int startX, int startY, int endX, int endY) {
    return new SlotCompound(
      InventoryUtil.getPositionRaw(startX, startY),
      InventoryUtil.getPositionRaw(endX, endY)
    );
  }

  public SlotCompound(List<Integer> list) {
    this.slots = Ints.toArray(list);
  }

  public SlotCompound(int slot) {
    this.slots = new int[] { slot };
  }

  /**
   * Inclusive on both ends, so (3, 5) gives 3, 4, 5. With end < start the array size goes negative
   * and the allocation throws.
   */
  public SlotCompound(int start, int end) {
    slots = new int[end - start + 1];
    for(int i = 0, s = start; s <= end; i++, s++) slots[i] = s;
  }

  /**
   * The input array is copied, so later changes by the caller do not reach this compound.
   */
  public SlotCompound(int[] slots) {
    this.slots = Arrays.copyOf(slots, slots.length);
  }

  public int length() {
    return slots.length;
  }

  /**
   * Returns the backing array itself, not a copy. Writes to it change this compound.
   */
  public int[] asArray() {
    return slots;
  }

  /**
   * Changes this instance in place. The result has no duplicates and is sorted ascending. For
   * example, {3,1} with {1,5} gives {1,3,5}.
   */
  public SlotCompound with(SlotCompound compound) {
    Set<Integer> hash = new HashSet<>();

    for(int slot : slots)
      hash.add(slot);
    for(int slot : compound.slots)
      hash.add(slot);

    List<Integer> temp = new ArrayList<>(hash);
    Collections.sort(temp);

    slots = temp.stream()
      .mapToInt(i -> i)
      .toArray();
    return this;
  }

  public int getFirst() {
    return slots.length == 0 ? -1 : slots[0];
  }

  public int getLast() {
    return slots.length == 0 ? -1 : slots[slots.length - 1];
  }

  public List<int[]> horizontalGroups() {
    // Sort the slots array in ascending order to efficiently identify consecutive ranges.
    Arrays.sort(slots);
    List<int[]> consecutiveSlots = new ArrayList<>();
    List<Integer> currentRange = new ArrayList<>();
    int currentRow = -1;

    // Iterate over the sorted slots to identify consecutive ranges.
    for(int slot : slots) {
      // Rows are 9 slots wide, so slot 10 is in row 1. A run breaks when the row changes, even if
      // the numbers are consecutive, as with 8 and 9.
      int row = slot / 9;
      // Check if the current slot is consecutive and in the same row.
      if(currentRow == -1 || (row == currentRow && slot == currentRange.get(currentRange.size() - 1) + 1)) {
        currentRange.add(slot);
      } else {
        consecutiveSlots.add(currentRange.stream().mapToInt(Integer::intValue).toArray());
        currentRange.clear();
        currentRange.add(slot);
      }

      currentRow = row;
    }

    // Add the last range to the list of consecutive slots.
    if(!currentRange.isEmpty()) {
      consecutiveSlots.add(currentRange.stream().mapToInt(Integer::intValue).toArray());
    }

    return consecutiveSlots;
  }

  public List<int[]> verticalGroups() {
    // Sort the slots array first. Since we're grouping vertically, we need to consider the slots in the order they appear vertically.
    Arrays.sort(slots);
    List<Integer> sortedByColumn = new ArrayList<>(slots.length);
    // Group slots by column
    for(int col = 0; col < 9; col++) {
      for(int slot : slots) {
        if(slot % 9 == col) {
          sortedByColumn.add(slot);
        }
      }
    }

    List<int[]> consecutiveSlots = new ArrayList<>();
    List<Integer> currentRange = new ArrayList<>();
    int currentColumn = -1;

    // Iterate over the column-sorted slots to identify consecutive vertical ranges.
    for(int slot : sortedByColumn) {
      int column = slot % 9;
      // Check if the current slot is consecutive and in the same column.
      if(currentColumn == -1 || (column == currentColumn && slot == currentRange.get(currentRange.size() - 1) + 9)) {
        currentRange.add(slot);
      } else {
        consecutiveSlots.add(currentRange.stream().mapToInt(Integer::intValue).toArray());
        currentRange.clear();
        currentRange.add(slot);
      }

      currentColumn = column;
    }

    // Add the last range to the list of consecutive slots.
    if(!currentRange.isEmpty()) {
      consecutiveSlots.add(currentRange.stream().mapToInt(Integer::intValue).toArray());
    }

    return consecutiveSlots;
  }

  /**
   * Get the inventory size, the positioning will be ignored
   * @return the size
   */
  public Size getSize() {
    // Track the boundaries of the grid
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;

    // Convert each slot into X, Y coordinates and update the boundaries
    for(int slot : slots) {
      int[] xy = InventoryUtil.getXYPosition(slot);
      minX = Math.min(minX, xy[0]);
      minY = Math.min(minY, xy[1]);
      maxX = Math.max(maxX, xy[0]);
      maxY = Math.max(maxY, xy[1]);
    }

    // Calculate the size of the grid
    int rows = maxY - minY + 1;
    int columns = maxX - minX + 1;
    return new Size(columns, rows); // Returns the size as (columns, rows)
  }

  public boolean contains(int targetSlot) {
    for(int slot : slots)
      if(slot == targetSlot) return true;
    return false;
  }

  @Override
  public SlotCompound clone() {
    return new SlotCompound(slots.clone());
  }

  @NotNull
  @Override
  public Iterator<Integer> iterator() {
    // Each call streams over the current array, so the iterator reflects later calls to with() or
    // setSlots.
    return IntStream.of(slots).iterator();
  }
  
}
