package com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;

import org.bukkit.entity.Entity;

/**
 * Common base for wrapped entities, tied to the factory that created them.
 */
public interface EntityWrapper {
    NMSFactory getNMSFactory();

    Entity getBukkit();

    void setCollidable(boolean collidable);
}
