package com.norsavo.phoenixshop.lib.common.uicomponents.newest;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Provides the "ask the client" behavior for rows of items, using a dialog for Bedrock players.
 */
public final class BedrockClicks {

    /** Key storing a per-slot action menu. */
    private static final String CHOICES_KEY = "bedrock-click-choices";

    /** Tells whether a player prefers a dialog picker over clicking items. */
    public interface Picker {

        /** Whether this player should select actions through the dialog picker instead of clicking. */
        boolean isBedrock(Player player);

        /**
         * Shows a titled picker with one button per action label. {@code choose} receives the index of
         * the chosen button, and {@code reopen} runs when the dialog is closed without a choice.
         */
        void pick(Player player, String title, List<String> actions, IntConsumer choose,
                Runnable reopen);

        /**
         * Asks for one typed value with a single text input. Returns {@code true} only when a dialog
         * was shown; without an implementation callers fall back to normal click handling.
         */
        default boolean ask(Player player, String title, String action, String hint, String current,
                Consumer<String> answer) {
            return false;
        }

        /**
         * Asks for several typed values at once, in one dialog with one input per field. The answers
         * keep the order of {@code current}. Same rules as
         * {@link #ask(Player, String, String, String, String, Consumer)}.
         */
        default boolean askInputs(Player player, String title, String prompt, List<String> actions,
                List<String> current, Consumer<List<String>> answers) {
            return false;
        }

        /**
         * Asks for a list of typed values. Every entry that already exists gets its own input, seeded
         * with its current value, plus one empty input for a new value, and the answers come back with
         * the blanks dropped. Each input is labelled with the field name and its number. A
         * {@code null} answer is passed on as {@code null}.
         */
        default boolean askList(Player player, String title, String field, String prompt,
                List<String> current, Consumer<List<String>> answer) {
            List<String> seed = new ArrayList<>();
            List<String> labels = new ArrayList<>();

            for (String entry : current == null ? new ArrayList<String>() : current)
                seed.add(entry == null ? "" : entry);

            seed.add(""); // the spare input, there to add the next one

            for (int slot = 0; slot < seed.size(); slot++)
                labels.add(field + " " + (slot + 1));

            return askInputs(player, title, prompt, labels, seed, values ->
                    answer.accept(values == null ? null : entriesOf(values)));
        }
    }

    private static final Pattern COLOR_CODES = Pattern.compile("");
    private static final Map<Character, Character> NORMAL_CAPS = new HashMap<>();
    /** The events this module re-sends, so they don't come back as a question. */
    private static final Set<InventoryClickEvent> REPLAYS = Collections.newSetFromMap(new WeakHashMap<>());

    private static volatile Picker picker;

    private BedrockClicks() {
    }

    /**
     * Installs the picker that backs the dialog menus, or removes it with {@code null} to go back to
     * plain item clicks.
     */
    public static void setPicker(Picker newPicker) {
        picker = newPicker;
    }

    /**
     * Asks {@code player} for one typed value, if a picker is installed and the player is on Bedrock.
     * Returns {@code false} when nothing was shown, in which case the caller keeps its normal click
     * handling.
     */
    public static boolean ask(Player player, String title, String action, String hint, String current,
                              Consumer<String> answer) {
        Picker chosen = picker;

        return chosen != null && chosen.isBedrock(player)
                && chosen.ask(player, title, action, hint, current, answer);
    }

    /**
     * Asks {@code player} for several typed values in one dialog, one input per label. Returns
     * {@code false} when nothing was shown.
     */
    public static boolean askInputs(Player player, String title, String prompt, List<String> actions,
                                    List<String> current, Consumer<List<String>> answers) {
        Picker chosen = picker;

        return chosen != null && chosen.isBedrock(player)
                && chosen.askInputs(player, title, prompt, actions, current, answers);
    }

    /**
     * Asks {@code player} for a whole list of typed values, one input per entry plus a spare for a new
     * one. Returns {@code false} when nothing was shown, in which case the caller keeps its normal
     * click handling.
     */
    public static boolean askList(Player player, String title, String field, String prompt,
                                  List<String> current, Consumer<List<String>> answer) {
        Picker chosen = picker;

        return chosen != null && chosen.isBedrock(player)
                && chosen.askList(player, title, field, prompt, current == null ? new ArrayList<String>() : new ArrayList<>(current),
                answer);
    }

    /** The non-blank entries of a list dialog's answers, trimmed. */
    public static List<String> entriesOf(List<String> values) {
        List<String> entries = new ArrayList<>();

        if (values == null)
            return entries;

        for (String value : values) {
            if (value == null || value.trim().isEmpty())
                continue;

            entries.add(value.trim());
        }

        return entries;
    }

