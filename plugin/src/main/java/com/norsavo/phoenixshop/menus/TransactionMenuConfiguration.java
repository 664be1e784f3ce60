/*
 * Holds the configurable layout of a buy or sell menu and fills it with defaults chosen by the
 * buying flag. The constructor sets the menu settings, adds a black glass border, and builds one
 * single-slot item per control through the button helper. The texts use placeholders such as
 * %item%, %amount% and %max%. replaceOldMaxLore compares the max item's lore with a stale default
 * and, only on an exact match, takes the lore from a freshly built default of the same mode. clone
 * also rebuilds from that constructor.
 */
package com.norsavo.phoenixshop.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration.ItemConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.bukkit.Material;

@Getter
public class TransactionMenuConfiguration extends ContainerConfiguration {

    /**
     * Exact max-button lore that replaceOldMaxLore looks for in buy mode; if any line differs, the
     * lore is left as it is.
     */
    private static final List<String> OLD_BUY_MAX = Arrays.asList(
            "&7Set the amount to as many as fit",
            "&7in your inventory and off-hand: &f%max%",
            "&7They would cost you &c%max_price%",
            "",
            "&6Left-Click: &eSet the amount to fill your inventory.");
    /**
     * Sell-mode counterpart of OLD_BUY_MAX, checked line by line in the same way.
     */
    private static final List<String> OLD_SELL_MAX = Arrays.asList(
            "&7Set the amount to every %item%",
            "&7you carry: &f%max%",
            "&7They would pay you &a%max_price%",
            "",
            "&6Left-Click: &eSet the amount to everything you carry.");

    /**
     * Kept so that replaceOldMaxLore and clone pick the mode the constructor used; it decides the
     * colors, texts, materials and type string.
     */
    private final boolean buying;

    @ConfigField(path = "remove-64")
    protected ItemConfiguration removeStack;
    @ConfigField(path = "remove-16")
    protected ItemConfiguration removeSixteen;
    @ConfigField(path = "remove-1")
    protected ItemConfiguration removeOne;
    @ConfigField(path = "add-1")
    protected ItemConfiguration addOne;
    @ConfigField(path = "add-16")
    protected ItemConfiguration addSixteen;
    @ConfigField(path = "add-64")
    protected ItemConfiguration addStack;
    @ConfigField
    protected ItemConfiguration preview;
    @ConfigField
    protected ItemConfiguration max;
    @ConfigField(path = "no-permission-lore")
    protected List<String> noPermissionLore;
    @ConfigField(path = "no-permission-material")
    protected ComplexMaterial noPermissionMaterial;
    @ConfigField
    protected ItemConfiguration confirm;
    @ConfigField
    protected ItemConfiguration bulk;
    @ConfigField
    protected ItemConfiguration back;

