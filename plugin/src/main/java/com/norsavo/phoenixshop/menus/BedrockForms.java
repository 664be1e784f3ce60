package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.facades.SellPreview;
import com.norsavo.phoenixshop.facades.ShopFacade;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHook;
import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.geyser.GeyserHook;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Bedrock;
import com.norsavo.phoenixshop.util.Materials;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;

/**
 * The Bedrock form path: sending a {@link Form} through whichever of Floodgate
 * or Geyser is available, the input and choice forms, and the form versions of
 * the shop, category, transaction and sell menus.
 */
public final class BedrockForms {

    /**
     * A formatting code carrying its colour in hex - the section sign followed
     * by an {@code x} and six section-sign-prefixed hex digits.
     */
    private static final Pattern HEX = Pattern.compile("§x(§[0-9a-fA-F]){6}");

    private BedrockForms() {
    }

    /**
     * Sends {@code form} to {@code viewer} through Floodgate when its hook is
     * enabled, otherwise through Geyser. Closes the viewer's inventory first.
     * A failed send is logged as a warning.
     *
     * @return whether the form was sent
     */
    public static boolean send(PhoenixShop plugin, Player viewer, Form form) {
        // Inventory is closed first so the form is not drawn over an open chest menu. This also
        // happens when the send then fails.
        viewer.closeInventory();
        // Floodgate is preferred whenever its hook is enabled. Geyser is only used as the fallback
        // path.
        boolean sent = plugin.getHookRegistry().isHookEnabled(FloodgateHookProvider.class)
                ? plugin.getHookRegistry().getHook(FloodgateHook.class).sendForm(viewer, form)
                : plugin.getHookRegistry().getHook(GeyserHook.class).sendForm(viewer, form);
        // A false result means no handler of the form will ever run, so callers must reopen a
        // chest menu or similar themselves.
        if (!sent) {
            plugin.getLogger().warn("Could not send a Bedrock form to " + viewer.getName()
                    + "; showing the chest menu instead.");
        }
        return sent;
    }

    /**
     * Asks for an amount in a single input field, pre-filled with {@code initial}.
     * The strings are used as given, and the answer is passed on directly from the
     * form's response, without being moved to the server thread; a closed form
     * gives no answer.
     *
     * @return whether the form was sent
     */
    public static boolean askAmount(PhoenixShop plugin, Player viewer, String title, String text,
                                    String field, String initial, Consumer<String> answer) {
        // The initial text is passed as both placeholder and default, so the field opens already
        // filled with it.
        return send(plugin, viewer, CustomForm.builder()
                .title(title)
                .label(text)
                .input(field, initial, initial)
                .validResultHandler(response -> answer.accept(response.asInput()))
                .build());
    }

    /**
     * Asks a single question and answers with what was typed, {@code null} when
     * the viewer backs out of it.
     *
     * @return whether the form was sent - on a failed send neither handler
     *         ever fires, so the caller must put the inventory back itself
     */
    public static boolean ask(PhoenixShop plugin, Player viewer, String title, String question,
                              String field, String placeholder, Consumer<String> answer) {
        // Every shown string goes through text, so null titles or labels become empty strings
        // rather than reaching the form builder.
        return send(plugin, viewer, CustomForm.builder()
                .title(text(title))
                .label(text(question))
                .input(text(field), "", placeholder == null ? "" : placeholder)
                .validResultHandler(response -> {
                    // The input is read before switching threads, so the response object is not
                    // touched from the scheduled task.
                    String input = response.asInput();
                    // An empty field is passed on as "" and never as null. That keeps null free to
                    // mean the viewer backed out.
                    sync(plugin, viewer, () -> answer.accept(input == null ? "" : input));
                })
                .closedOrInvalidResultHandler(() -> sync(plugin, viewer, () -> answer.accept(null)))
                .build());
    }

