/*
 * An editable string list of serialized actions. Left click opens the action type picker, and each
 * action it builds is serialized and appended to the list. Right click drops the last entry and
 * shift-right click empties the list. Entries are shown with their bracketed type in green and
 * their arguments in white.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;

public class ActionListComponent extends EditableStringList {

    public ActionListComponent(SlotCompound slot, ComponentData data, ActionBuilderRegistry registry, List<String> actions) {
        super(slot, data, ActionTypeBuilderLayout.ACTION_LABEL, actions);
        // An empty list shows the "labels.empty" text instead of no lines.
        setFormatter(value -> value.isEmpty() ? Translatable.key("labels.empty") : Translatable.literal(format(value)));
        swapClickAction(ClickAction.ClickType.LEFT, ClickAction.ClickType.SHIFT_LEFT);
        setClickAction(ClickAction.CREATE(ClickAction.ClickType.LEFT, ActionTypeBuilderLayout.ACTION_LABEL), context ->
                new ActionBuilderLayout(getContainerLayout(), registry, action -> {
                    // The current value is copied into a new list, and the built action is
                    // appended to the copy.
                    List<String> list = new ArrayList<>(getValue().get());
                    list.add(registry.getFactory().serialize(action));
                    safeSetValue(getContainerView(), list, false);
                }).open(context.getViewer())
        );
        setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, Translatable.key("labels.last-one")), context -> {
            // Nothing happens on an empty list, so remove never has to deal with index -1.
            if (getValue().get().isEmpty()) {
                return;
            }
            List<String> list = new ArrayList<>(getValue().get());
            list.remove(list.size() - 1);
            safeSetValue(context.getContainerView(), list, true);
        });
        setClickAction(ClickAction.CLEAR(ClickAction.ClickType.SHIFT_RIGHT, Translatable.key("labels.all")), context ->
                safeSetValue(context.getContainerView(), new ArrayList<>(), true));
    }

    /**
     * Like ActionBuilderLayout.formatActions, but each line gets a "§8- " bullet and there is no
     * empty placeholder, since the formatter already handles an empty list.
     */
    private static List<String> format(List<String> serializedActions) {
        List<String> display = new ArrayList<>();
        for (String action : serializedActions) {
            int typeEnd = action.indexOf(']');
            if (typeEnd == -1) {
                display.add("§8- §f" + action);
                continue;
            }
            display.add("§8- §a" + action.substring(0, typeEnd + 1) + "§f" + action.substring(typeEnd + 1));
        }
        return display;
    }
}
