package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemStackUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The item rules editor. Entries are item stacks and, where the rules allow them, text
 * patterns such as {@code minecraft:*}; both render through one paginated list, added by
 * dropping an item onto the {@code + add} slot or by typing an id.
 */
public class ItemRulesLayout extends EditorFacade.EditorLayout {

    /**
     * Key under which the entry list is cached in the view's metadata, so one view reuses one list
     * component across refreshes.
     */
    private static final String LIST = "item-rules";

    private final Rules rules;
    /**
     * Created once per layout so the same reference can be compared by identity in onClick; a
     * fresh method reference there would never match.
     */
    private final Consumer<ClickViewContext> addClick = this::addClicked;

    public ItemRulesLayout(PhoenixShop plugin, Translatable title,
                           ContainerLayout parent, Rules rules) {
        super(plugin, title, parent);
        this.rules = rules;
    }

    /**
     * The list this layout edits: its translation prefix, its {@code add} feedback prefix,
     * its confirm-removal key, and its "not an item" message key.
     */
    public abstract static class Rules {

        private final String keys;
        private final String messages;
        private final String confirm;
        private final String notAnItem;

        protected Rules(String keys, String messages, String confirm, String notAnItem) {
            this.keys = keys;
            this.messages = messages;
            this.confirm = confirm;
            this.notAnItem = notAnItem;
        }

        /** The live stack list, edited in place and persisted by {@link #save()}. */
        public abstract List<ItemStack> items();

        /** The pattern list; null where the list takes no patterns. */
        public List<String> patterns() {
            return null;
        }

        public abstract void save();

        /** The icon standing for a pattern entry. */
        public ItemStack patternIcon(String pattern) {
            return new ItemStack(Material.PAPER);
        }
    }

    /**
     * Entries are either ItemStack (exact items) or String (patterns); every helper below branches
     * on that type.
     */
    private class Entries extends SimplePaginatedList<Object> {

        Entries() {
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    ctx -> entries());

            // Only stacks get their own lore; a stack without lore, and every pattern, falls back
            // to the translated entry description.
            setOnItemRender((context, current, v, entry) -> {
                ItemStack stack = iconOf(entry);
                boolean exact = entry instanceof ItemStack;
                List<String> raw = exact ? ItemStackUtil.extractRawLore(stack) : new ArrayList<>();
                LoreBuilder lore = LoreBuilder.builder(ItemRulesLayout.this);
                if (raw.isEmpty()) {
                    lore.description(Translatable.key(rules.keys + "entry.description"));
                } else {
                    lore.description(raw);
                }

                List<ClickAction> actions = new ArrayList<>();
                actions.add(ClickAction.REMOVE(ClickAction.ClickType.LEFT, label("item")));
                if (exact) {
                    // Only item entries can be handed back to the viewer; a pattern has no stack
                    // to give.
                    actions.add(ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")));
                }

                v.withItem(stack);
                // Pattern icons carry no name of their own, so the pattern text is used as the
                // display name.
                if (!exact) {
                    v.withDisplayName(Translations.t(rules.keys + "entry.title",
                            "%item%", nameOf(entry))[0]);
                }
                v.withLore(lore
                        .attribute(label("match"), matchOf(entry))
                        .actions(actions)
                        .build());
            });

            // Left click asks for confirmation before removing; right click gives a copy of an
            // item entry, amount forced to 1 by iconOf.
            setOnItemClick((context, current, entry) -> {
                Player player = context.getViewer();
                if (context.isLeftClick()) {
                    confirmRemove(player, entry);
                } else if (context.isRightClick() && (entry instanceof ItemStack)) {
                    player.getInventory().addItem(iconOf(entry));
                }
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // The slot accepts a dropped item; a left click types an id instead.
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t(rules.keys + "new.title")[0])
                    .withLore(LoreBuilder.builder(ItemRulesLayout.this)
                            .description(Translatable.key(rules.keys + "new.description"))
                            .actions(
                                    ClickAction.ADD(ClickAction.ClickType.DRAG_DROP, label("item")),
                                    ClickAction.CUSTOM("type", ClickAction.ClickType.LEFT, label("material")))
                            .build())
                    .whenClick(addClick);
        }
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView v) {
        // Let the viewer pick items up from their own inventory to drop onto the add slot.
        v.setCancelOnOtherInventoryClick(false);

        // computeMetadataIfAbsent keeps one Entries per view, so paging state survives refresh.
        addComponent(v, v.computeMetadataIfAbsent(LIST, Entries::new));
    }

    /**
     * Dropping an item onto the {@code + add} slot adds it; this is handled here, before the
     * layout's own click handling.
     */
    @Override
    public void onClick(ClickViewContext context) {
        ItemStack incoming = context.getCursor();
        ContainerView v = context.getContainerView();
        int raw = context.getRawSlot();
        // Only a non-air cursor on a top-inventory slot whose consumer is addClick counts as a
        // drop; raw slots past the container size belong to the player's inventory, and the bounds
        // check keeps the consumers lookup in range.
        if (incoming != null && !incoming.getType().isAir()
                && raw >= 0 && raw < v.getContainerType().getSize()
                && v.getConsumers()[raw] == addClick) {
            // Cancelled so the dropped stack stays on the cursor rather than being placed into the
            // slot.
            context.setCancelled(true);
            add(context.getViewer(), incoming);
            refresh(v);
            return;
        }
        // Every other click, including a plain left click on the add slot, goes through normal
        // handling.
        super.onClick(context);
    }

