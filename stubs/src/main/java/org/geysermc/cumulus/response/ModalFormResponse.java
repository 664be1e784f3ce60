// Stand-in for Cumulus' ModalFormResponse (org.geysermc.cumulus.response.ModalFormResponse).
package org.geysermc.cumulus.response;

/** Whether the first of the two buttons was pressed. */
public record ModalFormResponse(boolean clickedFirst) {
}