    /**
     * Intercepts a click on a row of items opened by a Bedrock player: instead of running the action,
     * asks which one they meant and runs that one. Returns {@code false} when there is nothing to ask,
     * so the caller keeps its normal click handling untouched.
     */
    static boolean intercept(Player player, ContainerView view, InventoryClickEvent event) {
        Picker chosen = picker;

        if (chosen == null || REPLAYS.contains(event) || event.getRawSlot() < 0 || event.getRawSlot() >= view.getContainerType().getSize())
            return false;

        if (!(view.getContainer() instanceof ContainerLayout) || !chosen.isBedrock(player))
            return false;

        // Remembered when the item was relabelled; otherwise read from the item's lore.
        Map<Integer, List<Choice>> remembered = view.getMetadataOrNull(CHOICES_KEY, Map.class);
        List<Choice> choices = remembered != null && remembered.containsKey(event.getRawSlot())
                ? remembered.get(event.getRawSlot())
                : choicesOf((ContainerLayout) view.getContainer(), event.getCurrentItem());

        if (choices.size() < 2) // Nothing to pick between, so nothing to ask.
            return false;

        event.setCancelled(true);

        int slot = event.getRawSlot();
        List<String> labels = new ArrayList<>();

        for (Choice choice : choices)
            labels.add(choice.label);

        // The dialog closes the container; that close must not run the container's close handling.
        view.getContainer().setSkipNextOnCloseEvent(true);
        chosen.pick(player, titleOf(event.getCurrentItem()), labels,
                index -> view.getPlugin().getScheduler().execute(player, () -> {
                    if (!reopen(player, view))
                        return; // No container to act on, nothing has happened.

                    if (index >= 0 && index < choices.size())
                        replay(player, view, slot, choices.get(index).click);
                }),
                () -> view.getPlugin().getScheduler().execute(player, () -> reopen(player, view)));

        return true;
    }

    /** Re-opens {@code view} for the player; {@code true} if it is now the open top inventory. */
    private static boolean reopen(Player player, ContainerView view) {
        if (!player.isOnline())
            return false;

        // Mark the view open again and register the viewer before showing it.
        view.setClosed(false);
        view.getContainer().getViewersContext().put(player.getUniqueId(), view);
        player.openInventory(view.getInventory());

        return player.getOpenInventory().getTopInventory().getHolder() == view;
    }

    /** Sends the picked click through the container's own click listener, as a real click would. */
    private static void replay(Player player, ContainerView view, int slot, ClickType click) {
        InventoryView open = player.getOpenInventory();
        InventoryAction action = click == ClickType.DROP ? InventoryAction.DROP_ONE_SLOT
                : click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        InventoryClickEvent event = new InventoryClickEvent(open, InventoryType.SlotType.CONTAINER, slot, click, action);

        REPLAYS.add(event);

        try {
            Bukkit.getPluginManager().callEvent(event);
        } finally {
            REPLAYS.remove(event);
        }
    }

    /**
     * For a Bedrock player, rewrites an item whose lore offers click actions (Left Click to…, Right
     * Click to…) so the action lines are replaced by one line per available action, and remembers
     * those actions for the slot. Returns the item untouched unless the picker is active and the
     * player is on Bedrock; otherwise returns a relabelled copy.
     */
    public static ItemStack relabel(Player player, ContainerView view, int slot, ItemStack item) {
        Picker chosen = picker;
        if (chosen == null || player == null || view == null || item == null || !(view.getContainer() instanceof ContainerLayout))
            return item;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getLore() == null || meta.getLore().isEmpty() || !chosen.isBedrock(player))
            return item;

        ContainerLayout layout = (ContainerLayout) view.getContainer();
        List<String> original = meta.getLore();
        List<Choice> choices = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        int firstAction = -1;

        for (String line : original) {
            Choice choice = choiceOf(prefixesOf(layout), line);

            if (choice != null) { // An action line, set apart from anything plain.
                if (firstAction < 0)
                    firstAction = rest.size();

                if (choices.stream().noneMatch(present -> present.click == choice.click))
                    choices.add(choice);

                continue;
            }

            rest.add(line); // A description, left where it was.
        }

        Map<Integer, List<Choice>> remembered = view.getMetadataOrNull(CHOICES_KEY, Map.class);

        if (choices.isEmpty()) {
            // No actions any more, so drop a stale menu for this slot.
            if (remembered != null)
                remembered.remove(slot);

            return item;
        }

        if (remembered == null)
            view.setMetadata(CHOICES_KEY, remembered = new HashMap<>(), false);

        remembered.put(slot, choices);

        // A single action gets one click line; several get one line each, a blank line and a prompt
        // to choose.
        List<String> buttons = new ArrayList<>();

        if (choices.size() == 1) {
            buttons.add(Ui.smallCaps(layout.getTranslationProvider().translate(
                    Translatable.key("layout.actions.bedrock-click", "%action%", choices.get(0).label))[0]));
        } else {
            for (Choice choice : choices)
                buttons.add(layout.getTranslationProvider().translate(
                        Translatable.key("layout.actions.bedrock-option", "%action%", choice.label))[0]);

            buttons.add("");
            buttons.add(Ui.smallCaps(layout.getTranslationProvider().translate(
                    Translatable.key("layout.actions.bedrock-choose"))[0]));
        }

        rest.addAll(firstAction, buttons);

