/*
 * Builds the five-row editor screen for the sell-everything settings. onPrepare reads each current
 * value from the shop's settings configuration and places one editable component per setting. Each
 * component's change handler writes the new value straight back to that configuration and then
 * queues a save through the platform's configuration worker. The autosell switch and the six
 * exclusion switches are all built by toggle from a getter and setter reference. The currency
 * field's inherited value comes from sellShopCurrency.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Material;

/**
 * The "Sell Everything" screen &mdash; the enabled switch, the price, its
 * payment currency (inherited by default) and the toggles that decide which
 * items are excluded.
 */
public class EditorSellEverythingLayout extends EditorFacade.EditorLayout {

    /**
     * Used both in the screen title key and as the first argument of every title and description
     * lookup, so all of this screen's translation keys share this prefix.
     */
    private static final String SCREEN = "sell-everything";

    public EditorSellEverythingLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles." + SCREEN), parent);
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        SettingsConfiguration settings = shop.getConfiguration();
        // Read once while the screen is prepared; it picks the icon, lime dye when on and gray dye
        // when off, and gives the switch its starting value.
        boolean enabled = settings.isSellEverythingEnabled();
        // Placed at x 2 and y rows(), which is 5, the bottom row; this is the only component here
        // marked with a fixed position.
        addComponent(view, new EditableBoolean(SlotCompound.from(2, rows()),
                createData(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                        title(SCREEN, "enabled"), description(SCREEN, "enabled")),
                label("enabled"), enabled)
                .setOnValueChange(value -> {
                    settings.setSellEverythingEnabled(value);
                    save();
                })
                .setFixedPosition(true));
        // The price is shown as Amounts.format text. Text that Amounts.isValid refuses gets the
        // not-an-amount message, and accepted text is turned back into a number with
        // Amounts.parse.
        addComponent(view, new EditableString(SlotCompound.from(3, 2),
                createData(Material.GOLD_NUGGET, title(SCREEN, "price"), description(SCREEN, "price")),
                label("price"), Amounts.format(settings.getSellEverythingPrice()))
                .addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(value -> {
                    settings.setSellEverythingPrice(Amounts.parse(value));
                    save();
                }));
        // The stored currency is the starting value, and setInherited makes sellShopCurrency the
        // source of the inherited value described in the class comment.
        addComponent(view, new CurrencyField(shop, this, SlotCompound.from(5, 2),
                createData(Material.SUNFLOWER, title(SCREEN, "currency"), description(SCREEN, "currency")),
                true, false, null, settings.getSellEverythingCurrency(),
                value -> {
                    settings.setSellEverythingCurrency(value);
                    save();
                })
                .setInherited(this::sellShopCurrency));
        toggle(view, 7, 2, Material.HOPPER, "autosell", settings::isSellEverythingAutoSell,
                settings::setSellEverythingAutoSell);
        toggle(view, 2, 3, Material.ANVIL, "exclude-damaged", settings::isSellEverythingExcludeDamaged,
                settings::setSellEverythingExcludeDamaged);
        toggle(view, 3, 3, Material.ENCHANTED_BOOK, "exclude-enchanted", settings::isSellEverythingExcludeEnchanted,
                settings::setSellEverythingExcludeEnchanted);
        toggle(view, 4, 3, Material.NAME_TAG, "exclude-renamed", settings::isSellEverythingExcludeRenamed,
                settings::setSellEverythingExcludeRenamed);
        toggle(view, 6, 3, Material.PAINTING, "exclude-custom-model-data",
                settings::isSellEverythingExcludeCustomModelData,
                settings::setSellEverythingExcludeCustomModelData);
        toggle(view, 7, 3, Material.ARMOR_STAND, "exclude-item-model",
                settings::isSellEverythingExcludeItemModel, settings::setSellEverythingExcludeItemModel);
        toggle(view, 8, 3, Material.COMMAND_BLOCK, "exclude-plugin-data",
                settings::isSellEverythingExcludePluginData,
                settings::setSellEverythingExcludePluginData);
    }

    /**
     * Shared builder for plain on/off settings: key selects the title and description under
     * SCREEN, the supplier is read once for the starting value, and a change runs the setter
     * before save so the queued save sees the new value.
     */
    private void toggle(ContainerView view, int x, int y, Material icon, String key,
                        BooleanSupplier current, Consumer<Boolean> change) {
        addComponent(view, new EditableBoolean(SlotCompound.from(x, y),
                createData(icon, title(SCREEN, key), description(SCREEN, key)),
                label("enabled"), current.getAsBoolean())
                .setOnValueChange(value -> {
                    change.accept(value);
                    save();
                }));
    }

    /** Display name of the first enabled sell shop's currency, or "" when none is found. */
    private String sellShopCurrency() {
        // Walks the configured sell shop identifiers in order. Identifiers the shops manager does
        // not know and shops that are disabled are skipped, so the first enabled shop decides the
        // result.
        for (String identifier : shop.getConfiguration().getSellShops()) {
            Shop found = shop.getShopsManager().get(identifier);
            if (found == null || !found.isEnabled()) {
                continue;
            }
            // If the shop's currency id is not registered, the raw id is returned instead of a
            // display name. For example, with shops [a, b], a disabled and b enabled with currency
            // "coins", the result is the display name of "coins", or "coins" itself when no such
            // currency exists.
            Currency currency = shop.getCurrencies().get(found.getCurrency());
            return currency == null ? found.getCurrency() : currency.getDisplayName();
        }
        return "";
    }

    /**
     * Only queues a save rather than writing at once; every change handler on this screen calls it
     * after updating the settings object.
     */
    private void save() {
        shop.getPlatform().getConfigurationWorker().queueSave();
    }
}
