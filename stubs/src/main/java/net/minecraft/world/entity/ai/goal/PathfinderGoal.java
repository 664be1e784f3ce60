// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.ai.goal.PathfinderGoal), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity.ai.goal;

/**
 * The server's AI goal (Spigot name PathfinderGoal; Mojang Goal),
 * with its mapped callbacks: whether it can start ({@code b}) and go on ({@code c}, by default as
 * {@code b}), whether a stronger goal may interrupt it ({@code W_}, by default yes), and start
 * ({@code d}), tick ({@code a}) and stop ({@code e}), by default nothing.
 */
public abstract class PathfinderGoal {
    public abstract boolean b();

    public boolean c() {
        return b();
    }

    public boolean W_() {
        return true;
    }

    public void d() {
    }

    public void a() {
    }

    public void e() {
    }
}
