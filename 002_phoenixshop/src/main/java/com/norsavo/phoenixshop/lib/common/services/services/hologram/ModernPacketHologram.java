/*
 * Shows one Hologram to one player through client-side text display entities that exist only as
 * packets sent to that player. Each non-empty line gets its own fake entity, and the entities are
 * stacked upward from the base location with the last line at the bottom; an empty line adds only
 * a small gap. Public methods pass their work to executeOnEntityThread, which on Folia queues it
 * on the scheduler for the base location and otherwise runs it at once, and the private Internal
 * methods send the packets. The spawned flag and the textDisplays list, locked on that list, are
 * the state those methods share.
 */
package com.norsavo.phoenixshop.lib.common.services.services.hologram;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeTextDisplayEntity;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.RichTextConverter;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.ServerUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;

@Getter
public class ModernPacketHologram implements PacketHologram {
    /**
     * Owning hologram; gap, scale, billboard, colors and range are read from it on every spawn and
     * update, so changes made there show at the next refresh.
     */
    private final Hologram hologram;

    private final Player player;
    /**
     * Base position of the bottom line; teleportInternal measures each entity's offset from it, so
     * it may only be replaced after the entities are moved.
     */
    private Location location;

    /**
     * One entity per non-empty line; its size is compared with countNeededTextDisplays to choose
     * between an in-place update and a full respawn.
     */
    private final List<FakeTextDisplayEntity> textDisplays = new CopyOnWriteArrayList<>();

    private final List<String> lines = new CopyOnWriteArrayList<>();

    private boolean spawned;

    protected ModernPacketHologram(Hologram hologram, final Player player) {
        this.hologram = hologram;
        this.player = player;
        // Cloned so later changes to the Hologram's Location object do not move this player's
        // copy.
        this.location = hologram.getLocation().clone();
    }

    @Override
    public void setLines(final String... newLines) {
        setLines(Arrays.asList(newLines));
    }

    @Override
    public void setLines(final List<String> newLines) {
        // List hash codes depend on contents, so passing the same lines again returns without
        // touching any entity.
        if (this.lines.hashCode() == newLines.hashCode()) return;

        // Replaced under the lock that spawnInternal and updateInternal hold while reading, so
        // they never see a half-copied list.
        synchronized (this.textDisplays) {
            this.lines.clear();
            this.lines.addAll(newLines);
        }

        // Before spawning the lines are only stored; spawnInternal builds entities from them
        // later.
        if (!spawned) return;

        executeOnEntityThread(() -> {
            // Checked again because on Folia the task runs later, and the copy may have been
            // despawned by then.
            if (!spawned) {
                return;
            }

            // An unchanged count of non-empty lines lets existing entities be updated in place;
            // ["A","B"] to ["A","","B"] keeps two entities, while ["A"] forces a rebuild.
            final int neededEntities = countNeededTextDisplays(this.lines);
            if (this.textDisplays.size() == neededEntities) {
                updateInternal();
            } else {
                despawnInternal();
                spawnInternal();
            }
        });
    }

    @Override
    public void spawn() {
        executeOnEntityThread(this::spawnInternal);
    }

