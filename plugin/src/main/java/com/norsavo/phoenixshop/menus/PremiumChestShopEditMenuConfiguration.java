/*
 * Configures the premium edit menu of a chest shop by adding seven buttons and a filler entry to
 * the fields inherited from ChestShopEditMenuConfiguration, each built with `button(...)` or
 * `entry(...)` from its position, material, name and lore lines. The `@ConfigField` annotations
 * bind the fields to configuration keys, with `path` given where the key differs from the field
 * name.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;

import org.bukkit.Material;

@Getter
public class PremiumChestShopEditMenuConfiguration extends ChestShopEditMenuConfiguration {

    /**
     * Built with the same position arguments and material as `playerCurrency`; the two differ only
     * in their lore, which speaks of a sign here and of a shop there.
     */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration currency =
            button(7, 3, Material.SUNFLOWER, "Currency",
                    "By clicking here, you will be able to choose",
                    "what this sign is priced in.");

    @ConfigField(path = "player-currency")
    protected ContainerItemsConfiguration.ItemConfiguration playerCurrency =
            button(7, 3, Material.SUNFLOWER, "Currency",
                    "By clicking here, you will be able to choose",
                    "what this shop is priced in.");

    /**
     * The slot that prices the shop in an item instead of money.
     */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration payment =
            button(2, 3, Material.AIR, "Pay With Item",
                    "By dropping an item here, you will be able to",
                    "price this shop in that item instead of money.",
                    "",
                    "&eThe prices become how many of it are paid.",
                    "&ePayments go into and come out of the chest.");

    /**
     * The lore keeps the `%buy%`, `%sell%` and `%window%` tokens exactly as written; nothing in
     * this class replaces them.
     */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration limit =
            button(5, 3, Material.TRIPWIRE_HOOK, "Player Limits",
                    "By clicking here, you will be able to cap",
                    "how many items one player can buy or sell",
                    "here within a time window.",
                    "",
                    "&7Buy limit: %buy%",
                    "&7Sell limit: %sell%",
                    "&7Window: &f%window%");

    /**
     * `%status%` makes up the last lore line on its own, after a blank line.
     */
    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration discount =
            button(7, 2, Material.GOLD_NUGGET, "Discount",
                    "By clicking here, you will be able to run",
                    "a timed discount on your buy price.",
                    "",
                    "%status%");

    @ConfigField
    protected ContainerItemsConfiguration.ItemConfiguration staff =
            button(6, 3, Material.PLAYER_HEAD, "Staff",
                    "By clicking here, you will be able to let",
                    "other players open and restock this chest.",
                    "",
                    "&7Staff: &f%count%");

    /**
     * Unlike the buttons, this is built with `entry` and has no position, only a material and an
     * empty name.
     */
    @ConfigField(path = "currency-filler")
    protected ContainerItemsConfiguration.NonSlotItemConfiguration currencyFiller =
            entry(Material.GRAY_STAINED_GLASS_PANE, "");

    /**
     * Field initializers run after `super(false)` returns and before this body, so
     * `currencyFiller` already exists when its tooltip setting is changed.
     */
    public PremiumChestShopEditMenuConfiguration() {
        super(false);

        // Hide the filler glass's tooltip
        this.currencyFiller.setHideTooltip(true);
    }

    /**
     * Returns a fresh default instance instead of copying fields, so the copy holds only the
     * values from the field initializers and this constructor.
     */
    @Override
    public PremiumChestShopEditMenuConfiguration clone() {
        return new PremiumChestShopEditMenuConfiguration();
    }
}
