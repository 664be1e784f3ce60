/*
 * Turns a config-backed item description into Bukkit ItemStacks and caches the result. A build
 * starts from the serialized stack in item-data when it decodes, otherwise from the material,
 * falling back to dirt and marking the definition a placeholder when that material cannot be
 * loaded. It then applies the spawner type, then name, lore, model, glint, tooltip style,
 * enchantments and flags, and finally trims, potion effects, banner patterns, colour, potion type
 * and instrument. The finished stack is kept as a prototype and cloned for each caller; the name,
 * amount, item-data and material setters drop it. Placeholder or pending-enchantment results are
 * rebuilt on every access, so late-loading hooks and enchantments are picked up.
 */
package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ArmorTrimPattern;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemParsers;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemStackUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.util.Enchants;
import com.norsavo.phoenixshop.util.Text;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.banner.Pattern;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * Configurable item whose annotated fields map to config keys; the transient fields further down
 * hold build state and are not copied by copyTo.
 */
@CompactConfig
public class ItemDefinition extends Configuration implements ItemProperties {
    /**
     * Base64 form of a one-element stack list; when non-empty and decodable it is used in place of
     * the material.
     */
    @ConfigField(path = "item-data")
    @Setter
    @Getter
    private String itemData = "";
    /**
     * Stack size; values below 1 are built as 1.
     */
    @ConfigField
    @Setter
    @Getter
    private int amount = 1;
    @ConfigField(path = "display-name")
    @Setter
    @Getter
    private String displayName = "";
    @ConfigField
    @Setter
    @Getter
    private List<String> lore = new ArrayList<>();
    /**
     * Custom model data, applied only when greater than zero.
     */
    @ConfigField(path = "model-data")
    @Setter
    @Getter
    private int modelData = 0;
    @ConfigField(path = "item-model")
    @Setter
    @Getter
    private String itemModel = "";
    @ConfigField
    @Setter
    @Getter
    private boolean glow = false;
    /**
     * Entries are "name" or "name:level", for example "sharpness:5"; see enchant for how the level
     * is split off.
     */
    @ConfigField
    @Setter
    @Getter
    private List<String> enchants = new ArrayList<>();
    @ConfigField
    @Setter
    @Getter
    private List<String> flags = new ArrayList<>();
    @ConfigField(path = "tooltip-style")
    @Setter
    @Getter
    private String tooltipStyle = "";
    @ConfigField(path = "trim-material")
    @Setter
    @Getter
    private String trimMaterial = "";
    @ConfigField(path = "trim-pattern")
    @Setter
    @Getter
    private String trimPattern = "";
    @ConfigField(path = "potion-effects")
    @Setter
    @Getter
    private List<String> potionEffects = new ArrayList<>();
    @ConfigField(path = "potion-type")
    @Setter
    @Getter
    private String potionType = "";
    @ConfigField
    @Setter
    @Getter
    private String instrument = "";
    /**
     * Colour text handed to ItemParsers.color; a value it cannot parse is skipped.
     */
    @ConfigField
    @Setter
    @Getter
    private String rgb = "";
    /**
     * Entity type name, matched case-insensitively against EntityType; only used when the built
     * item carries a creature spawner.
     */
    @ConfigField(path = "spawner-type")
    @Setter
    @Getter
    private String spawnerType = "";
    @ConfigField(path = "banner-patterns")
    @Setter
    @Getter
    private List<String> bannerPatterns = new ArrayList<>();

    // Hooked or still-loading items resolve to a placeholder until their plugin comes up; they are
    // retried, and the warning deferred until the hooks have actually had the chance to register.
    private static volatile boolean hooksReady;

    /**
     * Once called, placeholder warnings for hooked materials are no longer held back; the field is
     * volatile so a flag set on one thread is seen by builds on another.
     */
    public static void markHooksReady() {
        hooksReady = true;
    }

