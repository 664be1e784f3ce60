/*
 * Queues colored messages and prints them to the Bukkit console. Each public adder appends an
 * entry under the list's lock and then calls flush, which prints every queued entry in insertion
 * order and empties the list. The list doubles as the monitor for queue changes and counter reads,
 * and silent suppresses printing without stopping the count.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.logger;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;

public class BasicLogger {
    /**
     * Pending entries; also the lock object that every queue operation synchronizes on.
     */
    private final List<YamlLog> logs = new ArrayList<>();
    /**
     * Counts entries handed to log, whether printed or silenced; only reset sets it back to zero.
     */
    private int flushedCount;
    @Getter
    @Setter
    private boolean silent;

    private void push(LogLevel level, String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(level, message));
        }
    }

    public void pushAndFlush(LogLevel level, String message) {
        push(level, message);
        flush();
    }

    private void info(String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(LogLevel.INFO, message));
        }
    }

    public void infoAndFlush(String message) {
        info(message);
        flush();
    }

    private void warning(String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(LogLevel.WARNING, message));
        }
    }

    public void warningAndFlush(String message) {
        warning(message);
        flush();
    }

    private void error(String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(LogLevel.ERROR, message));
        }
    }

    public void errorAndFlush(String message) {
        error(message);
        flush();
    }

    private void pop() {
        synchronized (logs) {
            this.logs.remove(logs.size() - 1);
        }
    }

    private void flush() {
        synchronized (logs) {
            // Printing happens while the lock is held, so an entry added from another thread waits
            // for this batch rather than being wiped by the clear below.
            for (YamlLog log : logs) {
                this.log(log);
            }
            logs.clear();
        }
    }

    /**
     * Public, so a caller can print an entry directly, skipping the queue but still bumping the
     * counter.
     */
    public void log(YamlLog log) {
        flushedCount++;

        if (!silent) {
            Bukkit.getConsoleSender().sendMessage(log.getLevel().getDefaultColor() + formatMesssage(log.getLevel(), log.getMessage()));
        }
    }

    /**
     * Wraps each double-quoted span in the level's highlight color and restores the default color
     * after the closing quote. For INFO, Key "a" gone becomes Key, DARK_AQUA, "a", AQUA, gone. An
     * unmatched quote leaves the highlight on to the end, and a null message throws on
     * toCharArray.
     */
    private String formatMesssage(LogLevel level, String message) {
        StringBuilder builder = new StringBuilder();
        boolean openedMarker = false;
        for (char character : message.toCharArray()) {
            if (character == '"') {
                if (openedMarker) {
                    builder
                            .append(character)
                            .append(level.getDefaultColor());
                } else {
                    builder
                            .append(level.getHighlightColor())
                            .append(character);
                }
                openedMarker = !openedMarker;
            } else {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    public int countQueue() {
        synchronized (logs) {
            return logs.size();
        }
    }

    public int countFlushed() {
        synchronized (logs) {
            return flushedCount;
        }
    }

    public void clear() {
        synchronized (logs) {
            logs.clear();
        }
    }

    /**
     * Calling clear inside the block works because Java monitors are reentrant.
     */
    public void reset() {
        synchronized (logs) {
            clear();
            flushedCount = 0;
        }
    }

    @AllArgsConstructor
    private static class YamlLog {
        @Getter
        @Setter
        private LogLevel level;
        @Getter
        @Setter
        private String message;
    }

    /**
     * Each level pairs the color for plain text with the color for quoted text.
     */
    @Getter
    @AllArgsConstructor
    public enum LogLevel {
        INFO(ChatColor.AQUA, ChatColor.DARK_AQUA),
        WARNING(ChatColor.YELLOW, ChatColor.GOLD),
        ERROR(ChatColor.RED, ChatColor.DARK_RED);

        private final ChatColor defaultColor;
        private final ChatColor highlightColor;
    }
}
