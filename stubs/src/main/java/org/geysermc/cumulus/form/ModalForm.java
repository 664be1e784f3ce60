// Stand-in for Cumulus' ModalForm (org.geysermc.cumulus.form.ModalForm): text and two buttons.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

import lombok.Getter;

import org.geysermc.cumulus.response.ModalFormResponse;

@Getter
public final class ModalForm extends Form {
    private final String content;
    private final String button1;
    private final String button2;
    @Getter(lombok.AccessLevel.NONE)
    private final Consumer<ModalFormResponse> valid;

    private ModalForm(Builder builder) {
        super(builder.title, builder.closedOrInvalid);
        content = builder.content;
        button1 = builder.button1;
        button2 = builder.button2;
        valid = builder.valid;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The player pressed the first button, or else the second. */
    public void respond(boolean first) {
        if (valid != null) valid.accept(new ModalFormResponse(first));
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private String button1 = "";
        private String button2 = "";
        private Consumer<ModalFormResponse> valid;
        private Runnable closedOrInvalid;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button1(String text) {
            button1 = text;
            return this;
        }

        public Builder button2(String text) {
            button2 = text;
            return this;
        }

        public Builder validResultHandler(Consumer<ModalFormResponse> handler) {
            valid = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            closedOrInvalid = handler;
            return this;
        }

        public ModalForm build() {
            return new ModalForm(this);
        }
    }
}
