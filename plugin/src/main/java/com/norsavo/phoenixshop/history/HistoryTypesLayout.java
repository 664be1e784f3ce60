/*
 * Builds the screen where the history source is picked. When the view is prepared, it places one
 * navigable icon for each transaction source: shop, player shop and sign. Each icon sits at x 3, 5
 * or 7 with y 2. Each icon carries a new HistoryLayout for its source, with this layout passed in
 * as its parent. Icon titles and descriptions come from the "history-types" screen keys, combined
 * with the source's own key.
 */
package com.norsavo.phoenixshop.history;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.storage.models.TransactionSource;

import org.bukkit.Material;

public class HistoryTypesLayout extends EditorFacade.EditorLayout {

    private static final String SCREEN = "history-types";

    public HistoryTypesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.history"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        add(view, 3, Material.CHEST, TransactionSource.SHOP);
        add(view, 5, Material.ENDER_CHEST, TransactionSource.PLAYER_SHOP);
        add(view, 7, Material.OAK_SIGN, TransactionSource.SIGN);
    }

    /**
     * Shared by all three icons, so a new source needs only another call in onPrepare with a free
     * x position.
     */
    private void add(ContainerView view, int x, Material icon, TransactionSource source) {
        addComponent(view, new NavigableComponent(SlotCompound.from(x, 2),
                createData(icon, title(SCREEN, source.key()), description(SCREEN, source.key())),
                new HistoryLayout(shop, this, source)));
    }
}
