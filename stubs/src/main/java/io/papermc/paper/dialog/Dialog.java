// Stand-in for the Paper API (io.papermc.paper.dialog.Dialog): a dialog of a base (title, body, inputs) and a type (its buttons).
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import net.kyori.adventure.dialog.DialogLike;

public final class Dialog implements DialogLike {

    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    /** Builds a dialog through the factory the consumer fills in. */
    public static Dialog create(Consumer<Factory> value) {
        Factory factory = new Factory();
        value.accept(factory);
        return new Dialog(factory.builder.base, factory.builder.type);
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }

    /** Hands out the builder of a new dialog. */
    public static final class Factory {
        private final Builder builder = new Builder();

        public Builder empty() {
            return builder;
        }
    }

    /** The base and type of a dialog being built. */
    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
