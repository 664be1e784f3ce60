package com.norsavo.phoenixshop.editor.previews;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;

import java.util.List;

/**
 * Lists where each card on an editor screen leads, for walking a preview from screen to screen.
 */
public interface PreviewTour {

    /** @return what every card of the screen takes you to */
    List<PreviewStop> getPreviewStops(PhoenixShop plugin, ContainerLayout current);

}
