/*
 * Base for the menus that collect one action type's arguments. A subclass keeps its input in a
 * holder object, draws its own components in onPrepareBuilder, decides in canCreate when the input
 * is complete, and turns the holder into argument strings. The base adds a fixed create button
 * whose colour and error follow canCreate. A click passes the built actions to the picker's
 * submit, which hands them on and reopens the picker's parent. The holder is created lazily once
 * and reused across re-renders; prefill can fill it from an existing action before the menu opens.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder;

import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.SimpleComponent;
import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public abstract class ActionTypeBuilderLayout<H> extends ContainerLayout {

    public static final Translatable ACTION_LABEL = Translatable.key("layout.actions.builder.action-label");

    @Getter
    protected final ActionBuilderLayout builder;
    @Getter
    protected final ActionType type;
    /**
     * Kept for the life of the layout, so entered values survive each re-prepare of the view.
     */
    private H holder;

    public ActionTypeBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(
                builder.getPlugin(),
                builder.getTranslationProvider(),
                Translatable.key("layout.actions.builder.type.menu-title", "%type%", StringUtil.humanize(type.getName())),
                builder
        );
        this.builder = builder;
        this.type = type;
    }

    @Override
    public final void onPrepare(ContainerView view) {
        // Fetched once so the subclass components and the create button work on the same holder
        // instance.
        H holder = holder();
        onPrepareBuilder(view, holder);
        // Checked at render time only to choose lime or gray dye and to add the "incomplete"
        // error; the click checks again in create.
        boolean allowCreation = canCreate(holder);
        addComponent(view, new SimpleComponent(
                SlotCompound.from(7, getNeededRows(view)),
                createData(allowCreation ? Material.LIME_DYE : Material.GRAY_DYE, Translatable.key("layout.actions.builder.create.title"), Translatable.key("layout.actions.builder.create.description"))
        )
                .setClickAction(ClickAction.CREATE(ClickAction.ClickType.LEFT, ACTION_LABEL), context -> create(context.getViewer(), holder))
                .addError(!allowCreation, Translatable.key("layout.actions.builder.incomplete"))
                .setFixedPosition(true)
        );
    }

    public abstract void onPrepareBuilder(ContainerView view, H holder);

    public abstract H createHolder();

    public abstract boolean canCreate(H holder);

    /**
     * Each returned string becomes one argument of type.createAction and should read back through
     * fill.
     */
    protected abstract String[] arguments(H holder);

    /**
     * The inverse of {@link #arguments(Object)}: fills the holder from an action's arguments.
     * Types that do not override it open with their defaults.
     */
    protected void fill(H holder, String[] arguments) {
    }

    /**
     * Fills the holder from the arguments of the action being edited; arguments that do not
     * parse leave the defaults.
     */
    public void prefill(String[] arguments) {
        // A RuntimeException from fill, such as a number that fails to parse, discards any
        // half-filled values by replacing the holder with fresh defaults.
        try {
            fill(holder(), arguments);
        } catch (RuntimeException ex) {
            holder = createHolder();
        }
    }

    /**
     * Builds one action by default; a subclass can override this to return several, and submit
     * passes each of them on.
     */
    protected List<Action> createActions(H holder) {
        return Collections.singletonList(type.createAction(arguments(holder)));
    }

    protected H holder() {
        // Lazily created, so prefill and onPrepare share the same instance whichever runs first.
        if (holder == null) {
            holder = createHolder();
        }
        return holder;
    }

    protected ComponentData createData(ItemStack item, Translatable title, Translatable description) {
        return new ComponentData(
                0,
                ItemBuilder.of(item).addItemFlags(ItemFlag.values()).build(),
                title,
                description
        );
    }

    protected ComponentData createData(Material material, Translatable title, Translatable description) {
        // A null material falls back to a barrier item.
        return createData(new ItemStack(material == null ? Material.BARRIER : material), title, description);
    }

    protected ComponentData createData(XMaterial material, Translatable title, Translatable description) {
        return createData(material.parseItem(), title, description);
    }

    protected Translatable typeName() {
        // Humanized and lower-cased, ready to embed in translated sentences.
        return Translatable.literal(StringUtil.humanize(type.getName()).toLowerCase());
    }

    private void create(Player player, H holder) {
        // The create button stays clickable even when gray, so an incomplete holder just makes the
        // click do nothing.
        if (!canCreate(holder)) {
            return;
        }
        builder.submit(player, createActions(holder));
    }
}
