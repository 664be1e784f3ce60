/*
 * Queues messages tied to a configuration path and prints them through flushRaw, which subclasses
 * implement for a concrete destination. Public adders append an entry under the list's lock and
 * then flush, which calls log for each queued entry in order and empties the list. log emits a
 * path header only when the path changes, then a level-tagged line with quoted text highlighted.
 * Besides the queue and printed counts, it tracks how many errors were added.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.logger;

import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.api.ChatColor;

public abstract class ConfigYamlLogger {
    private final List<YamlLog> logs = new ArrayList<>();
    private int flushedCount;
    @Getter
    @Setter
    private boolean silent;
    private String lastPathFlushed;
    /**
     * Incremented only by the errorAndFlush route; pushAndFlush with ERROR does not raise it.
     */
    @Getter
    private int errorCount;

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
        // Updated after the lock is released, so the count is not guarded by the list's monitor.
        errorCount++;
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

    /**
     * Public here, so a caller can drain the queue on demand.
     */
    public void flush() {
        synchronized (logs) {
            for (YamlLog log : logs) {
                this.log(log);

            }
            logs.clear();
        }
    }

    /**
     * flushedCount rises even when silent, so countFlushed counts suppressed entries as well.
     */
    public void log(YamlLog log) {
        flushedCount++;

        if (!silent) {
            // Same grouping rule as the header comparison: a case-insensitively equal, empty or
            // null path prints no header, yet lastPathFlushed still takes the new value below.
            if (log.getPath() != null && !log.getPath().equalsIgnoreCase(lastPathFlushed) && !log.getPath().isEmpty()) {
                flushRaw(ChatColor.AQUA + "-> Path: " + ChatColor.DARK_AQUA + "[" + log.getPath() + "]");
            }
            String displayName = StringUtil.capitalize(log.getLevel().name().toLowerCase());
            flushRaw(log.getLevel().getDefaultColor() + "--> " + displayName + ": " + formatMesssage(log.getLevel(), log.getMessage()));

            lastPathFlushed = log.getPath();
        }
    }

    /**
     * Receives fully colored text, once for a header and once for each message line.
     */
    public abstract void flushRaw(String message);

    /**
     * Toggles at each double quote: the first switches to the highlight color before the quote,
     * the second restores the default after it. A null message throws on toCharArray.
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
     * Unlike clear, also zeroes both counters.
     */
    public void reset() {
        synchronized (logs) {
            clear();
            flushedCount = 0;
            errorCount = 0;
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
     * Each level carries the plain-text color and the quoted-text color.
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
