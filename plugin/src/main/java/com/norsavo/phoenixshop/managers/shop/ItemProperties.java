package com.norsavo.phoenixshop.managers.shop;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * The appearance of an item the properties editor changes: colour, flags, patterns, enchantments,
 * effects, tooltip, glint, spawner, trim and model. Each change is followed by {@link #invalidate()}.
 */
public interface ItemProperties {

    /** A new stack of the item as it is now. */
    ItemStack build();

    /** Drops what was built from the earlier values, so the next build uses the new ones. */
    void invalidate();

    String getRgb();

    void setRgb(String rgb);

    List<String> getFlags();

    void setFlags(List<String> flags);

    List<String> getBannerPatterns();

    void setBannerPatterns(List<String> bannerPatterns);

    List<String> getEnchants();

    void setEnchants(List<String> enchants);

    List<String> getPotionEffects();

    void setPotionEffects(List<String> potionEffects);

    String getTooltipStyle();

    void setTooltipStyle(String tooltipStyle);

    boolean isGlow();

    void setGlow(boolean glow);

    void setSpawnerType(String spawnerType);

    String getTrimMaterial();

    void setTrimMaterial(String trimMaterial);

    String getTrimPattern();

    void setTrimPattern(String trimPattern);

    String getItemModel();

    void setItemModel(String itemModel);

    int getModelData();

    void setModelData(int modelData);
}
