/*
 * Builds a settings screen for the edited menu: one button per template, which opens a button
 * editor, then one editable line list per text, whose changes go back through that text's writer.
 * Entries fill columns 2 to 8 from left to right, wrapping row by row from row 2 to row 5.
 * Templates take the space first, so texts only get the slots left after them.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

import org.bukkit.Material;

/**
 * Screen listing the templates and texts of a menu for editing.
 */
public class LayoutSettingsEditor extends LayoutScreen {

    //Area of the screen the entries are laid out in.
    private static final int FIRST_X = 2;
    private static final int LAST_X = 8;
    private static final int FIRST_ROW = 2;
    private static final int LAST_ROW = 5;

    public LayoutSettingsEditor(MenuLayoutEditor editor) {
        super(editor, Translatable.key("layout-editor.settings-title", "%menu%", editor.getTarget().getName()), editor);
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The position carries over between both loops, so the first text sits right after the
        // last template.
        int x = FIRST_X;
        int row = FIRST_ROW;
        for (LayoutElement template : LayoutElements.templates(editor.getConfiguration())) {
            // Seven columns by four rows give 28 slots, so with 30 templates only the first 28
            // show and no text does.
            if (row > LAST_ROW) {
                return; //no more room than this
            }
            addComponent(view, new NavigableComponent(SlotCompound.from(x, row), data(Material.ITEM_FRAME, "template", "%template%", template.getName()), new LayoutButtonEditor(editor, template, this)));
            if (++x > LAST_X) {
                x = FIRST_X;
                row++;
            }
        }
        for (LayoutText text : LayoutElements.texts(editor.getConfiguration())) {
            if (row > LAST_ROW) {
                return;
            }
            // The list edits a copy of the lines, and each change is written back through
            // text::set.
            addComponent(view, new EditableStringList(SlotCompound.from(x, row), data(Material.PAPER, "text", "%text%", text.getName()), Translatable.label("lore"), new ArrayList<>(text.get())).setOnValueChange(text::set));
            if (++x > LAST_X) {
                x = FIRST_X;
                row++;
            }
        }
    }
}
