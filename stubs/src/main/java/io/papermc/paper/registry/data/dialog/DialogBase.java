// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.DialogBase): a dialog's title, body and inputs.
package io.papermc.paper.registry.data.dialog;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

public final class DialogBase {

    private final Component title;
    private final List<DialogBody> body;
    private final List<DialogInput> inputs;

    private DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {
        this.title = title;
        this.body = body;
        this.inputs = inputs;
    }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public Component title() {
        return title;
    }

    public List<DialogBody> body() {
        return body;
    }

    public List<DialogInput> inputs() {
        return inputs;
    }

    /** Collects the body and inputs of a dialog base. */
    public static final class Builder {
        private final Component title;
        private final List<DialogBody> body = new ArrayList<>();
        private final List<DialogInput> inputs = new ArrayList<>();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body.clear();
            this.body.addAll(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs.clear();
            this.inputs.addAll(inputs);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, List.copyOf(body), List.copyOf(inputs));
        }
    }
}
