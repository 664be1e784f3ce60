// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.ActionButton): a labelled dialog button and what it does.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

public final class ActionButton {

    private final Component label;
    private final DialogAction action;

    private ActionButton(Component label, DialogAction action) {
        this.label = label;
        this.action = action;
    }

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public Component label() {
        return label;
    }

    public DialogAction action() {
        return action;
    }

    /** Sets the action of a button. */
    public static final class Builder {
        private final Component label;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, action);
        }
    }
}
