/*
 * Supplies the shared helpers that the auction house editor screens build on. Each editing helper
 * wraps one component, takes its title and description from the SCREEN section, passes the new
 * value to the caller's consumer and then saves the house. Subclasses fill their slots in
 * onPrepare with these helpers. config() hands back the house's configuration, so consumers change
 * it directly and save() writes it out. askPattern and patternIcon serve the item-or-pattern
 * entries of the list screens, and durationsOnly filters typed duration lines.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionConfiguration;
import com.norsavo.phoenixshop.auctionhouse.AuctionHouse;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/*
 * The shared base of the auction house editor screens: every nested screen
 * reads its copy from the "auction-house" section and saves through the same
 * call. What each screen owns is the editing of its own settings.
 */
abstract class AuctionEditorScreen extends EditorFacade.EditorLayout {

    /**
     * Item keys are looked up under this section by title and description, so each screen's item
     * names must exist there.
     */
    static final String SCREEN = "auction-house";

    /**
     * Set once at construction; config() and save() both go through it, so a screen works against
     * the house it was built with.
     */
    protected final AuctionHouse house;

    AuctionEditorScreen(PhoenixShop shop, Translatable title, ContainerLayout parent) {
        super(shop, title, parent);
        this.house = shop.getAuctionHouse();
    }

    @Override
    protected int rows() {
        // Default height; screens that need another size override it, as the per-item tax screen
        // does with six rows.
        return 5;
    }

    protected AuctionConfiguration config() {
        // Fetched on each call rather than cached, so setters act on whatever configuration the
        // house holds at that moment.
        return house.getConfiguration();
    }

    protected void save() {
        house.save();
    }

    protected ComponentData data(Material icon, String item) {
        // Pairs an icon with the title and description found under SCREEN for the given item key.
        return createData(icon, title(SCREEN, item), description(SCREEN, item));
    }

    protected void locked(ContainerView view, SlotCompound slot, Material icon, String item, String feature) {
        // Places a non-editable component wrapped by teaser with the feature name; nothing here
        // saves.
        addComponent(view, teaser(createComponent(slot, data(icon, item)), feature));
    }

    protected void toggle(ContainerView view, SlotCompound slot, Material icon, String item,
                          boolean value, Consumer<Boolean> changed) {
        addComponent(view, new EditableBoolean(slot, data(icon, item), label("enabled"), value)
                .setOnValueChange(chosen -> {
                    // The consumer runs before save, so the new value is already in the
                    // configuration when it is written.
                    changed.accept(chosen);
                    save();
                }));
    }

    protected void number(ContainerView view, SlotCompound slot, Material icon, String item, String label,
                          double value, double min, double max, double step, double shiftStep,
                          DoubleConsumer changed) {
        // The starting value is clamped into [min, max], so a stored 500 with a max of 365 shows
        // as 365; the CLAMP modifier keeps later steps in the same bounds, with step per click and
        // shiftStep per shift-click.
        addComponent(view, new EditableNumber<>(slot, data(icon, item), label(label),
                Math.max(min, Math.min(max, value)))
                .setNormalStep(field -> step)
                .setShiftStep(field -> shiftStep)
                .addModifier(ObjectModifiers.CLAMP(min, max))
                .setOnValueChange(chosen -> {
                    // The component's value arrives as a Number and is narrowed to double here;
                    // integer settings cast it again in their consumer.
                    changed.accept(chosen.doubleValue());
                    save();
                }));
    }

    protected void amount(ContainerView view, SlotCompound slot, Material icon, String item,
                          double value, DoubleConsumer changed) {
        // Text is checked with Amounts.isValid alone: unlike the per-currency overrides there is
        // no trim, empty case or lower bound.
        addComponent(view, new EditableString(slot, data(icon, item), label("price"), Amounts.format(value))
                .addValidator(Amounts::isValid, Translatable.key("editor.validation.not-an-amount"))
                .setOnValueChange(typed -> {
                    changed.accept(Amounts.parse(typed));
                    save();
                }));
    }

    protected EditableStringList lines(SlotCompound slot, Material icon, String item,
                                       List<String> value, Consumer<List<String>> changed) {
        // The list is copied, and null becomes an empty list, so the caller's list is not the one
        // the component edits.
        EditableStringList list = new EditableStringList(slot, data(icon, item), label("line"),
                value == null ? new ArrayList<>() : new ArrayList<>(value));
        // Each line is shown bulleted; an empty list reads as empty.
        list.setFormatter(shown -> {
            if (shown.isEmpty()) {
                return Translatable.key("labels.empty");
            }
            List<String> bulleted = new ArrayList<>();
            for (String line : shown) {
                // The prefix is added for display only; the stored lines stay as typed.
                bulleted.add("§7▪ " + line);
            }
            return Translatable.literal(bulleted.toArray(new String[0]));
        });
        list.setOnValueChange(typed -> {
            // A fresh copy is handed on, so the caller does not share the component's own list.
            changed.accept(new ArrayList<>(typed));
            save();
        });
        return list;
    }

    // A concrete item shows as itself; a `*` pattern or an id that does not
    // resolve shows as paper.
    protected ItemStack patternIcon(String pattern) {
        AuctionManager manager = house.getManager();
        // A `*` pattern is never resolved and without a manager there is nothing to resolve
        // against; these, and a null from resolve, all show paper.
        ItemStack resolved = pattern.contains("*") || manager == null
                ? null : manager.getServerRestock().resolve(pattern);
        return resolved == null ? new ItemStack(Material.PAPER) : resolved;
    }

    // Types a material name or `*` pattern into an add prompt. Anything in the
    // material registry that is an item is taken for an item; anything else is
    // taken for a pattern and lowercased.
    protected void askPattern(Player viewer, String name, Consumer<String> typed) {
        askText(viewer, Text.strip(name), "", input -> {
            // The answer can arrive after the player has left; an offline viewer gets nothing
            // reopened and typed is not called.
            if (!viewer.isOnline()) {
                return;
            }
            String text = input == null ? "" : Text.strip(input).trim();
            // Blank input cancels: the screen reopens and typed is not called.
            if (text.isEmpty()) {
                open(viewer);
                return;
            }
            // Namespaced ids and `*` patterns pass without a material match.
            Material material = Material.matchMaterial(text.replace(' ', '_'));
            boolean item = material != null && !material.isAir() && material.isItem();
            // Rejected only when it is no item and has neither a colon nor `*`: "stone" passes as
            // an item, "mymod:gem" on its colon, while an unknown plain word gets a message.
            if (!item && !text.contains(":") && !text.contains("*")) {
                viewer.sendMessage(Translations.t("auction-house.not-an-item", "%entry%", text));
                open(viewer);
                return;
            }
            // Items are stored by enum name, e.g. "diamond sword" as DIAMOND_SWORD; anything else
            // lowercased, e.g. "MyMod:Gem" as "mymod:gem".
            typed.accept(item ? material.name() : text.toLowerCase(Locale.ROOT));
        });
    }

    // Keeps only the lines that parse to a positive duration.
    protected static List<String> durationsOnly(List<String> typed) {
        List<String> kept = new ArrayList<>();
        for (String line : typed) {
            // Order is kept; a line is dropped when parseDuration gives zero or less for it, and a
            // kept line is stored trimmed.
            if (AuctionManager.parseDuration(line) > 0) {
                kept.add(line.trim());
            }
        }
        return kept;
    }
}