    /**
     * Like {@link #ask}, but with several fields on one form. Answers with one
     * string per field, in the order given, or {@code null} when the viewer
     * backs out.
     *
     * @return whether the form was sent - on a failed send neither handler
     *         ever fires, so the caller must put the inventory back itself
     */
    public static boolean askInputs(PhoenixShop plugin, Player viewer, String title, String question,
                                    List<String> fields, List<String> placeholders,
                                    Consumer<List<String>> answer) {
        // The count is captured once, so the response loop reads exactly as many inputs as were
        // added, even if the list changes later.
        int count = fields.size();
        CustomForm.Builder form = CustomForm.builder()
                .title(text(title))
                .label(text(question));
        for (int index = 0; index < count; index++) {
            // Placeholders may be null or shorter than fields. Missing entries give an empty
            // placeholder instead of an index error.
            String placeholder = placeholders != null && index < placeholders.size() ? placeholders.get(index) : null;
            form.input(text(fields.get(index)), "", placeholder == null ? "" : placeholder);
        }
        form.validResultHandler(response -> {
            List<String> answers = new ArrayList<>();
            // Each asInput call reads the next input answer in the order the fields were added.
            // This is why the loop repeats the same call count times.
            for (int index = 0; index < count; index++) {
                String input = response.asInput();
                answers.add(input == null ? "" : input);
            }
            sync(plugin, viewer, () -> answer.accept(answers));
        });
        form.closedOrInvalidResultHandler(() -> sync(plugin, viewer, () -> answer.accept(null)));
        return send(plugin, viewer, form.build());
    }

    /**
     * Asks for a list of free-text lines: one field per current entry plus one
     * spare for a new entry. The typed fields are turned into entries by
     * {@link BedrockClicks#entriesOf}.
     *
     * <p>Answers with {@code null} when the viewer backs out of the form.
     */
    public static boolean askList(PhoenixShop plugin, Player viewer, String title,
                                  List<String> current, Consumer<List<String>> answer) {
        // Fields and placeholders grow in step, so index i of each describes the same entry.
        List<String> fields = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        if (current != null) {
            for (String value : current) {
                // Entries are numbered from 1. With three current values, the labels get 1, 2 and
                // 3, and the spare field comes fourth.
                fields.add(line("bedrock.list.entry", "%number%", fields.size() + 1));
                placeholders.add(value == null ? "" : value);
            }
        }
        fields.add(line("bedrock.list.new-entry"));
        placeholders.add("");
        // The null check keeps "backed out" as null instead of handing it to entriesOf.
        return askInputs(plugin, viewer, title, line("bedrock.list.content"), fields, placeholders, typed ->
                answer.accept(typed == null ? null : BedrockClicks.entriesOf(typed)));
    }

    /**
     * Opens a {@link SimpleForm}: a block of {@code content} with one button per
     * {@code buttons} entry.
     * <p>
     * Submitting yields the clicked button's index, back on the server thread.
     * Closing the form does nothing.
     *
     * @return whether the form was sent
     */
    public static boolean choose(PhoenixShop plugin, Player viewer, String title, String content,
                                 List<String> buttons, IntConsumer clicked) {
        return choose(plugin, viewer, title, content, buttons, clicked, null);
    }

    /**
     * As {@link #choose}, but backing out of the form runs {@code closed} on the
     * server thread, when it is given.
     */
    public static boolean choose(PhoenixShop plugin, Player viewer, String title, String content,
                                 List<String> buttons, IntConsumer clicked, Runnable closed) {
        // Button ids follow the list order. The index handed to clicked is the position in
        // buttons, starting at 0.
        SimpleForm.Builder form = SimpleForm.builder().title(title).content(content);
        for (String button : buttons) {
            form.button(button);
        }
        form.validResultHandler(response -> sync(plugin, viewer, () -> clicked.accept(response.clickedButtonId())));
        // Without closed, no close handler is set, so backing out runs nothing.
        if (closed != null) {
            form.closedOrInvalidResultHandler(() -> sync(plugin, viewer, closed));
        }
        return send(plugin, viewer, form.build());
    }

    /** Runs {@code task} on the server thread, unless the player has logged out. */
    public static void sync(PhoenixShop plugin, Player viewer, Runnable task) {
        // The check runs inside the scheduled task because the player can leave between the form
        // answer and the tick that runs it.
        plugin.getScheduler().runSync(viewer, () -> {
            if (viewer.isOnline()) {
                task.run();
            }
        });
    }

