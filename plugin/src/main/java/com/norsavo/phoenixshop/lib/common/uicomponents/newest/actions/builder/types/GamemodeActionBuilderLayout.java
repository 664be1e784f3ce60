/*
 * Specializes the choice builder with the server's game modes as options, in enum declaration
 * order. The first declared mode becomes the default choice.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;

public class GamemodeActionBuilderLayout extends ChoiceActionBuilderLayout {
    public GamemodeActionBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(builder, type, XMaterial.SLIME_BALL, Translatable.key("layout.actions.builder.fields.gamemode.label"), getGamemodes());
    }

    private static List<String> getGamemodes() {
        List<String> gamemodes = new ArrayList<>();
        for (GameMode gamemode : GameMode.values()) {
            // Names are lowercased, so SURVIVAL becomes "survival". Saved arguments must match
            // this form, since fill checks membership by exact equality.
            gamemodes.add(gamemode.name().toLowerCase());
        }

        return gamemodes;
    }
}
