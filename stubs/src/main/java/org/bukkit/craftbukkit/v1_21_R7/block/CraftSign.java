// Stand-in for the server's sign states (CraftBukkit's CraftSign): the lines of both sides and whether it is waxed.
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;

public class CraftSign extends CraftBlockEntityState implements Sign {

    CraftSign(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot, boolean placed) {
        super(block, data, live, snapshot, placed);
    }

    @Override
    public String[] getLines() {
        return snapshot.frontLines.clone();
    }

    @Override
    public String getLine(int index) {
        return snapshot.frontLines[index];
    }

    @Override
    public void setLine(int index, String line) {
        snapshot.frontLines[index] = line == null ? "" : line;
    }

    @Override
    public boolean isWaxed() {
        return snapshot.waxed;
    }

    @Override
    public void setWaxed(boolean waxed) {
        snapshot.waxed = waxed;
    }

    @Override
    public SignSide getSide(Side side) {
        String[] lines = side == Side.FRONT ? snapshot.frontLines : snapshot.backLines;
        return new SignSide() {
            @Override
            public String[] getLines() {
                return lines.clone();
            }

            @Override
            public String getLine(int index) {
                return lines[index];
            }

            @Override
            public void setLine(int index, String line) {
                lines[index] = line == null ? "" : line;
            }
        };
    }
}