    /** Colours {@code raw} and strips its hex colour codes; {@code null} becomes an empty string. */
    public static String text(String raw) {
        // Hex colour sequences are removed after colouring, so only the legacy codes remain in
        // form text. For example, a §x code with its six hex digits disappears entirely.
        return raw == null ? "" : HEX.matcher(Text.color(raw)).replaceAll("");
    }

    /** The translation of {@code key}, lines joined, with {@code %}-placeholders filled in. */
    public static String line(String key, Object... placeholders) {
        // Multi-line translations become one string joined by newlines, because form labels and
        // buttons take a single string.
        return text(String.join("\n", Translations.t(key, placeholders)));
    }

    /** Adds a button, with {@code icon} beside it when there is one. */
    public static void button(SimpleForm.Builder form, String text, FormImage icon) {
        if (icon == null) {
            form.button(text);
            return;
        }
        form.button(text, icon);
    }

    /**
     * Decides whether the built stack's look cannot come from its plain material: a custom
     * material, model data above 0, or a non-empty item model.
     */
    public static FormImage icon(PhoenixShop plugin, ShopItem item, ItemStack built) {
        boolean custom = Materials.isCustom(item.getMaterial())
                || item.getModelData() > 0
                || (item.getItemModel() != null && !item.getItemModel().isEmpty());
        return BedrockIcons.of(plugin, built, custom);
    }

    // ------------------------------------------------------------------
    // The per-menu forms. Each fills a form from the menu's model and routes
    // a click back to the menu it came from.
    // ------------------------------------------------------------------

    /**
     * The root page as a {@link SimpleForm} - one button per visible category,
     * plus the way out to the chest menu when opting out is enabled.
     */
    static boolean shop(ShopMenu menu, Player viewer) {
        PhoenixShop plugin = menu.shop;
        Shop model = menu.model;
        ContainerItemsConfiguration.NonSlotItemConfiguration template = menu.config().getCategoryItem();
        // Visible holds categories in button order, so a clicked id below its size indexes
        // straight into it.
        List<Category> visible = new ArrayList<>();
        SimpleForm.Builder form = SimpleForm.builder().title(text(model.getDisplayName()));
        String balance = balance(plugin, viewer, plugin.getCurrencies().get(model.getCurrency()), model.getCurrencyFormat());
        if (!balance.isEmpty()) {
            form.content(balance);
        }
        for (Category category : model.getCategories()) {
            if (!category.isInMainMenu()) {
                continue;
            }
            // Locked categories are only hidden when the setting is on. Otherwise they stay listed
            // and the category's own access rules apply.
            if (plugin.getSettingsFile().isHidingLockedCategories() && !plugin.getShopFacade().isOpenTo(viewer, category)) {
                continue;
            }
            visible.add(category);
            button(form, text(category.getDisplayName()) + "\n"
                            + line("bedrock.shop.category", "%items%", category.getItems().size(),
                                    "%items_word%", Translations.items(category.getItems().size())),
                    BedrockIcons.of(plugin, category.getIcon().parseItem(), false));
        }
        // The switch button is added after all category buttons, so its id always equals
        // visible.size().
        boolean switcher = plugin.getConfiguration().isBedrockOptOut();
        if (switcher) {
            form.button(line("bedrock.switch-to-chest"));
        }
        form.validResultHandler(response -> sync(plugin, viewer, () -> {
            int clicked = response.clickedButtonId();
            // Any id past the category buttons can only be the switch button. The switcher check
            // guards against an id arriving with no such button.
            if (clicked >= visible.size()) {
                // The trailing switch button: opt the viewer out and show the chest menu.
                if (switcher) {
                    // The opt-out is stored before menu.open, so the reopened menu takes the chest
                    // path instead of sending this form again.
                    Bedrock.setOptedOut(plugin, viewer, true);
                    viewer.sendMessage(Translations.t("bedrock.opt-out.to-chest"));
                    menu.open(viewer);
                }
                return;
            }
            Category category = visible.get(clicked);
            Object[] placeholders = {
                    "%category_colored%", Text.color(category.getDisplayName()),
                    "%category%", Text.strip(category.getDisplayName()),
                    "%items%", category.getItems().size()
            };
            // The category template's actions run before the category menu opens, matching a click
            // on the chest icon.
            menu.run(template.getActions(), viewer, placeholders);
            new CategoryMenu(plugin, model, category, menu).open(viewer);
        }));
        return send(plugin, viewer, form.build());
    }

