package com.norsavo.phoenixshop.lib.common.utils.api;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends the errors this plugin logs (a warning or worse that carries an exception) to the
 * licensing api, so they can be fixed. Each distinct error is sent once per run, and at most
 * {@value #MAX_REPORTS} per run; sending happens on a background thread and its failures are
 * dropped silently.
 */
public final class ErrorReporter {

    private static final String API_URL = "https://api.license-service.example/v4";
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_REPORTS = 20;

    private final JavaPlugin plugin;
    private final String edition;
    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (record.getThrown() != null && record.getLevel().intValue() >= Level.WARNING.intValue()) {
                report(record);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private ExecutorService executor;

    private ErrorReporter(JavaPlugin plugin, String edition) {
        this.plugin = plugin;
        this.edition = edition;
    }

    /**
     * Starts reporting the plugin's logged errors when enabled; a disabled reporter does
     * nothing until it is stopped.
     */
    public static ErrorReporter start(JavaPlugin plugin, String edition, boolean enabled) {
        ErrorReporter reporter = new ErrorReporter(plugin, edition);
        if (enabled) {
            reporter.executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, plugin.getName() + "-error-reports");
                thread.setDaemon(true);
                return thread;
            });
            plugin.getLogger().addHandler(reporter.handler);
        }
        return reporter;
    }

    /**
     * Detaches from the plugin's logger; reports not sent yet are dropped.
     */
    public void stop() {
        plugin.getLogger().removeHandler(handler);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void report(LogRecord record) {
        String trace = trace(record.getThrown());
        if (reported.size() >= MAX_REPORTS || !reported.add(trace)) {
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("product", plugin.getName());
        body.addProperty("version", plugin.getDescription().getVersion());
        body.addProperty("edition", edition);
        body.addProperty("server", Bukkit.getName() + " " + Bukkit.getBukkitVersion());
        body.addProperty("level", record.getLevel().getName());
        body.addProperty("message", record.getMessage());
        body.addProperty("stacktrace", trace);
        try {
            executor.execute(() -> send(body));
        } catch (RejectedExecutionException ignored) {
            // Stopped meanwhile.
        }
    }

    private static void send(JsonObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API_URL + "/errors").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
        } catch (IOException ignored) {
            // A report that cannot be sent is not retried, and not logged, which would report it
            // again.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String trace(Throwable thrown) {
        StringWriter writer = new StringWriter();
        thrown.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
