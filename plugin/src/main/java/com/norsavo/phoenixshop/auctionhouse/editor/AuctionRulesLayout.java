/*
 * Builds the editor screen for the rules that keep items out of the auction house: disabled
 * worlds, blocked items, name and lore filters, and the allow-list. onPrepare places every
 * control, and on the lite edition it puts locked placeholders in both allow-list slots and
 * returns early. Both item lists open the shared ItemRulesLayout, which itemRules gives a Rules
 * object whose translation keys are built from "blocked" or "allowed". Its list accessors read
 * from config() and first store an empty list when none exists, and its save and pattern icons go
 * back to this screen. Every change ends in save().
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.layouts.ItemRulesLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListMultiOption;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Every rule that keeps listings out of the house — worlds, blocked items, name
 * and lore filters, and the allow-list.
 */
public class AuctionRulesLayout extends AuctionEditorScreen {

    public AuctionRulesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-rules"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        addWorlds(view);
        addComponent(view, new NavigableComponent(SlotCompound.from(4, 2),
                data(Material.BARRIER, "blocked-items"), itemRules(true)));
        addComponent(view, lines(SlotCompound.from(6, 2), Material.NAME_TAG, "name-contains",
                config().getBlockedNames(), value -> config().setBlockedNames(value)));
        addComponent(view, lines(SlotCompound.from(7, 2), Material.WRITABLE_BOOK, "lore-contains",
                config().getBlockedLore(), value -> config().setBlockedLore(value)));
        addFiller(view, SlotCompound.from(3, 3), Material.GRAY_STAINED_GLASS_PANE);
        addFiller(view, SlotCompound.from(7, 3), Material.GRAY_STAINED_GLASS_PANE);
        // On lite, both allow-list slots show locked entries under the same "auction-allow-list"
        // key, and the return skips the real toggle and the allowed-items editor.
        if (shop.isLite()) {
            locked(view, SlotCompound.from(4, 3), Material.FILLED_MAP, "allow-list",
                    "auction-allow-list");
            locked(view, SlotCompound.from(6, 3), Material.CHEST, "allowed-items",
                    "auction-allow-list");
            return;
        }
        toggle(view, SlotCompound.from(4, 3), Material.FILLED_MAP, "allow-list",
                config().isAllowListEnabled(), value -> config().setAllowListEnabled(value));
        addComponent(view, new NavigableComponent(SlotCompound.from(6, 3),
                data(Material.CHEST, "allowed-items"), itemRules(false)));
    }

    /* ---------------------------------------------------------------------
     *  Item lists
     * --------------------------------------------------------------------- */

    /** The shared item-rule editor, bound to either the block or the allow list. */
    private ItemRulesLayout itemRules(boolean blocked) {
        // The mode word goes into every key: blocked=true gives the title key
        // "editor.titles.auction-blocked-items" and the prefixes "editor.auction-house.blocked-"
        // and "auction-house.blocked-".
        String mode = blocked ? "blocked" : "allowed";
        return new ItemRulesLayout(shop, Translatable.key("editor.titles.auction-" + mode + "-items"), this,
                new ItemRulesLayout.Rules("editor.auction-house." + mode + "-",
                        "auction-house." + mode + "-",
                        "editor.confirm.remove-auction-" + mode + "-item",
                        "auction-house.not-an-item") {

                    @Override
                    public java.util.List<ItemStack> items() {
                        // If the config holds no list, an empty one is stored first, so the rules
                        // editor always gets a non-null list read back from config().
                        if (blocked) {
                            if (AuctionRulesLayout.this.config().getBlockedItems() == null)
                                AuctionRulesLayout.this.config().setBlockedItems(new java.util.ArrayList<>());
                            return AuctionRulesLayout.this.config().getBlockedItems();
                        }
                        if (AuctionRulesLayout.this.config().getAllowedItems() == null)
                            AuctionRulesLayout.this.config().setAllowedItems(new java.util.ArrayList<>());
                        return AuctionRulesLayout.this.config().getAllowedItems();
                    }

                    @Override
                    public java.util.List<String> patterns() {
                        // Uses the same null guard as items(), applied to the blocked or allowed
                        // pattern list.
                        if (blocked) {
                            if (AuctionRulesLayout.this.config().getBlockedPatterns() == null)
                                AuctionRulesLayout.this.config().setBlockedPatterns(new java.util.ArrayList<>());
                            return AuctionRulesLayout.this.config().getBlockedPatterns();
                        }
                        if (AuctionRulesLayout.this.config().getAllowedPatterns() == null)
                            AuctionRulesLayout.this.config().setAllowedPatterns(new java.util.ArrayList<>());
                        return AuctionRulesLayout.this.config().getAllowedPatterns();
                    }

                    @Override
                    public void save() {
                        // Goes through the screen's own save, so edits made in the nested editor
                        // are saved the same way as those made here.
                        AuctionRulesLayout.this.save();
                    }

                    @Override
                    public ItemStack patternIcon(String pattern) {
                        // Pattern entries use this screen's patternIcon, so both lists show
                        // patterns alike.
                        return AuctionRulesLayout.this.patternIcon(pattern);
                    }
                });
    }

    /* ---------------------------------------------------------------------
     *  Worlds
     * --------------------------------------------------------------------- */

    /** Every loaded world plus any disabled one that is no longer loaded. */
    private void addWorlds(ContainerView view) {
        // worlds holds the options in display order (loaded worlds first), and chosen holds the
        // ones preselected.
        List<String> worlds = new ArrayList<>();
        List<String> chosen = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            worlds.add(world.getName());
        }
        // When no disabled list is stored, no world is preselected.
        if (config().getDisabledWorlds() != null) {
            for (String saved : config().getDisabledWorlds()) {
                String match = null;
                // Matching ignores case, so a saved "World_Nether" selects the loaded
                // "world_nether"; the loop does not break, so if several loaded names match, the
                // last one wins.
                for (String world : worlds) {
                    if (world.equalsIgnoreCase(saved)) {
                        match = world;
                    }
                }
                // A saved world that is not loaded is added as an option under its saved name, so
                // it stays selected and is kept when the list is next saved.
                if (match == null) {
                    match = saved;
                    worlds.add(saved);
                }
                // Saved names that differ only in case, such as "world" and "WORLD", end up as one
                // choice.
                if (!chosen.contains(match)) {
                    chosen.add(match);
                }
            }
        }
        addComponent(view, new EditableListMultiOption<>(SlotCompound.from(3, 2),
                data(Material.GRASS_BLOCK, "disabled-worlds"), worlds, chosen)
                .setItemFormatter(Translatable::literal)
                .setOnOptionChange(value -> {
                    // The selection is stored as a new list, using the names as they appear among
                    // the options, so loaded worlds are saved with their loaded spelling.
                    config().setDisabledWorlds(new ArrayList<>(value));
                    save();
                }));
    }
}
