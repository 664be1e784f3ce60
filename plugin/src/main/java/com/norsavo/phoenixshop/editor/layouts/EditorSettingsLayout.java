/*
 * Builds the top five-row settings page. Its editable fields read their starting values from the
 * settings file; each committed change calls the matching setter and then queues a save on the
 * settings worker. The confirmation price is shown as text from Amounts.format, checked with
 * Amounts.isValid and parsed back with Amounts.parse. The IP limit fields depend on shop.isLite().
 * Two navigable components open the sell and sign sub-pages, each constructed with this page as
 * its parent.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

/**
 * The in-game settings page, writing to the settings file and queueing a save on each edit.
 * Holds the confirmation price, escape-back and IP limit, and drills into the sub-pages
 * ({@link EditorSellSettingsLayout}, {@link EditorSignSettingsLayout}).
 */
public class EditorSettingsLayout extends EditorFacade.EditorLayout {
    /**
     * The parent is handed to the base layout. The sub-pages built in onPrepare receive this page
     * as their own parent.
     */
    public EditorSettingsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.settings"), parent);
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Price above which a purchase asks for confirmation.
        addComponent(view, new EditableString(SlotCompound.from(3, 3),
                createData(XMaterial.GOLD_BLOCK, title("settings", "confirm-above"), description("settings", "confirm-above")),
                label("price"), Amounts.format(shop.getSettingsFile().getConfirmAbove()))
                .addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(value -> {
                    // Parses the committed text with the same Amounts helper whose isValid check
                    // is attached as the validator. On the next prepare the stored amount is
                    // turned back into text with Amounts.format.
                    shop.getSettingsFile().setConfirmAbove(Amounts.parse(value));
                    // Queued after the setter, so the save covers the new price. The write is
                    // deferred to the settings worker.
                    shop.getSettingsWorker().queueSave();
                }));
        // Escape-back toggle. It follows the same pattern as the other fields: the setter runs
        // first, then a save is queued.
        addComponent(view, new EditableBoolean(SlotCompound.from(4, 3),
                createData(XMaterial.OAK_DOOR, title("settings", "escape-back"), description("settings", "escape-back")),
                label("enabled"), shop.getSettingsFile().isEscapeBack())
                .setOnValueChange(value -> {
                    shop.getSettingsFile().setEscapeBack(value);
                    shop.getSettingsWorker().queueSave();
                }));
        // On the full build this fills slots (6,3) and (7,3). On the lite build it fills only
        // (6,3).
        addIpLimit(view); // premium-only: error + upgrade hint on the lite build
        // Sell settings on their own sub-page.
        addComponent(view, new NavigableComponent(SlotCompound.from(4, 2),
                createData(XMaterial.HOPPER, title("settings", "sell"), description("settings", "sell")),
                new EditorSellSettingsLayout(shop, this)));

        // Sign settings on their own sub-page.
        addComponent(view, new NavigableComponent(SlotCompound.from(6, 2),
                createData(XMaterial.OAK_SIGN, title("settings", "signs"), description("settings", "signs")),
                new EditorSignSettingsLayout(shop, this)));
    }

    /**
     * The IP limit settings: editable on the full build; on the lite build only a placeholder
     * with a premium-only error and an upgrade hint is shown.
     */
    private void addIpLimit(ContainerView view) {
        // On the lite build a single non-editable component takes the slot the toggle would use,
        // showing an error and a warning. The early return skips both editable fields, so the lite
        // build never changes IP limit settings from this page.
        if (shop.isLite()) {
            addComponent(view, createComponent(SlotCompound.from(6, 3),
                    createData(XMaterial.TRIPWIRE_HOOK, title("settings", "ip-limit"), description("settings", "ip-limit")))
                    .addError(Translatable.key("editor.premium-only"))
                    .addWarning(Translatable.key("editor.upgrade")));
            return;
        }
        // Enables or disables the IP limit. The account count next to it is edited separately.
        addComponent(view, new EditableBoolean(SlotCompound.from(6, 3),
                createData(XMaterial.TRIPWIRE_HOOK, title("settings", "ip-limit"), description("settings", "ip-limit")),
                label("enabled"), shop.getSettingsFile().isIpLimitEnabled())
                .setOnValueChange(value -> {
                    shop.getSettingsFile().setIpLimitEnabled(value);
                    shop.getSettingsWorker().queueSave();
                }));
        // CLAMP(1, 100) bounds the account count. Going by its use on the sell page, an entry of 0
        // would be kept as 1 and 250 as 100 before the callback stores it.
        addComponent(view, new EditableNumber<>(SlotCompound.from(7, 3),
                createData(XMaterial.PLAYER_HEAD, title("settings", "ip-accounts"), description("settings", "ip-accounts")),
                label("accounts"), shop.getSettingsFile().getIpLimitAccounts())
                .addModifier(ObjectModifiers.CLAMP(1, 100))
                .setOnValueChange(value -> {
                    shop.getSettingsFile().setIpLimitAccounts(value);
                    // Queued after the setter, like every other edit on this page, so the save
                    // sees the new count.
                    shop.getSettingsWorker().queueSave();
                }));
    }
}
