package com.norsavo.phoenixshop.editor.previews;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.registries.EditorScreen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

/**
 * The stored previews of the add-on editors, read once: {@code previews/<id>.yml} in the data
 * folder (where {@link PreviewCapture} writes it) or, without one there, in the plug-in jar.
 */
public class AddonPreviews {

    /** The folder of the preview files, in the data folder and in the jar. */
    static final String FOLDER = "previews";

    private final PhoenixShop shop;
    private final Map<AddonPreview, PreviewSnapshot> snapshots = new EnumMap<>(AddonPreview.class);

    public AddonPreviews(PhoenixShop shop) {
        this.shop = shop;
        for (AddonPreview preview : AddonPreview.values()) {
            String text = read(preview);
            if (text == null) {
                continue;
            }
            try {
                snapshots.put(preview, PreviewSnapshot.parse(text));
            } catch (IllegalArgumentException ex) {
                shop.getLogger().warn("The preview of " + preview.getId() + " is not shown: " + ex.getMessage());
            }
        }
    }

    /**
     * The preview of the add-on editor behind {@code screen}, opening on its root screen, or null
     * when there is none.
     */
    public ContainerLayout open(EditorScreen screen, String addon, ContainerLayout parent) {
        AddonPreview preview = AddonPreview.of(screen);
        PreviewSnapshot snapshot = preview == null ? null : snapshots.get(preview);
        if (snapshot == null) {
            return null;
        }
        return new PreviewLayout(shop, snapshot, snapshot.getRootScreen(), addon, parent);
    }

    /** The text of a preview's file, or null when there is none. */
    private String read(AddonPreview preview) {
        String path = FOLDER + "/" + preview.getId() + ".yml";
        File file = new File(shop.getDataFolder(), path);
        try {
            if (file.isFile()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            try (InputStream in = shop.getOriginal().getResource(path)) {
                return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            shop.getLogger().warn("The preview of " + preview.getId() + " could not be read: " + ex.getMessage());
            return null;
        }
    }
}
