/*
 * Asks the viewer a yes-or-no question in a three-row editor view: a 3x3 red block on the left
 * declines, a 3x3 green block on the right accepts, and an optional subject item sits in the
 * centre slot between them. Each click marks the prompt decided, closes the inventory and runs the
 * matching callback, while closing the view any other way counts as a decline. The decided flag is
 * shared by the click handlers and onClose, so a close that follows a click does not also fire
 * onDecline.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

import org.bukkit.inventory.ItemStack;

/**
 * Two options at once: accept and decline.
 */
public class ConfirmLayout extends EditorFacade.EditorLayout {

    private final ItemStack subject;
    private final Translatable subjectName;
    private final Translatable subjectLore;
    private final Runnable onAccept;
    private final Runnable onDecline;
    /**
     * Set by the first decision; onClose reads it to tell a close caused by a button from one made
     * any other way.
     */
    private boolean decided;

    public ConfirmLayout(PhoenixShop shop, String question, ItemStack subject, Runnable onAccept, Runnable onDecline) {
        // Fills in a default subject name key and an empty lore list for callers that only have a
        // plain question string.
        this(shop, Translatable.literal(question), subject, Translatable.key("editor.confirm.this-one"),
                Translatable.literal(new ArrayList<>()), onAccept, onDecline);
    }

    public ConfirmLayout(PhoenixShop shop, Translatable question, ItemStack subject, Translatable subjectName, Translatable subjectLore,
                         Runnable onAccept, Runnable onDecline) {
        super(shop, question, null);
        this.subject = subject;
        this.subjectName = subjectName;
        this.subjectLore = subjectLore;
        this.onAccept = onAccept;
        this.onDecline = onDecline;
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    public void onClose(CloseViewContext context) {
        // A click handler has already set decided before closing, so this close is the echo of
        // that click and must not run onDecline again.
        if (decided) {
            return;
        }
        decided = true;
        // Any other close is treated as a decline, and the callback goes through the shop
        // scheduler for the viewer instead of running inline.
        shop.getScheduler().runSync(context.getViewer(), onDecline);
    }

    @Override
    public void onPrepare(ContainerView view) {
        for (int x = 1; x <= 3; x++) {
            for (int y = 1; y <= 3; y++) {
                addComponent(view, createComponent(SlotCompound.from(x, y), createData(XMaterial.RED_STAINED_GLASS_PANE, Translatable.key("editor.confirm.decline"))).setShowClickActions(false).setClickAction(EditorFacade.select("decline"), context -> {
                    // Set before closeInventory because closing re-enters onClose, which would
                    // otherwise run onDecline on top of this click's callback.
                    decided = true;
                    context.getViewer().closeInventory();
                    onDecline.run();
                }));
            }
        }
        for (int x = 7; x <= 9; x++) {
            for (int y = 1; y <= 3; y++) {
                addComponent(view, createComponent(SlotCompound.from(x, y), createData(XMaterial.GREEN_STAINED_GLASS_PANE, Translatable.key("editor.confirm.accept"))).setShowClickActions(false).setClickAction(EditorFacade.select("confirm"), context -> {
                    decided = true;
                    context.getViewer().closeInventory();
                    onAccept.run();
                }));
            }
        }
        if (subject != null) {
            addComponent(view, createComponent(SlotCompound.from(5, 2), new ComponentData(InventoryUtil.getPositionRaw(1, 1), subject, subjectName, subjectLore)));
        }
    }
}
