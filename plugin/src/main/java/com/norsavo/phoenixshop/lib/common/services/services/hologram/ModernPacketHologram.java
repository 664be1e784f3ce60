/*
 * Shows one hologram to one player through client-side text display entities, one for each
 * non-empty line, stacked upward from the base location with the last line lowest. Every public
 * action goes through executeOnEntityThread, which on Folia schedules the work on the region at
 * the current location and otherwise runs it on the spot. The textDisplays list also serves as the
 * lock; it and displayedText are parallel lists in bottom-to-top order. The spawned flag is
 * checked before taking the lock and again inside it. Updates reuse the existing entities when the
 * count of non-empty lines is unchanged, and otherwise despawn and respawn the whole stack.
 */
package com.norsavo.phoenixshop.lib.common.services.services.hologram;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeTextDisplayEntity;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.RichTextConverter;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.ServerUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class ModernPacketHologram implements PacketHologram {

    @Getter private final Hologram hologram;
    @Getter private final Player player;
    /**
     * Base position of the lowest line. It changes only through teleport, and it also picks the
     * Folia region the work runs in.
     */
    @Getter private Location location;

    /**
     * Index 0 holds the display for the last non-empty line, because spawning walks the lines from
     * the bottom up.
     */
    @Getter private final List<FakeTextDisplayEntity> textDisplays;
    @Getter private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Text last applied to each display, at the same index as textDisplays, so updates can skip
     * lines that have not changed.
     */
    private final List<String> displayedText = new ArrayList<>();
    @Getter private volatile boolean spawned;

    protected ModernPacketHologram(Hologram hologram, Player player) {
        this.hologram = hologram;
        this.player = player;
        // Cloned, so later changes to the hologram's own location do not move this view until
        // teleport is called.
        this.location = hologram.getLocation().clone();
        this.textDisplays = new CopyOnWriteArrayList<>();
    }

    @Override
    public void setLines(String... lines) {
        setLines(Arrays.asList(lines));
    }

    @Override
    public void setLines(List<String> lines) {
        if (this.lines.equals(lines)) return;

        synchronized (textDisplays) {
            this.lines.clear();
            this.lines.addAll(lines);
        }

        // When not spawned, the new lines are only stored, and the next spawn uses them.
        if (!spawned) return;

        executeOnEntityThread(() -> updateInternal(false));
    }

    @Override
    public void spawn() {
        executeOnEntityThread(this::spawnInternal);
    }

    private void spawnInternal() {
        // If the viewer is out of range or in another world, nothing is sent and spawned stays
        // false, so a later spawn or teleport can try again.
        if (spawned || !canViewerSee()) return;

        synchronized (textDisplays) {
            if (spawned) return;
            spawned = true;

            textDisplays.clear();
            displayedText.clear();

            Location temp = this.location.clone();
            float scale = hologram.getScale();

            // temp starts at the base, and each placed line pushes it up by that line's own
            // height, so the space above a line depends on how many rows that line has.
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);

                // An empty line gets no entity, but it still takes up vertical space below.
                if (line.length() > 0) {
                    FakeTextDisplayEntity textDisplay = (FakeTextDisplayEntity) Utilities.getNMSFactory().createFakeEntity(hologram.getPlugin(), FakeEntityType.TEXT_DISPLAY, temp);
                    applyText(textDisplay, line);

                    if (hologram.getBillboard() != null) textDisplay.setBillboard(hologram.getBillboard());
                    textDisplay.setTextOpacity((byte) hologram.getTextOpacity());
                    textDisplay.setSeeThrough(hologram.isSeeThrough());
                    textDisplay.setShadowed(hologram.isShadow());
                    textDisplay.setScale(scale);

                    if (hologram.getBackgroundColor() != null) {
                        textDisplay.setBackgroundColor(hologram.getBackgroundColor());
                    }
                    // The spawn packet goes first, so the metadata that follows targets an entity
                    // the client already knows.
                    textDisplay.prepareSpawnPacket().sendPacket(player);
                    textDisplay.prepareMetadataPacket().sendPacket(player);
                    textDisplays.add(textDisplay);
                    displayedText.add(line);
                }
                if (i > 0) {
                    // Example: lineGap 0.25, scale 2, line "a\nb" (2 rows) gives 0.25 × 2 × 2 =
                    // 1.0, while an empty line gives 0.13 × 2 = 0.26.
                    double offset = (line.length() == 0 ? .13 : hologram.getLineGap() * countRows(line)) * scale;
                    temp.add(0, offset, 0);
                }
            }
        }
    }

    @Override
    public void teleport(Location location) {
        // Cloned, so changes the caller makes after this call do not affect the scheduled task.
        Location target = location.clone();
        executeOnEntityThread(() -> teleportInternal(target));
    }

    private void teleportInternal(Location target) {
        boolean spawnNow;

        synchronized (textDisplays) {
            if (spawned) {
                for (FakeTextDisplayEntity textDisplay : textDisplays) {
                    // Each display keeps its offset from the old base and is moved by the same
                    // amount as the base.
                    Location diff = textDisplay.getLocation().subtract(this.location);
                    Location displayLoc = target.clone().add(diff);
                    textDisplay.setPosition(displayLoc.getX(), displayLoc.getY(), displayLoc.getZ());
                    textDisplay.prepareTeleportPacket().sendPacket(player);
                }
            }
            // If the hologram is not spawned, only the base is recorded, and a spawn is tried at
            // the new spot if the viewer can see it.
            spawnNow = !spawned;
            this.location = target.clone();
        }

        if (spawnNow && canViewerSee(target)) {
            spawnInternal();
        }
    }

    @Override
    public void despawn() {
        executeOnEntityThread(this::despawnInternal);
    }

    /**
     * Sends a destroy packet for each display and empties both lists, so the next spawn starts
     * fresh.
     */
    private void despawnInternal() {
        if (!spawned) return;

        synchronized (textDisplays) {
            if (!spawned) return;
            spawned = false;

            for (FakeTextDisplayEntity textDisplay : textDisplays) {
                textDisplay.prepareDestroyPacket().sendPacket(player);
            }

            textDisplays.clear();
            displayedText.clear();
        }
    }

    @Override
    public void refresh() {
        // A restyle reapplies every style property and resends metadata and position for every
        // display, even when the text has not changed.
        executeOnEntityThread(() -> updateInternal(true));
    }

    private void updateInternal(boolean restyle) {
        if (!spawned) return;

        synchronized (textDisplays) {
            if (!spawned) return;

            // Java monitors are reentrant, so the despawn and spawn calls can take the lock this
            // thread already holds. spawnInternal checks range again, so a viewer out of range
            // ends up with nothing shown.
            if (countNeededTextDisplays(lines) != textDisplays.size()) {
                despawnInternal();
                spawnInternal();
                return;
            }

            float scale = hologram.getScale();
            double[] heightAboveBase = new double[lines.size()];
            double cumulative = 0.0D;

            for (int i = lines.size() - 1; i >= 0; i--) {
                heightAboveBase[i] = cumulative;

                if (i > 0) {
                    String line = lines.get(i);
                    cumulative += (line.length() == 0 ? .13 : hologram.getLineGap() * countRows(line)) * scale;
                }
            }

            // Walks textDisplays in the order spawning made them, skipping empty lines. This holds
            // because the counts were just checked to match.
            int displayIndex = 0;
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);

                if (line.length() > 0) {
                    FakeTextDisplayEntity textDisplay = textDisplays.get(displayIndex);
                    Location pos = location.clone().add(0, heightAboveBase[i], 0);

                    boolean textChanged = !line.equals(displayedText.get(displayIndex));
                    if (textChanged) {
                        applyText(textDisplay, line);
                        displayedText.set(displayIndex, line);
                    }

                    if (restyle) {
                        if (hologram.getBillboard() != null) textDisplay.setBillboard(hologram.getBillboard());
                        textDisplay.setTextOpacity((byte) hologram.getTextOpacity());
                        textDisplay.setSeeThrough(hologram.isSeeThrough());
                        textDisplay.setShadowed(hologram.isShadow());
                        textDisplay.setScale(scale);

                        if (hologram.getBackgroundColor() != null) {
                            textDisplay.setBackgroundColor(hologram.getBackgroundColor());
                        }
                    }

                    if (textChanged || restyle) {
                        textDisplay.prepareMetadataPacket().sendPacket(player);
                    }

                    Location current = textDisplay.getLocation();

                    // Exact double comparison; a teleport packet goes out only when the position
                    // differs or a restyle is asked for.
                    if (restyle || current == null || current.getX() != pos.getX() || current.getY() != pos.getY() || current.getZ() != pos.getZ()) {
                        textDisplay.setPosition(pos.getX(), pos.getY(), pos.getZ());
                        textDisplay.prepareTeleportPacket().sendPacket(player);
                    }

                    displayIndex++;
                }
            }
        }
    }

    private void applyText(FakeTextDisplayEntity textDisplay, String line) {
        RichTextConverter.applyRichText(
                textDisplay.getBukkitEntity(),
                line
        );
        // Marks the entity's metadata as changed after the rich text is set on its Bukkit view.
        textDisplay.setMetadataChanged(true);
    }

    private void executeOnEntityThread(Runnable runnable) {
        if (ServerUtilities.isFoliaServer() && hologram.getPlugin().isEnabled()) {
            Location schedulerLocation = location;
            if (schedulerLocation == null || schedulerLocation.getWorld() == null) return;
            // On Folia the task runs later on that region's thread. It is dropped without a word
            // if the location or its world is null.
            hologram.getPlugin().getScheduler().runSync(schedulerLocation.clone(), runnable);
        } else {
            // Off Folia, or once the plugin is disabled, the task runs on the calling thread right
            // away.
            runnable.run();
        }
    }

    /**
     * Counts newlines plus one, so "a\nb\n" gives 3 rows, and a line with no newline gives 1.
     */
    private static int countRows(String line) {
        int rows = 1;

        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\n') rows++;
        }

        return rows;
    }

    /**
     * Gives the number of displays spawnInternal would create for these lines.
     */
    private int countNeededTextDisplays(List<String> lines) {
        int amount = 0;

        for (String line : lines) {
            if (line.length() > 0) {
                amount++;
            }
        }

        return amount;
    }

    @Override
    public boolean canViewerSee() {
        return canViewerSee(location);
    }

    private boolean canViewerSee(Location location) {
        // The world is checked first because Bukkit's distance throws when the two locations are
        // in different worlds.
        return location.getWorld().equals(player.getWorld()) && player.getLocation().distance(location) <= hologram.getDespawnRange();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ModernPacketHologram)) {
            return false;
        }

        ModernPacketHologram casted = (ModernPacketHologram) obj;
        // Two views are equal when they have the same viewer UUID and the same base location; the
        // hologram itself is not compared.
        return player.getUniqueId().equals(casted.player.getUniqueId()) && location.equals(casted.location);
    }
}
