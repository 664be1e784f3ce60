// Stand-in for Cumulus' SimpleFormResponse (org.geysermc.cumulus.response.SimpleFormResponse).
package org.geysermc.cumulus.response;

/** The index (from 0) of the button pressed. */
public record SimpleFormResponse(int clickedButtonId) {
}
