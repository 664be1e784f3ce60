// Stand-in for the Bukkit API (org.bukkit.MusicInstrument): the goat horn instruments.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MusicInstrument implements Keyed {

    private static final List<MusicInstrument> VALUES = new ArrayList<>();

    public static final MusicInstrument PONDER_GOAT_HORN = register("ponder_goat_horn");
    public static final MusicInstrument SING_GOAT_HORN = register("sing_goat_horn");
    public static final MusicInstrument SEEK_GOAT_HORN = register("seek_goat_horn");
    public static final MusicInstrument FEEL_GOAT_HORN = register("feel_goat_horn");
    public static final MusicInstrument ADMIRE_GOAT_HORN = register("admire_goat_horn");
    public static final MusicInstrument CALL_GOAT_HORN = register("call_goat_horn");
    public static final MusicInstrument YEARN_GOAT_HORN = register("yearn_goat_horn");
    public static final MusicInstrument DREAM_GOAT_HORN = register("dream_goat_horn");

    private final NamespacedKey key;

    private MusicInstrument(NamespacedKey key) {
        this.key = key;
    }

    private static MusicInstrument register(String key) {
        MusicInstrument instrument = new MusicInstrument(NamespacedKey.minecraft(key));
        VALUES.add(instrument);
        return instrument;
    }

    public static Collection<MusicInstrument> values() {
        return VALUES;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
