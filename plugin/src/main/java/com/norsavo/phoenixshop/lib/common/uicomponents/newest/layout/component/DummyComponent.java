/*
 * A SimpleComponent with no behaviour of its own; the one-argument constructor builds its slot
 * compound from the slot stored in the data.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;

@Deprecated
public class DummyComponent extends SimpleComponent {
    @Deprecated
    public DummyComponent(ComponentData data) {
        this(new SlotCompound(data.getSlot()), data);
    }

    public DummyComponent(SlotCompound slot, ComponentData data) {
        super(slot, data);
    }
}
