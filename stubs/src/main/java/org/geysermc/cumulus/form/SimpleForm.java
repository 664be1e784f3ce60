// Stand-in for Cumulus' SimpleForm (org.geysermc.cumulus.form.SimpleForm): text and a list of buttons.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

@Getter
public final class SimpleForm extends Form {
    private final String content;
    private final List<String> buttons;
    private final List<FormImage> icons;
    @Getter(lombok.AccessLevel.NONE)
    private final Consumer<SimpleFormResponse> valid;

    private SimpleForm(Builder builder) {
        super(builder.title, builder.closedOrInvalid);
        content = builder.content;
        buttons = List.copyOf(builder.buttons);
        icons = new ArrayList<>(builder.icons);
        valid = builder.valid;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The player pressed the button with this index (from 0). */
    public void respond(int button) {
        if (button < 0 || button >= buttons.size()) close();
        else if (valid != null) valid.accept(new SimpleFormResponse(button));
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private final List<FormImage> icons = new ArrayList<>();
        private Consumer<SimpleFormResponse> valid;
        private Runnable closedOrInvalid;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(String text) {
            return button(text, null);
        }

        public Builder button(String text, FormImage image) {
            buttons.add(text);
            icons.add(image);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            valid = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            closedOrInvalid = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}