        ItemStack copy = item.clone();
        ItemMeta freshMeta = copy.getItemMeta();

        freshMeta.setLore(rest);
        copy.setItemMeta(freshMeta);

        return copy;
    }

    /** The distinct click actions the item's lore offers. */
    private static List<Choice> choicesOf(ContainerLayout layout, ItemStack item) {
        List<Choice> choices = new ArrayList<>();
        ItemMeta meta = item == null ? null : item.getItemMeta();

        if (meta == null || meta.getLore() == null)
            return choices;

        Map<ClickAction.ClickType, String> prefixes = prefixesOf(layout);
        Set<ClickType> seen = EnumSet.noneOf(ClickType.class);

        for (String line : meta.getLore()) {
            Choice choice = choiceOf(prefixes, line);

            if (choice == null || !seen.add(choice.click))
                continue;

            choices.add(choice);
        }

        return choices;
    }

    /** The action a click line describes, with its label cleaned up for a button. */
    private static Choice choiceOf(Map<ClickAction.ClickType, String> prefixes, String line) {
        String plain = plain(line);
        String lower = plain.toLowerCase(Locale.ROOT);

        for (Map.Entry<ClickAction.ClickType, String> prefix : prefixes.entrySet()) {
            if (!lower.startsWith(prefix.getValue()))
                continue;

            ClickType click = bukkitOf(prefix.getKey());

            if (click == null) // A click we cannot replay yields nothing to offer.
                return null;

            return new Choice(click, labelOf(plain.substring(prefix.getValue().length())));
        }

        return null;
    }

    /**
     * The text that introduces each click, read from the localization up to the {@code %action%}
     * placeholder, so the picker stays translated. Longest first, so a shorter prefix does not match
     * the line of a longer one.
     */
    private static Map<ClickAction.ClickType, String> prefixesOf(ContainerLayout layout) {
        Map<ClickAction.ClickType, String> prefixes = new HashMap<>();

        for (ClickAction.ClickType type : ClickAction.ClickType.values()) {
            String[] translated = layout.getTranslationProvider().translate(type.getFormat());

            if (translated == null || translated.length == 0 || translated[0] == null)
                continue;

            int placeholder = translated[0].indexOf("%action%");

            if (placeholder <= 0)
                continue;

            String prefix = plain(translated[0].substring(0, placeholder)).toLowerCase(Locale.ROOT);

            if (!prefix.isEmpty())
                prefixes.put(type, prefix);
        }

        List<Map.Entry<ClickAction.ClickType, String>> ordered = new ArrayList<>(prefixes.entrySet());
        Map<ClickAction.ClickType, String> longestFirst = new LinkedHashMap<>();

        ordered.sort((a, b) -> Integer.compare(b.getValue().length(), a.getValue().length()));

        for (Map.Entry<ClickAction.ClickType, String> entry : ordered)
            longestFirst.put(entry.getKey(), entry.getValue());

        return longestFirst;
    }

    /** The Bukkit click a format replays, or {@code null} for ones that are not replayed. */
    private static ClickType bukkitOf(ClickAction.ClickType type) {
        switch (type) {
            case LEFT:
            case LEFT_AND_RIGHT:
                return ClickType.LEFT;
            case RIGHT:
                return ClickType.RIGHT;
            case SHIFT_LEFT:
                return ClickType.SHIFT_LEFT;
            case SHIFT_RIGHT:
                return ClickType.SHIFT_RIGHT;
            case DROP:
                return ClickType.DROP;
            default:
                return null;
        }
    }

    /** The line as plain, trimmed text. */
    private static String plain(String line) {
        String stripped = COLOR_CODES.matcher(line == null ? "" : line).replaceAll("");
        StringBuilder out = new StringBuilder(stripped.length());

        for (char character : stripped.toCharArray())
            out.append(NORMAL_CAPS.getOrDefault(character, character));

        return ChatColor.stripColor(out.toString()).trim();
    }

    /** Cleans an action phrase into a dialog button label. */
    private static String labelOf(String action) {
        String label = action.trim();

        while (label.endsWith("."))
            label = label.substring(0, label.length() - 1).trim();

        if (label.isEmpty())
            return label;

        return Character.toUpperCase(label.charAt(0)) + label.substring(1).toLowerCase(Locale.ROOT);
    }

    /** What the clicked slot holds, as a dialog title. */
    private static String titleOf(ItemStack item) {
        ItemMeta meta = item.getItemMeta();

        return meta != null && meta.hasDisplayName() ? plain(meta.getDisplayName())
                : item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** One click the dialog offers, and the button standing for it. */
    private static final class Choice {

        private final ClickType click;
        private final String label;

        Choice(ClickType click, String label) {
            this.click = click;
            this.label = label;
        }
    }

    static {
        String normal = "abcdefghijklmnopqrstuvwxyz";
        String small = Ui.smallCaps(normal);

        for (int i = 0; i < normal.length(); i++)
            NORMAL_CAPS.put(small.charAt(i), normal.charAt(i));
    }
}
