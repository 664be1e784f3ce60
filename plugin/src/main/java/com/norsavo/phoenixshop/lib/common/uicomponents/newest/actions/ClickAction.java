/*
 * A click hint: pairs a ClickType with a Translatable describing what that click does. The verb
 * factories build the key "layout.actions.description.<verb>" and pass the description, lowercased
 * and stripped of colour, as %value%. format then places that text into the click type's own
 * template through %action%. Equality and hashing use only the click type, so a set of actions
 * holds at most one per click type. The nested enum converts Bukkit click types into these coarser
 * kinds.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.ChatColor;

@ToString
public class ClickAction {
    /**
     * Shared mutable instances: their fields have setters, so changing one changes it for every
     * user.
     */
    public static ClickAction NAVIGATE = new ClickAction(ClickType.LEFT, Translatable.key("labels.navigate")),
                           RELOAD = new ClickAction(ClickType.LEFT, Translatable.key("labels.reload"));

    @Getter
    @Setter
    private ClickType clickType;
    @Getter
    @Setter
    private Translatable displayAction;

    /**
     * Uses the given text as a literal instead of a translation key.
     */
    @Deprecated
    public static ClickAction legacy(ClickType clickType, String displayAction) {
        return new ClickAction(clickType, Translatable.literal(displayAction));
    }

    /**
     * The action string becomes the last key segment, so CUSTOM("buy", RIGHT, d) uses
     * "layout.actions.description.buy".
     */
    public static ClickAction CUSTOM(String action, ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description." + action, "%value%", plainLowerCase(description)));
    }

    public static ClickAction ADD(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.add", "%value%", plainLowerCase(description)));
    }

    public static ClickAction CHOOSE(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.choose", "%value%", plainLowerCase(description)));
    }

    public static ClickAction SELECT(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.select", "%value%", plainLowerCase(description)));
    }

    public static ClickAction SET(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.set", "%value%", plainLowerCase(description)));
    }

    public static ClickAction CREATE(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.create", "%value%", plainLowerCase(description)));
    }

    public static ClickAction CHANGE(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.change", "%value%", plainLowerCase(description)));
    }

    public static ClickAction REMOVE(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.remove", "%value%", plainLowerCase(description)));
    }

    public static ClickAction EDIT(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.edit", "%value%", plainLowerCase(description)));
    }

    public static ClickAction DELETE(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.delete", "%value%", plainLowerCase(description)));
    }

    public static ClickAction CLEAR(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.clear", "%value%", plainLowerCase(description)));
    }

    public static ClickAction REPLACE(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.replace", "%value%", plainLowerCase(description)));
    }

    public static ClickAction SWAP(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.swap", "%value%", plainLowerCase(description)));
    }

    /**
     * Attaches the post-processor to a clone rather than to the caller's description. Text is
     * lowercased first and then stripped of § colour codes, so "§cDiamond Sword" becomes "diamond
     * sword".
     */
    private static Translatable plainLowerCase(Translatable key) {
        return key.clone().postProcessor(s -> ChatColor.stripColor(s.toLowerCase()));
    }

    public static ClickAction RECEIVE(ClickType clickType, Translatable description) {
        return new ClickAction(clickType, Translatable.key("layout.actions.description.receive", "%value%", plainLowerCase(description)));
    }

    /**
     * The display action is empty, so %action% is filled with empty text.
     */
    public ClickAction(ClickType clickType) {
        this.clickType = clickType;
        this.displayAction = Translatable.empty();
    }

    public ClickAction(ClickType clickType, Translatable displayAction) {
        this.clickType = clickType;
        this.displayAction = displayAction;
    }

    /**
     * Fills the %action% placeholder of the click type's template with the display action.
     */
    public Translatable format() {
        return clickType.getFormat().arguments("%action%", displayAction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clickType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ClickAction that = (ClickAction) obj;
        return clickType == that.clickType;
    }

    /**
     * Each constant holds the translation template used to render a hint for that kind of click.
     */
    public enum ClickType {
        LEFT("layout.actions.left-click"),
        RIGHT("layout.actions.right-click"),
        SHIFT_LEFT("layout.actions.shift-left-click"),
        SHIFT_RIGHT("layout.actions.shift-right-click"),
        LEFT_AND_RIGHT("layout.actions.left-right-click"),
        DRAG_DROP("layout.actions.drag-drop-click"),
        DROP("layout.actions.drop-click");

        @Getter
        private Translatable format;

        ClickType(String key) {
            this.format = Translatable.key(key);
        }

        /**
         * LEFT_AND_RIGHT is neither a left click nor a right click here.
         */
        public boolean isLeftClick() {
            return this == LEFT || this == SHIFT_LEFT;
        }

        public boolean isRightClick() {
            return this == RIGHT || this == SHIFT_RIGHT;
        }

        public boolean isShiftClick() {
            return this == SHIFT_RIGHT || this == SHIFT_LEFT;
        }

        /**
         * Compares after conversion by from, so any Bukkit type that from maps to LEFT counts as
         * similar to LEFT, for example a middle click.
         */
        public boolean similar(org.bukkit.event.inventory.ClickType bukkit) {
            ClickType clickType = from(bukkit);
            return this.equals(clickType);
        }

        /**
         * Never yields LEFT_AND_RIGHT or DRAG_DROP. Any Bukkit type that is not a left click, a
         * right click or DROP falls back to LEFT, including CONTROL_DROP.
         */
        public static ClickType from(org.bukkit.event.inventory.ClickType other) {
            if (other.isLeftClick())
                return other.isShiftClick() ? SHIFT_LEFT : LEFT;
            if (other.isRightClick())
                return other.isShiftClick() ? SHIFT_RIGHT : RIGHT;
            if (other == org.bukkit.event.inventory.ClickType.DROP)
                return DROP;
            return LEFT;
        }
    }
}
