/*
 * Builds the editor page for one AdminSign, titled by the sign's id through the same locale key in
 * the constructor and getTitle. onPrepare places an icon picker at slot (4, 2) and a name field at
 * slot (6, 2), each seeded from the sign's current values. Every accepted change edits the shared
 * AdminSign object in place and then calls apply, which hands it to AdminSignsManager to be saved
 * and re-rendered.
 */
package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit.EditableIcon;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Materials;

/**
 * Per-sign settings for the sign's look — its icon and display name.
 * The icon is an {@link EditableIcon} and the name an
 * {@link EditableString}; both write through to the sign and re-render it.
 */
public class AdminSignDisplayLayout extends EditorFacade.EditorLayout {

    private final AdminSignsManager signs;
    private final AdminSign sign;

    public AdminSignDisplayLayout(PhoenixShop plugin, AdminSignsManager signs, AdminSign sign, ContainerLayout parent) {
        super(plugin, Translatable.key("editor.titles.admin-sign-display", "%id%", sign.getId()), parent);
        this.signs = signs;
        this.sign = sign;
    }

    @Override
    public Translatable getTitle() {
        // Rebuilt on every call from the sign's current id rather than reusing the title passed to
        // super.
        return Translatable.key("editor.titles.admin-sign-display", "%id%", sign.getId());
    }

    @Override
    public void onPrepare(ContainerView container) {
        // Seeded from getIcon, so a sign whose stored material cannot be resolved opens showing an
        // oak sign.
        addComponent(container, new EditableIcon(SlotCompound.from(4, 2),
                createData(XMaterial.AIR, title("admin-sign-display", "icon"),
                        description("admin-sign-display", "icon")),
                sign.getIcon().parseItem())
                .setOnValueChange(newValue -> {
                    // Clearing the icon, which gives a null value, resets the stored material to
                    // OAK_SIGN instead of leaving it empty.
                    sign.setMaterial(newValue == null ? XMaterial.OAK_SIGN.name() : Materials.name(newValue));
                    apply();
                }));

        // The validator rejects names that are blank once trimmed, so this field cannot store a
        // blank name.
        addComponent(container, new EditableString(SlotCompound.from(6, 2),
                createData(XMaterial.PAPER, title("admin-sign-display", "display-name"),
                        description("admin-sign-display", "display-name")),
                label("display name"), sign.getDisplayName())
                .addValidator(input -> !input.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .setOnValueChange(newValue -> {
                    sign.setDisplayName(newValue);
                    apply();
                }));
    }

    /**
     * Saves the sign through the manager first, then re-renders it.
     */
    private void apply() {
        signs.save(sign);
        signs.render(sign);
    }
}
