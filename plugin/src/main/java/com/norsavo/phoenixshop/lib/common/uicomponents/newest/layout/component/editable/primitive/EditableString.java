/*
 * Edits a String field by asking the player for new text through a native dialog, a Bedrock form
 * or chat, in that order of preference. All three routes feed the same callback, which stores the
 * text via setValue, reports the result and refreshes the view.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectValueModifier;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.limbo.ObjectValidationException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public class EditableString extends EditableObject<String> {

    @Deprecated
    public EditableString(ComponentData data, Supplier<String> object) {
        this(new SlotCompound(data.getSlot()), data, data.getTitle(), object.get());
    }

    public EditableString(SlotCompound slot, ComponentData data, String object) {
        this(slot, data, data.getTitle(), object);
    }

    public EditableString(SlotCompound slot, ComponentData data, Translatable displayType, String object) {
        super(slot, data, displayType, object);
        // Null and empty strings render as the translated empty label; anything else is shown
        // literally.
        setFormatter(value -> value == null || value.isEmpty() ? Translatable.key("labels.empty") : Translatable.literal(value));
        setClickAction(ClickAction.CHANGE(ClickAction.ClickType.LEFT, this.displayType), context -> {
            Player player = context.getViewer();

            // The field title without colours serves as the dialog label and, lowercased, in the
            // prompt. The header reads as container title > humanized field title.
            String dataTitle = _t(getData().getTitle().colorless())[0];
            String dialogTitle = "<color:#99969e>" + _t(((ContainerLayout) context.getContainerView().getContainer())
                    .getTitle().colorless())[0] + " > " + StringUtil.humanize(dataTitle);
            String dialogPrompt = "<white>Enter the <green>" + dataTitle.toLowerCase() + "<white>.";

            // A null input only refreshes the view. A rejected value sends its validation message
            // and still refreshes. Any other error sends a generic message and skips the refresh.
            Consumer<String> answer = onViewerThread(player, input -> {
                if (input != null) {
                    try {
                        setValue(input);
                        // The confirmation shows the stored value as read back after setValue, not
                        // the raw input.
                        sendFieldUpdated(player, getValue().get());
                    } catch (ObjectValidationException e) {
                        player.sendMessage(e.getMessage());
                    } catch (Exception e) {
                        player.sendMessage("§cAn error has occurred:", e.getMessage());
                        return;
                    }
                }
                context.getContainerView().updateView();
            });
            player.closeInventory();
            // The dialog receives the current value as is, possibly null, while the Bedrock form
            // gets "" for null. If BedrockClicks.ask returns false, the chat prompt is used.
            if (VersionUtils.isDialogApiAvailable()) {
                DialogUtil.askForInput(player, dialogTitle, dataTitle, dialogPrompt, getValue().get(), answer);
                return;
            }
            if (BedrockClicks.ask(player, dialogTitle, dataTitle, dialogPrompt,
                    getValue().get() == null ? "" : getValue().get(), answer))
                return;
            player.sendMessage(String.format("§eWrite the new %s§e in the chat.",
                    _t(getData().getTitle())[0].toLowerCase()));
            TextReader.askForInput(player, answer);
        });
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        return Arrays.asList(_t("layout.displays.value",
                "%type%", displayType,
                "%value%", formatter.apply(getValue().get())
        ));
    }

    @Override
    public EditableString addModifier(ObjectValueModifier<String> processor) {
        this.modifiers.add(processor);
        return this;
    }
}
