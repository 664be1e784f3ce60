/*
 * Lets a player type text in chat and resolves it into a value of type T through a future supplied
 * by the caller. setResolver binds that resolver to a click action. The future is awaited on the
 * async service for at most five seconds, then the value is stored and the view refreshed through
 * the plugin scheduler for the player. While it waits, a long-lived title tells the player data is
 * being requested, and that title is replaced once the attempt ends.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectValueModifier;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.entity.Player;

public class EditableAsyncString<T> extends EditableObject<T> {

    public EditableAsyncString(SlotCompound slot, ComponentData data, T object) {
        this(slot, data, data.getTitle(), object);
    }

    public EditableAsyncString(SlotCompound slot, ComponentData data, Translatable displayType, T object) {
        super(slot, data, displayType, object);
    }

    /**
     * Without an error provider, failures show the generic error-processing message and print the
     * stack trace.
     */
    public EditableAsyncString<T> setResolver(ClickAction action, Function<String, CompletableFuture<T>> resolver) {
        return setResolver(action, resolver, null);
    }

    /**
     * The error provider receives the raw input and the unwrapped cause, and returns the lines to
     * send to the player.
     */
    public EditableAsyncString<T> setResolver(ClickAction action, Function<String, CompletableFuture<T>> resolver, BiFunction<String, Throwable, String[]> errorMessageProvider) {
        setClickAction(action, context -> {
            Player player = context.getViewer();
            player.sendMessage(_t("editor.write-in-chat"));
            player.closeInventory();
            TextReader.askForInput(player, input -> {
                // A null input means no answer was given; the view is only refreshed.
                if (input == null) {
                    context.getContainerView().updateView();
                    return;
                }
                // Input made only of spaces is rejected before the resolver runs.
                if (input.replace(" ", "").isEmpty()) {
                    player.sendMessage(_t("editor.invalid-input"));
                    context.getContainerView().updateView();
                    return;
                }
                Utilities.getAsyncService().execute(() -> {
                    // The title's stay time is Integer.MAX_VALUE, so it lasts until the finally
                    // block overwrites it with a short title whose stay is 10.
                    Utilities.getNMSFactory().sendTitlePacket(Collections.singletonList(player), "§a", _t("editor.requesting-data")[0], 0, Integer.MAX_VALUE, 0);
                    try {
                        // This blocks the async worker for up to five seconds; a timeout lands in
                        // the catch below.
                        T result = resolver.apply(input).get(5, TimeUnit.SECONDS);
                        // Storing the value and refreshing the view go through the plugin
                        // scheduler for this player, not the async worker.
                        getPlugin().getScheduler().runSync(player, () -> {
                            safeSetValue(context.getContainerView(), result, false);
                            player.sendMessage(_t("editor.field-updated", "%field%", input));
                            context.getContainerView().updateView();
                        });
                    } catch (Exception e) {
                        // get wraps resolver failures in an exception whose cause is passed to the
                        // provider. A timeout has no cause, so the exception itself is passed.
                        String[] message = errorMessageProvider != null ? errorMessageProvider.apply(input, e.getCause() != null ? e.getCause() : e) : _t("error-processing", "%message%", e.getMessage());
                        player.sendMessage(message);
                        if (errorMessageProvider == null)
                            e.printStackTrace();
                        getPlugin().getScheduler().runSync(player, () -> context.getContainerView().updateView());
                    } finally {
                        Utilities.getNMSFactory().sendTitlePacket(Collections.singletonList(player), "§a", "§a", 0, 10, 0);
                    }
                });
            });
        });
        return this;
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        return Arrays.asList(_t("layout.displays.value",
                "%type%", displayType,
                "%value%", formatter.apply(getValue().get())
        ));
    }

    @Override
    public EditableAsyncString<T> addModifier(ObjectValueModifier<T> processor) {
        this.modifiers.add(processor);
        return this;
    }
}
