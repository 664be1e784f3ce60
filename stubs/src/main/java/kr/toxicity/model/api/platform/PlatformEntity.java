// Stand-in for BetterModel's platform entity: an entity apart from the server it is on.
package kr.toxicity.model.api.platform;

import java.util.UUID;

public record PlatformEntity(UUID uuid) {
}
