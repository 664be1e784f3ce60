// Stand-in for Cumulus' CustomForm (org.geysermc.cumulus.form.CustomForm): labels, inputs, sliders,
// toggles and dropdowns, answered together.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.util.FormImage;

@Getter
public final class CustomForm extends Form {
    /** One part of the form; {@code value} is its default answer. */
    public record Component(String type, String text, Object value, float min, float max, List<String> options) {
    }

    private final FormImage icon;
    private final List<Component> components;
    @Getter(lombok.AccessLevel.NONE)
    private final Consumer<CustomFormResponse> valid;

    private CustomForm(Builder builder) {
        super(builder.title, builder.closedOrInvalid);
        icon = builder.icon;
        components = List.copyOf(builder.components);
        valid = builder.valid;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The player's answers, one per component that is not a label, in form order; a missing answer
     * keeps the component's default. An answer that does not fit its component makes the response
     * invalid.
     */
    public void respond(List<String> answers) {
        List<Object> values = new ArrayList<>();
        int next = 0;
        try {
            for (Component component : components) {
                if (component.type().equals("label")) continue;
                String answer = next < answers.size() ? answers.get(next) : null;
                next++;
                values.add(answer == null ? component.value() : parse(component, answer.trim()));
            }
        } catch (IllegalArgumentException invalid) {
            close();
            return;
        }
        if (valid != null) valid.accept(new CustomFormResponse(values));
    }

    private static Object parse(Component component, String answer) {
        switch (component.type()) {
            case "slider" -> {
                float value = Float.parseFloat(answer);
                if (value < component.min() || value > component.max()) throw new IllegalArgumentException(answer);
                return value;
            }
            case "toggle" -> {
                if (!answer.equalsIgnoreCase("true") && !answer.equalsIgnoreCase("false")) throw new IllegalArgumentException(answer);
                return Boolean.parseBoolean(answer);
            }
            case "dropdown" -> {
                int choice = Integer.parseInt(answer);
                if (choice < 0 || choice >= component.options().size()) throw new IllegalArgumentException(answer);
                return choice;
            }
            default -> {
                return answer;
            }
        }
    }

    public static final class Builder {
        private String title = "";
        private FormImage icon;
        private final List<Component> components = new ArrayList<>();
        private Consumer<CustomFormResponse> valid;
        private Runnable closedOrInvalid;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder icon(FormImage image) {
            icon = image;
            return this;
        }

        public Builder label(String text) {
            return add(new Component("label", text, null, 0, 0, List.of()));
        }

        public Builder input(String text, String placeholder) {
            return input(text, placeholder, "");
        }

        public Builder input(String text, String placeholder, String defaultText) {
            return add(new Component("input", text, defaultText, 0, 0, List.of(placeholder)));
        }

        public Builder slider(String text, float min, float max, float step, float defaultValue) {
            return add(new Component("slider", text, defaultValue, min, max, List.of()));
        }

        public Builder toggle(String text, boolean defaultValue) {
            return add(new Component("toggle", text, defaultValue, 0, 0, List.of()));
        }

        public Builder dropdown(String text, List<String> options, int defaultOption) {
            return add(new Component("dropdown", text, defaultOption, 0, 0, List.copyOf(options)));
        }

        private Builder add(Component component) {
            components.add(component);
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            valid = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            closedOrInvalid = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(this);
        }
    }
}
