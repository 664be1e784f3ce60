// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.type.DialogType): a dialog's buttons.
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

public final class DialogType {

    private final List<ActionButton> actions;
    private final ActionButton exitAction;
    private final int columns;

    private DialogType(List<ActionButton> actions, ActionButton exitAction, int columns) {
        this.actions = actions;
        this.exitAction = exitAction;
        this.columns = columns;
    }

    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        return new DialogType(List.copyOf(actions), exitAction, columns);
    }

    public List<ActionButton> actions() {
        return actions;
    }

    public ActionButton exitAction() {
        return exitAction;
    }

    public int columns() {
        return columns;
    }
}
