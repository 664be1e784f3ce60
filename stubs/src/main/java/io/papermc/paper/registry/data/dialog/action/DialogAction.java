// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.action.DialogAction): what a dialog button does.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {

    private final DialogActionCallback callback;
    private final ClickCallback.Options options;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    public DialogActionCallback callback() {
        return callback;
    }

    public ClickCallback.Options options() {
        return options;
    }
}
