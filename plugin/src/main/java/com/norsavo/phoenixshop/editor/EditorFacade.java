package com.norsavo.phoenixshop.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.events.ShopEditEvent;
import com.norsavo.phoenixshop.editor.layouts.EditorMainLayout;
import com.norsavo.phoenixshop.editor.previews.AddonPreviews;
import com.norsavo.phoenixshop.internal.PremiumTeaser;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.Ui;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.limbo.ObjectValidationException;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.util.Inventories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared wiring for the in-game editor: a closed editor session is remembered briefly so that
 * reopening the editor restores the last screen, and {@link EditorLayout} provides the common
 * behaviour of every editor screen.
 */
public final class EditorFacade {

    /** How long a closed session is remembered, so a quick close-and-reopen restores the last screen. */
    private static final long MILLIS_TO_RELEASE = 5000;

    private static final Map<UUID, LastScreen> SESSIONS = new HashMap<>();
    private static PhoenixShop plugin;
    private static AddonPreviews previews;
    /**
     * Bumped on every {@link #closeAll()}; {@link EditorLayout#open} refuses to show a screen created in
     * an older generation.
     */
    private static volatile int generation;

    private EditorFacade() {
    }

    /**
     * Sets up the editor and registers the close listener that remembers the last screen of an
     * editor session.
     */
    public static void initialize(PhoenixShop shop) {
        plugin = shop;
        previews = new AddonPreviews(shop);
        shop.getEventBus().registerListener(new Listener() {
            @EventHandler
            public void onClose(InventoryCloseEvent event) {
                // Closes of non-editor inventories are ignored and leave any stored session
                // untouched.
                if (!(event.getInventory().getHolder() instanceof EditorView view)) return;
                ContainerLayout layout = view.getContainer();
                // The screen is walked up to its root, so any depth below EditorMainLayout counts.
                if (!(root(layout) instanceof EditorMainLayout)) {
                    // Only screens under the main editor are restored; anything else closes for real.
                    SESSIONS.remove(event.getPlayer().getUniqueId());
                    return;
                }
                // The close time starts the restore window. A screen under the main editor
                // replaces any earlier entry for the player.
                SESSIONS.put(event.getPlayer().getUniqueId(), new LastScreen(System.currentTimeMillis(), layout));
            }
        });
    }

    /** The top of a layout's parent chain, however deep the given screen is. */
    private static ContainerLayout root(ContainerLayout layout) {
        ContainerLayout at = layout;
        // Stops at the first layout without a parent. A screen with no parent is its own root.
        while (at.getParent() != null) {
            at = at.getParent();
        }
        return at;
    }

    /** Opens the editor for a player, restoring a recently-closed session when there is one. */
    public static void open(Player viewer) {
        LastScreen last = SESSIONS.get(viewer.getUniqueId());
        // Restores only strictly inside the window. For example, a session closed at 10000 ms
        // reopens its screen up to 14999 ms, and from 15000 ms a fresh main screen is built.
        if (last != null && System.currentTimeMillis() < last.closedAt + MILLIS_TO_RELEASE) {
            last.layout.open(viewer);
        } else {
            // Drops the expired entry so it is not checked again.
            SESSIONS.remove(viewer.getUniqueId());
            new EditorMainLayout(plugin).open(viewer);
        }
    }

    /** Forgets any remembered session for the player. */
    public static void forget(Player viewer) {
        SESSIONS.remove(viewer.getUniqueId());
    }