    private ItemKeys keys() {
        return new ItemKeys(shop.getHookRegistry());
    }

    /** Item stacks first, then the patterns. */
    private List<Object> entries() {
        // A new list, so the view's paging cannot disturb the stored lists; removal still goes
        // through rules directly.
        List<Object> out = new ArrayList<>(rules.items());
        List<String> patterns = rules.patterns();
        if (patterns != null) {
            out.addAll(patterns);
        }
        return out;
    }

    private void add(Player player, ItemStack dropped) {
        // Cloned and set to amount 1 so the stored rule is independent of the dropped stack; with
        // 64 dropped, one is stored and the cursor keeps all 64.
        ItemStack candidate = dropped.clone();
        candidate.setAmount(1);

        // Warn on a duplicate rather than storing a second copy.
        String name = Text.itemName(candidate);
        for (ItemStack listed : rules.items()) {
            // isSimilar ignores amount, so a stack that differs only in count is a duplicate.
            if (listed.isSimilar(candidate)) {
                player.sendMessage(Translations.t(rules.messages + "already", "%item%", name));
                return;
            }
        }

        rules.items().add(candidate);
        rules.save();
        player.sendMessage(Translations.t(rules.messages + "added", "%item%", name));
    }

    private void addPattern(Player player, String pattern) {
        // Only reached when patterns() is non-null; type() checks that before calling.
        List<String> patterns = rules.patterns();
        // Compared ignoring case; new patterns are also lowercased by the caller.
        for (String listed : patterns) {
            if (listed.equalsIgnoreCase(pattern)) {
                player.sendMessage(Translations.t(rules.messages + "already", "%item%", pattern));
                return;
            }
        }
        patterns.add(pattern);
        rules.save();
        player.sendMessage(Translations.t(rules.messages + "added", "%item%", pattern));
    }

    /** Held in a field so that {@link #onClick} can recognise the add slot by identity. */
    private void addClicked(ClickViewContext context) {
        if (context.isLeftClick()) {
            type(context.getViewer());
        }
    }

    /**
     * Left click on the add slot — add an entry by its id instead of dropping the item.
     *
     * <p>A material name adds that item. Otherwise, anything containing a {@code *} or a
     * {@code :} is added as a pattern, if the list takes patterns.
     */
    private void type(Player player) {
        String title = Text.strip(Translations.t(rules.keys + "new.title")[0]);
        askText(player, title, "", answer -> {
            // The answer may arrive after the viewer left; reopening the screen then is skipped.
            if (!player.isOnline()) {
                return;
            }
            String typed = answer == null ? "" : Text.strip(answer).trim();
            if (!typed.isEmpty()) {
                // A '*' means a pattern, so material lookup is skipped; spaces become underscores,
                // so "diamond sword" matches DIAMOND_SWORD.
                Material material = typed.contains("*")
                        ? null
                        : Material.matchMaterial(typed.replace(' ', '_'));
                // Air and non-item materials (such as blocks with no item form) are not valid
                // stack rules.
                if (material != null && !material.isAir() && material.isItem()) {
                    add(player, new ItemStack(material));
                } else if (rules.patterns() != null
                        && (typed.contains(":") || typed.contains("*"))) {
                    addPattern(player, typed.toLowerCase(Locale.ROOT));
                } else {
                    player.sendMessage(Translations.t(rules.notAnItem, "%entry%", typed));
                }
            }
            // Reopened even on an empty answer, so cancelling the prompt returns to the list.
            open(player);
        });
    }

    private ItemStack iconOf(Object entry) {
        if (entry instanceof ItemStack) {
            ItemStack stack = ((ItemStack) entry).clone();
            stack.setAmount(1);
            return stack;
        }
        return rules.patternIcon((String) entry);
    }

    private String nameOf(Object entry) {
        return (entry instanceof ItemStack) ? Text.itemName((ItemStack) entry) : (String) entry;
    }

    /** What the entry matches on, shown as its "match" attribute. */
    private Translatable matchOf(Object entry) {
        if (!(entry instanceof ItemStack)) {
            return Translatable.key(rules.keys + "entry.pattern", "%id%", entry);
        }
        ItemKey key = keys().of((ItemStack) entry);
        // Custom items and stacks without meta match by id; any other stack with meta matches
        // exactly.
        if (key.isCustom() || !((ItemStack) entry).hasItemMeta()) {
            return Translatable.key(rules.keys + "entry.pattern", "%id%", key.getId());
        }
        return Translatable.key(rules.keys + "entry.exact");
    }

    private void confirmRemove(Player player, Object entry) {
        ItemStack icon = iconOf(entry);
        new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"),
                icon, Translatable.literal(nameOf(entry)),
                Translatable.key(rules.confirm),
                () -> {
                    if (entry instanceof ItemStack) {
                        // Removes by equals, so the first equal stack goes; patterns remove the
                        // first equal string.
                        rules.items().remove(entry);
                    } else {
                        rules.patterns().remove(entry);
                    }
                    rules.save();
                    open(player);
                },
                () -> open(player)).open(player);
    }
}
