// Stand-in for the Bukkit API (org.bukkit.block.Sign): a sign's lines (front side) and its two sides.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {

    String[] getLines();

    String getLine(int index);

    void setLine(int index, String line);

    boolean isWaxed();

    void setWaxed(boolean waxed);

    SignSide getSide(Side side);
}
