/*
 * Edits a container menu's layout inside a chest view, changing the in-memory
 * ContainerConfiguration directly until save hands it to the target. start registers a session and
 * opens the view. control either toggles a tool mode or runs a row, title or settings action.
 * onRender paints the filler first and then every other element over it. onClick sends
 * player-inventory clicks to controls and top-inventory clicks to drop, reorder, slots, create or
 * edit, depending on the cursor and the active mode. The reorder and slots tools share the
 * selected/selectedSlot state, which is cleared on mode changes, resizes and removals.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.OpenViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class MenuLayoutEditor extends ContainerLayout {

    /**
     * Row count is clamped to 1..6 and each row has 9 slots, so 6 rows give 54 slots.
     */
    private static final int MIN_ROWS = 1;
    private static final int MAX_ROWS = 6;
    private static final int ROW = 9;
    private static final String EDIT = "edit";

    @Getter private final LayoutEditorContext context;
    @Getter private final MenuLayoutTarget target;
    @Getter private final ContainerConfiguration configuration;
    private final ContainerLayout returnTo;
    /**
     * Null means the default edit mode; choosing the active tool again sets it back to null.
     */
    private LayoutControl mode;
    private LayoutElement selected;
    /**
     * -1 means no slot is picked; it only has meaning together with selected.
     */
    private int selectedSlot = -1;

    public MenuLayoutEditor(LayoutEditorContext context, MenuLayoutTarget target, ContainerConfiguration configuration, ContainerLayout returnTo) {
        // The super title only carries the menu name; getTitle overrides it to also show the
        // configured title.
        super(context.getPlugin(), context.getTranslations(), Translatable.key("layout-editor.title", "%menu%", target.getName()), null);
        this.context = context;
        this.target = target;
        this.configuration = configuration;
        this.returnTo = returnTo;
    }

    @Override
    public Translatable getTitle() {
        return Translatable.key("layout-editor.title", "%menu%", target.getName(), "%title%", configuration.getSettings().getTitle());
    }

    @Override
    protected int getNeededRows(ContainerView view) {
        // Read from the configuration on each call, so a resize takes effect when the view is
        // reopened.
        return rows();
    }

    @Override
    public void onPrepare(ContainerView view) {
    }

    @Override
    public void onOpen(OpenViewContext context) {
        super.onOpen(context);
        // Clicks in the player's own inventory are not cancelled automatically; onClick cancels
        // only those that hit a control item.
        context.getContainerView().setCancelOnOtherInventoryClick(false);
    }

    public void start(Player viewer) {
        // Another editor on the same menu only triggers a warning; this session still proceeds.
        if (context.getSessions().isEditedByAnother(viewer, target.getName())) {
            context.message(viewer, "layout-editor.in-use", "%menu%", target.getName());
        }
        // A failed session start (backup message) stops here, before anything is opened.
        if (!context.getSessions().begin(viewer, this)) {
            context.message(viewer, "layout-editor.backup-failed");
            return;
        }
        open(viewer);
    }

    public void control(Player viewer, LayoutControl control) {
        // Tool controls switch the mode, but SLOTS is refused on entry when no element spans more
        // than one slot. The new mode is passed to the sessions and the view is redrawn.
        if (control.isTool()) {
            if (control == LayoutControl.SLOTS && mode != control && !hasEditableSlots()) {
                context.message(viewer, "layout-editor.no-slots");
                return;
            }
            // Example: with mode REORDER, REORDER sets it to null and SLOTS sets it to SLOTS.
            mode = mode == control ? null : control;
            clearSelection();
            context.getSessions().refresh(viewer, mode);
            show(viewer);
            return;
        }
        switch (control) {
            case ADD_ROW -> resize(viewer, rows() + 1);
            case REMOVE_ROW -> resize(viewer, rows() - 1);
            case TITLE -> title(viewer);
            case SETTINGS -> new LayoutSettingsEditor(this).open(viewer);
            default -> {
            }
        }
    }

    private void title(Player viewer) {
        ContainerConfiguration.SettingsConfigurationMenu settings = configuration.getSettings();
        // Only the first line of the translated text is used as the label.
        String label = t("layout-editor.controls.title.name")[0];
        // The inventory is closed so the player can type. Both input paths reopen the editor, even
        // when the input is null.
        viewer.closeInventory();
        if (VersionUtils.isDialogApiAvailable()) {
            DialogUtil.askForInput(viewer, label, label, t("layout-editor.title-prompt")[0], settings.getTitle(),
                    input -> getPlugin().getScheduler().execute(viewer, () -> {
                        if (input != null) {
                            settings.setTitle(input);
                        }
                        open(viewer);
                    }));
            return;
        }
        context.message(viewer, "layout-editor.title-prompt");
        TextReader.askForInput(viewer, input -> {
            if (input != null) {
                settings.setTitle(input);
            }
            open(viewer);
        });
    }

    public void show(Player viewer) {
        // If the top inventory already shows this editor, it is redrawn in place; otherwise the
        // editor is opened fresh.
        Object holder = viewer.getOpenInventory().getTopInventory().getHolder();
        if (holder instanceof ContainerView && ((ContainerView) holder).getContainer() == this) {
            ((ContainerView) holder).updateView();
        } else {
            open(viewer);
        }
    }

    public boolean owns(ContainerLayout layout) {
        // Also true for a LayoutScreen whose editor is this instance, so its sub-screens count as
        // part of the same session.
        return layout == this || layout instanceof LayoutScreen && ((LayoutScreen) layout).editor == this;
    }

    public void finish(Player viewer) {
        save();
        context.message(viewer, "layout-editor.saved", "%menu%", target.getName());
        if (returnTo != null) {
            // Returns to the previous layout one tick later, after the save and the message.
            context.getPlugin().getScheduler().runSync(viewer, () -> returnTo.open(viewer), 1L);
        }
    }

    public void save() {
        target.save(configuration);
    }

    @Override
    public void onRender(RenderViewContext context) {
        // Filler goes into every slot first, then other elements overwrite their own slots. Slots
        // past the size are skipped: with 3 rows (size 27), a slot at 30 is not drawn.
        int size = context.getContainerType().getSize();
        List<LayoutElement> elements = LayoutElements.of(configuration);
        LayoutElement filler = filler(elements);
        if (filler != null) {
            for (int slot = 0; slot < size; slot++) {
                context.setSlot(slot, render(filler, slot).getItemBuilder());
            }
        }
        for (LayoutElement element : elements) {
            if (element.isFiller()) {
                continue;
            }
            for (int slot : element.getSlots()) {
                if (slot >= 0 && slot < size) {
                    context.setSlot(slot, render(element, slot).getItemBuilder());
                }
            }
        }
    }

    @Override
    public void onClick(ClickViewContext context) {
        Player viewer = context.getViewer();
        // In the player's own inventory only control items act. Other items stay uncancelled, so
        // the player can pick them up onto the cursor and drop them.
        if (context.getClickedInventory() != null && context.getClickedInventory().equals(viewer.getInventory())) {
            LayoutControl control = LayoutControl.of(context.getCurrentItem());
            if (control != null) {
                context.setCancelled(true);
                control(viewer, control);
            }
            return;
        }
        int slot = context.getRawSlot();
        // Raw slots outside the top inventory, including negative ones, are ignored.
        if (slot < 0 || slot >= context.getInventory().getSize()) {
            return;
        }
        context.setCancelled(true);
        List<LayoutElement> elements = LayoutElements.of(configuration);
        LayoutElement at = at(elements, slot);
        ItemStack cursor = context.getCursor();
        // A real cursor item takes precedence over every mode; control items on the cursor do not
        // count.
        if (cursor != null && cursor.getType() != Material.AIR && LayoutControl.of(cursor) == null) {
            // Dropping a real item onto a slot decorates it with that item's appearance.
            drop(viewer, at, slot, cursor);
        } else if (mode == LayoutControl.REORDER) {
            reorder(at, slot);
        } else if (mode == LayoutControl.SLOTS) {
            slots(viewer, at, slot);
        } else if (mode == LayoutControl.CREATE) {
            create(viewer, at, slot);
            return;
        } else {
            // In the default mode, clicking an empty slot edits the filler. CREATE and edit return
            // without a redraw because they open another screen.
            edit(viewer, at == null ? filler(elements) : at);
            return;
        }
        context.getContainerView().updateView();
    }

    private void drop(Player viewer, LayoutElement at, int slot, ItemStack cursor) {
        // An empty slot gets a new decoration from the cursor item; group slots are left
        // unchanged.
        if (at == null) {
            LayoutElements.addDecoration(configuration, slot, cursor);
        } else if (!at.isGroup()) {
            LayoutAppearance.apply(at.getItem(), cursor);
        }
    }

    private void reorder(LayoutElement at, int slot) {
        // Two-click swap: the first click stores the element and slot, and clicks on empty slots
        // are ignored. Example: pick A at 3, then click B at 7, so A moves 3→7 and B moves 7→3.
        // Clicking an empty slot 7 instead only moves A.
        if (selected == null) {
            if (at != null) {
                selected = at;
                selectedSlot = slot;
            }
            return;
        }
        LayoutElement moving = selected;
        int from = selectedSlot;
        // Cleared before the checks, so clicking the same slot or element also drops the
        // selection.
        clearSelection();
        if (slot == from || moving.sameAs(at)) {
            return;
        }
        moving.move(from, slot);
        if (at != null) {
            at.move(slot, from);
        }
    }

    private void edit(Player viewer, LayoutElement target) {
        if (target == null) {
            return;
        }
        if (target.isGroup()) {
            context.message(viewer, "layout-editor.group-edit", "%group%", target.getName());
            return;
        }
        new LayoutButtonEditor(this, target).open(viewer);
    }

    private void slots(Player viewer, LayoutElement at, int slot) {
        // An empty slot is added to the selected element if it spans multiple slots, otherwise to
        // the first group; if neither exists, nothing happens.
        if (at == null) {
            LayoutElement target = target(selected);
            if (target != null) {
                target.add(slot);
            }
            return;
        }
        // Single-slot buttons cannot be changed in this mode.
        if (at.isSingleSlot()) {
            context.message(viewer, "layout-editor.not-a-slot", "%button%", at.getName());
            return;
        }
        selected = at;
        // The clicked element becomes the selection and loses the clicked slot only when it has
        // more than one. A false remove shows the last-slot message. Example: {1,2} clicked at 2
        // becomes {1}; then clicking 1 only selects it.
        if (at.getSlots().size() > 1 && !at.remove(slot)) {
            context.message(viewer, "layout-editor.last-slot", "%button%", at.getName());
        }
    }

    private void create(Player viewer, LayoutElement at, int slot) {
        if (at != null) {
            context.message(viewer, "layout-editor.pick-empty");
            return;
        }
        // Adds a STONE button with amount 1 and the translated name at the clicked slot.
        ContainerItemsConfiguration.ItemConfiguration created = LayoutElements.addDecoration(configuration,
                new ContainerItemsConfiguration.ItemConfiguration(new SlotCompound(slot), new ComplexMaterial(Material.STONE), 1, 0,
                        null, false, t("layout-editor.new-button")[0], new ArrayList<>(), new ArrayList<>()));
        LayoutItem item = new LayoutItem(created);
        // Leaves create mode, then looks the new item up in the rebuilt element list to open its
        // button editor.
        mode = null;
        context.getSessions().refresh(viewer, null);
        for (LayoutElement element : LayoutElements.of(configuration)) {
            if (item.isSame(element.getItem())) {
                new LayoutButtonEditor(this, element).open(viewer);
                return;
            }
        }
    }

    private LayoutElement target(LayoutElement preferred) {
        // The preferred element wins if it spans multiple slots; otherwise the first multi-slot
        // group, or null if there is none.
        LayoutElement first = null;
        for (LayoutElement element : LayoutElements.of(configuration)) {
            if (element.isSingleSlot()) {
                continue;
            }
            if (element.sameAs(preferred)) {
                return element;
            }
            if (first == null && element.isGroup()) {
                first = element;
            }
        }
        return first;
    }

    private boolean hasEditableSlots() {
        // True as soon as any element is not single-slot.
        for (LayoutElement element : LayoutElements.of(configuration)) {
            if (!element.isSingleSlot()) {
                return true;
            }
        }
        return false;
    }

    public void removeElement(Player viewer, LayoutElement element) {
        element.remove();
        // Cleared so the selection cannot point at a removed element.
        clearSelection();
    }

    private void clearSelection() {
        selected = null;
        selectedSlot = -1;
    }

    int rows() {
        // Clamps the stored value, for example 0 → 1 and 8 → 6.
        return Math.max(MIN_ROWS, Math.min(MAX_ROWS, configuration.getSettings().getRows()));
    }

    private void resize(Player viewer, int rows) {
        // The value is clamped before storing, so ADD_ROW at 6 rows keeps 6.
        configuration.getSettings().setRows(Math.max(MIN_ROWS, Math.min(MAX_ROWS, rows)));
        clearSelection();
        int size = rows() * ROW;
        // Counts slot positions past the new size. They stay in the configuration but are not
        // rendered. Example: shrinking to size 18 with slots 20 and 25 in use gives 2.
        int hidden = 0;
        for (LayoutElement element : LayoutElements.of(configuration)) {
            for (int slot : element.getSlots()) {
                if (slot >= size) {
                    hidden++;
                }
            }
        }
        if (hidden > 0) {
            context.message(viewer, "layout-editor.hidden", "%amount%", hidden);
        }
        open(viewer);
    }

    private VirtualItem render(LayoutElement element, int slot) {
        List<String> lore = new ArrayList<>();
        // The selection marker replaces only the picked slot; the element's other slots render
        // normally.
        if (mode == LayoutControl.REORDER && element.sameAs(selected) && slot == selectedSlot) {
            return new VirtualItem().withItem(Material.YELLOW_STAINED_GLASS_PANE).withDisplayName(t("layout-editor.selected")[0]);
        }
        VirtualItem virtual;
        if (element.isGroup()) {
            virtual = new VirtualItem().withItem(Material.LIME_STAINED_GLASS_PANE).withDisplayName(t("layout-editor.group.name", "%group%", element.getName())[0]);
            lore.addAll(Arrays.asList(t("layout-editor.group.lore", "%group%", element.getName())));
        } else {
            LayoutItem item = element.getItem();
            String name = item.getDisplayName();
            // The amount is at least 1, and the default custom model data is 0.
            virtual = new VirtualItem().withItem(item.getMaterial()).withAmount(Math.max(1, item.getInt("amount", 1)))
                    .withCustomModelData(item.getInt("customModelData", 0)).withItemModel(item.getString("itemModel"))
                    .withDisplayName(name.isEmpty() ? "§r" : name);
            lore.addAll(item.getLore());
            if (item.getBoolean("glow")) {
                virtual.withGlow();
            }
        }
        // Each lore ends with the element name hint followed by a hint for the current mode.
        lore.addAll(Arrays.asList(t("layout-editor.hint.name", "%button%", element.getName())));
        lore.addAll(Arrays.asList(t("layout-editor.hint." + hintKey(element))));
        return virtual.withLore(lore);
    }

    private String hintKey(LayoutElement element) {
        // Without a mode, groups get edit-slot and buttons get edit. SLOTS distinguishes
        // single-slot buttons, and any other mode uses its own key.
        if (mode == null) {
            return element.isGroup() ? "edit-slot" : EDIT;
        }
        if (mode == LayoutControl.SLOTS) {
            return element.isSingleSlot() ? "slots-button" : "slots";
        }
        return mode.getKey();
    }

    private static LayoutElement at(List<LayoutElement> elements, int slot) {
        // The last match wins, which matches onRender, where later elements overwrite earlier ones
        // in a shared slot.
        LayoutElement found = null;
        for (LayoutElement element : elements) {
            if (element.occupies(slot)) {
                found = element;
            }
        }
        return found;
    }

    private static LayoutElement filler(List<LayoutElement> elements) {
        // Also last match wins, so onRender and an empty-slot edit use the same filler.
        LayoutElement found = null;
        for (LayoutElement element : elements) {
            if (element.isFiller()) {
                found = element;
            }
        }
        return found;
    }
}
