/*
 * Shows a paginated menu of the action types the registry marks buildable and turns a click into
 * finished actions. An instant type is built at once with no arguments; any other type opens the
 * menu its registered factory creates, and that menu later hands its actions back through submit.
 * submit passes each action to the consumer and reopens the parent layout. edit parses a
 * serialized action back into its type and arguments so the right builder reopens prefilled, and
 * formatActions colours serialized actions for item lore.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;

@Getter
public class ActionBuilderLayout extends ContainerLayout {

    private final ActionBuilderRegistry registry;
    private final Consumer<Action> consumer;

    public ActionBuilderLayout(ContainerLayout parent, ActionBuilderRegistry registry, Consumer<Action> consumer) {
        super(
                parent.getPlugin(),
                parent.getTranslationProvider(),
                Translatable.key("layout.actions.builder.title"),
                parent
        );
        this.registry = registry;
        this.consumer = consumer;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The list content comes from registry.getBuildableTypes(), so it holds only registered,
        // non-legacy types, already sorted by name.
        addComponent(view, new SimplePaginatedList<ActionType>(
                SlotCompound.fromGrid(10, 3, 7),
                new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                ignored -> registry.getBuildableTypes()
        )
                .setOnItemRender((context, slot, builder, value) -> {
                    // The humanized name is used as is in the title and lower-cased in the
                    // description.
                    String name = StringUtil.humanize(value.getName());
                    // Types without an icon are shown as a stone button.
                    builder.withItem(value.getIcon() == null ? Material.STONE_BUTTON : value.getIcon())
                            .withFlag(ItemFlag.values())
                            .withDisplayName(t("layout.actions.builder.type.title", "%type%", name)[0])
                            .withLore(ClickActionsFacade.applyActions(
                                    this,
                                    Arrays.asList(t("layout.actions.builder.type.description", "%type%", name.toLowerCase())),
                                    ClickAction.SELECT(ClickAction.ClickType.LEFT, Translatable.key("layout.actions.builder.action-label"))
                            ))
                            .whenClick(ctx -> select(ctx.getViewer(), value));
                })
                .setFallbackItem(ignored -> VirtualItem.from(Material.GRAY_STAINED_GLASS_PANE).withDisplayName("§7"))
        );
    }

    /**
     * Order matters: instant types are handled first, so a null factory below can only mean the
     * type is no longer registered, and the click then does nothing.
     */
    private void select(Player player, ActionType type) {
        if (registry.isInstant(type.getName())) {
            submit(player, Collections.singletonList(type.createAction(new String[0])));
            return;
        }

        ActionBuilderFactory factory = registry.getBuilderOrNull(type.getName());
        if (factory == null) {
            return;
        }

        factory.create(this, type).open(player);
    }

    /**
     * Opens the builder of a serialized action ("[TYPE] a;b", read as ActionsFactory.unserialize
     * reads it) with its arguments filled in. An instant type is submitted again as it is; an
     * unknown type, or one without a builder, opens this menu instead.
     */
    public void edit(Player player, String serialized) {
        // Reads "[my type] a; b": the text between the first '[' and the first ']' becomes
        // "MY_TYPE" after spaces turn into underscores and the text is upper-cased. A ']' before
        // the '[', or none at all, counts as unknown.
        int firstBracket = serialized.indexOf('[');
        int secondBracket = serialized.indexOf(']');
        ActionType type = firstBracket == -1 || secondBracket < firstBracket ? null
                : registry.getFactory().getTypeByNameOrNull(serialized.substring(firstBracket + 1, secondBracket).replace(" ", "_").toUpperCase());
        // Unparseable, unknown or unregistered types fall back to this picker rather than failing.
        if (type == null || !registry.isRegistered(type.getName())) {
            open(player);
            return;
        }
        // " a; b" splits into " a" and " b", which are then trimmed to "a" and "b"; text with no
        // arguments still yields one empty argument, because splitting an empty string gives [""].
        String[] arguments = serialized.substring(secondBracket + 1).split(";");
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = arguments[i].trim();

        if (registry.isInstant(type.getName())) {
            submit(player, Collections.singletonList(type.createAction(arguments)));
            return;
        }
        // Not null here: the type is registered and not instant, so a factory is stored for it.
        ActionTypeBuilderLayout<?> layout = registry.getBuilderOrNull(type.getName()).create(this, type);
        // If the arguments fail to parse, prefill resets the holder to defaults instead of
        // throwing, so the menu still opens.
        layout.prefill(arguments);
        layout.open(player);
    }

    /**
     * Actions reach the consumer in list order before the parent reopens. Type builders use this
     * layout as their parent, so finishing one returns past the picker to the menu that opened it.
     */
    public void submit(Player player, List<Action> actions) {
        for (Action action : actions) {
            consumer.accept(action);
        }
        getParent().open(player);
    }

    /**
     * "[A] x" becomes "§a[A]§f x", and a line without ']' is shown wholly in white. An empty input
     * gives one translated "labels.empty" line, so the lore is never blank.
     */
    public static List<String> formatActions(ContainerLayout layout, List<String> serializedActions) {
        List<String> display = new ArrayList<>();
        for (String action : serializedActions) {
            int typeEnd = action.indexOf(']');
            if (typeEnd == -1) {
                display.add("§f" + action);
                continue;
            }
            display.add("§a" + action.substring(0, typeEnd + 1) + "§f" + action.substring(typeEnd + 1));
        }
        if (display.isEmpty()) {
            display.add(layout.getTranslationProvider().translate(Translatable.key("labels.empty"))[0]);
        }
        return display;
    }
}
