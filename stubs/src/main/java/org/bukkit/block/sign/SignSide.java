// Stand-in for the Bukkit API (org.bukkit.block.sign.SignSide): the lines of one side of a sign.
package org.bukkit.block.sign;

public interface SignSide {

    String[] getLines();

    String getLine(int index);

    void setLine(int index, String line);
}
