// Stand-in for the server's kind-specific item metas (CraftBukkit's CraftMetaSkull, CraftMetaPotion, CraftMetaBlockState...).
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import net.minecraft.world.item.component.ResolvableProfile;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.block.banner.Pattern;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftBlockEntityState;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftBlockState;
import org.bukkit.craftbukkit.v1_21_R7.profile.CraftPlayerProfile;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.KnowledgeBookMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SpawnEggMeta;
import org.bukkit.inventory.meta.SuspiciousStewMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

public final class CraftMetas {

    private CraftMetas() {
    }

    /** Player heads: the owner's profile, kept as the server's profile component like CraftBukkit does. */
    public static class Skull extends CraftMetaItem implements SkullMeta {
        /** Set by reflection too, by the NMS adapter that gives heads a texture. */
        private ResolvableProfile profile;

        Skull(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "SKULL";
        }

        @Override
        public boolean hasOwner() {
            return profile != null;
        }

        @Override
        public String getOwner() {
            return profile == null ? null : profile.profile().getName();
        }

        @Override
        public boolean setOwner(String owner) {
            setOwnerProfile(owner == null ? null : new CraftPlayerProfile(null, owner));
            return true;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            PlayerProfile owner = getOwnerProfile();
            if (owner == null) {
                return null;
            }
            return owner.getUniqueId() != null ? Bukkit.getOfflinePlayer(owner.getUniqueId()) : Bukkit.getOfflinePlayer(owner.getName());
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            setOwnerProfile(owner == null ? null : new CraftPlayerProfile(owner.getUniqueId(), owner.getName()));
            return true;
        }

        @Override
        public PlayerProfile getOwnerProfile() {
            return profile == null ? null : new CraftPlayerProfile(profile.profile());
        }

        @Override
        public void setOwnerProfile(PlayerProfile owner) {
            this.profile = owner == null ? null : ResolvableProfile.a(((CraftPlayerProfile) owner).buildGameProfile());
        }

        @Override
        protected Object extra() {
            return getOwnerProfile();
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (profile != null) {
                map.put("skull-owner", getOwnerProfile());
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("skull-owner") instanceof PlayerProfile) {
                setOwnerProfile((PlayerProfile) map.get("skull-owner"));
            } else if (map.get("skull-owner") != null) {
                setOwner(map.get("skull-owner").toString());
            }
        }
    }

    /** Potions and tipped arrows: base type, custom effects and colour. */
    public static class Potion extends CraftMetaItem implements PotionMeta {
        private PotionType type;
        private List<PotionEffect> effects = new ArrayList<>();
        private Color color;

        Potion(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "POTION";
        }

        @Override
        public PotionType getBasePotionType() {
            return type;
        }

        @Override
        public void setBasePotionType(PotionType type) {
            this.type = type;
        }

        @Override
        public boolean hasBasePotionType() {
            return type != null;
        }

        @Override
        public boolean hasCustomEffects() {
            return !effects.isEmpty();
        }

