package com.norsavo.phoenixshop.lib.common.worldguard.interfaces;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The smallest and largest block corner of a region, both inclusive.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class WGRegionBounds {
   private final int minX;
   private final int minY;
   private final int minZ;
   private final int maxX;
   private final int maxY;
   private final int maxZ;
}
