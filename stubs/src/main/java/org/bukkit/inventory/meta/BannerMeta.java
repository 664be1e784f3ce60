// Stand-in for the Bukkit API (org.bukkit.inventory.meta.BannerMeta): a banner item and its patterns.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {

    List<Pattern> getPatterns();

    void setPatterns(List<Pattern> patterns);

    void addPattern(Pattern pattern);

    int numberOfPatterns();
}