        @Override
        public List<PotionEffect> getCustomEffects() {
            return new ArrayList<>(effects);
        }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).getType().equals(effect.getType())) {
                    if (!overwrite) {
                        return false;
                    }
                    effects.set(i, effect);
                    return true;
                }
            }
            effects.add(effect);
            return true;
        }

        @Override
        public boolean removeCustomEffect(PotionEffectType effectType) {
            return effects.removeIf(effect -> effect.getType().equals(effectType));
        }

        @Override
        public boolean hasCustomEffect(PotionEffectType effectType) {
            return effects.stream().anyMatch(effect -> effect.getType().equals(effectType));
        }

        @Override
        public boolean setMainEffect(PotionEffectType effectType) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).getType().equals(effectType)) {
                    effects.add(0, effects.remove(i));
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean clearCustomEffects() {
            boolean changed = !effects.isEmpty();
            effects.clear();
            return changed;
        }

        @Override
        public boolean hasColor() {
            return color != null;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        protected Object extra() {
            return Arrays.asList(type, effects, color);
        }

        @Override
        public Potion clone() {
            Potion clone = (Potion) super.clone();
            clone.effects = new ArrayList<>(effects);
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (type != null) {
                map.put("potion-type", type.getKey().toString());
            }
            if (!effects.isEmpty()) {
                map.put("custom-effects", new ArrayList<>(effects));
            }
            if (color != null) {
                map.put("custom-color", color);
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("potion-type") != null) {
                type = Registry.POTION.get(NamespacedKey.fromString(map.get("potion-type").toString()));
            }
            if (map.get("custom-effects") instanceof List) {
                for (Object effect : (List<?>) map.get("custom-effects")) {
                    if (effect instanceof PotionEffect) {
                        effects.add((PotionEffect) effect);
                    }
                }
            }
            if (map.get("custom-color") instanceof Color) {
                color = (Color) map.get("custom-color");
            }
        }
    }

    /** Written and writable books. */
    public static class Book extends CraftMetaItem implements BookMeta {
        private String title;
        private String author;
        private List<String> pages = new ArrayList<>();

        Book(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "BOOK";
        }

        @Override
        public boolean hasTitle() {
            return title != null;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) {
                return false;
            }
            this.title = title;
            return true;
        }

        @Override
        public boolean hasAuthor() {
            return author != null;
        }

        @Override
        public String getAuthor() {
            return author;
        }

        @Override
        public void setAuthor(String author) {
            this.author = author;
        }

        @Override
        public String getPage(int page) {
            return pages.get(page - 1);
        }

        @Override
        public List<String> getPages() {
            return new ArrayList<>(pages);
        }

        @Override
        public void setPages(List<String> pages) {
            this.pages = new ArrayList<>(pages);
        }

        @Override
        public void addPage(String... newPages) {
            pages.addAll(Arrays.asList(newPages));
        }

        @Override
        public int getPageCount() {
            return pages.size();
        }

        @Override
        protected Object extra() {
            return Arrays.asList(title, author, pages);
        }

        @Override
        public Book clone() {
            Book clone = (Book) super.clone();
            clone.pages = new ArrayList<>(pages);
            return clone;
        }

        @Override
        public BookMeta.Spigot spigot() {
            return new BookMeta.Spigot() {
                @Override
                public void addPage(BaseComponent[]... components) {
                    for (BaseComponent[] page : components) {
                        pages.add(TextComponent.toLegacyText(page));
                    }
                }

                @Override
                public List<BaseComponent[]> getPages() {
                    List<BaseComponent[]> result = new ArrayList<>();
                    for (String page : pages) {
                        result.add(TextComponent.fromLegacyText(page));
                    }
                    return result;
                }
            };
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (title != null) {
                map.put("title", title);
            }
            if (author != null) {
                map.put("author", author);
            }
            if (!pages.isEmpty()) {
                map.put("pages", new ArrayList<>(pages));
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            title = (String) map.get("title");
            author = (String) map.get("author");
            if (map.get("pages") instanceof List) {
                for (Object page : (List<?>) map.get("pages")) {
                    pages.add(String.valueOf(page));
                }
            }
        }
    }

    /** Banners: their patterns. */
    public static class Banner extends CraftMetaItem implements BannerMeta {
        private List<Pattern> patterns = new ArrayList<>();

        Banner(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "BANNER";
        }

        @Override
        public List<Pattern> getPatterns() {
            return new ArrayList<>(patterns);
        }

        @Override
        public void setPatterns(List<Pattern> patterns) {
            this.patterns = new ArrayList<>(patterns);
        }

        @Override
        public void addPattern(Pattern pattern) {
            patterns.add(pattern);
        }

        @Override
        public int numberOfPatterns() {
            return patterns.size();
        }

        @Override
        protected Object extra() {
            return patterns;
        }

        @Override
        public Banner clone() {
            Banner clone = (Banner) super.clone();
            clone.patterns = new ArrayList<>(patterns);
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (!patterns.isEmpty()) {
                map.put("patterns", new ArrayList<>(patterns));
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("patterns") instanceof List) {
                for (Object pattern : (List<?>) map.get("patterns")) {
                    if (pattern instanceof Pattern) {
                        patterns.add((Pattern) pattern);
                    }
                }
            }
        }
    }

    /** Items that carry a block state: a filled shulker box keeps its contents here. */
    public static class BlockState extends CraftMetaItem implements BlockStateMeta {
        private CraftBlockEntityState state;

        BlockState(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "TILE_ENTITY";
        }

        @Override
        public boolean hasBlockState() {
            return state != null;
        }

        /** A copy of the stored state (a fresh one if none is stored). */
        @Override
        public org.bukkit.block.BlockState getBlockState() {
            CraftBlockState fresh = CraftBlockState.detached(state != null ? state.getType() : material);
            if (state != null && fresh instanceof CraftBlockEntityState) {
                copyInto(state, (CraftBlockEntityState) fresh);
            }
            return fresh;
        }

        @Override
        public void setBlockState(org.bukkit.block.BlockState blockState) {
            if (blockState == null) {
                state = null;
                return;
            }
            CraftBlockState copy = CraftBlockState.detached(blockState.getType());
            if (!(copy instanceof CraftBlockEntityState)) {
                throw new IllegalArgumentException("Invalid blockState for " + material);
            }
            if (blockState instanceof CraftBlockEntityState) {
                copyInto((CraftBlockEntityState) blockState, (CraftBlockEntityState) copy);
            }
            state = (CraftBlockEntityState) copy;
        }

        private static void copyInto(CraftBlockEntityState from, CraftBlockEntityState to) {
            if (from instanceof InventoryHolder && to instanceof InventoryHolder) {
                Inventory source = from instanceof org.bukkit.block.Container
                        ? ((org.bukkit.block.Container) from).getSnapshotInventory() : ((InventoryHolder) from).getInventory();
                ((org.bukkit.block.Container) to).getSnapshotInventory().setContents(source.getContents());
            }
            if (from instanceof org.bukkit.block.Sign && to instanceof org.bukkit.block.Sign) {
                String[] lines = ((org.bukkit.block.Sign) from).getLines();
                for (int i = 0; i < lines.length; i++) {
                    ((org.bukkit.block.Sign) to).setLine(i, lines[i]);
                }
            }
            if (from instanceof org.bukkit.block.CreatureSpawner && to instanceof org.bukkit.block.CreatureSpawner) {
                ((org.bukkit.block.CreatureSpawner) to).setSpawnedType(((org.bukkit.block.CreatureSpawner) from).getSpawnedType());
            }
        }

        private List<ItemStack> contents() {
            if (state instanceof org.bukkit.block.Container) {
                return Arrays.asList(((org.bukkit.block.Container) state).getSnapshotInventory().getContents());
            }
            return null;
        }

        @Override
        protected Object extra() {
            if (state == null) {
                return null;
            }
            return Arrays.asList(state.getType(), contents(), state instanceof org.bukkit.block.Sign
                    ? Arrays.asList(((org.bukkit.block.Sign) state).getLines()) : null,
                    state instanceof org.bukkit.block.CreatureSpawner ? ((org.bukkit.block.CreatureSpawner) state).getSpawnedType() : null);
        }

        @Override
        public BlockState clone() {
            BlockState clone = (BlockState) super.clone();
            if (state != null) {
                clone.state = null;
                clone.setBlockState(state);
            }
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (state == null) {
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("type", state.getType().name());
            List<ItemStack> contents = contents();
            if (contents != null) {
                Map<String, Object> items = new LinkedHashMap<>();
                for (int i = 0; i < contents.size(); i++) {
                    if (contents.get(i) != null) {
                        items.put(Integer.toString(i), contents.get(i));
                    }
                }
                data.put("items", items);
            }
            if (state instanceof org.bukkit.block.Sign) {
                data.put("lines", Arrays.asList(((org.bukkit.block.Sign) state).getLines()));
            }
            if (state instanceof org.bukkit.block.CreatureSpawner) {
                data.put("spawned-type", ((org.bukkit.block.CreatureSpawner) state).getSpawnedType().name());
            }
            map.put("blockState", data);
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (!(map.get("blockState") instanceof Map)) {
                return;
            }
            Map<?, ?> data = (Map<?, ?>) map.get("blockState");
            Material type = Material.getMaterial(String.valueOf(data.get("type")));
            if (type == null) {
                return;
            }
            CraftBlockState fresh = CraftBlockState.detached(type);
            if (!(fresh instanceof CraftBlockEntityState)) {
                return;
            }
            if (fresh instanceof org.bukkit.block.Container && data.get("items") instanceof Map) {
                Inventory inventory = ((org.bukkit.block.Container) fresh).getSnapshotInventory();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) data.get("items")).entrySet()) {
                    if (entry.getValue() instanceof ItemStack) {
                        inventory.setItem(Integer.parseInt(entry.getKey().toString()), (ItemStack) entry.getValue());
                    }
                }
            }
            if (fresh instanceof org.bukkit.block.Sign && data.get("lines") instanceof List) {
                List<?> lines = (List<?>) data.get("lines");
                for (int i = 0; i < lines.size() && i < 4; i++) {
                    ((org.bukkit.block.Sign) fresh).setLine(i, String.valueOf(lines.get(i)));
                }
            }
            if (fresh instanceof org.bukkit.block.CreatureSpawner && data.get("spawned-type") != null) {
                ((org.bukkit.block.CreatureSpawner) fresh).setSpawnedType(EntityType.valueOf(data.get("spawned-type").toString()));
            }
            state = (CraftBlockEntityState) fresh;
        }
    }

    /** Bundles: the items inside. */
    public static class Bundle extends CraftMetaItem implements BundleMeta {
        private List<ItemStack> items = new ArrayList<>();

        Bundle(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "BUNDLE";
        }

        @Override
        public boolean hasItems() {
            return !items.isEmpty();
        }

        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> copy = new ArrayList<>();
            items.forEach(item -> copy.add(item.clone()));
            return copy;
        }

        @Override
        public void setItems(List<ItemStack> items) {
            this.items = new ArrayList<>();
            if (items != null) {
                items.forEach(this::addItem);
            }
        }

        @Override
        public void addItem(ItemStack item) {
            items.add(item.clone());
        }

        @Override
        protected Object extra() {
            return items;
        }

        @Override
        public Bundle clone() {
            Bundle clone = (Bundle) super.clone();
            clone.items = getItems();
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (!items.isEmpty()) {
                map.put("items", getItems());
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("items") instanceof List) {
                for (Object item : (List<?>) map.get("items")) {
                    if (item instanceof ItemStack) {
                        items.add((ItemStack) item);
                    }
                }
            }
        }
    }

    /** Enchanted books: the enchantments they store. */
    public static class EnchantmentStorage extends CraftMetaItem implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        EnchantmentStorage(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "ENCHANTED";
        }

        @Override
        public boolean hasStoredEnchants() {
            return !stored.isEmpty();
        }

        @Override
        public boolean hasStoredEnchant(Enchantment ench) {
            return stored.containsKey(ench);
        }

        @Override
        public int getStoredEnchantLevel(Enchantment ench) {
            return stored.getOrDefault(ench, 0);
        }

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return new LinkedHashMap<>(stored);
        }

        @Override
        public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            if (ignoreLevelRestriction || level >= ench.getStartLevel() && level <= ench.getMaxLevel()) {
                Integer old = stored.put(ench, level);
                return old == null || old != level;
            }
            return false;
        }

        @Override
        public boolean removeStoredEnchant(Enchantment ench) {
            return stored.remove(ench) != null;
        }

        @Override
        protected Object extra() {
            return stored;
        }

        @Override
        public EnchantmentStorage clone() {
            EnchantmentStorage clone = (EnchantmentStorage) super.clone();
            clone.stored = new LinkedHashMap<>(stored);
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (!stored.isEmpty()) {
                map.put("stored-enchants", enchantmentMap(stored));
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            stored = readEnchantments(map.get("stored-enchants"));
        }
    }

    /** Firework rockets: effects and power. */
    public static class Firework extends CraftMetaItem implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power = 1;

        Firework(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "FIREWORK";
        }

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(effect);
        }

        @Override
        public void addEffects(FireworkEffect... newEffects) {
            effects.addAll(Arrays.asList(newEffects));
        }

        @Override
        public List<FireworkEffect> getEffects() {
            return new ArrayList<>(effects);
        }

        @Override
        public int getEffectsSize() {
            return effects.size();
        }

        @Override
        public boolean hasEffects() {
            return !effects.isEmpty();
        }

        @Override
        public void clearEffects() {
            effects.clear();
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) {
                throw new IllegalArgumentException("Power cannot be less than zero or greater than 255");
            }
            this.power = power;
        }

        @Override
        protected Object extra() {
            return Arrays.asList(effects, power);
        }

        @Override
        public Firework clone() {
            Firework clone = (Firework) super.clone();
            clone.effects = new ArrayList<>(effects);
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (!effects.isEmpty()) {
                map.put("firework-effects", new ArrayList<>(effects));
            }
            map.put("power", power);
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("firework-effects") instanceof List) {
                for (Object effect : (List<?>) map.get("firework-effects")) {
                    if (effect instanceof FireworkEffect) {
                        effects.add((FireworkEffect) effect);
                    }
                }
            }
            if (map.get("power") instanceof Number) {
                power = ((Number) map.get("power")).intValue();
            }
        }
    }

    /** Firework stars: their one effect. */
    public static class Charge extends CraftMetaItem implements FireworkEffectMeta {
        private FireworkEffect effect;

        Charge(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "FIREWORK_EFFECT";
        }

        @Override
        public void setEffect(FireworkEffect effect) {
            this.effect = effect;
        }

        @Override
        public boolean hasEffect() {
            return effect != null;
        }

        @Override
        public FireworkEffect getEffect() {
            return effect;
        }

        @Override
        protected Object extra() {
            return effect;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (effect != null) {
                map.put("firework-effect", effect);
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("firework-effect") instanceof FireworkEffect) {
                effect = (FireworkEffect) map.get("firework-effect");
            }
        }
    }

    /** Knowledge books: the recipes they unlock. */
    public static class KnowledgeBook extends CraftMetaItem implements KnowledgeBookMeta {
        private List<NamespacedKey> recipes = new ArrayList<>();

        KnowledgeBook(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "KNOWLEDGE_BOOK";
        }

        @Override
        public boolean hasRecipes() {
            return !recipes.isEmpty();
        }

        @Override
        public List<NamespacedKey> getRecipes() {
            return new ArrayList<>(recipes);
        }

        @Override
        public void setRecipes(List<NamespacedKey> recipes) {
            this.recipes = new ArrayList<>(recipes);
        }

        @Override
        public void addRecipe(NamespacedKey... newRecipes) {
            recipes.addAll(Arrays.asList(newRecipes));
        }

        @Override
        protected Object extra() {
            return recipes;
        }

        @Override
        public KnowledgeBook clone() {
            KnowledgeBook clone = (KnowledgeBook) super.clone();
            clone.recipes = new ArrayList<>(recipes);
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (!recipes.isEmpty()) {
                List<String> keys = new ArrayList<>();
                recipes.forEach(key -> keys.add(key.toString()));
                map.put("Recipes", keys);
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("Recipes") instanceof List) {
                for (Object key : (List<?>) map.get("Recipes")) {
                    recipes.add(NamespacedKey.fromString(key.toString()));
                }
            }
        }
    }

    /** Armour: its trim. */
    public static class Armor extends CraftMetaItem implements ArmorMeta {
        private ArmorTrim trim;

        Armor(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "ARMOR";
        }

        @Override
        public boolean hasTrim() {
            return trim != null;
        }

        @Override
        public ArmorTrim getTrim() {
            return trim;
        }

        @Override
        public void setTrim(ArmorTrim trim) {
            this.trim = trim;
        }

        @Override
        protected Object extra() {
            return trim == null ? null : Arrays.asList(trim.getMaterial().getKey(), trim.getPattern().getKey());
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (trim != null) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("material", trim.getMaterial().getKey().toString());
                data.put("pattern", trim.getPattern().getKey().toString());
                map.put("trim", data);
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("trim") instanceof Map) {
                Map<?, ?> data = (Map<?, ?>) map.get("trim");
                trim = new ArmorTrim(Registry.TRIM_MATERIAL.get(NamespacedKey.fromString(String.valueOf(data.get("material")))),
                        Registry.TRIM_PATTERN.get(NamespacedKey.fromString(String.valueOf(data.get("pattern")))));
            }
        }
    }

    /** Leather armour: its dye colour. */
    public static class LeatherArmor extends Armor implements LeatherArmorMeta {
        private Color color;

        LeatherArmor(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "LEATHER_ARMOR";
        }

        @Override
        public Color getColor() {
            return color == null ? Color.fromRGB(0xA06540) : color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        protected Object extra() {
            return Arrays.asList(super.extra(), color);
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            super.serializeExtra(map);
            if (color != null) {
                map.put("color", color);
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            super.deserializeExtra(map);
            if (map.get("color") instanceof Color) {
                color = (Color) map.get("color");
            }
        }
    }

    /** Filled maps. */
    public static class MapItem extends CraftMetaItem implements MapMeta {
        private Color color;
        private boolean scaling;

        MapItem(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "MAP";
        }

        @Override
        public boolean hasColor() {
            return color != null;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public boolean isScaling() {
            return scaling;
        }

        @Override
        public void setScaling(boolean value) {
            this.scaling = value;
        }

        @Override
        protected Object extra() {
            return Arrays.asList(color, scaling);
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (color != null) {
                map.put("display-map-color", color);
            }
            if (scaling) {
                map.put("scaling", true);
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("display-map-color") instanceof Color) {
                color = (Color) map.get("display-map-color");
            }
            scaling = Boolean.TRUE.equals(map.get("scaling"));
        }
    }

    /** Goat horns: their instrument. */
    public static class MusicInstrumentItem extends CraftMetaItem implements MusicInstrumentMeta {
        private MusicInstrument instrument;

        MusicInstrumentItem(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "MUSIC_INSTRUMENT";
        }

        @Override
        public MusicInstrument getInstrument() {
            return instrument;
        }

        @Override
        public void setInstrument(MusicInstrument instrument) {
            this.instrument = instrument;
        }

        @Override
        protected Object extra() {
            return instrument;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (instrument != null) {
                map.put("instrument", instrument.getKey().toString());
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("instrument") != null) {
                instrument = Registry.INSTRUMENT.get(NamespacedKey.fromString(map.get("instrument").toString()));
            }
        }
    }

    /** Suspicious stews: their effects. */
    public static class SuspiciousStew extends CraftMetaItem implements SuspiciousStewMeta {
        private List<PotionEffect> effects = new ArrayList<>();

        SuspiciousStew(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "SUSPICIOUS_STEW";
        }

        @Override
        public boolean hasCustomEffects() {
            return !effects.isEmpty();
        }

        @Override
        public List<PotionEffect> getCustomEffects() {
            return new ArrayList<>(effects);
        }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).getType().equals(effect.getType())) {
                    if (!overwrite) {
                        return false;
                    }
                    effects.set(i, effect);
                    return true;
                }
            }
            return effects.add(effect);
        }

        @Override
        public boolean removeCustomEffect(PotionEffectType type) {
            return effects.removeIf(effect -> effect.getType().equals(type));
        }

        @Override
        protected Object extra() {
            return effects;
        }

        @Override
        public SuspiciousStew clone() {
            SuspiciousStew clone = (SuspiciousStew) super.clone();
            clone.effects = new ArrayList<>(effects);
            return clone;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (!effects.isEmpty()) {
                map.put("effects", new ArrayList<>(effects));
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("effects") instanceof List) {
                for (Object effect : (List<?>) map.get("effects")) {
                    if (effect instanceof PotionEffect) {
                        effects.add((PotionEffect) effect);
                    }
                }
            }
        }
    }

    /** Spawn eggs: the entity they spawn (from the material by default). */
    public static class SpawnEgg extends CraftMetaItem implements SpawnEggMeta {
        private EntityType spawnedType;

        SpawnEgg(Material material) {
            super(material);
        }

        @Override
        protected String metaType() {
            return "SPAWN_EGG";
        }

        @Override
        public EntityType getSpawnedType() {
            if (spawnedType != null || material == null) {
                return spawnedType;
            }
            String name = material.name();
            return EntityType.fromName(name.substring(0, name.length() - "_SPAWN_EGG".length()));
        }

        @Override
        public void setSpawnedType(EntityType type) {
            this.spawnedType = type;
        }

        @Override
        protected Object extra() {
            return spawnedType;
        }

        @Override
        protected void serializeExtra(Map<String, Object> map) {
            if (spawnedType != null) {
                map.put("entity-tag", spawnedType.name());
            }
        }

        @Override
        protected void deserializeExtra(Map<String, Object> map) {
            if (map.get("entity-tag") != null) {
                spawnedType = EntityType.valueOf(map.get("entity-tag").toString());
            }
        }
    }
}