    /**
     * Creates the default layout of the buy or sell menu.
     *
     * @param buying whether this is the buy menu, otherwise the sell menu.
     */
    public TransactionMenuConfiguration(boolean buying) {
        this.buying = buying;
        settings.setType(buying ? "BUY" : "SELL");
        settings.setTitle(buying ? "Buy %item%" : "Sell %item%");
        // Five rows give slots 0 to 44, and every border range below stays within that.
        settings.setRows(5);
        settings.setRefreshEnabled(true);
        settings.setRefreshRate(20);
        // Buy prices show in red (&c) and sell prices in green (&a); the same string feeds both
        // the preview lore and the confirm lore.
        String price = buying ? "&c%price%" : "&a%price%";
        // The border is not a field; it goes into the inherited items map under the key item-1.
        ItemConfiguration border = new ItemConfiguration(SlotCompound.fromRange(0, 9)
                .with(SlotCompound.fromRange(17, 28))
                .with(new SlotCompound(new int[]{30, 32}))
                .with(SlotCompound.fromRange(34, 39))
                .with(SlotCompound.fromRange(41, 44)),
                new ComplexMaterial(Material.BLACK_STAINED_GLASS_PANE), 1, 0, null,
                false, "", Lists.newArrayList(), Lists.newArrayList());
        // With an empty name and no lore, hiding the tooltip means hovering a pane shows nothing.
        border.setHideTooltip(true);
        items.put("item-1", border);
        // Each control gets the x, y pair passed to SlotCompound.from, with y 2 for the amount
        // row. The stack amount matches the step, so the -64 pane shows 64 items and the -1 pane
        // shows one.
        removeStack = button(2, 2, Material.RED_STAINED_GLASS_PANE, 64, "&c-64", "", "&6Left-Click: &eRemove 64.");
        removeSixteen = button(3, 2, Material.RED_STAINED_GLASS_PANE, 16, "&c-16", "", "&6Left-Click: &eRemove 16.");
        removeOne = button(4, 2, Material.RED_STAINED_GLASS_PANE, 1, "&c-1", "", "&6Left-Click: &eRemove 1.");
        preview = button(5, 2, Material.PAPER, 1, "", "",
                "&7Amount: &f%amount%", "&7Price: " + price, "&7Your balance: &f%balance%");
        addOne = button(6, 2, Material.LIME_STAINED_GLASS_PANE, 1, "&a+1", "", "&6Left-Click: &eAdd 1.");
        addSixteen = button(7, 2, Material.LIME_STAINED_GLASS_PANE, 16, "&a+16", "", "&6Left-Click: &eAdd 16.");
        addStack = button(8, 2, Material.LIME_STAINED_GLASS_PANE, 64, "&a+64", "", "&6Left-Click: &eAdd 64.");
        // Buying uses a chest for filling the inventory and selling uses a hopper for selling
        // everything carried; both sit at 3, 4 and use the %max% and %max_price% placeholders.
        max = buying
                ? button(3, 4, Material.CHEST, 1, "&eFill Inventory",
                "&7Buy as many as fit: &f%max%", "&7Cost: &c%max_price%", "", "&6Left-Click: &eBuy all.")
                : button(3, 4, Material.HOPPER, 1, "&eSell All",
                "&7Sell all you carry: &f%max%", "&7You get: &a%max_price%", "", "&6Left-Click: &eSell all.");
        // The leading empty string puts a blank lore line before the permission message.
        noPermissionLore = Lists.newArrayList("", "&cYou don't have permission for this.");
        noPermissionMaterial = new ComplexMaterial(Material.BARRIER);
        confirm = buying
                ? button(5, 4, Material.LIME_CONCRETE, 1, "&aConfirm Purchase",
                "&7Buy &f%amount%x %item%", "&7for " + price, "", "&6Left-Click: &eConfirm the purchase.")
                : button(5, 4, Material.LIME_CONCRETE, 1, "&aConfirm Sale",
                "&7Sell &f%amount%x %item%", "&7for " + price, "", "&6Left-Click: &eConfirm the sale.");
        bulk = buying
                ? button(7, 4, Material.CHEST_MINECART, 1, "&6Bulk Buy",
                "&7Buy up to 9 stacks at once.", "", "&6Left-Click: &eOpen bulk buy.")
                : button(7, 4, Material.HOPPER_MINECART, 1, "&6Bulk Sell",
                "&7Sell up to 9 stacks at once.", "", "&6Left-Click: &eOpen bulk sell.");
        back = button(5, 5, Material.FEATHER, 1, "&cBack", "", "&6Left-Click: &eGo back.");
    }

    /**
     * Replaces the max button's lore when it is still exactly the old default lore.
     *
     * @return whether the lore was replaced.
     */
    public boolean replaceOldMaxLore() {
        // Picks the stale default for this menu's mode, so a buy menu is never compared with sell
        // lore.
        List<String> old = buying ? OLD_BUY_MAX : OLD_SELL_MAX;
        List<String> lore = max == null ? null : max.getLore();
        // A missing max item, missing lore or a different line count keeps the current lore and
        // reports false.
        if (lore == null || lore.size() != old.size()) {
            return false;
        }
        for (int index = 0; index < old.size(); index++) {
            // Lines stored with section-sign color codes are converted to ampersand codes first,
            // so '§7Set the amount to every %item%' still equals the stored '&7Set the amount to
            // every %item%'.
            if (!old.get(index).equals(lore.get(index).replace('§', '&'))) {
                return false;
            }
        }
        // A fresh default of the same mode supplies the new lore. For example, a sell menu holding
        // the five OLD_SELL_MAX lines gets the four lines starting with '&7Sell all you carry:
        // &f%max%'. The max item's other settings are not touched.
        max.setLore(new TransactionMenuConfiguration(buying).max.getLore());
        return true;
    }

    /**
     * Builds a one-slot item at x, y with the given material, stack amount, display name and lore;
     * the lore varargs become a new mutable list.
     */
    private static ItemConfiguration button(int x, int y, Material material, int amount,
                                            String name, String... lore) {
        return new ItemConfiguration(SlotCompound.from(x, y), new ComplexMaterial(material), amount, 0, null,
                false, name, Lists.newArrayList(lore), Lists.newArrayList());
    }

    @Override
    public TransactionMenuConfiguration clone() {
        // Returns the constructor's defaults for the same mode, not a copy of this object's
        // current field values.
        return new TransactionMenuConfiguration(buying);
    }
}
