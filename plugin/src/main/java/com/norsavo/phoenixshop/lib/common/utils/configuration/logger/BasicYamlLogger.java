/*
 * Queues messages tied to a configuration path and prints them to the Bukkit console. Each public
 * adder appends an entry under the list's lock and then flushes the whole queue in order. When
 * printing an entry, log writes a path header only when the path changes, then a line tagged with
 * the level name and quote-highlighted text. The header memory and the silent flag are shared
 * across calls, so consecutive messages about one path are grouped under a single header.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.logger;

import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;

public class BasicYamlLogger {
    private final List<YamlLog> logs = new ArrayList<>();
    /**
     * Counts every entry handed to log, including silenced ones; reset zeroes it.
     */
    private int flushedCount;
    @Getter
    @Setter
    private boolean silent;
    /**
     * Path of the last printed entry, compared case-insensitively to decide whether a new header
     * is needed.
     */
    private String lastPathFlushed;

    private void push(LogLevel level, String path, String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(level, path, message));
        }
    }

    public void pushAndFlush(LogLevel level, String path, String message) {
        push(level, path, message);
        flush();
    }

    private void info(String path, String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(LogLevel.INFO, path, message));
        }
    }

    public void infoAndFlush(String path, String message) {
        info(path, message);
        flush();
    }

    private void warning(String path, String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(LogLevel.WARNING, path, message));
        }
    }

    public void warningAndFlush(String path, String message) {
        warning(path, message);
        flush();
    }

    private void error(String path, String message) {
        synchronized (logs) {
            this.logs.add(new YamlLog(LogLevel.ERROR, path, message));
        }
    }

    public void errorAndFlush(String path, String message) {
        error(path, message);
        flush();
    }

    private void pop() {
        synchronized (logs) {
            this.logs.remove(logs.size() - 1);
        }
    }

    private void flush() {
        synchronized (logs) {
            // Entries print in the order they were queued, which keeps headers grouped correctly.
            for (YamlLog log : logs) {
                this.log(log);
            }
            logs.clear();
        }
    }

    public void log(YamlLog log) {
        flushedCount++;

        // While silent, lastPathFlushed is left untouched, so the next printed entry compares
        // against the last path actually shown.
        if (!silent) {
            // The header is skipped when the path matches the previous one ignoring case, or is
            // empty or null.
            if (log.getPath() != null && !log.getPath().equalsIgnoreCase(lastPathFlushed) && log.getPath().length() > 0)
                Bukkit.getConsoleSender().sendMessage(ChatColor.AQUA + "-> Path: " + ChatColor.DARK_AQUA + "[" + log.getPath() + "]");
            // Turns the enum name into a label, e.g. WARNING lowercased to warning before
            // StringUtil.capitalize.
            String displayName = StringUtil.capitalize(log.getLevel().name().toLowerCase());
            Bukkit.getConsoleSender().sendMessage(log.getLevel().getDefaultColor() + "--> " + displayName + ": " + formatMesssage(log.getLevel(), log.getMessage()));

            // Stored even when empty or null. With paths shop.items, Shop.Items, empty,
            // shop.items, headers print for the first and fourth only, because the empty path
            // resets the comparison.
            lastPathFlushed = log.getPath();
        }
    }

    /**
     * Switches to the highlight color before each opening quote and back to the default after each
     * closing one; an odd quote count leaves the highlight on to the end.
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
     * clear reacquires the same monitor, which Java allows, so both steps happen under one hold.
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
        private String path;
        @Getter
        @Setter
        private String message;
    }

    /**
     * INFO uses green here, unlike the aqua INFO in the unpathed logger, while the header still
     * prints in aqua.
     */
    @Getter
    @AllArgsConstructor
    public enum LogLevel {
        INFO(ChatColor.GREEN, ChatColor.DARK_GREEN),
        WARNING(ChatColor.YELLOW, ChatColor.GOLD),
        ERROR(ChatColor.RED, ChatColor.DARK_RED);

        private final ChatColor defaultColor;
        private final ChatColor highlightColor;
    }
}
