/*
 * Draws a six-row editor screen for one of three string lists in the chest shop settings, picked
 * by Kind, and writes each change back through the matching setter followed by a queued save. The
 * Entries list pages through the current entries and asks for confirmation before removing one.
 * Its add button either opens the Picks screen, which offers the worlds or available currencies
 * not yet listed, or prompts for typed text. Reads always go through entries(), so each render,
 * duplicate check and removal works on the settings as they are at that moment.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.editor.layouts.EditorCurrenciesLayout;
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
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One of the plain deny and allow lists — the worlds players may not make shops in,
 * the names they may not pick, the currencies they may sell for.
 */
public class ChestShopListLayout extends EditorFacade.EditorLayout {

    private static final String SCREEN = "chest-shop-lists";
    /**
     * Metadata keys under which the paginated components are cached on a view, so
     * computeMetadataIfAbsent reuses one instance each time the view is prepared again.
     */
    private static final String LIST = "chest-shop-list";
    private static final String PICKS = "chest-shop-picks";

    /**
     * Decides which settings list is read and written, and also the translation keys, icons, add
     * button actions and what clicking add does.
     */
    private final Kind kind;

    public ChestShopListLayout(final PhoenixShop shop, final Kind kind, final ContainerLayout parent) {
        // The title key comes from the kind, so PROTECTED_NAMES gives
        // editor.titles.chest-shop-protected-names.
        super(shop, Translatable.key("editor.titles.chest-shop-" + kind.key()), parent);
        this.kind = kind;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(final ContainerView view) {
        addComponent(view, view.computeMetadataIfAbsent(LIST, () -> new Entries()));
    }

    private List<String> entries() {
        final ChestShopSettings settings = shop.getChestShopSettings();
        // Worlds and names go through copy, while the currency list is returned just as the
        // settings give it.
        return switch (kind) {
            case BLOCKED_WORLDS -> copy(settings.getPlayerShopBlockedWorlds());
            case PROTECTED_NAMES -> copy(settings.getPlayerShopProtectedNames());
            case CURRENCIES -> settings.getPlayerShopCurrencies();
        };
    }

    /**
     * Trims each entry and drops null or blank ones, so [" world ", "", null, "nether"] becomes
     * ["world", "nether"]. It always returns a new ArrayList, which is empty for null input.
     */
    private static List<String> copy(final List<String> entries) {
        final List<String> out = new ArrayList<>();
        if (entries != null) {
            for (final String entry : entries) {
                if (entry != null && !entry.trim().isEmpty()) {
                    out.add(entry.trim());
                }
            }
        }
        return out;
    }

    /**
     * The setter gets the whole list, and every store queues a settings save.
     */
    private void store(final List<String> entries) {
        final ChestShopSettings settings = shop.getChestShopSettings();
        switch (kind) {
            case BLOCKED_WORLDS -> settings.setPlayerShopBlockedWorlds(entries);
            case PROTECTED_NAMES -> settings.setPlayerShopProtectedNames(entries);
            case CURRENCIES -> settings.setPlayerShopCurrencies(entries);
        }
        shop.getChestShopSettingsWorker().queueSave();
    }

    /**
     * The comparison ignores case, so "World" counts as already listed when "world" is. It
     * re-reads the settings on every call, which means choices() reads them once per candidate.
     */
    private boolean contains(final String entry) {
        for (final String existing : entries()) {
            if (existing.equalsIgnoreCase(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates are refused with a message naming the entry. Otherwise the entry goes to the end
     * of a fresh read of the list, which is then stored.
     */
    private void add(final Player viewer, final String entry) {
        if (contains(entry)) {
            viewer.sendMessage(Translations.t("editor.chest-shop-lists.already", "%entry%", nameOf(entry)));
            return;
        }
        final List<String> entries = entries();
        entries.add(entry);
        store(entries);
        viewer.sendMessage(Translations.t("editor.chest-shop-lists.added", "%entry%", nameOf(entry)));
    }

    /**
     * List.remove drops only the first entry equal to the given one, matching case exactly, and
     * the settings are stored only when something was actually removed.
     */
    private void remove(final String entry) {
        final List<String> entries = entries();
        if (entries.remove(entry)) {
            store(entries);
        }
    }

    /**
     * Both confirming and cancelling return the viewer to this list screen. Confirming removes the
     * entry first.
     */
    private void confirmRemove(final Player viewer, final String entry) {
        new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"), iconOf(entry),
                Translatable.key("editor.chest-shop-lists.entry", "%entry%", nameOf(entry)),
                Translatable.key("editor.chest-shop-lists.remove"), () -> {
            remove(entry);
            open(viewer);
        }, () -> open(viewer)).open(viewer);
    }

    private void type(final Player viewer) {
        // The prompt title is the first line of the kind's add.title translation with its colors
        // stripped, and the input starts empty.
        askText(viewer, Translations.t(Translatable.key("editor.chest-shop-lists." + kind.key() + ".add.title").colorless())[0], "", input -> {
            if (!viewer.isOnline()) {
                // They walked off mid-prompt. There is no one to reopen for.
                return;
            }
            // Null input counts as empty. Otherwise the text goes through Text.strip and trim, so
            // an entry made only of spaces adds nothing, but the screen still reopens.
            final String typed = input == null ? "" : Text.strip(input).trim();
            if (!typed.isEmpty()) {
                add(viewer, typed);
            }
            open(viewer);
        });
    }

    /**
     * For blocked worlds, a left click picks from a list and a right click prompts for typed text.
     * For currencies, only a left click works and it opens the picker. For names, a left click
     * prompts for typed text.
     */
    private void addClicked(final ClickViewContext click) {
        final Player viewer = click.getViewer();
        switch (kind) {
            case BLOCKED_WORLDS -> {
                // Worlds exist, so they can be chosen from a list. Typed names still work.
                if (click.isRightClick()) {
                    type(viewer);
                } else if (click.isLeftClick()) {
                    new Picks().open(viewer);
                }
            }
            case CURRENCIES -> {
                // Currencies are only picked from the installed ones.
                if (click.isLeftClick()) {
                    new Picks().open(viewer);
                }
            }
            default -> {
                // Nothing to choose from, so type one.
                if (click.isLeftClick()) {
                    type(viewer);
                }
            }
        }
    }

    /**
     * These lore actions mirror the click handling in addClicked, so the hint shown on the add
     * button matches what each click does.
     */
    private List<ClickAction> addActions() {
        final Translatable entry = label(kind.entry);
        return switch (kind) {
            case BLOCKED_WORLDS -> listOf(ClickAction.CHOOSE(ClickAction.ClickType.LEFT, entry),
                    ClickAction.CUSTOM("type", ClickAction.ClickType.RIGHT, entry));
            case CURRENCIES -> listOf(ClickAction.CHOOSE(ClickAction.ClickType.LEFT, entry));
            default -> listOf(ClickAction.ADD(ClickAction.ClickType.LEFT, entry));
        };
    }

    /**
     * Builds a mutable ArrayList rather than a fixed-size list.
     */
    private static List<ClickAction> listOf(final ClickAction... actions) {
        final List<ClickAction> list = new ArrayList<>();
        Collections.addAll(list, actions);
        return list;
    }

    /** The worlds that exist, or the currencies that are installed, not yet listed. */
    private List<String> choices() {
        final List<String> choices = new ArrayList<>();
        // Worlds are offered by their exact names, leaving out those the case-insensitive contains
        // already finds listed.
        if (kind == Kind.BLOCKED_WORLDS) {
            for (final World world : Bukkit.getWorlds()) {
                if (!contains(world.getName())) {
                    choices.add(world.getName());
                }
            }
            return choices;
        }
        for (final Currency currency : shop.getCurrencies().all()) {
            // Currency identifiers are lowercased with English rules. Only currencies whose
            // provider is available are offered, and the choices.contains check keeps two
            // currencies that lowercase to the same identifier from appearing twice.
            final String identifier = currency.getIdentifier().toLowerCase(Locale.ENGLISH);
            if (currency.getProvider().isAvailable() && !contains(identifier) && !choices.contains(identifier)) {
                choices.add(identifier);
            }
        }
        return choices;
    }

    /**
     * Currencies are shown by their label with colors stripped, and worlds and names are shown as
     * stored.
     */
    private String nameOf(final String entry) {
        return switch (kind) {
            case CURRENCIES -> Text.strip(shop.getCurrencies().label(entry));
            default -> entry;
        };
    }

    /**
     * A world that is not loaded, or that is neither nether nor end, shows grass. Nether shows
     * netherrack and the end shows end stone. A currency the registry does not know shows a
     * barrier, and names always show a name tag.
     */
    private ItemStack iconOf(final String entry) {
        return switch (kind) {
            case BLOCKED_WORLDS -> {
                final World world = Bukkit.getWorld(entry);
                if (world == null) {
                    yield new ItemStack(Material.GRASS_BLOCK);
                }
                yield switch (world.getEnvironment()) {
                    case NETHER -> new ItemStack(Material.NETHERRACK);
                    case THE_END -> new ItemStack(Material.END_STONE);
                    default -> new ItemStack(Material.GRASS_BLOCK);
                };
            }
            case CURRENCIES -> {
                final Currency currency = shop.getCurrencies().get(entry);
                yield currency == null ? new ItemStack(Material.BARRIER)
                        : new ItemStack(EditorCurrenciesLayout.iconOf(currency));
            }
            default -> new ItemStack(Material.NAME_TAG);
        };
    }

    /** Which list this screen edits, and what it calls its entries. */
    public enum Kind {

        /**
         * Each constant carries the word used in its label and in the title key of its pick
         * screen, so CURRENCIES opens editor.titles.chest-shop-pick-currency.
         */
        BLOCKED_WORLDS("world"), PROTECTED_NAMES("name"), CURRENCIES("currency");

        private final String entry;

        Kind(final String entry) {
            this.entry = entry;
        }

        public String key() {
            // Locale.ROOT keeps the lowercasing independent of the server's locale, so
            // BLOCKED_WORLDS always gives blocked-worlds.
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

    }

    /** The entries on the list, one to a slot, with a click to take one off again. */
    private class Entries extends SimplePaginatedList<String> {

        Entries() {
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    (__) -> ChestShopListLayout.this.entries());

            setOnItemRender((context, index, virtual, entry) ->
                virtual.withItem(iconOf(entry))
                        .withDisplayName(Translations.t("editor.chest-shop-lists.entry", "%entry%", nameOf(entry))[0])
                        .withLore(LoreBuilder.builder(ChestShopListLayout.this)
                                .description(Translatable.key("editor.chest-shop-lists." + kind.key() + ".entry"))
                                .actions(ClickAction.REMOVE(ClickAction.ClickType.LEFT, ChestShopListLayout.this.label(kind.entry)))
                                .build()));
            // Only left clicks act, and they lead to the confirmation screen rather than removing
            // at once.
            setOnItemClick((context, index, entry) -> {
                if (context.isLeftClick()) {
                    confirmRemove(context.getViewer(), entry);
                }
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(final RenderViewContext context) {
            // The add button keys follow the kind, so CURRENCIES reads
            // editor.chest-shop-lists.currencies.add.title and .description.
            final String key = "editor.chest-shop-lists." + kind.key() + ".add";
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t(key + ".title")[0])
                    .withLore(LoreBuilder.builder(ChestShopListLayout.this)
                            .description(Translatable.key(key + ".description"))
                            .actions(addActions())
                            .build())
                    .whenClick(ChestShopListLayout.this::addClicked);
        }

    }

    /** The things that can still be added: worlds on the server, installed currencies. */
    private class Picks extends EditorFacade.EditorLayout {

        Picks() {
            // Its parent is the list screen, which is also where a successful pick returns.
            super(ChestShopListLayout.this.shop, Translatable.key("editor.titles.chest-shop-pick-" + kind.entry), ChestShopListLayout.this);
        }

        @Override
        protected int rows() {
            return 6;
        }

        @Override
        public void onPrepare(final ContainerView view) {
            // choices() is computed here just to test for emptiness. When nothing is left to add,
            // one gray dye placeholder fills the screen and no list is built.
            if (choices().isEmpty()) {
                addComponent(view, createComponent(SlotCompound.from(5, 3), createData(Material.GRAY_DYE,
                        Translatable.key("editor.chest-shop-lists.nothing-left.title"),
                        Translatable.key("editor.chest-shop-lists.nothing-left.description"))));
                return;
            }
            addComponent(view, view.computeMetadataIfAbsent(PICKS, () -> new Choices()));
        }

        private class Choices extends SimplePaginatedList<String> {

            Choices() {
                super(SlotCompound.fromGrid(10, 3, 7),
                        new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                        (__) -> ChestShopListLayout.this.choices());

                setOnItemRender((context, index, virtual, choice) ->
                    virtual.withItem(iconOf(choice))
                            .withDisplayName(Translations.t("editor.chest-shop-lists.entry", "%entry%", nameOf(choice))[0])
                            .withLore(LoreBuilder.builder(Picks.this)
                                    .description(Translatable.key("editor.chest-shop-lists.pick"))
                                    .actions(ClickAction.SELECT(ClickAction.ClickType.LEFT, Picks.this.label(kind.entry)))
                                    .build()));
                setOnItemClick((context, index, choice) -> {
                    if (!context.isLeftClick()) {
                        return;
                    }
                    // The add goes through add(), which checks for duplicates again, in case the
                    // entry was listed between render and click. The viewer then lands on the list
                    // screen, not back on the picker.
                    ChestShopListLayout.this.add(context.getViewer(), choice);
                    ChestShopListLayout.this.open(context.getViewer());
                });
            }

        }

    }

}
