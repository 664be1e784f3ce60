// Stand-in for the Paper API (io.papermc.paper.dialog.DialogResponseView): the values a player entered in a dialog.
package io.papermc.paper.dialog;

import java.util.Map;

public final class DialogResponseView {

    private final Map<String, String> texts;

    public DialogResponseView(Map<String, String> texts) {
        this.texts = Map.copyOf(texts);
    }

    public String getText(String key) {
        return texts.get(key);
    }
}