    /**
     * Cached build result; null means the next prototype() call rebuilds it.
     */
    @Setter
    @Getter
    private transient ItemStack prototype;
    /**
     * True when the last build fell back to dirt; keeps prototype() rebuilding until the material
     * loads.
     */
    @Setter
    @Getter
    private transient boolean placeholder;
    /**
     * Keeps the unloadable-material warning to one log line per definition.
     */
    @Setter
    @Getter
    private transient boolean warned;
    /**
     * Set when some enchantment names were not found before Enchants was ready, so the next access
     * rebuilds.
     */
    @Setter
    @Getter
    private transient boolean enchantsPending;
    /**
     * Keeps the missing-enchantment warning to one log line per definition.
     */
    @Setter
    @Getter
    private transient boolean enchantsWarned;

    /**
     * Material source read by fromMaterial and isSupported; here it yields stone.
     */
    public ComplexMaterial getMaterial() {
        return new ComplexMaterial(Material.STONE);
    }

    /**
     * Drops the cached prototype so the next build reads getMaterial again.
     */
    public void setMaterial(ComplexMaterial material) {
        invalidate();
    }

    /**
     * Label that starts each warning this class logs.
     */
    protected String describe() {
        return "Item";
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        invalidate();
    }

    public void setAmount(int amount) {
        this.amount = amount;
        invalidate();
    }

    public void setItemData(String itemData) {
        this.itemData = itemData;
        invalidate();
    }

    /**
     * A null item clears item-data, so the next build falls back to the material.
     */
    public void setItem(ItemStack item) {
        setItemData(item == null ? "" : BukkitSerialization.serializeListToBase64(Collections.singletonList(item)));
    }

    /**
     * Resets every appearance field to its default so only the given stack shapes the result;
     * amount is kept. A stack without meta stores no item data, leaving the material alone to
     * rebuild it.
     */
    public void replaceItem(ItemStack item) {
        this.displayName = "";
        this.lore = new ArrayList<>();
        this.modelData = 0;
        this.itemModel = "";
        this.glow = false;
        this.enchants = new ArrayList<>();
        this.flags = new ArrayList<>();
        this.tooltipStyle = "";
        this.trimMaterial = "";
        this.trimPattern = "";
        this.potionEffects = new ArrayList<>();
        this.potionType = "";
        this.instrument = "";
        this.rgb = "";
        this.bannerPatterns = new ArrayList<>();
        this.spawnerType = "";
        setMaterial(ComplexMaterial.of(item));
        setItem(item.hasItemMeta() ? item : null);
    }

    @Override
    public void invalidate() {
        prototype = null;
    }

    /**
     * Returns a clone so callers can change their copy without touching the cached prototype.
     */
    @Override
    public ItemStack build() {
        return prototype().clone();
    }

    /**
     * Rebuilds when there is no cache, and also on every call while the last result was a
     * placeholder or had pending enchantments, so those retry until they resolve.
     */
    protected ItemStack prototype() {
        if (prototype == null || placeholder || enchantsPending) {
            prototype = create();
        }
        return prototype;
    }

    /**
     * Forces a build first, since placeholder is only known after create has run.
     */
    public boolean isResolved() {
        prototype();
        return !placeholder;
    }

    /**
     * True when item data is present, the material comes from a hook, no vanilla material is set,
     * or XMaterial reports the vanilla material as present on this server.
     */
    public boolean isSupported() {
        ComplexMaterial material = getMaterial();
        return (itemData != null && !itemData.isEmpty())
                || material.getHookMaterial() != null
                || material.getMaterial() == null
                || XMaterial.matchXMaterial(material.getMaterial()).isSupported();
    }

    @Override
    public Configuration clone() {
        ItemDefinition copy = new ItemDefinition();
        copyTo(copy);
        return copy;
    }

    /**
     * Copies configured values only, each list into a new ArrayList so edits to one definition's
     * lists leave the other's alone; the copy starts with no prototype and builds its own.
     */
    protected void copyTo(ItemDefinition copy) {
        copy.itemData = itemData;
        copy.amount = amount;
        copy.displayName = displayName;
        copy.lore = new ArrayList<>(lore);
        copy.modelData = modelData;
        copy.itemModel = itemModel;
        copy.glow = glow;
        copy.enchants = new ArrayList<>(enchants);
        copy.flags = new ArrayList<>(flags);
        copy.tooltipStyle = tooltipStyle;
        copy.trimMaterial = trimMaterial;
        copy.trimPattern = trimPattern;
        copy.potionEffects = new ArrayList<>(potionEffects);
        copy.potionType = potionType;
        copy.instrument = instrument;
        copy.rgb = rgb;
        copy.spawnerType = spawnerType;
        copy.bannerPatterns = new ArrayList<>(bannerPatterns);
    }

