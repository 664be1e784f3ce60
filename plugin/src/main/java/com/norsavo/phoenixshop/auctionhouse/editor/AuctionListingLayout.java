package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;

import org.bukkit.Material;

/**
 * Listing rules: the offered durations, the default duration and the per-seller listing cooldown.
 * The flat listing fee lives in the Prices layout.
 */
public class AuctionListingLayout extends AuctionEditorScreen {

    /**
     * Upper bound for the cooldown slider in seconds: 3600 is one hour.
     */
    private static final int MAX_COOLDOWN = 3600;

    public AuctionListingLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-listing"), parent);
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Which listing lengths a player may choose.
        addComponent(view, lines(SlotCompound.from(3, 2), Material.CLOCK,
                "durations", config().getDurations(),
                value -> {
                    // The list is written through durationsOnly before it is stored, so config
                    // holds only what that filter keeps.
                    config().setDurations(durationsOnly(value));
                    // Redrawing rebuilds the default-duration picker below from the new list, so
                    // it never offers a removed entry.
                    refresh(view);
                }));

        // The default is only offered when there are durations to pick from.
        List<String> durations = config().getDurations();
        // With no durations the picker is left out entirely, so an empty or null list never
        // reaches EditableListSingleOption.
        if (durations != null && !durations.isEmpty()) {
            // A stored default missing from the list is shown as the first duration; config keeps
            // the old value until the player picks one.
            String current = durations.contains(config().getDefaultDuration())
                    ? config().getDefaultDuration()
                    : durations.get(0);
            addComponent(view, new EditableListSingleOption<>(
                    SlotCompound.from(5, 2),
                    data(Material.COMPASS, "default-duration"),
                    durations,
                    current
            )
                    .setItemFormatter(Translatable::literal)
                    .setOnOptionChange(value -> {
                        config().setDefaultDuration(value);
                        save();
                    }));
        }

        // Cooldown in seconds between a seller's listings.
        number(view, SlotCompound.from(7, 2), Material.REPEATER, "sell-cooldown", "seconds",
                config().getSellCooldown(), 0, MAX_COOLDOWN, 1, 10,
                value -> config().setSellCooldown((int) value));
    }
}
