/*
 * Converts a RichItem to and from configuration in two shapes: a bare string, passed to a shared
 * ComplexMaterialAdapter and wrapped by the RichItem constructor, or a section whose keys fill the
 * properties of a fresh RichItem. Every section key is optional, and a missing key keeps the value
 * the new RichItem already holds. Serialization reverses this: a material-only item collapses to
 * its serialized material, and any other item becomes an ordered map. That map leaves out null or
 * empty text and lists, amounts of 1 or less, model data of 0 or less, and a false glow flag.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.inventory.RichItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Adapts to and from the {@link RichItem} data type.
 */
public class RichItemAdapter extends ConfigAdapter<RichItem, Object> {

    /**
     * A single instance is shared by both directions and by every call to convert the material
     * value.
     */
    private static final ComplexMaterialAdapter MATERIALS = new ComplexMaterialAdapter();

    @Override
    public RichItem deserialize(ReaderContext context)
            throws ErrorException, WarningException {
        Object source = context.getObject();

        if (source instanceof String) {
            return new RichItem(MATERIALS.deserialize(context.getReader(), context.getType(), source));
        }

        if (source instanceof ConfigurationSection) {
            ConfigurationSection section = (ConfigurationSection) source;
            RichItem item = new RichItem();
            // The raw object is passed on unchanged, so ComplexMaterialAdapter decides which
            // shapes it accepts; without the key, the RichItem default material stays.
            Object material = section.get("material");

            if (material != null) {
                item.setMaterial(MATERIALS.deserialize(context.getReader(), context.getType(), material));
            }

            // Each getter passed as the fallback supplies the item's current default, so an absent
            // key leaves that property untouched.
            item.setItemData(text(section, "item-data", item.getItemData()));
            item.setDisplayName(text(section, "display-name", item.getDisplayName()));
            item.setLore(list(section, "lore", item.getLore()));
            item.setAmount(section.getInt("amount", item.getAmount()));
            item.setModelData(section.getInt("model-data", item.getModelData()));
            item.setItemModel(text(section, "item-model", item.getItemModel()));
            item.setGlow(section.getBoolean("glow", item.isGlow()));
            item.setTooltipStyle(text(section, "tooltip-style", item.getTooltipStyle()));
            item.setEnchants(list(section, "enchants", item.getEnchants()));
            item.setFlags(list(section, "flags", item.getFlags()));
            item.setTrimMaterial(text(section, "trim-material", item.getTrimMaterial()));
            item.setTrimPattern(text(section, "trim-pattern", item.getTrimPattern()));
            item.setPotionEffects(list(section, "potion-effects", item.getPotionEffects()));
            item.setRgb(text(section, "rgb", item.getRgb()));
            return item;
        }

        // Any other source, such as a number or a list, is reported with its simple class name.
        throw new WarningException(
                "Expected \"String\" or \"Yaml Section\", founded \"" + source.getClass().getSimpleName() + "\"");
    }

    @Override
    public Object serialize(WriterContext<RichItem> context)
            throws ErrorException {
        RichItem item = context.getObject();
        // The material may be null, in which case no material key is written and a material-only
        // item serializes to null.
        Object material = item.getMaterial() == null ? null : MATERIALS.serialize(context.getWriter(),
                item.getMaterial());

        // A material-only item returns the serialized material alone instead of a map.
        if (item.isMaterialOnly()) {
            return material;
        }

        // LinkedHashMap keeps insertion order, so the written keys always follow the fixed order
        // of the puts below.
        Map<String, Object> values = new LinkedHashMap<>();

        if (material != null) {
            values.put("material", material);
        }

        put(values, "item-data", item.getItemData());
        put(values, "display-name", item.getDisplayName());
        put(values, "lore", item.getLore());

        // An amount of 1 and model data of 0 are treated as defaults and omitted; for example,
        // amount 3 writes "amount: 3" while amount 1 writes nothing.
        if (item.getAmount() > 1) {
            values.put("amount", item.getAmount());
        }

        if (item.getModelData() > 0) {
            values.put("model-data", item.getModelData());
        }

        put(values, "item-model", item.getItemModel());

        if (item.isGlow()) {
            values.put("glow", true);
        }

        put(values, "tooltip-style", item.getTooltipStyle());
        put(values, "enchants", item.getEnchants());
        put(values, "flags", item.getFlags());
        put(values, "trim-material", item.getTrimMaterial());
        put(values, "trim-pattern", item.getTrimPattern());
        put(values, "potion-effects", item.getPotionEffects());
        put(values, "rgb", item.getRgb());
        return values;
    }

    /**
     * Skips null and empty strings so that blank properties never appear as keys.
     */
    private static void put(Map<String, Object> values, String key, String value) {
        if (value != null && !value.isEmpty()) {
            values.put(key, value);
        }
    }

    private static void put(Map<String, Object> values, String key, List<String> value) {
        if (value != null && !value.isEmpty()) {
            // Copies the list so the written map does not share the item's own list.
            values.put(key, new ArrayList<>(value));
        }
    }

    /**
     * The fallback is used only when getString returns null for the key.
     */
    private static String text(ConfigurationSection section, String key, String fallback) {
        String value = section.getString(key);
        return value == null ? fallback : value;
    }

    private static List<String> list(ConfigurationSection section, String key, List<String> fallback) {
        // Only an actual list replaces the fallback, and a scalar under the key is ignored; the
        // copy detaches the item from the section's list.
        return section.isList(key) ? new ArrayList<>(section.getStringList(key)) : fallback;
    }

}
