// Stand-in for MythicMobs' DropMetadata (io.lumine.mythic.api.drops.DropMetadata): what a drop is
// rolled for; {@code bonus} items are added to each item drop.
package io.lumine.mythic.api.drops;

public record DropMetadata(int bonus) {
}
