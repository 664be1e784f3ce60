// Stand-in for the server's banner states (CraftBukkit's CraftBanner).
package org.bukkit.craftbukkit.v1_21_R7.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.block.Banner;
import org.bukkit.block.banner.Pattern;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;

public class CraftBanner extends CraftBlockEntityState implements Banner {

    CraftBanner(CraftBlock block, CraftBlockData data, CraftBlockEntity live, CraftBlockEntity snapshot, boolean placed) {
        super(block, data, live, snapshot, placed);
    }

    @Override
    public DyeColor getBaseColor() {
        String name = getType().name();
        return DyeColor.valueOf(name.substring(0, name.indexOf(name.contains("_WALL_BANNER") ? "_WALL_BANNER" : "_BANNER")));
    }

    @Override
    public List<Pattern> getPatterns() {
        return new ArrayList<>(snapshot.patterns);
    }

    @Override
    public void addPattern(Pattern pattern) {
        snapshot.patterns.add(pattern);
    }

    @Override
    public void setPatterns(List<Pattern> patterns) {
        snapshot.patterns = new ArrayList<>(patterns);
    }
}