    /** A category page as a {@link SimpleForm}: sub-category buttons, then an entry per item, then back. */
    static boolean category(CategoryMenu menu, Player viewer) {
        PhoenixShop plugin = menu.shop;
        Category category = menu.category();
        List<ShopItem> items = menu.items();
        SimpleForm.Builder form = SimpleForm.builder().title(text(category.getDisplayName()));
        // A category's own currency wins when it is set and non-empty. Otherwise the shop's
        // currency is used.
        String balance = balance(plugin, viewer, plugin.getCurrencies().get(
                category.getCurrency() != null && !category.getCurrency().isEmpty() ? category.getCurrency() : menu.model.getCurrency()),
                ShopFacade.formatOf(menu.model, category));
        List<String> notes = new ArrayList<>();
        for (String note : menu.formNotes(viewer)) {
            notes.add(text(note));
        }
        if (!balance.isEmpty()) {
            notes.add(balance);
        }
        if (!notes.isEmpty()) {
            form.content(String.join("\n", notes));
        }
        // Button ids are laid out as children, then items, then back. For example, with 2 children
        // and 3 items, ids 0–1 enter children, 2–4 pick items, and 5 is back.
        List<Category> children = menu.children(viewer);
        for (Category child : children) {
            button(form, text(child.getDisplayName()) + "\n"
                            + line("bedrock.shop.category", "%items%", child.getItems().size(),
                                    "%items_word%", Translations.items(child.getItems().size())),
                    BedrockIcons.of(plugin, child.getIcon().parseItem(), false));
        }
        for (ShopItem item : items) {
            ItemStack built = item.build();
            button(form, text(Text.itemName(built)) + "\n" + prices(menu, viewer, item), icon(plugin, item, built));
        }
        if (menu.hasPrevious()) {
            form.button(line("bedrock.back"));
        }
        // The visit is recorded before the form is sent, so it counts even if the viewer closes
        // the form straight away.
        menu.visit(viewer);
        form.validResultHandler(response -> sync(plugin, viewer, () -> {
            int clicked = response.clickedButtonId();
            if (clicked < children.size()) {
                menu.leaveCategory(viewer);
                menu.enter(viewer, children.get(clicked));
                return;
            }
            // Ids past the item buttons can only be the back button, which exists only when
            // hasPrevious is true.
            if (clicked - children.size() >= items.size()) {
                menu.leaveCategory(viewer);
                menu.back(viewer);
                return;
            }
            choose(menu, viewer, items.get(clicked - children.size()));
        }));
        // Backing out of the form leaves the category.
        form.closedOrInvalidResultHandler(() -> sync(plugin, viewer, () -> menu.leaveCategory(viewer)));
        return send(plugin, viewer, form.build());
    }

