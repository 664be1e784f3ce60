/*
 * A list-of-strings editor for inventory menus that shows as a titled lore block and is edited in
 * one of two ways, chosen at construction. When the dialog API is available, a left click opens a
 * multi-input dialog filled with the current entries, and the submitted list replaces the value.
 * Otherwise a left click adds one entry through a Bedrock form or a chat prompt, a right click
 * drops the last entry and a shift-right click empties the list. Dialog and form answers both go
 * through listAnswer, which stores the list, reports the result and refreshes the container view.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.limbo.ObjectValidationException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class EditableStringList extends EditableObject<List<String>> {

    @Deprecated
    public EditableStringList(ComponentData data, Supplier<List<String>> initialList) {
        // Builds the slot from the data's own slot and calls the supplier once, so later changes
        // behind the supplier are not picked up.
        this(new SlotCompound(data.getSlot()), data, initialList.get());
    }

    public EditableStringList(SlotCompound slot, ComponentData data, List<String> initialList) {
        this(slot, data, null, initialList);
    }

    public EditableStringList(SlotCompound slot, ComponentData data, Translatable displayType, List<String> initialList) {
        // The stored value is a synchronized wrapper backed by the caller's list, not a copy of
        // it.
        super(slot, data, displayType, Collections.synchronizedList(initialList));
        // An empty list renders as the labels.empty key; otherwise each entry becomes its own
        // line, e.g. ["a", "b"] gives "§8- §7a" and "§8- §7b".
        setFormatter(v -> v.isEmpty() ? Translatable.key("labels.empty") : Translatable.literal(v.stream()
                .map(x -> String.format("§8- §7%s", x)).collect(Collectors.toList())));
        // The four default click types are cleared first, so in dialog mode only the single edit
        // action below answers clicks.
        if (VersionUtils.isDialogApiAvailable()) {
            removeClickAction(ClickAction.ClickType.LEFT);
            removeClickAction(ClickAction.ClickType.RIGHT);
            removeClickAction(ClickAction.ClickType.SHIFT_LEFT);
            removeClickAction(ClickAction.ClickType.SHIFT_RIGHT);
            setClickAction(ClickAction.EDIT(ClickAction.ClickType.LEFT, displayType), context -> {
                Player player = context.getViewer();
                player.closeInventory();
                // _t yields an array of lines, and only the first is used as the plain field
                // title.
                String dataTitle = _t(getData().getTitle().colorless())[0];
                // The dialog heading reads "<container title> > <humanized field title>", and the
                // input starts from the current entries.
                DialogUtil.askForMultiInput(player, "<color:#99969e>" + _t(((ContainerLayout) context.getContainerView().getContainer()).getTitle().colorless())[0] + " > " + StringUtil.humanize(dataTitle),
                        dataTitle, "<white>Enter the <green>" + dataTitle.toLowerCase() + "<white>.", getValue().get(),
                        listAnswer(player, context, dataTitle));
            });
        } else {
            setClickAction(ClickAction.ADD(ClickAction.ClickType.LEFT, displayType), context -> {
                Player viewer = context.getViewer();
                viewer.closeInventory();
                String dataTitle = _t(getData().getTitle().colorless())[0];
                // When askList returns false, the viewer is asked to type one entry in chat
                // instead.
                if (!BedrockClicks.askList(viewer, "<color:#99969e>" + _t(((ContainerLayout) context.getContainerView().getContainer()).getTitle().colorless())[0] + " > " + StringUtil.humanize(dataTitle),
                        dataTitle, "<white>Enter the <green>" + dataTitle.toLowerCase() + "<white>.", getValue().get(),
                        listAnswer(viewer, context, dataTitle))) {
                    viewer.sendMessage(String.format("§eWrite the new %s in the chat.", _t(this.displayType)[0].toLowerCase()));
                    TextReader.askForInput(viewer, (input) -> {
                        // A null answer skips the add but still reaches the view refresh below.
                        if (input != null) {
                            try {
                                // A copy is extended and then set as a whole, so the list is
                                // replaced through setValue rather than changed in place.
                                List<String> list = new ArrayList<>(getValue().get());
                                list.add(input);
                                setValue(list);
                                List<String> stored = getValue().get();
                                // The reported value is the last element read back after setValue,
                                // or an empty string if the stored list is empty.
                                sendTranslatedOrFallback(viewer, "layout.messages.list-entry-added", String.format("§a%s successfully added!", StringUtil.capitalize(_t(this.displayType)[0])), "%field%", _t(getData().getTitle().colorless())[0], "%value%", stored.isEmpty() ? "" : stored.get(stored.size() - 1));
                            } catch (Exception e) {
                                viewer.sendMessage("§cAn error has occurred:", e.getMessage());
                                // Returning here skips the view refresh after a failed add.
                                return;
                            }
                        }
                        context.getContainerView().updateView();
                    });
                }
            });
            setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, Translatable.key("labels.last-one")), context -> {
                context.getViewer();
                // The empty check keeps remove(size - 1) from being called with -1.
                if (getValue().get().isEmpty()) return;
                List<String> list = new ArrayList<>(getValue().get());
                list.remove(list.size() - 1);
                safeSetValue(context.getContainerView(), list, true);
            });
            setClickAction(ClickAction.CLEAR(ClickAction.ClickType.SHIFT_RIGHT, Translatable.key("labels.all")), context -> {
                // Clearing stores a fresh empty list rather than emptying the current one.
                safeSetValue(getContainerView(), new ArrayList<>(), true);
            });
        }
    }

    /**
     * Wraps the answer handler with onViewerThread. A validation failure shows its own message and
     * still refreshes the view, while any other exception sends a generic error and returns
     * without refreshing.
     */
    private Consumer<List<String>> listAnswer(Player player, ClickViewContext context, String dataTitle) {
        return onViewerThread(player, input -> {
            if (input != null) {
                try {
                    setValue(input);
                    // The amount placeholder is the entry count read back after the update, e.g. 3
                    // after a three-line answer.
                    sendTranslatedOrFallback(player, "layout.messages.list-updated", String.format("§a%s successfully updated!", dataTitle), "%field%", dataTitle, "%amount%", String.valueOf(getValue().get().size()));
                } catch (ObjectValidationException e) {
                    player.sendMessage(e.getMessage());
                } catch (Exception e) {
                    player.sendMessage("§cAn error has occurred:", e.getMessage());
                    return;
                }
            }
            context.getContainerView().updateView();
        });
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        List<String> lore = new ArrayList<>();
        lore.add("§f" + _t(getData().getTitle().colorless())[0]);
        lore.addAll(Arrays.asList(_t(getFormatter().apply(getValue().get()))));
        return lore;
    }

}
