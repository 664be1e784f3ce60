// Stand-in for the Bukkit API (org.bukkit.block.Banner).
package org.bukkit.block;

import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;

public interface Banner extends TileState {

    DyeColor getBaseColor();

    List<Pattern> getPatterns();

    void addPattern(Pattern pattern);

    void setPatterns(List<Pattern> patterns);
}