    /**
     * placeholder is reset first because only fromMaterial sets it, so a decoded item-data stack
     * never counts as one. The spawner type is skipped on the dirt placeholder, and the tooltip
     * step runs after dress so it sees the finished item.
     */
    private ItemStack create() {
        placeholder = false;
        ItemStack item = fromData();
        if (item == null) {
            item = fromMaterial();
        }
        if (!placeholder) {
            applySpawnerType(item);
        }
        item = dress(item);
        if (isSpawner(item)) {
            hideBlockEntityTooltip(item);
        }
        return item;
    }

    /**
     * Hides the block entity data section of a spawner item's tooltip through Paper's
     * {@code TOOLTIP_DISPLAY} component where available. Reflective so it compiles and runs on servers
     * without that API, where it does nothing.
     */
    public static void hideBlockEntityTooltip(ItemStack item) {
        try {
            Class<?> componentType = Class.forName("io.papermc.paper.datacomponent.DataComponentType");
            Class<?> registryKey = Class.forName("io.papermc.paper.registry.RegistryKey");
            Class<?> registryAccess = Class.forName("io.papermc.paper.registry.RegistryAccess");
            Class<?> tooltipDisplay = Class.forName("io.papermc.paper.datacomponent.item.TooltipDisplay");
            Class<?> builderType = Class.forName("io.papermc.paper.datacomponent.item.TooltipDisplay$Builder");
            Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");

            // Looks up the block_entity_data component type through the registry; a null lookup
            // means there is nothing to hide.
            Object access = registryAccess.getMethod("registryAccess").invoke(null);
            Object dataComponents = registryKey.getField("DATA_COMPONENT_TYPE").get(null);
            Object componentRegistry = registryAccess.getMethod("getRegistry", registryKey).invoke(access, dataComponents);
            Object blockEntityData = Registry.class.getMethod("get", NamespacedKey.class)
                    .invoke(componentRegistry, NamespacedKey.minecraft("block_entity_data"));
            if (blockEntityData == null) {
                return;
            }

            // The builder method takes an array of component types, so a one-element array of the
            // runtime component class is built to match its parameter type.
            Object hidden = Array.newInstance(componentType, 1);
            Array.set(hidden, 0, blockEntityData);

            Object builder = tooltipDisplay.getMethod("tooltipDisplay").invoke(null);
            builderType.getMethod("addHiddenComponents", hidden.getClass()).invoke(builder, hidden);
            Object display = builderType.getMethod("build").invoke(builder);

            Object componentTypes = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes")
                    .getField("TOOLTIP_DISPLAY").get(null);
            ItemStack.class.getMethod("setData", valued, Object.class).invoke(item, componentTypes, display);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Servers without the component API: the item is left as it is.
        }
    }

    private ItemStack fromMaterial() {
        ComplexMaterial complex = getMaterial();
        ItemStack item;
        // parseItem may throw IllegalArgumentException for an unknown material; that is treated
        // the same as a null result.
        try {
            item = complex.parseItem();
        } catch (IllegalArgumentException e) {
            item = null;
        }
        // A hooked material that came back as a barrier also counts as unloaded.
        placeholder = item == null
                || (complex.getHookMaterial() != null && item.getType() == Material.BARRIER);
        // For hooked materials the warning waits until markHooksReady, since the hook plugin may
        // simply not have loaded yet; a vanilla material warns on its first failure.
        if (placeholder && !warned && (hooksReady || complex.getHookMaterial() == null)) {
            warned = true;
            String id = complex.getHookMaterial() != null
                    ? complex.getHookMaterial()
                    : String.valueOf(complex.getMaterial());
            Bukkit.getLogger().warning("[PhoenixShop] " + describe() + " uses \"" + id
                    + "\", which could not be loaded. It shows as dirt and cannot be bought or sold.");
        }
        if (placeholder) {
            item = XMaterial.DIRT.parseItem();
        }
        // Example: amount 0 or -3 builds a stack of 1; amount 16 builds 16.
        item.setAmount(Math.max(1, amount));
        return item;
    }

