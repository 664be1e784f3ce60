// Stand-in for BetterModel's platform player: a player apart from the server it plays on.
package kr.toxicity.model.api.platform;

import java.util.UUID;

public record PlatformPlayer(UUID uuid) {
}
