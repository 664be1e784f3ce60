package com.norsavo.phoenixshop.editor.previews;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One stop on a preview's tour: where the editor takes someone when a slot of a screen is clicked.
 */
@Getter
@RequiredArgsConstructor
public final class PreviewStop {

    /** The class of the editor screen the click belongs to. */
    private final Class<? extends ContainerLayout> from;
    /** The slot in it. */
    private final int slot;
    /** The editor screen the click opens. */
    private final ContainerLayout layout;

}
