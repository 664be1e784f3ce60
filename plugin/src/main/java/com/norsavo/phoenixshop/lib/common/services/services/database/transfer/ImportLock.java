package com.norsavo.phoenixshop.lib.common.services.services.database.transfer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Keeps players from joining, and changing the database, while an import moves data into it.
 */
public final class ImportLock implements Listener {

    private final AtomicBoolean running = new AtomicBoolean();
    private final Supplier<String> kickMessage;
    private volatile boolean closed;

    /**
     * @param kickMessage the message shown to every player who tries to join while it is shut
     */
    public ImportLock(Supplier<String> kickMessage) {
        this.kickMessage = kickMessage;
    }

    /**
     * Tries to start an import and shuts out joining players.
     *
     * @return {@code true} if no other import was running
     */
    public boolean begin() {
        // Only the caller that wins the swap from false to true may shut joining, so a second
        // concurrent import returns false without touching the closed flag.
        if (!running.compareAndSet(false, true))
            return false;
        closed = true;
        return true;
    }

    /**
     * Ends the import.
     *
     * @param keepClosed keep joining shut after the import
     */
    public void finish(boolean keepClosed) {
        // The closed flag is set before running is cleared, so a caller that sees no import
        // running already sees the joining state it left behind.
        closed = keepClosed;
        running.set(false);
    }

    /**
     * @return {@code true} while an import runs
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * @return {@code true} while joining is not possible
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Turns every join away while it is shut.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // The flag is read without locking because the pre-login event runs off the main thread;
        // the volatile field makes a change from another thread visible here.
        if (closed)
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage.get());
    }

}
