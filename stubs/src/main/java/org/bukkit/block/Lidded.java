// Stand-in for the Bukkit API (org.bukkit.block.Lidded): a block whose lid opens and closes.
package org.bukkit.block;

public interface Lidded {

    void open();

    void close();

    boolean isOpen();
}
