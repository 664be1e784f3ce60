/*
 * A named kind of action whose createAction turns argument arrays into Actions. legacy() and
 * icon(...) set mutable attributes after construction, and icon returns this so calls can be
 * chained.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.bukkit.Material;

@Getter
@ToString
@RequiredArgsConstructor
public abstract class ActionType {
    protected final String name;
    protected boolean legacy;
    protected Material icon;

    public abstract Action createAction(String... arguments);


    public void legacy() {
        this.legacy = true;
    }

    public ActionType icon(Material icon) {
        this.icon = icon;
        return this;
    }
}
