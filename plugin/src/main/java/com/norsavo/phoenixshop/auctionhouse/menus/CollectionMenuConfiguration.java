/*
 * Holds the collection bin menu's layout and entry texts, with defaults set in the constructor and
 * overridden through the @ConfigField paths. CollectionLayout renders item claims as the item
 * itself with itemLore appended, and adds the relist line when the claim can be relisted. It
 * renders money claims with moneyMaterial, moneyName and moneyLore.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.List;

import lombok.Getter;

import org.bukkit.Material;

/**
 * Lombok generates the getters CollectionLayout uses, such as getCollectAll(), getItemLore(),
 * getRelist() and getMoneyMaterial().
 */
@Getter
public class CollectionMenuConfiguration extends AuctionListMenuConfiguration {

    @ConfigField(path = "collect-all")
    protected ContainerItemsConfiguration.ItemConfiguration collectAll;

    @ConfigField(path = "entry.item-lore")
    protected List<String> itemLore;

    @ConfigField(path = "entry.relist")
    protected String relist;

    @ConfigField(path = "entry.money-material")
    protected Material moneyMaterial;

    @ConfigField(path = "entry.money-name")
    protected String moneyName;

    @ConfigField(path = "entry.money-lore")
    protected List<String> moneyLore;

    public CollectionMenuConfiguration() {
        super("AUCTION_COLLECTION", "Collection Bin", "&cNothing To Collect", "&7Expired, won and bought items land here.");

        // The bar leaves 49 and 51 free.
        bar(SlotCompound.fromRange(45, 48)
                .with(SlotCompound.fromRange(50, 50))
                .with(SlotCompound.fromRange(52, 53)));

        this.collectAll = button(7, 6, Material.HOPPER, "&aCollect All",
                "&7Take everything that fits.", "", "&6Left-Click: &eCollect all.");

        this.itemLore = Lists.newArrayList(
                "", "&7From: &f%reason%", "&7Received: &f%age% ago", "",
                "&6Left-Click: &eCollect it.");
        // %relist% is the relist price formatted in the relist currency; CollectionLayout shows
        // this line only to the owner, only for relistable claims, and not in the lite version.
        this.relist = "&6Right-Click: &eList it again for &c%relist%&e.";

        this.moneyMaterial = Material.GOLD_INGOT;
        // %price% is the claim amount formatted in its currency by the manager.
        this.moneyName = "&a%price%";
        this.moneyLore = Lists.newArrayList(
                "", "&7From: &f%reason%", "&7Received: &f%age% ago", "",
                "&6Left-Click: &eCollect it.");
    }

    @Override
    public CollectionMenuConfiguration clone() {
        return new CollectionMenuConfiguration();
    }

}
