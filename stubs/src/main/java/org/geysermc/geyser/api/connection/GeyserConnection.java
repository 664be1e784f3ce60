// Stand-in for Geyser's GeyserConnection (org.geysermc.geyser.api.connection.GeyserConnection).
package org.geysermc.geyser.api.connection;

import org.geysermc.geyser.api.util.InputMode;

/** A Bedrock player's connection. */
public record GeyserConnection(java.util.UUID javaUuid, InputMode inputMode) {
}
