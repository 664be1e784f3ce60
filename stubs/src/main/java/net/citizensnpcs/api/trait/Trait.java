// Stand-in for Citizens' Trait (net.citizensnpcs.api.trait.Trait): something an NPC has.
package net.citizensnpcs.api.trait;

public abstract class Trait {
}
