/*
 * Asks a player for text, one value, a list of lines or several named fields, and passes the
 * answer to a consumer. Each method first offers the prompt to BedrockClicks and stops if that
 * returns true. Otherwise it builds a Paper dialog with the prompt as body, text inputs, a Save
 * button and a Go Back exit button laid out in two columns, and shows it by calling
 * showDialog(DialogLike) reflectively on the player's runtime class. Save hands the entered text
 * to the consumer, Go Back hands it null, and each click callback allows one use. All titles,
 * prompts, labels and button texts pass through deserializeKyori.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.MiniMessageCheck;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class DialogUtil {

    /**
     * Floor for an input's maximum length; maxLengthFor raises it to fit the initial text. For
     * example, a 300-character initial value gives 300, while a null or 10-character value gives
     * 256.
     */
    private static final int MIN_MAX_LENGTH = 256;
    /**
     * Floor for the visible line count of the multiline input.
     */
    private static final int MIN_MAX_LINES = 10;

    private DialogUtil() { }

    private static int maxLengthFor(String initial) {
        return initial == null ? MIN_MAX_LENGTH : Math.max(MIN_MAX_LENGTH, initial.length());
    }

    public static void askForInput(Player player, String title, String field, String prompt, @Nullable String initial, Consumer<String> consumer) {
        // Null or whitespace-only initial text becomes "", so a value of "   " is not prefilled;
        // the Bedrock path receives the same normalized value.
        String initialValue = initial == null || initial.trim().isEmpty() ? "" : initial;
        if (BedrockClicks.ask(player, title, field, prompt, initialValue, consumer)) {
            return;
        }

        // The single input uses key "input", width 200, a visible label and no multiline options,
        // which makes it one-line.
        Dialog dialog = Dialog.create((factory) ->
                factory.empty().base(
                        DialogBase.builder(deserializeKyori(title))
                                .body(Lists.newArrayList(DialogBody.plainMessage(deserializeKyori(prompt))))
                                .inputs(Lists.newArrayList(DialogInput.text("input", 200, deserializeKyori(field), true, initialValue, maxLengthFor(initialValue), null)))
                                .build()
                ).type(DialogType.multiAction(
                        Lists.newArrayList(
                                ActionButton.builder(deserializeKyori("<green>✔ <white>Save")).action(
                                        DialogAction.customClick((response, audience) -> {
                                            // Read back by the same key; if it is null the
                                            // consumer is never called.
                                            String input = response.getText("input");
                                            if (input != null) {
                                                consumer.accept(input);
                                            }
                                        }, ClickCallback.Options.builder().uses(1).build())
                                ).build()
                        ),
                        ActionButton.builder(deserializeKyori("<color:#e0741b>⬅ <white>Go Back")).action(
                                DialogAction.customClick((response, audience) -> {
                                    // Callers must treat null as a cancel.
                                    consumer.accept(null);
                                }, ClickCallback.Options.builder().uses(1).build())
                        ).build(),
                        2)
                )
        );

        try {
            // If the method is missing or the invocation fails, this throws a RuntimeException
            // wrapping the cause, and the dialog built above is not shown.
            Method showDialogMethod = player.getClass().getMethod("showDialog", DialogLike.class);
            showDialogMethod.invoke(player, dialog);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to show dialog via reflection", e);
        }
    }

    public static void askForMultiInput(Player player, String title, String field, String prompt, @Nullable List<String> initial, Consumer<List<String>> consumer) {
        // The Bedrock path gets the raw initial list, which may be null, not the joined text.
        if (BedrockClicks.askList(player, title, field, prompt, initial, consumer)) {
            return;
        }

        // Lines are joined with newlines into one prefill, so maxLengthFor counts the separators
        // too.
        String initialValue = initial == null || initial.isEmpty() ? "" : String.join("\n", initial);
        // Shows at least 10 lines, or more when the initial list is longer. For example, 14
        // initial lines gives 14.
        int maxLines = Math.max(MIN_MAX_LINES, initial == null ? 0 : initial.size());

        Dialog dialog = Dialog.create((factory) ->
                factory.empty().base(
                        DialogBase.builder(deserializeKyori(title))
                                .body(Lists.newArrayList(DialogBody.plainMessage(deserializeKyori(prompt))))
                                .inputs(Lists.newArrayList(DialogInput.text("input", 200, deserializeKyori(field), true, initialValue,
                                        maxLengthFor(initialValue), TextDialogInput.MultilineOptions.create(maxLines, 150))))
                                .build()
                ).type(DialogType.multiAction(
                        Lists.newArrayList(
                                ActionButton.builder(deserializeKyori("<green>✔ <white>Save")).action(
                                        DialogAction.customClick((response, audience) -> {
                                            String input = response.getText("input");
                                            if (input != null) {
                                                // Splits on newlines and trims each line.
                                                // String.split drops trailing empty strings, so "a\n
                                                // b \n\n" becomes [a, b], while an empty input
                                                // becomes a single "".
                                                List<String> temp = Arrays.stream(input.split("\n"))
                                                        .map(String::trim)
                                                        .collect(Collectors.toList());
                                                // That single empty entry is turned into an empty
                                                // list, so clearing the box yields no lines rather
                                                // than one blank line.
                                                if (temp.size() == 1 && temp.get(0).isEmpty()) {
                                                    consumer.accept(new ArrayList<>());
                                                } else {
                                                    consumer.accept(temp);
                                                }
                                            }
                                        }, ClickCallback.Options.builder().uses(1).build())
                                ).build()
                        ),
                        ActionButton.builder(deserializeKyori("<color:#e0741b>⬅ <white>Go Back")).action(
                                DialogAction.customClick((response, audience) -> consumer.accept(null), ClickCallback.Options.builder().uses(1).build())
                        ).build(),
                        2)
                )
        );

        try {
            Method showDialogMethod = player.getClass().getMethod("showDialog", DialogLike.class);
            showDialogMethod.invoke(player, dialog);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to show dialog via reflection", e);
        }
    }

    public static void askForInputs(Player player, String title, String prompt,
                                    List<String> fieldIds, List<String> fieldLabels,
                                    List<String> initialValues, Consumer<List<String>> consumer) {
        // Pads initial values to one per field id, with missing or null entries becoming "". For
        // example, 3 ids and initial values [x] give [x, "", ""]. fieldLabels must have at least
        // as many entries as fieldIds, since both loops index it by field position.
        List<String> bedrockInitial = new ArrayList<>();
        for (int i = 0; i < fieldIds.size(); i++) {
            bedrockInitial.add(i < initialValues.size() && initialValues.get(i) != null ? initialValues.get(i) : "");
        }
        // The Bedrock path gets labels, not field ids.
        if (BedrockClicks.askInputs(player, title, prompt, fieldLabels, bedrockInitial, consumer)) {
            return;
        }

        List<DialogInput> inputs = new ArrayList<>();
        // Each input's key is its field id, which the Save handler uses to read the answers back.
        for (int i = 0; i < fieldIds.size(); i++) {
            String initialValue = i < initialValues.size() && initialValues.get(i) != null ? initialValues.get(i) : "";
            inputs.add(DialogInput.text(fieldIds.get(i), 200, deserializeKyori(fieldLabels.get(i)),
                    true, initialValue, maxLengthFor(initialValue), null));
        }

        Dialog dialog = Dialog.create((factory) ->
                factory.empty().base(
                        DialogBase.builder(deserializeKyori(title))
                                .body(Lists.newArrayList(DialogBody.plainMessage(deserializeKyori(prompt))))
                                .inputs(inputs)
                                .build()
                ).type(DialogType.multiAction(
                        Lists.newArrayList(
                                ActionButton.builder(deserializeKyori("<green>✔ <white>Save")).action(
                                        DialogAction.customClick((response, audience) -> {
                                            // Answers come back in fieldIds order with "" for any
                                            // missing value, so Save always yields a list the size
                                            // of fieldIds.
                                            List<String> results = new ArrayList<>();
                                            for (String id : fieldIds) {
                                                String val = response.getText(id);
                                                results.add(val != null ? val : "");
                                            }
                                            consumer.accept(results);
                                        }, ClickCallback.Options.builder().uses(1).build())
                                ).build()
                        ),
                        ActionButton.builder(deserializeKyori("<color:#e0741b>⬅ <white>Go Back")).action(
                                DialogAction.customClick((response, audience) -> consumer.accept(null),
                                        ClickCallback.Options.builder().uses(1).build())
                        ).build(),
                        2)
                )
        );

        try {
            Method showDialogMethod = player.getClass().getMethod("showDialog", DialogLike.class);
            showDialogMethod.invoke(player, dialog);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to show dialog via reflection", e);
        }
    }

    // MiniMessage when the text fits its syntax, legacy '&' codes otherwise
    private static Component deserializeKyori(String plainText) {
        return MiniMessageCheck.isSyntaxCompatible(plainText) ?
                MiniMessage.miniMessage().deserialize(plainText) :
                LegacyComponentSerializer.legacyAmpersand().deserialize(plainText);
    }
}