    /**
     * The transaction picker as a form: shows the price, stock and balance, asks
     * how much, then hands the chosen number of lots to {@link #confirm}.
     */
    static boolean transaction(TransactionMenu menu, Player viewer) {
        PhoenixShop plugin = menu.shop;
        SettingsConfiguration settings = plugin.getConfiguration();
        ShopItem item = menu.item();
        boolean buying = menu.isBuying();
        int size = item.getLot(buying);
        // Top is counted in lots, not items. It is capped both by the menu ceiling and by what
        // this viewer can buy or sell.
        int top = Math.min(menu.ceiling(), menu.most(viewer));

        // With no lot possible, the form is skipped. The viewer gets the reason and the previous
        // menu, and true is returned because nothing is left to fall back to.
        if (top <= 0) {
            plugin.getTransactionFacade().deny(viewer, menu.model, item);
            viewer.sendMessage(Translations.t(buying ? "inventory-full" : "no-items-to-sell",
                    "%item%", menu.itemName(item), "%amount%", String.valueOf(size)));
            menu.back(viewer);
            return true;
        }

        double unit = menu.unitPrice(viewer);
        int stock = plugin.getShopFacade().stockOf(menu.model, item);
        List<String> info = new ArrayList<>();
        info.add(line(buying ? "bedrock.transaction.buy-info" : "bedrock.transaction.sell-info",
                "%unit_price%", menu.money(item, plugin.getShopFacade().rounded(menu.model, item, unit, buying), buying),
                "%max%", top * size,
                "%max_price%", menu.money(item, plugin.getShopFacade().rounded(menu.model, item, unit * top, buying), buying)));
        // A stock of -1 means no stock limit, so the stock line is left out.
        if (stock != -1) {
            info.add(line("bedrock.transaction.stock", "%stock%", stock));
        }
        String balance = balance(plugin, viewer, plugin.getShopFacade().currencyOf(menu.model, item),
                ShopFacade.formatOf(menu.model, item));
        if (!balance.isEmpty()) {
            info.add(balance);
        }

        // Amount fields only appear when more than one lot is possible.
        boolean slider = top > 1;
        // A typed amount is only offered alongside the slider. With a single possible lot there is
        // nothing to choose.
        boolean typed = slider && settings.isBedrockCustomAmount();

        CustomForm.Builder form = CustomForm.builder()
                .title(line(buying ? "bedrock.transaction.buy-title" : "bedrock.transaction.sell-title",
                        "%item%", Text.strip(menu.itemName(item))))
                .label(String.join("\n", info));
        FormImage icon = icon(plugin, item, item.build());
        if (icon != null) {
            form.icon(icon);
        }
        if (slider) {
            // The slider moves in whole lots from one lot to the maximum. For example, with size
            // 16 and top 4, it runs from 16 to 64 in steps of 16 and starts at 16.
            form.slider(line("bedrock.transaction.amount"), size, top * size, size, size);
        }
        if (typed) {
            form.input(line("bedrock.transaction.custom-amount"),
                    line("bedrock.transaction.custom-placeholder", "%max%", top * size));
        }
        form.validResultHandler(response -> {
            // Without a slider, the amount is one lot. That matches top being exactly 1.
            int amount = slider ? Math.round(response.asSlider()) : size;
            if (typed) {
                String input = response.asInput();
                if (input != null && !input.trim().isEmpty()) {
                    if (!Amounts.isValid(input.trim())) {
                        // Report the rejected value and show the picker again.
                        sync(plugin, viewer, () -> {
                            // Input is reused from the response, so the message shows the trimmed
                            // text exactly as typed.
                            viewer.sendMessage(Translations.t("bedrock.transaction.bad-amount", "%input%", input.trim()));
                            transaction(menu, viewer);
                        });
                        return;
                    }
                    // A typed amount overrides the slider; decimals are rounded down.
                    amount = (int) Math.floor(Amounts.parse(input.trim()));
                }
            }
            // Items are turned into lots, rounded down and clamped to 1..top. With size 16 and top
            // 4, typing 40 gives 2 lots, typing 5 gives 1 lot, and typing 1000 gives 4 lots.
            int lots = Math.max(1, Math.min(top, amount / size));
            sync(plugin, viewer, () -> confirm(menu, viewer, lots));
        });
        // Closing the form goes back to the previous menu.
        form.closedOrInvalidResultHandler(() -> sync(plugin, viewer, () -> menu.back(viewer)));
        return send(plugin, viewer, form.build());
    }

