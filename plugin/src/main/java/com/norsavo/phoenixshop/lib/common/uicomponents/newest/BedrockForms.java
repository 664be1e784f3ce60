package com.norsavo.phoenixshop.lib.common.uicomponents.newest;

import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHook;
import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.geyser.GeyserHook;
import com.norsavo.phoenixshop.sdk.hooks.geyser.GeyserHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.RichTextConverter;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.ModalFormResponse;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Shows shared UI screens as native bedrock forms for Bedrock players when the Floodgate or Geyser
 * hook is enabled in the platform's server hook registry. Each helper returns whether it rendered,
 * so callers can fall back to the Java screen when nothing was sent. Click handling is bound to the
 * form by Cumulus's per-form response handlers; only the language lines come from the platform, via
 * {@link Lines}.
 */
public final class BedrockForms {

    public static final String CLICK_CONTENT = "bedrock.click-actions.content";
    public static final String CLICK_BACK = "bedrock.click-actions.back";
    public static final String LIST_CONTENT = "bedrock.list.content";
    public static final String LIST_ENTRY = "bedrock.list.entry";
    public static final String LIST_NEW_ENTRY = "bedrock.list.new-entry";

    /**
     * Matches a full legacy hex colour, which is "§x" followed by six "§digit" pairs. Such a run
     * is 14 characters and is removed whole, so no stray "§x" is left in form text.
     */
    private static final Pattern HEX = Pattern.compile("§x(§[0-9a-fA-F]){6}");
    private static final long HOOK_CHECK_MILLIS = 5000L;

    private final ServerPlugin plugin;
    private final Lines lines;
    private volatile boolean floodgate;
    private volatile boolean geyser;
    /**
     * Long.MIN_VALUE marks "never checked". checkHooks tests for it explicitly because now minus
     * MIN_VALUE would overflow and could look recent.
     */
    private volatile long hooksCheckedAt = Long.MIN_VALUE;
    /** The picker registered by {@link #install()}, if any. */
    private volatile BedrockClicks.Picker installed;

    public BedrockForms(ServerPlugin plugin, Lines lines) {
        this.plugin = plugin;
        this.lines = lines;
    }

    /**
     * Registers a picker with {@code BedrockClicks} that shows bedrock forms, with the Bedrock test
     * backed by the platform's hook registry. The hook status is re-read periodically, so a hook
     * enabled later is picked up without a restart.
     */
    public void install() {
        // The picker keeps only the reference. All decisions go back to this instance, so
        // refreshHooks also affects the installed picker.
        installed = new BedrockClicks.Picker() {
            @Override
            public boolean isBedrock(Player player) {
                return BedrockForms.this.isBedrock(player);
            }

            @Override
            public void pick(Player player, String title, List<String> options,
                             IntConsumer onPick, Runnable onDismiss) {
                // Signal "dismissed" (not a fake pick of option 0) when simple forms are refused.
                java.util.List<String> buttons = new java.util.ArrayList<>(options);
                // A back button is added after the real options. Any index outside
                // 0..options.size()-1, including that last button, is reported as a dismissal. For
                // example, with three options, index 3 means back.
                buttons.add(line(CLICK_BACK));
                boolean opened = choose(player, title, line(CLICK_CONTENT), buttons, index -> {
                    if (index < 0 || index >= options.size()) {
                        onDismiss.run();  // the back button
                    } else {
                        onPick.accept(index);
                    }
                }, onDismiss);
                // When the form cannot be sent, the caller still gets exactly one outcome through
                // onDismiss.
                if (!opened) {
                    onDismiss.run();
                }
            }

            @Override
            public boolean ask(Player player, String title, String field, String placeholder,
                               String initial, Consumer<String> onSubmit) {
                // The arguments are reordered on purpose. The picker's "field" text becomes the
                // form's placeholder, and its "placeholder" becomes the prompt label.
                return BedrockForms.this.ask(player, title, placeholder, field, initial, onSubmit);
            }

            @Override
            public boolean askInputs(Player player, String title, String content, java.util.List<String> labels,
                                     java.util.List<String> initials, Consumer<java.util.List<String>> onSubmit) {
                return BedrockForms.this.askInputs(player, title, content, labels, initials, onSubmit);
            }

            @Override
            public boolean askList(Player player, String title, String field, String prompt, java.util.List<String> values,
                                   Consumer<java.util.List<String>> onSubmit) {
                // The field and prompt texts are not used. askList supplies its own language
                // lines.
                return BedrockForms.this.askList(player, title, values, onSubmit);
            }
        };
        BedrockClicks.setPicker(installed);
    }

    /** Deregisters the picker if this instance installed one. */
    public void uninstall() {
        if (installed != null) {
            // This clears whatever picker is registered globally, not only checking that it is
            // this one. It runs only if install() was called on this instance.
            BedrockClicks.setPicker(null);
            installed = null;
        }
    }

