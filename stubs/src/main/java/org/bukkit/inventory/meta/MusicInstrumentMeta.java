// Stand-in for the Bukkit API (org.bukkit.inventory.meta.MusicInstrumentMeta): a goat horn and its instrument.
package org.bukkit.inventory.meta;

import org.bukkit.MusicInstrument;

public interface MusicInstrumentMeta extends ItemMeta {

    MusicInstrument getInstrument();

    void setInstrument(MusicInstrument instrument);
}