    /**
     * The sell-all picker: one toggle per material in the sell preview, with
     * the amounts and prices of that material summed up.
     */
    static boolean sell(SellMenu menu, Player viewer) {
        PhoenixShop plugin = menu.shop;
        Map<Material, int[]> lots = new LinkedHashMap<>();
        Map<Material, Double> revenue = new LinkedHashMap<>();
        Map<Material, SellPreview> where = new LinkedHashMap<>();
        for (SellPreview preview : plugin.getSellFacade().preview(viewer)) {
            Material material = preview.getItem().build().getType();
            // Amounts of previews sharing a material are summed in items. For example, 3 lots of 8
            // plus 1 lot of 8 gives 32.
            lots.computeIfAbsent(material, key -> new int[1])[0] += preview.getLots() * preview.getItem().getSellAmount();
            revenue.merge(material, preview.getPrice(), Double::sum);
            where.putIfAbsent(material, preview);
        }
        // When nothing can be sold, no form is sent. The return of true tells the caller not to
        // fall back to the chest menu.
        if (lots.isEmpty()) {
            plugin.getSellFacade().deny(viewer);
            viewer.sendMessage(Translations.t("sell.nothing-to-sell"));
            return true;
        }
        // The material order is fixed here, and toggles are both added and read in this order.
        // That is how each toggle answer maps to its material.
        List<Material> materials = new ArrayList<>(lots.keySet());
        CustomForm.Builder form = CustomForm.builder()
                .title(line("bedrock.sell.title"))
                .label(line("bedrock.sell.info"));
        for (Material material : materials) {
            SellPreview preview = where.get(material);
            form.toggle(line("bedrock.sell.entry",
                    "%amount%", lots.get(material)[0],
                    "%item%", Text.strip(Text.itemName(preview.getItem().build())),
                    "%price%", plugin.getShopFacade().format(preview.getShop(), preview.getItem(), revenue.get(material))),
                    true);
        }
        form.validResultHandler(response -> {
            Set<Material> chosen = new HashSet<>();
            for (Material material : materials) {
                // Each asToggle call reads the next toggle in the order added, so it lines up with
                // the current material.
                if (response.asToggle()) {
                    chosen.add(material);
                }
            }
            sync(plugin, viewer, () -> {
                if (chosen.isEmpty()) {
                    viewer.sendMessage(Translations.t("sell.nothing-sold"));
                    return;
                }
                // Only materials left switched on are sold. The sale itself recounts the
                // inventory, not the preview numbers.
                plugin.getSellFacade().sellInventory(viewer, chosen::contains);
            });
        });
        return send(plugin, viewer, form.build());
    }

    /**
     * Asks for confirmation when the order's total reaches the configured
     * Bedrock confirmation threshold; with no positive threshold, or below it,
     * the order is completed directly.
     */
    private static void confirm(TransactionMenu menu, Player viewer, int lots) {
        PhoenixShop plugin = menu.shop;
        // A threshold of 0 or below turns confirmation off. Otherwise, for example, with a
        // threshold of 1000, a total of 999.99 completes directly and 1000 asks first.
        double above = plugin.getConfiguration().getBedrockConfirmAbove();
        // The total is rounded the same way as the displayed prices, so the threshold is compared
        // to the amount the viewer sees.
        double total = plugin.getShopFacade().rounded(menu.model, menu.item(), menu.unitPrice(viewer) * lots, menu.isBuying());
        if (above <= 0 || total < above) {
            complete(menu, viewer, lots);
            return;
        }
        ShopItem item = menu.item();
        ModalForm form = ModalForm.builder()
                .title(line("bedrock.confirm.title"))
                .content(line(menu.isBuying() ? "bedrock.confirm.buy" : "bedrock.confirm.sell",
                        "%amount%", lots * item.getLot(menu.isBuying()),
                        "%item%", Text.strip(menu.itemName(item)),
                        "%price%", menu.money(item, total)))
                .button1(line("bedrock.confirm.yes"))
                .button2(line("bedrock.confirm.no"))
                .validResultHandler(response -> sync(plugin, viewer, () -> {
                    if (response.clickedFirst()) {
                        complete(menu, viewer, lots);
                        return;
                    }
                    // "No" goes back to the amount picker.
                    transaction(menu, viewer);
                }))
                // Closing the form is treated like the "no" button.
                .closedOrInvalidResultHandler(() -> sync(plugin, viewer, () -> transaction(menu, viewer)))
                .build();
        send(plugin, viewer, form);
    }

