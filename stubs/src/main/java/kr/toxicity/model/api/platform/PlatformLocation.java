// Stand-in for BetterModel's platform location: a place apart from the server it is on.
package kr.toxicity.model.api.platform;

public record PlatformLocation(String world, double x, double y, double z, float yaw, float pitch) {
}
