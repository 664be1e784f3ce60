package com.norsavo.phoenixshop.editor.previews;

import com.norsavo.phoenixshop.registries.EditorScreen;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The official add-ons whose editor the main editor shows as a locked preview while they are not
 * installed.
 */
@Getter
@RequiredArgsConstructor
public enum AddonPreview {
    AUTOSELL("autosell", "AutoSell", EditorScreen.AUTOSELL);

    /** The id typed in the previews command, which also names the preview file. */
    private final String id;
    /** The add-on's name in the add-on registry. */
    private final String addon;
    /** The editor screen the add-on registers. */
    private final EditorScreen screen;

    /** The ids of every preview. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (AddonPreview preview : values()) {
            ids.add(preview.id);
        }
        return ids;
    }

    /** The preview with this id, ignoring case, or null when there is none. */
    public static AddonPreview byId(String id) {
        for (AddonPreview preview : values()) {
            if (preview.id.equalsIgnoreCase(id)) {
                return preview;
            }
        }
        return null;
    }

    /** The preview of the add-on that registers this screen, or null. */
    static AddonPreview of(EditorScreen screen) {
        for (AddonPreview preview : values()) {
            if (preview.screen == screen) {
                return preview;
            }
        }
        return null;
    }
}
