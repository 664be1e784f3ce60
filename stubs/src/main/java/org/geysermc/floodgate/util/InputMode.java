// Stand-in for Floodgate's InputMode (org.geysermc.floodgate.util.InputMode): how a Bedrock client plays.
package org.geysermc.floodgate.util;

public enum InputMode {
    UNKNOWN, KEYBOARD_MOUSE, TOUCH, CONTROLLER, VR
}
