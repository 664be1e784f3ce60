/*
 * Builds a six-row editor screen that lists all currencies in the shop's registry in a paginated
 * grid. On prepare the layout adds one CurrencyList. That list gives each entry an icon from
 * iconOf, and its lore depends on isEditable and on whether the provider is available. A left
 * click on an editable entry opens EditorPlaceholderCurrencyLayout. The add button creates a
 * placeholder currency definition and opens its editor, or shows a premium teaser on the lite
 * build. isEditable finds the config definition through configKey, which matches identifiers
 * without regard to case.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.CurrencySettings;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Editor list of every currency the shop can use: the built-in economy providers (Vault,
 * PlayerPoints, ...) and any placeholder-based currencies the shop owner defined.
 *
 * <p>Placeholder currencies can be edited from here; the built-in ones are read-only and
 * only show their source and whether their plugin is available.
 */
public class EditorCurrenciesLayout extends EditorFacade.EditorLayout {

    public EditorCurrenciesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.currency-list"), parent);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new CurrencyList());
    }

    /** Material used for each currency in the list, by its source. */
    public static Material iconOf(Currency currency) {
        // The source string is matched exactly and with case. Any other source falls to the
        // default, where the identifier "levels" gets an enchanting table and everything else an
        // experience bottle. A source of "vault" in lower case, for example, would get the
        // experience bottle.
        switch (currency.getSource()) {
            case "Vault":            return Material.GOLD_INGOT;
            case "PlayerPoints":     return Material.EMERALD;
            case "VotingPlugin":     return Material.BEACON;
            case "ExcellentEconomy": return Material.SUNFLOWER;
            case "PhoenixCurrencies":return Material.GOLD_NUGGET;
            case "PlaceholderAPI":   return Material.NAME_TAG;
            case "Item":             return Material.CHEST;
            default:
                return "levels".equals(currency.getIdentifier()) ? Material.ENCHANTING_TABLE : Material.EXPERIENCE_BOTTLE;
        }
    }

    private class CurrencyList extends SimplePaginatedList<Currency> {

        CurrencyList() {
            // The data supplier ignores its argument and returns a new ArrayList filled from
            // shop.getCurrencies().all(). The list therefore works on its own copy, not on the
            // registry's collection.
            super(
                    SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    ignored -> new ArrayList<>(shop.getCurrencies().all()));

            setOnItemRender((context, index, item, currency) -> {
                // Whether an entry is editable decides both the click hint and the description
                // key. Availability changes only the status line, and both status keys receive the
                // currency's plugin name.
                boolean editable = isEditable(currency);
                boolean available = currency.getProvider().isAvailable();

                // Built-in currencies get an empty action list, so their lore shows no click hint.
                // This matches the click handler below, which ignores them.
                List<ClickAction> actions = editable
                        ? Lists.newArrayList(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("currency")))
                        : Lists.newArrayList();

                item.withItem(new ItemStack(iconOf(currency)))
                        .withDisplayName(Translations.t("editor.currencies.currency.title",
                                "%name%", currency.getDisplayName(),
                                "%identifier%", currency.getIdentifier())[0])
                        .withLore(LoreBuilder.builder(EditorCurrenciesLayout.this)
                                .description(Translatable.key(editable
                                        ? "editor.currencies.currency.custom"
                                        : "editor.currencies.currency.built-in"))
                                .attribute(label("source"), currency.getSource())
                                .attribute(label("status"), Translatable.key(available
                                        ? "editor.currencies.status.available"
                                        : "editor.currencies.status.missing", "%plugin%", currency.getPluginName()))
                                .actions(actions)
                                .build());
            });
            setOnItemClick((context, index, currency) -> {
                // Clicks on entries that are not editable are dropped. Only a left click on an
                // editable entry opens the placeholder editor for its identifier, with this layout
                // as the parent.
                if (!isEditable(currency)) return;
                if (context.isLeftClick()) {
                    new EditorPlaceholderCurrencyLayout(shop, currency.getIdentifier(), EditorCurrenciesLayout.this)
                            .open(context.getViewer());
                }
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // On the lite build the add button is a glowing teaser. It creates nothing and only
            // calls tease with the placeholder-currencies feature key.
            if (shop.isLite()) {
                return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE).withGlow()
                        .withDisplayName(premiumTitle(Translations.t("editor.currencies.new.title")[0]))
                        .withLore(premiumTeased(Translations.t("editor.currencies.new.description")))
                        .whenClick(c -> tease(c.getViewer(), "placeholder-currencies"));
            }
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t("editor.currencies.new.title")[0])
                    .withLore(ClickActionsFacade.applyActions(EditorCurrenciesLayout.this,
                            Arrays.asList(Translations.t("editor.currencies.new.description")),
                            Lists.newArrayList(ClickAction.CREATE(ClickAction.ClickType.LEFT, label("currency")))))
                    .whenClick(c -> {
                        // The new definition is typed as placeholder and given a default display
                        // name. create registers it under the base "custom", and the identifier it
                        // returns, not the literal "custom", is the one opened in the editor.
                        com.norsavo.phoenixshop.configurations.CurrencySettings created =
                                new com.norsavo.phoenixshop.configurations.CurrencySettings();
                        created.setType("placeholder");
                        created.setDisplayName("Tokens");
                        String identifier = shop.getCurrencies().create("custom", created);
                        new EditorPlaceholderCurrencyLayout(shop, identifier, EditorCurrenciesLayout.this)
                                .open(c.getViewer());
                    });
        }
    }

    /** A currency is editable only when it is a custom placeholder-based definition in the config. */
    private boolean isEditable(Currency currency) {
        // All three checks must hold: the registry marks the identifier as custom, a config
        // definition exists under the matched key, and that definition is a placeholder. A custom
        // currency with no config entry is shown read-only, for example "Gems" when no key equals
        // "gems" ignoring case.
        CurrencySettings settings = settings().get(configKey(currency.getIdentifier()));
        return shop.getCurrencies().isCustom(currency.getIdentifier())
                && settings != null && settings.isPlaceholder();
    }

    /** The config key matching an identifier case-insensitively, or the identifier itself. */
    private String configKey(String identifier) {
        // This is a linear scan, and the first key equal to the identifier ignoring case wins. For
        // example, "TOKENS" returns the stored key "tokens". With no match the identifier comes
        // back unchanged, and the map lookup in isEditable then uses it as is.
        for (String key : settings().keySet()) {
            if (key.equalsIgnoreCase(identifier)) return key;
        }
        return identifier;
    }

    private Map<String, CurrencySettings> settings() {
        return shop.getCurrencies().definitions();
    }

    static String key(String input) {
        // A fixed English locale keeps the lower-casing independent of the server's default
        // locale, such as the Turkish dotted and dotless i.
        return input.toLowerCase(Locale.ENGLISH);
    }
}
