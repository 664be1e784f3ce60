package com.norsavo.phoenixshop.sdk.platforms.server.components;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.message.Message;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Writes a plain-text copy of the server's log that has to do with this plugin
 * to a {@code support-logs} folder inside the plugin's data folder.
 * <p>
 * The file is named after the server start-up it covers, so a new one is
 * created every time the server starts, and later enables of the plugin in the
 * same start-up are added to the same file.
 * </p>
 * <p>
 * It is installed as an appender on the server's root Log4j logger, and only
 * the lines that involve this plugin are kept. The file grows until it has
 * written {@link #MAX_CHARACTERS} characters, where it stops.
 * </p>
 */
public class ServerLogArchive extends AbstractAppender {

    /**
     * Folder under the plugin's data folder; the start-up files and nothing else are managed here.
     */
    private static final String FOLDER = "support-logs";
    /**
     * Number of start-up files left after cleanup, counting the current one.
     */
    private static final int KEPT_STARTUPS = 7;
    /**
     * Counted in characters written, not bytes. 10 * 1024 * 1024 = 10,485,760 characters.
     */
    private static final long MAX_CHARACTERS = 10 * 1024 * 1024;
    /** How deep we look for the plugin on a {@link Throwable}'s cause chain. */
    private static final int MAX_CAUSES = 16;
    /**
     * Frames of this class, including nested and lambda classes whose names begin with it, are
     * ignored so the appender never counts as plugin code.
     */
    private static final String SELF = ServerLogArchive.class.getName();

    /**
     * Only files matching this exact shape are ever deleted, so other files in the folder survive
     * cleanup.
     */
    private static final Pattern FILE_NAME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.log");
    /**
     * Strips section-sign colour codes and ANSI colour escapes so the file holds plain text.
     */
    private static final Pattern FORMATTING = Pattern.compile("§[0-9a-fk-orx]|\u001B\\[[;\\d]*m", Pattern.CASE_INSENSITIVE);
    
    /**
     * File names and times use the JVM's default zone, so the names follow local clock time.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final DateTimeFormatter FILE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZONE);
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZONE);

    private final JavaPlugin plugin;
    private final String packagePrefix;
    private final LoggerConfig root;

    private Writer writer;
    private long written;

    /**
     * Opens the file for this server's start-up, appending to it if it already
     * exists, and starts keeping the plugin's messages in it.
     *
     * @param plugin the plugin keeping the logs
     * @throws IOException if the folder or the file cannot be created
     */
    public static ServerLogArchive attach(JavaPlugin plugin) throws IOException {
        // Uses the server's class loader so the context is the server's own, whose root logger
        // sees every plugin's output, rather than a context tied to this plugin.
        LoggerContext context = (LoggerContext) LogManager.getContext(Bukkit.getServer().getClass().getClassLoader(), false);
        LoggerConfig root = context.getConfiguration().getRootLogger();
        String name = "PhoenixSupportLog-" + plugin.getName();

        // An appender left over from an earlier enable is removed and stopped,
        // so lines are not written twice.
        Appender stale = root.getAppenders().get(name);
        // Both the remove and the stop are needed. The stop also closes the old file handle and
        // writes its "disabled" footer.
        if (stale != null) {
            root.removeAppender(name);
            stale.stop();
        }

        File folder = new File(plugin.getDataFolder(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder.getPath());
        }
        // The JVM start time stays the same across plugin reloads, so every enable in one run
        // resolves to the same file name.
        long serverStarted = ManagementFactory.getRuntimeMXBean().getStartTime();
        File file = new File(folder, FILE_FORMAT.format(Instant.ofEpochMilli(serverStarted)) + ".log");

        // Only the most recent start-ups are kept.
        removeOldStartups(folder, file.getName());

        // The header is written before start and before adding the appender, so it comes ahead of
        // any logged line.
        ServerLogArchive archive = new ServerLogArchive(plugin, root, file);
        archive.writeHeader(serverStarted);
        archive.start();
        root.addAppender(archive, null, null);
        return archive;
    }

    /**
     * Opens the file in append mode. The running count begins at the existing length, so a later
     * enable continues toward the same limit.
     */
    private ServerLogArchive(JavaPlugin plugin, LoggerConfig root, File file) throws IOException {
        // The name must match the one built in attach, so stale appenders can be found. The true
        // value makes Log4j ignore exceptions thrown by this appender.
        super("PhoenixSupportLog-" + plugin.getName(), null, null, true, new Property[0]);
        this.plugin = plugin;
        this.packagePrefix = packagePrefix(plugin.getClass().getName());
        this.root = root;
        this.written = file.length();
        this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
    }

    /**
     * Stops keeping the plugin's messages and closes the file.
     */
    public void detach() {
        root.removeAppender(getName());
        stop();
    }

    @Override
    public synchronized void append(LogEvent event) {
        // A null writer means the limit was hit, a write failed, or the appender was stopped.
        // Events are dropped from then on.
        if (writer == null) {
            return;
        }
        Message message = event.getMessage();
        String text = message == null ? "" : strip(message.getFormattedMessage());
        if (!concernsPlugin(event, text)) {
            return;
        }
        StringBuilder line = new StringBuilder()
                .append('[').append(TIME_FORMAT.format(Instant.ofEpochMilli(event.getTimeMillis()))).append(' ')
                .append(event.getLevel()).append("] [")
                .append(event.getThreadName()).append('/')
                .append(event.getLoggerName()).append("] ")
                .append(text)
                .append(System.lineSeparator());
        Throwable thrown = event.getThrown();
        if (thrown != null) {
            StringWriter stackTrace = new StringWriter();
            // The full trace, including causes, goes into the file even when only a deeper cause
            // involved the plugin.
            thrown.printStackTrace(new PrintWriter(stackTrace));
            line.append(stackTrace);
        }
        write(line.toString());
    }

    @Override
    public boolean stop(long timeout, TimeUnit timeUnit) {
        // Synchronized with append so the footer and close cannot interleave with a line being
        // written.
        synchronized (this) {
            if (writer != null) {
                write("==== " + plugin.getName() + " disabled at " + DATE_TIME_FORMAT.format(Instant.now())
                        + " ====" + System.lineSeparator());
                // The footer write may already have closed the writer on reaching the limit.
                // closeWriter tolerates that.
                closeWriter();
            }
        }
        return super.stop(timeout, timeUnit);
    }

    private boolean concernsPlugin(LogEvent event, String message) {
        String logger = event.getLoggerName();
        // The prefix check ends with a dot, so a sibling package that merely shares leading
        // letters does not match.
        if (logger != null && (logger.equals(plugin.getName()) || logger.startsWith(packagePrefix))) {
            return true;
        }
        if (message.contains(plugin.getName())) {
            return true;
        }
        // A stack frame of the plugin on the exception or one of its causes
        // also counts.
        Throwable thrown = event.getThrown();
        // Capped at MAX_CAUSES so a very long or looping cause chain cannot stall logging.
        for (int depth = 0; thrown != null && depth < MAX_CAUSES; depth++, thrown = thrown.getCause()) {
            if (containsPluginFrame(thrown.getStackTrace())) {
                return true;
            }
        }
        // Otherwise, check whether the message was logged from the plugin's
        // own code.
        return containsPluginFrame(new Throwable().getStackTrace());
    }

    private boolean containsPluginFrame(StackTraceElement[] frames) {
        for (StackTraceElement frame : frames) {
            String name = frame.getClassName();
            if (name.startsWith(packagePrefix) && !name.startsWith(SELF)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void writeHeader(long serverStarted) {
        StringJoiner plugins = new StringJoiner(", ");
        for (Plugin installed : Bukkit.getPluginManager().getPlugins()) {
            plugins.add(installed.getName() + " " + installed.getDescription().getVersion()
                    + (installed.isEnabled() ? "" : " (disabled)"));
        }
        String separator = System.lineSeparator();
        StringBuilder header = new StringBuilder();
        // When appending to an existing file, a blank line separates this enable from the previous
        // one.
        if (written > 0) {
            header.append(separator);
        }
        header.append("==== ").append(plugin.getName()).append(' ').append(plugin.getDescription().getVersion())
                .append(" enabled at ").append(DATE_TIME_FORMAT.format(Instant.now())).append(" ====").append(separator)
                .append("Server started: ").append(DATE_TIME_FORMAT.format(Instant.ofEpochMilli(serverStarted))).append(separator)
                .append("Server: ").append(Bukkit.getName()).append(' ').append(Bukkit.getVersion()).append(" (API ").append(Bukkit.getBukkitVersion()).append(')').append(separator)
                .append("Online mode: ").append(Bukkit.getOnlineMode()).append(separator)
                .append("Java: ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(") on ")
                .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append(' ').append(System.getProperty("os.arch")).append(separator)
                .append("Plugins: ").append(plugins).append(separator)
                .append(separator);
        write(header.toString());
    }

    private void write(String text) {
        try {
            writer.write(text);
            // The limit is checked after writing, so the last entry is kept whole and may pass the
            // limit slightly.
            written += text.length();
            if (written >= MAX_CHARACTERS) {
                writer.write("==== Size limit reached, the rest of this start-up is only in the server's logs folder ===="
                        + System.lineSeparator());
                closeWriter();
                return;
            }
            // Each entry is flushed so the file stays current if the server crashes.
            writer.flush();
        } catch (IOException ex) {
            closeWriter();
            plugin.getLogger().log(Level.WARNING, "Stopped writing the support log in " + FOLDER, ex);
        }
    }

    /**
     * The field is cleared before closing, so append stops at once and repeated calls do nothing.
     */
    private void closeWriter() {
        Writer closing = writer;
        writer = null;
        if (closing == null) {
            return;
        }
        try {
            closing.close();
        } catch (IOException ex) {
        }
    }

    private static void removeOldStartups(File folder, String current) {
        // The current file is left out, so it is never deleted even when older ones are.
        File[] startups = folder.listFiles((dir, name) -> FILE_NAME.matcher(name).matches() && !name.equals(current));
        // With fewer than KEPT_STARTUPS other files, nothing needs deleting, since the current
        // file brings the total to at most 7.
        if (startups == null || startups.length < KEPT_STARTUPS) {
            return;
        }
        List<File> older = new ArrayList<>(Arrays.asList(startups));
        // Names are fixed-width timestamps, so reverse name order is newest first.
        older.sort(Collections.reverseOrder());
        // Keeps the 6 newest others plus the current file. With 9 others, indexes 6 to 8 (3 files)
        // are deleted.
        for (File outdated : older.subList(KEPT_STARTUPS - 1, older.size())) {
            outdated.delete();
        }
    }

    /**
     * The part of the plugin's package that is its own, used to recognize one
     * of its stack frames without matching an unrelated package that simply
     * shares its first letters.
     */
    private static String packagePrefix(String className) {
        String[] parts = className.split("\\.");
        // Keeps at most the first three package segments. com.norsavo.phoenixshop.Main
        // becomes "com.norsavo.phoenixshop.", and a.Main becomes "a.".
        int segments = Math.min(3, parts.length - 1);
        return String.join(".", Arrays.copyOf(parts, segments)) + ".";
    }

    private static String strip(String message) {
        return FORMATTING.matcher(message).replaceAll("");
    }
}