    private ItemStack fromData() {
        // Null here means no usable data, and create then falls back to the material.
        if (itemData == null || itemData.isEmpty()) {
            return null;
        }
        // A decoding failure, an empty list or a null first element all end in null.
        try {
            List<ItemStack> items = BukkitSerialization.deserializeListFromBase64(itemData);
            if (items.isEmpty() || items.get(0) == null) {
                return null;
            }
            // Cloned so setting the amount leaves the decoded list element unchanged.
            ItemStack item = items.get(0).clone();
            item.setAmount(Math.max(1, amount));
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether {@code item} is a block item carrying a creature spawner. */
    public static boolean isSpawner(ItemStack item) {
        return item != null
                && item.getItemMeta() instanceof BlockStateMeta meta
                && meta.getBlockState() instanceof CreatureSpawner;
    }

    /** The entity type an item's spawner produces, or {@code null} if it is not a spawner-carrying block item. */
    public static EntityType spawnedType(ItemStack item) {
        if (!isSpawner(item)) {
            return null;
        }
        BlockStateMeta meta = (BlockStateMeta) item.getItemMeta();
        // An item with no stored block state reports no spawned type.
        return meta.hasBlockState() ? ((CreatureSpawner) meta.getBlockState()).getSpawnedType() : null;
    }

    /** Sets the entity type an item's spawner produces, leaving every other meta property untouched. */
    public static void setSpawnedType(ItemStack item, EntityType type) {
        if (!isSpawner(item)) {
            return;
        }
        // getItemMeta hands back a copy, so the changed state is put back into the meta and the
        // meta back onto the item.
        BlockStateMeta meta = (BlockStateMeta) item.getItemMeta();
        CreatureSpawner spawner = (CreatureSpawner) meta.getBlockState();
        spawner.setSpawnedType(type);
        meta.setBlockState(spawner);
        item.setItemMeta(meta);
    }

    private void applySpawnerType(ItemStack item) {
        // Example: "zombie " trims and upper-cases to ZOMBIE; a value that is no entity type logs
        // a warning on that build and leaves the spawner's own type.
        if (spawnerType.isEmpty() || !isSpawner(item)) {
            return;
        }
        EntityType type;
        try {
            type = EntityType.valueOf(spawnerType.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            Bukkit.getLogger().warning("[PhoenixShop] " + describe() + " has spawner-type \"" + spawnerType
                    + "\", which is not an entity type. It is sold as a plain spawner.");
            return;
        }
        setSpawnedType(item, type);
    }

    private ItemStack dress(ItemStack item) {
        // Each step below is skipped while its field holds the default, so unset fields leave
        // whatever the base item already had.
        RItemStack rich = RItemStack.of(item);
        if (!displayName.isEmpty()) {
            rich.displayName(com.norsavo.phoenixshop.sdk.api.text.Text.plain(Text.color(displayName)));
        }
        if (!lore.isEmpty()) {
            rich.lore(com.norsavo.phoenixshop.sdk.api.text.Text.plain(colored(lore)));
        }
        if (modelData > 0) {
            rich.modelData(modelData);
        }
        if (!itemModel.isEmpty()) {
            rich.itemModel(itemModel);
        }
        if (glow) {
            rich.enchantmentGlintOverride(true);
        }
        if (!tooltipStyle.isEmpty()) {
            rich.tooltipStyle(ItemParsers.key(tooltipStyle));
        }
        // enchant writes its meta back onto the Bukkit stack it is given; flags are applied after
        // it.
        enchant(rich.bukkit());
        if (!flags.isEmpty()) {
            rich.flags(ItemParsers.flags(flags));
        }
        // Trims, potion effects, banner patterns, colour and the registry-backed values are
        // layered on last.
        item = meta(rich.bukkit());
        return item;
    }

    private void enchant(ItemStack item) {
        // Cleared on every build so it reflects only this attempt.
        enchantsPending = false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || enchants.isEmpty()) {
            return;
        }
        List<String> unresolved = new java.util.ArrayList<>();
        for (String entry : enchants) {
            String value = entry.trim();
            // The level is the text after the last colon when it is all digits: "sharpness:5"
            // gives sharpness at 5, "minecraft:sharpness" keeps the whole string as the name at
            // level 1, and "minecraft:sharpness:3" gives "minecraft:sharpness" at 3. A colon at
            // index 0 never splits.
            int at = value.lastIndexOf(':');
            boolean hasLevel = at > 0 && value.substring(at + 1).matches("\\d+");
            String name = hasLevel ? value.substring(0, at) : value;
            Enchantment enchantment = Enchants.resolve(name);
            if (enchantment == null) {
                unresolved.add(name);
                continue;
            }
            int level = hasLevel ? Integer.parseInt(value.substring(at + 1)) : 1;
            // Enchanted books store their enchantments instead of carrying them; the true argument
            // lets levels above the normal maximum through.
            if (meta instanceof EnchantmentStorageMeta book) {
                book.addStoredEnchant(enchantment, level, true);
            } else {
                meta.addEnchant(enchantment, level, true);
            }
        }
        // Resolved enchantments are kept even when others in the list fail.
        item.setItemMeta(meta);
        if (unresolved.isEmpty()) {
            return;
        }
        // While Enchants is not ready, missing names mark the build pending so prototype() retries
        // it; once ready they are reported once and left off.
        if (!Enchants.isReady()) {
            enchantsPending = true;
        } else if (!enchantsWarned){
            enchantsWarned = true;
            Bukkit.getLogger().warning("[PhoenixShop] " + describe() + " has enchantments that could not be found"
                    + " and were left off: " + String.join(", ", unresolved));
        }
    }

    private ItemStack meta(ItemStack item) {
        ItemBuilder appearance = ItemBuilder.wrap(item);
        // Armor trim is applied only when both the material and the pattern parse.
        ArmorTrimMaterial trim = ItemParsers.trimMaterial(trimMaterial);
        ArmorTrimPattern pattern = ItemParsers.trimPattern(trimPattern);
        if (trim != null && pattern != null) {
            appearance.setArmorTrim(trim, pattern);
        }
        for (PotionEffect effect : ItemParsers.potionEffects(potionEffects)) {
            appearance.addPotionEffect(effect, true);
        }
        List<Pattern> patterns = ItemStackUtil.parseBannerPatterns(bannerPatterns);
        // A null result from parseBannerPatterns is treated as no patterns.
        if (patterns != null) {
            for (Pattern bannerPattern : patterns) {
                appearance.addBannerPattern(bannerPattern);
            }
        }
        if (!rgb.isEmpty()) {
            Color color = ItemParsers.color(rgb);
            if (color != null) {
                appearance.setColor(color);
            }
        }
        item = appearance.build();
        return registered(item);
    }

    private ItemStack registered(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // The meta is read once and tested against both meta types; an unknown potion key leaves
        // the base potion as it was.
        if (meta instanceof PotionMeta potion && !potionType.isEmpty()) {
            PotionType type = Registry.POTION.get(key(potionType));
            if (type != null) {
                potion.setBasePotionType(type);
                item.setItemMeta(potion);
            }
        }
        if (meta instanceof MusicInstrumentMeta music && !instrument.isEmpty()) {
            // Instrument names resolve through the instrument registry; an unknown key changes
            // nothing.
            MusicInstrument sound = Registry.INSTRUMENT.get(key(instrument));
            if (sound != null) {
                music.setInstrument(sound);
                item.setItemMeta(music);
            }
        }
        return item;
    }

    /**
     * Trims and lower-cases, defaulting to the minecraft namespace: " Strong_Healing " becomes
     * minecraft:strong_healing and "MyPack:Horn" becomes mypack:horn.
     */
    private static NamespacedKey key(String value) {
        String id = value.trim().toLowerCase(Locale.ENGLISH);
        int colon = id.indexOf(':');
        if (colon < 0) {
            return NamespacedKey.minecraft(id);
        }
        return new NamespacedKey(id.substring(0, colon), id.substring(colon + 1));
    }

    /**
     * Each line goes through Text.color in order, and the input list is left unchanged.
     */
    private List<String> colored(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(Text.color(line));
        }
        return result;
    }

}