    /** True when either hook reports available. Refreshed at most every few seconds. */
    public boolean isHooked() {
        checkHooks();
        return floodgate || geyser;
    }

    /** Re-reads the hook status on the next check, so a hook enabled after start is picked up. */
    public void refreshHooks() {
        hooksCheckedAt = Long.MIN_VALUE;
    }

    /** True when the player is on Bedrock and a hook is available to reach them. */
    public boolean isBedrock(Player player) {
        // Checking the cached flags first keeps this cheap. Only a hooked server queries the
        // registry per player.
        if (player == null || !isHooked()) {
            return false;
        }
        var registry = this.plugin.getHookRegistry();
        try {
            // The cached flag and the live registry state must both agree. A hook disabled within
            // the cache window is then not used.
            if (this.floodgate && registry.isHookEnabled(FloodgateHookProvider.class)) {
                return registry.getHook(FloodgateHook.class).isBedrockPlayer(player);
            }
            if (this.geyser && registry.isHookEnabled(GeyserHookProvider.class)) {
                return registry.getHook(GeyserHook.class).isBedrockPlayer(player);
            }
            return false;
        } catch (RuntimeException | LinkageError ex) {
            // A failing or missing hook counts as "not Bedrock".
            return false;
        }
    }

    /** Same check for a player who may not be online. */
    public boolean isBedrock(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        // An online player is routed through the Player overload, so Geyser can also answer for
        // them.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return isBedrock(online);
        }
        // Only Floodgate can answer for an offline player.
        if (!isHooked() || !this.floodgate) {
            return false;
        }
        try {
            return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
        } catch (RuntimeException | LinkageError ex) {
            // Same defensive ladder as isBedrock(Player).
            return false;
        }
    }

    /** Sends a {@link SimpleForm} choice and runs onPick / onClosed whenever it resolves or closes. */
    public boolean choose(Player player, String title, String content, List<String> buttons,
                          IntConsumer onPick, Runnable onClosed) {
        SimpleForm.Builder builder = SimpleForm.builder()
                .title(text(title))
                .content(text(content));
        for (String button : buttons) {
            builder.button(text(button));
        }
        // Deliver on the player's owning thread.
        builder.validResultHandler((SimpleFormResponse response) ->
                backToPlayer(player, () -> onPick.accept(response.clickedButtonId())));
        // Without onClosed, a closed or invalid form runs no callback at all.
        if (onClosed != null) {
            builder.closedOrInvalidResultHandler(() -> backToPlayer(player, onClosed));
        }
        return send(player, builder.build());
    }

    /** Sends a {@link ModalForm} yes/no confirmation. */
    public boolean confirm(Player player, String title, String body, String yes, String no,
                           Runnable onYes, Runnable onNo) {
        ModalForm form = ModalForm.builder()
                .title(text(title))
                .content(text(body))
                .button1(text(yes))
                .button2(text(no))
                .validResultHandler((ModalFormResponse response) ->
                        backToPlayer(player, response.clickedFirst() ? onYes : onNo))
                .closedOrInvalidResultHandler(() -> backToPlayer(player, onNo))
                .build();
        return send(player, form);
    }

    /** Prompts for one line of text. onResult receives null when the form was closed. */
    public boolean ask(Player player, String title, String prompt, String placeholder,
                       String initial, Consumer<String> onResult) {
        CustomForm form = CustomForm.builder()
                .title(text(title))
                .label(text(prompt))
                .input(text(placeholder), "", initial == null ? "" : initial)
                .validResultHandler((CustomFormResponse response) -> {
                    String answer = response.asInput();
                    // A valid submit never yields null. Null is reserved to signal that the form
                    // was closed.
                    backToPlayer(player, () -> onResult.accept(answer == null ? "" : answer));
                })
                .closedOrInvalidResultHandler(() -> backToPlayer(player, () -> onResult.accept(null)))
                .build();
        return send(player, form);
    }

    /** Prompts for several lines in one form, one input per label. onResult receives null when the
        form was closed. */
    public boolean askInputs(Player player, String title, String prompt, java.util.List<String> labels,
                             java.util.List<String> initials, Consumer<java.util.List<String>> onResult) {
        // The field count is captured once, so the response loop reads exactly as many inputs as
        // were added.
        final int fields = labels.size();
        CustomForm.Builder builder = CustomForm.builder()
                .title(text(title))
                .label(text(prompt));
        for (int index = 0; index < fields; index++) {
            // A missing or short initials list leaves the remaining inputs blank instead of
            // failing on the index.
            String initial = initials == null || index >= initials.size() ? null : initials.get(index);
            builder.input(text(labels.get(index)), "", initial == null ? "" : initial);
        }
        builder.validResultHandler((CustomFormResponse response) -> {
            java.util.List<String> answers = new java.util.ArrayList<>();
            for (int index = 0; index < fields; index++) {
                // Each call reads the next input in form order, so answers line up with labels by
                // position.
                String value = response.asInput();
                answers.add(value == null ? "" : value);
            }
            backToPlayer(player, () -> onResult.accept(answers));
        });
        builder.closedOrInvalidResultHandler(() -> backToPlayer(player, () -> onResult.accept(null)));
        return send(player, builder.build());
    }

    /**
     * Edits a plain list as one input per entry plus a blank new one at the end, so both editing and
     * adding are plain typing. onResult receives null when the form was closed, mirroring {@link #ask}.
     */
    public boolean askList(Player player, String title, java.util.List<String> entries,
                           Consumer<java.util.List<String>> onResult) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<String> initials = new java.util.ArrayList<>();
        if (entries != null) {
            for (String entry : entries) {
                // Numbering is 1-based and taken from the labels built so far. For example, the
                // third entry is labelled with "%number%" replaced by "3".
                labels.add(line(LIST_ENTRY, "%number%", String.valueOf(labels.size() + 1)));
                initials.add(entry == null ? "" : entry);
            }
        }
        // The trailing blank input is how a new entry is added. It is always present, even for a
        // null or empty list.
        labels.add(line(LIST_NEW_ENTRY));
        initials.add("");
        return askInputs(player, title, line(LIST_CONTENT), labels, initials,
                answers -> onResult.accept(answers == null ? null : BedrockClicks.entriesOf(answers)));
    }

    /** Opens a prepared form for the player. False when the form could not be sent. */
    public boolean send(Player player, Form form) {
        var registry = this.plugin.getHookRegistry();
        // An already-open Java inventory would render underneath.
        player.closeInventory();
        boolean delivered;
        try {
            // Floodgate is preferred when both hooks are enabled. This is the same order isBedrock
            // uses.
            if (registry.isHookEnabled(FloodgateHookProvider.class)) {
                delivered = registry.getHook(FloodgateHook.class).sendForm(player, form);
            } else if (registry.isHookEnabled(GeyserHookProvider.class)) {
                delivered = registry.getHook(GeyserHook.class).sendForm(player, form);
            } else {
                delivered = false;
            }
        } catch (RuntimeException | LinkageError ex) {
            this.plugin.getLogger().warn("Sending a Bedrock form to " + player.getName() + " failed: " + ex);
            delivered = false;
        }
        if (!delivered) {
            this.plugin.getLogger().warn("Could not send a Bedrock form to " + player.getName()
                    + "; using the Java screen instead.");
        }
        return delivered;
    }

    /** A platform language line as the plain text a bedrock form renders. */
    public String line(String key, String... replacements) {
        // Without a Lines source the key itself is shown, still passed through text().
        return text(this.lines == null ? key : this.lines.line(key, replacements));
    }

    /**
     * Flattens rich text into legacy codes and drops the hex colours a bedrock form cannot render.
     */
    public static String text(String raw) {
        // Null input renders as empty text, so form builders never receive null.
        if (raw == null) {
            return "";
        }
        // RichTextConverter flattens the text into legacy codes; the strip below then removes the
        // hex codes forms cannot show.
        String legacy = RichTextConverter.toLegacyText(raw);
        return legacy == null ? "" : HEX.matcher(legacy).replaceAll("");
    }

    /** Refreshes the hook flags at most every {@link #HOOK_CHECK_MILLIS}; cheap on the hot path. */
    private void checkHooks() {
        long now = System.currentTimeMillis();
        // Within the 5000 ms window the cached flags are reused. For example, a check at t=1000 is
        // reused until t=5999 and re-read at t=6000.
        if (this.hooksCheckedAt != Long.MIN_VALUE && now - this.hooksCheckedAt < HOOK_CHECK_MILLIS) {
            return;
        }
        var registry = this.plugin.getHookRegistry();
        try {
            this.floodgate = registry.isHookEnabled(FloodgateHookProvider.class);
            this.geyser = registry.isHookEnabled(GeyserHookProvider.class);
        } catch (RuntimeException | LinkageError ex) {
            // A registry failure disables both hooks until the next check, rather than propagating
            // the error to callers.
            this.floodgate = false;
            this.geyser = false;
        }
        // The timestamp is set even after a failure, so a broken registry is retried at most once
        // per window.
        this.hooksCheckedAt = now;
    }

    /**
     * Runs a form callback on the player's owning thread, and not at all if they went offline in the
     * meantime.
     */
    private void backToPlayer(Player player, Runnable task) {
        Runnable safe = () -> {
            // The online test runs when the task executes, not when it is scheduled, so a player
            // who left meanwhile is skipped.
            if (player.isOnline()) {
                task.run();
            }
        };
        // Running inline when already on the owning thread avoids a one-tick delay.
        if (this.plugin.getScheduler().isOwnedByCurrentThread(player)) {
            safe.run();
        } else {
            this.plugin.getScheduler().runSync(player, safe);
        }
    }

    /** Plugin-side language lines. */
    @FunctionalInterface
    public interface Lines {
        String line(String key, String... replacements);
    }
}
