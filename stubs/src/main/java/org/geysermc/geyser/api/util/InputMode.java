// Stand-in for Geyser's InputMode (org.geysermc.geyser.api.util.InputMode): how a Bedrock client plays.
package org.geysermc.geyser.api.util;

public enum InputMode {
    UNKNOWN, KEYBOARD_MOUSE, TOUCH, CONTROLLER, VR
}