    private void spawnInternal() {
        // Does nothing when already spawned, or when the player is in another world or beyond
        // despawn range; it stays unspawned until spawn or teleport is called again.
        if (spawned) return;
        if (!canViewerSee()) return;

        spawned = true;
        synchronized (this.textDisplays) {
            this.textDisplays.clear();
            // Working position, raised after each line so the next line up sits above it.
            final Location temp = this.location.clone();
            final float scale = this.hologram.getScale();

            // Lines are stacked upwards starting from the last one
            for (int i = this.lines.size() - 1; i >= 0; i--) {
                final String line = this.lines.get(i);

                if (line.length() > 0) {
                    final FakeTextDisplayEntity textDisplay = (FakeTextDisplayEntity) Utilities.getNMSFactory().createFakeEntity(hologram.getPlugin(), FakeEntityType.TEXT_DISPLAY, temp);
                    applyText(textDisplay, line);

                    if (this.hologram.getBillboard() != null) {
                        textDisplay.setBillboard(this.hologram.getBillboard());
                    }

                    // The int opacity is narrowed to a byte; 255 becomes -1, with the same bit
                    // pattern.
                    textDisplay.setTextOpacity((byte) this.hologram.getTextOpacity());
                    textDisplay.setSeeThrough(this.hologram.isSeeThrough());
                    textDisplay.setShadowed(this.hologram.isShadow());
                    textDisplay.setScale(scale);

                    if (this.hologram.getBackgroundColor() != null) {
                        textDisplay.setBackgroundColor(this.hologram.getBackgroundColor());
                    }

                    // The spawn packet goes first so the metadata packet refers to an entity the
                    // client already has.
                    textDisplay.prepareSpawnPacket().sendPacket(this.player);
                    textDisplay.prepareMetadataPacket().sendPacket(this.player);
                    this.textDisplays.add(textDisplay);
                }

                if (i > 0) {
                    // The gap above line i is the line gap times that line's row count, times
                    // scale; with gap 0.3 and scale 1, lines ["A","","B\nC"] put "B\nC" at the
                    // base, add 0.6 for its two rows and 0.13 for the empty line, so "A" sits 0.73
                    // higher.
                    final double offset = ((line.length() == 0) ? 0.13 : this.hologram.getLineGap() * countRows(line)) * scale;
                    temp.add(0, offset, 0);
                }
            }
        }
    }

    @Override
    public void teleport(final Location newLocation) {
        // Cloned before scheduling so the caller can reuse its Location without changing the
        // target.
        final Location target = newLocation.clone();
        executeOnEntityThread(() -> teleportInternal(target));
    }

    private void teleportInternal(final Location newLocation) {
        if (!spawned) {
            // When not spawned, only the base moves, and the copy appears if the new spot is
            // within range.
            this.location = newLocation.clone();
            if (canViewerSee(newLocation)) {
                spawnInternal();
            }
            return;
        }

        synchronized (this.textDisplays) {
            for (FakeTextDisplayEntity textDisplay : this.textDisplays) {
                // The offset from the old base keeps each entity's height in the stack, which is
                // why location is replaced only after this loop.
                final Location diff = textDisplay.getLocation().subtract(this.location);
                final Location displayLoc = newLocation.clone().add(diff);
                textDisplay.setPosition(displayLoc.getX(), displayLoc.getY(), displayLoc.getZ());

                textDisplay.prepareTeleportPacket().sendPacket(this.player);
            }
        }
        this.location = newLocation.clone();
    }

    @Override
    public void despawn() {
        executeOnEntityThread(this::despawnInternal);
    }

    private void despawnInternal() {
        if (!spawned) return;

        spawned = false;
        synchronized (this.textDisplays) {
            for (FakeTextDisplayEntity textDisplay : this.textDisplays) {
                textDisplay.prepareDestroyPacket().sendPacket(this.player);
            }
            // Emptied so a later spawnInternal starts from a clean list.
            this.textDisplays.clear();
        }
    }

    @Override
    public void refresh() {
        executeOnEntityThread(this::updateInternal);
    }

