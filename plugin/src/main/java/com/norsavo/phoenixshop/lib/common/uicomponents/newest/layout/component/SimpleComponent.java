/*
 * A clickable component with no behaviour of its own: its prepare step does nothing and it
 * contributes no display lines, so whatever it shows comes from its component data and the base
 * class.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

import java.util.List;

public class SimpleComponent extends ClickableComponent<SimpleComponent> {
    
    /**
     * @deprecated Should use {@link #SimpleComponent(SlotCompound, ComponentData)} instead.
     */
    @Deprecated
    public SimpleComponent(ComponentData data) {
        // Wraps the single slot from the data in a SlotCompound, so both constructors end up in
        // the same base constructor.
        this(
            new SlotCompound(data.getSlot()),
            data
        );
    }

    /**
     * Constructor for the SimpleComponent.
     *
     * @param slot component slots
     * @param data component data
     */
    public SimpleComponent(SlotCompound slot, ComponentData data) {
        super(slot, data);
    }

    /**
     * Left empty on purpose, so preparing a view leaves this component untouched.
     */
    @Override
    public void onPrepare(ContainerView view) {

    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        // Returns a new, empty, mutable list on each call, so this component adds no lore lines.
        return Lists.newArrayList();
    }

}
