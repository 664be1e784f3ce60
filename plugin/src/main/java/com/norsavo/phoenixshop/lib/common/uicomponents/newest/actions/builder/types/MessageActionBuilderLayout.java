/*
 * Builds a message action from one free-text string held in a Holder that starts empty. A string
 * component edits the text, and canCreate rejects empty or whitespace-only text. The message is
 * saved as a one-element argument array.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

public class MessageActionBuilderLayout extends ActionTypeBuilderLayout<MessageActionBuilderLayout.Holder> {
    private static final Translatable LABEL = Translatable.key("layout.actions.builder.fields.message.label");

    public MessageActionBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(builder, type);
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        addComponent(view, new EditableString(
                SlotCompound.from(5, 2),
                createData(XMaterial.PAPER, Translatable.key("layout.actions.builder.fields.message.title"), Translatable.key("layout.actions.builder.fields.message.description", "%type%", typeName())),
                LABEL,
                holder.message
        ).setOnValueChange(value -> holder.message = value));
    }

    @Override
    public Holder createHolder() {
        return new Holder();
    }

    @Override
    public boolean canCreate(Holder holder) {
        // The trim is only for this check; the stored message keeps its leading and trailing
        // spaces.
        return !holder.message.trim().isEmpty();
    }

    /**
     * For example, arguments {"Hi", "there"} become the message "Hi;there", and a single argument
     * is kept unchanged.
     */
    @Override
    protected void fill(Holder holder, String[] arguments) {
        // A message may hold the separator itself, so its parts are joined back.
        holder.message = String.join(";", arguments);
    }

    @Override
    protected String[] arguments(Holder holder) {
        // The message goes out whole; it is not split at semicolons here.
        return new String[]{ holder.message };
    }

    public static class Holder {
        /**
         * Because the message starts empty, canCreate is false until text is entered.
         */
        private String message = "";
    }
}
