// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.input.DialogInput): a field of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {

    String key();

    static TextDialogInput text(String key, int width, Component label, boolean labelVisible, String initial, int maxLength,
            TextDialogInput.MultilineOptions multilineOptions) {
        return new TextDialogInput(key, width, label, labelVisible, initial, maxLength, multilineOptions);
    }
}