    /**
     * Carries out the order, reports it, and then shows what the Bedrock
     * after-transaction setting asks for: nothing ({@code CLOSE}), the picker
     * again ({@code TRANSACTION}), or the previous menu (anything else).
     */
    private static void complete(TransactionMenu menu, Player viewer, int lots) {
        PhoenixShop plugin = menu.shop;
        ShopItem item = menu.item();
        boolean buying = menu.isBuying();
        // The final true is passed on every order from this path, for both buying and selling.
        TransactionResult result = buying
                ? plugin.getTransactionFacade().buy(viewer, menu.model, item, lots, true)
                : plugin.getTransactionFacade().sell(viewer, menu.model, item, lots, true);
        // The result is reported before any follow-up menu opens, including when the order failed.
        plugin.getTransactionFacade().report(viewer, menu.model, item, result, buying);
        if (!result.isDone()) {
            // A failed order goes back to the picker.
            transaction(menu, viewer);
            return;
        }
        String after = plugin.getConfiguration().getBedrockAfterTransaction();
        // A missing setting behaves as the default branch, and the value is matched without regard
        // to case or surrounding spaces.
        switch (after == null ? "CATEGORY" : after.trim().toUpperCase(Locale.ROOT)) {
            case "CLOSE":
                menu.leaveCategory(viewer);
                break;
            case "TRANSACTION":
                transaction(menu, viewer);
                break;
            default:
                menu.back(viewer);
        }
    }

    /**
     * For an item that is both buyable and sellable, asks whether to buy or
     * sell it; otherwise opens the picker for the one side it has. Closing the
     * question reopens the category.
     */
    private static void choose(CategoryMenu menu, Player viewer, ShopItem item) {
        // With only one side available, the question is skipped. The flag passed is true exactly
        // when that side is buying.
        if (!menu.isBuyable(item) || !menu.isSellable(item)) {
            menu.open(viewer, item, menu.isBuyable(item));
            return;
        }
        PhoenixShop plugin = menu.shop;
        ModalForm form = ModalForm.builder()
                .title(text(menu.itemName(item)))
                .content(line("bedrock.choose.content", "%item%", Text.strip(menu.itemName(item))))
                .button1(line("bedrock.choose.buy", "%price%", menu.money(item, shown(menu, viewer, item, true), true)))
                .button2(line("bedrock.choose.sell", "%price%", menu.money(item, shown(menu, viewer, item, false))))
                .validResultHandler(response -> sync(plugin, viewer, () -> menu.open(viewer, item, response.clickedFirst())))
                .closedOrInvalidResultHandler(() -> sync(plugin, viewer, () -> menu.open(viewer)))
                .build();
        send(plugin, viewer, form);
    }

    /** The viewer's balance line, or nothing when it is disabled or the currency is unavailable. */
    private static String balance(PhoenixShop plugin, Player viewer, Currency currency, String format) {
        // The balance line is dropped when display is off, when the currency is unknown, or when
        // its provider is unavailable. Callers treat "" as "add no line".
        if (!plugin.getConfiguration().isBedrockShowBalance() || currency == null || !currency.getProvider().isAvailable()) {
            return "";
        }
        return line("bedrock.balance", "%balance%", currency.format(currency.getProvider().balance(viewer), format));
    }

    /** The price line under an item's name, for the sides the item can be traded on. */
    private static String prices(ShopLayout<?> menu, Player viewer, ShopItem item) {
        List<String> parts = new ArrayList<>();
        if (menu.shop.getShopFacade().isBuyable(menu.model, item)) {
            parts.add(line("bedrock.category.buy", "%price%", menu.money(item, shown(menu, viewer, item, true), true)));
        }
        if (menu.shop.getShopFacade().isSellable(menu.model, item)) {
            parts.add(line("bedrock.category.sell", "%price%", menu.money(item, shown(menu, viewer, item, false))));
        }
        // With no tradable side, this gives an empty line under the item's name. With both sides,
        // the buy part comes first.
        return String.join(line("bedrock.category.separator"), parts);
    }

    /**
     * The rounded price of {@code item} on the given side for {@code viewer},
     * as computed by {@link ShopFacade#totalOf}.
     */
    private static double shown(ShopLayout<?> menu, Player viewer, ShopItem item, boolean buying) {
        ShopFacade facade = menu.shop.getShopFacade();
        // The item's own buy or sell price is the starting value. totalOf may adjust it for this
        // viewer before rounding.
        double raw = facade.totalOf(viewer, menu.model, item, buying ? item.getBuyPrice() : item.getSellPrice(), buying);
        return facade.rounded(menu.model, item, raw, buying);
    }
}