    private void updateInternal() {
        if (!spawned) return;

        synchronized (this.textDisplays) {
            // A changed count of non-empty lines cannot be handled in place; synchronized is
            // reentrant, so the nested despawn and spawn can take the same lock again.
            if (countNeededTextDisplays(this.lines) != this.textDisplays.size()) {
                despawnInternal();
                spawnInternal();
                return;
            }

            final float scale = this.hologram.getScale();
            // Heights follow the same bottom-up rule as spawnInternal, so an update matches a
            // fresh spawn; for ["A","","B\nC"] with gap 0.3 and scale 1 this gives [0.73, 0.6, 0].
            final double[] heightAboveBase = new double[this.lines.size()];
            double cumulative = 0.0;
            for (int i = this.lines.size() - 1; i >= 0; i--) {
                heightAboveBase[i] = cumulative;
                if (i > 0) {
                    final String line = this.lines.get(i);
                    cumulative += (line.length() == 0 ? 0.13 : this.hologram.getLineGap() * countRows(line)) * scale;
                }
            }

            // t counts entities while i counts lines and skips empty ones; the t-th entity takes
            // the t-th non-empty line from the top and gets both text and position, so the line it
            // held before does not matter.
            int t = 0;
            for (int i = 0; i < this.lines.size(); i++) {
                final String line = this.lines.get(i);
                if (line.length() > 0) {
                    final FakeTextDisplayEntity textDisplay = this.textDisplays.get(t);
                    final Location pos = this.location.clone().add(0, heightAboveBase[i], 0);
                    applyText(textDisplay, line);

                    textDisplay.setPosition(pos.getX(), pos.getY(), pos.getZ());

                    if (this.hologram.getBillboard() != null) {
                        textDisplay.setBillboard(this.hologram.getBillboard());
                    }

                    // Scale is reapplied on update, matching the positions computed from the
                    // current scale.
                    textDisplay.setTextOpacity((byte) this.hologram.getTextOpacity());
                    textDisplay.setScale(scale);
                    textDisplay.setSeeThrough(this.hologram.isSeeThrough());
                    textDisplay.setShadowed(this.hologram.isShadow());

                    if (this.hologram.getBackgroundColor() != null) {
                        textDisplay.setBackgroundColor(this.hologram.getBackgroundColor());
                    }

                    // Metadata carries the new text and style, and the teleport packet carries the
                    // recomputed position.
                    textDisplay.prepareMetadataPacket().sendPacket(this.player);
                    textDisplay.prepareTeleportPacket().sendPacket(this.player);
                    t++;
                }
            }
        }
    }

    private void applyText(final FakeTextDisplayEntity textDisplay, final String line) {
        // Rich text is applied through the entity's Bukkit view, and the metadata is then flagged
        // as changed before any metadata packet is prepared.
        RichTextConverter.applyRichText(textDisplay.getBukkitEntity(), line);
        textDisplay.setMetadataChanged(true);
    }

    private void executeOnEntityThread(final Runnable runnable) {
        // On Folia with the plugin enabled, the task is queued for the base location and nothing
        // runs when that location or its world is null; otherwise it runs at once on the calling
        // thread.
        if (ServerUtilities.isFoliaServer() && this.hologram.getPlugin().isEnabled()) {
            final Location schedulerLocation = this.location;
            if (schedulerLocation != null && schedulerLocation.getWorld() != null) {
                this.hologram.getPlugin().getScheduler().runSync(schedulerLocation.clone(), runnable);
            }
            return;
        }
        runnable.run();
    }

    /**
     * Rows are one plus the number of newlines, so "a\nb\nc" gives 3; callers use the fixed 0.13
     * gap for empty lines instead of this count.
     */
    private static int countRows(final String line) {
        int rows = 1;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\n') {
                rows++;
            }
        }

        return rows;
    }

    /**
     * Only non-empty lines get an entity, so this is the size textDisplays should have.
     */
    private int countNeededTextDisplays(final List<String> lines) {
        int amount = 0;
        for (final String line : lines) {
            if (line.length() > 0) {
                amount++;
            }
        }
        return amount;
    }

    @Override
    public boolean canViewerSee() {
        return canViewerSee(this.location);
    }

    private boolean canViewerSee(final Location location) {
        // The world is compared first so distance is measured only within one world; the limit is
        // the hologram's despawnRange.
        return location.getWorld().equals(this.player.getWorld()) && this.player.getLocation().distance(location) <= this.hologram.getDespawnRange();
    }

    @Override
    public boolean equals(Object obj) {
        // Two copies are equal when they belong to the same player and have equal base locations,
        // whatever their lines.
        if (!(obj instanceof ModernPacketHologram)) return false;
        ModernPacketHologram casted = (ModernPacketHologram) obj;
        return this.player.getUniqueId().equals(casted.player.getUniqueId()) && this.location.equals(casted.location);
    }
}