    /**
     * Closes every open editor, tells its viewer why, and forgets all sessions.
     *
     * <p>Bumps the {@link #generation}, so screens created before this call can no longer be opened.
     */
    public static void closeAll() {
        // Bumped before any inventory is closed, so a screen reopened during the close handling is
        // already stale.
        generation++;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory top = Inventories.top(player);
            if (top != null && top.getHolder() instanceof EditorView) {
                player.closeInventory();
                player.sendMessage(Translations.t("editor-closed-for-reload"));
            }
        }
        // Cleared after closing, because each close event above may have just stored a session.
        SESSIONS.clear();
    }

    public static PhoenixShop getPlugin() {
        return plugin;
    }

    /**
     * A display-only copy of an editor icon with every item flag set, optionally keeping the
     * enchantments visible. The original item is left untouched.
     */
    public static ItemStack hideTooltips(ItemStack item, boolean keepEnchants) {
        if (item == null) return null;

        // Works on a copy so the caller's item keeps its flags.
        ItemStack shown = withoutBlockData(item);
        ItemMeta meta = shown.getItemMeta();
        // An item without meta, such as air, is returned as a plain copy.
        if (meta == null) return shown;

        for (ItemFlag flag : ItemFlag.values()) {
            // With keepEnchants, every flag except HIDE_ENCHANTS is added, so the enchantment
            // glint and lines stay visible.
            if (keepEnchants && flag == ItemFlag.HIDE_ENCHANTS) continue;
            meta.addItemFlags(flag);
        }

        shown.setItemMeta(meta);
        return shown;
    }

    /**
     * A copy of the item; a spawner carrying a block state is rebuilt as a plain item that keeps only
     * its name, lore and enchantments.
     */
    private static ItemStack withoutBlockData(ItemStack item) {
        ItemMeta source = item.getItemMeta();
        // Only a spawner item with a block state is rebuilt. Every other item is cloned unchanged.
        if (!(source instanceof BlockStateMeta blockMeta) || !blockMeta.hasBlockState()
                || !(blockMeta.getBlockState() instanceof CreatureSpawner)) {
            return item.clone();
        }
        // The new stack has the same type and amount but none of the block state.
        ItemStack plain = new ItemStack(item.getType(), item.getAmount());
        ItemMeta meta = plain.getItemMeta();
        // When the type has no meta, the bare stack is returned.
        if (meta == null) return plain;
        if (source.hasDisplayName()) {
            meta.setDisplayName(source.getDisplayName());
        }
        if (source.hasLore()) {
            meta.setLore(source.getLore());
        }
        for (Map.Entry<Enchantment, Integer> enchant : source.getEnchants().entrySet()) {
            // true allows levels above the enchantment's normal maximum, so the copied levels stay
            // the same.
            meta.addEnchant(enchant.getKey(), enchant.getValue(), true);
        }
        plain.setItemMeta(meta);
        return plain;
    }

    /** A left-click "select" action labelled with the given label key. */
    public static ClickAction select(String what) {
        return ClickAction.SELECT(ClickAction.ClickType.LEFT, Translatable.label(what));
    }

    /** The screen a player had open when their editor session was last closed. */
    @AllArgsConstructor
    private static class LastScreen {
        private final long closedAt;
        private final ContainerLayout layout;
    }

    /** A per-viewer view of an editor screen. */
    public static class EditorView extends ContainerView {

        public EditorView(EditorLayout container, Player viewer) {
            super(container, viewer);
        }

        @Override
        public ContainerLayout getContainer() {
            // The container is always an EditorLayout, because that is the only type the
            // constructor accepts.
            return (ContainerLayout) super.getContainer();
        }
    }

    /** Common behaviour for every editor screen. */
    public abstract static class EditorLayout extends ContainerLayout {

        protected final PhoenixShop shop;
        /** Views whose one-second refresh loop is already running, so a second loop isn't stacked. */
        private final Set<ContainerView> refreshing = ConcurrentHashMap.newKeySet();
        /** The {@link EditorFacade} generation this screen was created in - a stale screen refuses to open. */
        private final int openedIn = generation;

        public EditorLayout(PhoenixShop shop, Translatable title, ContainerLayout parent) {
            super(shop, Translations.getProvider(), title, parent);
            this.shop = shop;
        }

        @Override
        public void open(Player viewer) {
            open(new EditorView(this, viewer));
        }

        @Override
        public void open(ContainerView view) {
            // A screen built before the last closeAll carries an older generation and is silently
            // not shown. This covers remembered sessions and stored parent or target screens.
            if (openedIn != generation) return;
            super.open(view);
        }

        /** Every view of a screen uses the screen's {@link #rows()}. */
        @Override
        protected int getNeededRows(ContainerView view) {
            return rows();
        }

        /** The editor's inventory height - four rows unless a screen overrides it. */
        protected int rows() {
            return 4;
        }

        protected ComponentData data(XMaterial material, String title, String... description) {
            return data(material.parseItem(), title, description);
        }

        /** Screen icon data from literal text, with the icon's tooltips hidden. */
        protected ComponentData data(ItemStack item, String title, String... description) {
            // All screen icons are placed at the raw position of row 1, column 1.
            return new ComponentData(InventoryUtil.getPositionRaw(1, 1),
                    EditorFacade.hideTooltips(item, false), Translatable.literal(title), Translatable.literal(description));
        }

        protected ComponentData createData(XMaterial material, Translatable title, Translatable description) {
            return createData(material.parseItem(), title, description);
        }

        /** {@link #createData(XMaterial, Translatable, Translatable)} with no description. */
        protected ComponentData createData(XMaterial material, Translatable title) {
            return createData(material.parseItem(), title, Translatable.literal());
        }

        protected ComponentData createData(Material material, Translatable title, Translatable description) {
            return createData(new ItemStack(material), title, description);
        }

        /** {@link #createData(Material, Translatable, Translatable)} with no description. */
        protected ComponentData createData(Material material, Translatable title) {
            return createData(new ItemStack(material), title, Translatable.literal());
        }

        protected ComponentData createData(ItemStack item, Translatable title, Translatable description) {
            return new ComponentData(InventoryUtil.getPositionRaw(1, 1),
                    EditorFacade.hideTooltips(item, false), title, description);
        }

        /** {@link #createData(ItemStack, Translatable, Translatable)} with no description. */
        protected ComponentData createData(ItemStack item, Translatable title) {
            return createData(item, title, Translatable.literal());
        }

        /** Fills a slot with a fixed-position pane whose tooltip is hidden. */
        protected void addFiller(ContainerView view, SlotCompound slot, XMaterial pane) {
            addFiller(view, slot, pane.get());
        }

        /** Fills a slot with a fixed-position pane whose tooltip is hidden. */
        protected void addFiller(ContainerView view, SlotCompound slot, Material pane) {
            // An empty literal title, so the pane shows no name.
            ComponentData data = createData(pane, Translatable.literal(""));
            // The tooltip is hidden on top of the flags already set by createData.
            data.setItem(RItemStack.of(data.getItem()).hideTooltip(true).bukkit());
            // A fixed position keeps the filler in its slot.
            addComponent(view, createComponent(slot, data).setFixedPosition(true));
        }

        /** The translation key {@code editor.<screen>.<item>.<part>}. */
        protected Translatable key(String screen, String item, String part) {
            // For example, key("shop", "price", "title") gives "editor.shop.price.title".
            return Translatable.key("editor." + screen + "." + item + "." + part);
        }

        /** A screen entry's title key. */
        protected Translatable title(String screen, String item) {
            return key(screen, item, "title");
        }

        protected Translatable description(String screen, String item, Object... arguments) {
            // Same key layout as key(screen, item, "description"), but with arguments for the
            // translation.
            return Translatable.key("editor." + screen + "." + item + ".description", arguments);
        }

        /** Fires the {@link ShopEditEvent} for an in-screen edit. */
        protected void edited(ContainerView view, String shop, String category, String item,
                              String change, Object value) {
            Bukkit.getPluginManager().callEvent(new ShopEditEvent(view.getViewer(),
                    shop, category, item, change, value == null ? null : String.valueOf(value)));
        }

        /** A label key made from a value: lower-cased, with spaces turned into dashes. */
        protected Translatable label(String value) {
            // For example, "Gold Ingot" gives the label key "gold-ingot".
            return Translatable.label(value.toLowerCase(Locale.ROOT).replace(' ', '-'));
        }

        /**
         * Makes an {@link EditableString} prompt for a typed value on left-click.
         *
         * <p>With {@code confirm}, the player is told the value that was set.
         */
        protected EditableString typed(EditableString field, boolean confirm) {
            field.setClickAction(ClickAction.CHANGE(ClickAction.ClickType.LEFT, field.getDisplayType()),
                    context -> askFor(field, context.getContainerView(), confirm));
            return field;
        }

        private void askFor(EditableString field, ContainerView view, boolean confirm) {
            // Only the first translated line of the colourless title is used as the field name.
            String name = Translations.t(field.getData().getTitle().colorless())[0];
            askText(view.getViewer(), name, field.getValue().get(), input -> typedIn(field, view, name, input, confirm));
        }

        /**
         * Closes the player's inventory and asks for the value described by {@code name}, through a
         * dialog where the dialog API is available and through chat otherwise. {@code onInput} runs
         * on the player's synchronous scheduler.
         */
        protected void askText(Player viewer, String name, String initial, Consumer<String> onInput) {
            // Whatever thread delivers the input, onInput runs through the player's sync
            // scheduler.
            Consumer<String> reopenAnd = input -> shop.getScheduler().runSync(viewer, () -> onInput.accept(input));

            // The inventory is closed first so the chat prompt or dialog is not hidden behind the
            // editor.
            viewer.closeInventory();

            if (VersionUtils.isDialogApiAvailable()) {
                DialogUtil.askForInput(
                        viewer,
                        Translations.t(getTitle().colorless())[0] + " > " + name,
                        name,
                        Translations.t("editor.input.dialog", "%field%", name)[0].replace('§', '&'),
                        initial,
                        reopenAnd);
            } else {
                viewer.sendMessage(Translations.t("editor.input.chat", "%field%", name));
                TextReader.askForInput(Translations.getProvider(), viewer, reopenAnd);
            }
        }

        private void typedIn(EditableString field, ContainerView view, String name, String input, boolean confirm) {
            Player viewer = view.getViewer();
            // Input arriving after the player left is dropped without touching the field or the
            // view.
            if (!viewer.isOnline()) return;

            // A null input sets nothing, but the view is still redrawn below.
            if (input != null) {
                try {
                    // setValue may reject the input with ObjectValidationException, whose message
                    // is shown as the reason.
                    field.setValue(input);

                    if (confirm) {
                        String value = field.getValue().get();
                        viewer.sendMessage(Translations.t("editor.input.updated", "%field%", name,
                                "%value%", (value == null || value.isEmpty())
                                        ? Translations.t("labels.empty")[0] : value));
                    }
                } catch (ObjectValidationException exception) {
                    viewer.sendMessage(Translations.t("editor.input.invalid", "%reason%", exception.getMessage()));
                } catch (Exception exception) {
                    shop.getLogger().error("Could not set " + name + " for " + viewer.getName(), exception);
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null on.
                    viewer.sendMessage(Translations.t("editor.input.invalid", "%reason%", String.valueOf(exception.getMessage())));
                }
            }

            // Runs on every path, including invalid input, so the editor is redrawn after the
            // prompt.
            view.updateView();
        }

        /** Appends the premium-only and upgrade lines, in red small caps, to a lore. */
        protected List<String> premiumTeased(String[] description) {
            // Copied into a new list, so the caller's array is not changed.
            List<String> lore = new ArrayList<>(Arrays.asList(description));
            lore.addAll(teaserLore());
            lore.addAll(upgradeLore());
            return lore;
        }

        /** The premium-only lines, in red small caps. */
        protected List<String> teaserLore() {
            List<String> lore = new ArrayList<>();
            for (String line : Translations.t("editor.premium-only")) {
                lore.add("§c" + Ui.smallCaps(line));
            }
            return lore;
        }

        /** The upgrade lines, in red small caps. */
        protected List<String> upgradeLore() {
            List<String> lore = new ArrayList<>();
            for (String line : Translations.t("editor.upgrade")) {
                lore.add("§c" + Ui.smallCaps(line));
            }
            return lore;
        }

        /** A title marked as premium only. */
        protected String premiumTitle(String title) {
            return title + " " + Translations.t("editor.premium-only")[0];
        }

        /** A copy of the item with an enchantment glint, its enchantments hidden. */
        protected ItemStack glowing(ItemStack item) {
            return VirtualItem.from(item.clone()).withGlow(true).getItem();
        }

        /** Sends the viewer the Premium teaser of a feature. */
        protected void tease(Player viewer, String feature) {
            PremiumTeaser.feature(shop, viewer, feature);
        }

        /**
         * On Lite, turns the component into the teaser of a Premium feature: it carries the
         * premium-only and upgrade notices, and a click sends the feature's teaser instead of doing
         * the component's own job. On Premium the component is returned unchanged.
         */
        protected <T extends ClickableComponent<?>> T teaser(T component, String feature) {
            if (!shop.isLite()) return component;
            component.addWarning(Translatable.key("editor.premium-only"))
                    .addWarning(Translatable.key("editor.upgrade"));
            // The component's own actions are dropped, so any click teases.
            component.getClickActions().clear();
            component.setClickAction(new ClickAction(ClickAction.ClickType.LEFT_AND_RIGHT),
                    context -> tease(context.getViewer(), feature));
            component.setShowClickActions(false);
            return component;
        }

        /** A description followed by a blank line and a translated note, when {@code shown}. */
        protected Translatable withNote(Translatable description, boolean shown, String key, Object... arguments) {
            // When not shown, the description is returned as is, untranslated.
            if (!shown) return description;
            // When shown, the description is translated now and returned as literal lines, so it
            // no longer follows later locale changes.
            List<String> lines = new ArrayList<>(Arrays.asList(Translations.t(description)));
            lines.add("");
            lines.addAll(Arrays.asList(Translations.t(key, arguments)));
            return Translatable.literal(lines.toArray(new String[0]));
        }

        /**
         * A navigation button for an {@link EditorScreen}; without a target it is locked with the
         * premium-only notice instead.
         */
        protected void addScreen(ContainerView view, SlotCompound slot, EditorScreen screen, ContainerLayout target, Object... arguments) {
            ComponentData data = createData(screen.getIcon(), screen.getTitle(), screen.getDescription(arguments));
            if (target != null) {
                addComponent(view, new NavigableComponent(slot, data, target));
            } else {
                // Without a target, the button is created as a plain component carrying the
                // premium-only error and upgrade warning.
                addComponent(view, createComponent(slot, data)
                        .addError(Translatable.key("editor.premium-only"))
                        .addWarning(Translatable.key("editor.upgrade")));
            }
        }

        /** A navigation button whose lore is produced by {@code details} on each render. */
        protected void addScreen(ContainerView view, SlotCompound slot, EditorScreen screen,
                                 ContainerLayout target, Supplier<List<String>> details) {
            // The locked path ignores details, and its description gets no arguments.
            if (target == null) {
                // Without a target the button is the locked one.
                addScreen(view, slot, screen, null);
                return;
            }
            addComponent(view, new NavigableComponent(slot,
                    createData(screen.getIcon(), screen.getTitle(), screen.getDescription()), target) {
                @Override
                public List<String> getRenderDisplay(RenderViewContext context) {
                    // Called on each render, so the lore reflects current state rather than the
                    // state when the button was added.
                    return details.get();
                }
            });
        }

        /**
         * Re-renders the view every second while {@code needed} says so, for as long as the player
         * keeps this view open. A view gets at most one such loop.
         */
        protected void refreshEverySecond(ContainerView view, BooleanSupplier needed) {
            // add returns false when this view already has a loop running, so a second call starts
            // nothing. The entry is removed only by tick once the loop ends, after which a new
            // call may start a fresh loop.
            if (!refreshing.add(view)) return;

            tick(view, needed);
        }

        private void tick(ContainerView view, BooleanSupplier needed) {
            Player viewer = view.getViewer();
            // Runs 20 ticks later, which is one second at the normal 20 ticks per second. Each run
            // schedules the next one itself, so the loop continues until the exit check below
            // removes the view.
            shop.getScheduler().runSync(viewer, () -> {
                // The loop ends once the player is gone or has something other than this view open.
                if (!viewer.isOnline() || viewer.getOpenInventory().getTopInventory().getHolder() != view) {
                    refreshing.remove(view);
                    return;
                }
                if (needed.getAsBoolean()) {
                    view.updateView();
                }
                // Reschedules even when needed is false, so refreshing starts again as soon as
                // needed turns true without another call.
                tick(view, needed);
            }, 20L);
        }

        /**
         * An addon screen button.
         *
         * <ul>
         *     <li>Lite: locked with the premium-only notice;</li>
         *     <li>with a target: navigable;</li>
         *     <li>otherwise: navigable into the addon's preview when one exists, plain otherwise, and
         *     marked as requiring the addon either way.</li>
         * </ul>
         *
         * @return the component, for screens that attach a manual action/hover to it
         */
        protected ClickableComponent<?> addAddonScreen(ContainerView view, SlotCompound slot,
                                                       EditorScreen screen, ContainerLayout target, String addon) {
            ComponentData data = createData(screen.getIcon(), screen.getTitle(), screen.getDescription());

            // The Lite check comes first, so in Lite a given target is never navigable.
            if (shop.isLite()) {
                ClickableComponent<?> component = createComponent(slot, data)
                        .addError(Translatable.key("editor.premium-only"))
                        .addWarning(Translatable.key("editor.upgrade"));
                // Locked buttons hide their click-action hints.
                component.setShowClickActions(false);
                addComponent(view, component);
                return component;
            }

            if (target != null) {
                ClickableComponent<?> component = new NavigableComponent(slot, data, target);
                addComponent(view, component);
                return component;
            }

            // previews is null until initialize runs. In that case no preview is offered and the
            // button stays plain.
            ContainerLayout preview = previews == null ? null : previews.open(screen, addon, this);
            // Whether or not there is a preview, the addon-required error is attached.
            ClickableComponent<?> component = (preview != null
                    ? new NavigableComponent(slot, data, preview)
                    : createComponent(slot, data)).addError(
                    Translatable.key("editor.addon-required", "%addon%", addon));
            component.setShowClickActions(false);
            addComponent(view, component);
            return component;
        }

        /** Re-renders the view if the player has it open, otherwise opens it again. */
        protected void refresh(ContainerView view) {
            // Redraws in place only when this exact view is the open top inventory. Otherwise the
            // view is opened again, which still passes the generation check.
            if (view.getViewer().getOpenInventory().getTopInventory().getHolder() == view) {
                view.updateView();
            } else {
                open(view);
            }
        }
    }
}
