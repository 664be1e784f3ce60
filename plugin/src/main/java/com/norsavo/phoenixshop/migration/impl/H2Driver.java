/*
 * Obtains a JDBC driver for a fixed H2 release from a jar in a given folder, fetching the jar over
 * HTTP from a repository when it is absent or its SHA-1 differs. load checks the jar with sha1 and
 * calls download when needed. It then loads the driver class in an isolated class loader and
 * caches the instance in a static map keyed by the jar's canonical path. download compares the
 * repository's published digest with the constant before fetching anything, writes to a .part
 * file, and moves it into place only once its hash matches.
 */
package com.norsavo.phoenixshop.migration.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class H2Driver {

    static final String VERSION = "2.1.214";
    static final String JAR = "h2-" + VERSION + ".jar";

    // The SHA-1 of the jar. The digest the repository publishes must equal it before the jar is
    // downloaded, and the download must hash to it before it is used.
    static final String SHA1 = "d5c2005c9e3279201e12d4776c948578b16bf8b2";

    static final String CENTRAL =
            "https://repo1.maven.org/maven2/com/h2database/h2/" + VERSION + "/";

    /**
     * Shared by every instance and guarded by synchronizing on the map itself; entries are never
     * removed, so a loaded driver lives as long as the class.
     */
    private static final Map<String, Driver> LOADED = new HashMap<>();

    private final File libs;
    private final String repository;

    H2Driver(File libs) {
        this(libs, CENTRAL);
    }

    /**
     * The repository string is joined directly to file names, so it must end with a slash.
     */
    H2Driver(File libs, String repository) {
        this.libs = libs;
        this.repository = repository;
    }

    /**
     * The driver, downloaded and verified first if need be, loaded in a class loader of its own and
     * cached per jar.
     */
    Driver load() throws IOException, ReflectiveOperationException {
        File jar = jar();
        // A jar whose hash differs is downloaded again and overwritten rather than rejected.
        if (!jar.isFile() || !SHA1.equals(sha1(jar))) {
            download(jar);
        }
        synchronized (LOADED) {
            // The canonical path makes different spellings of the same folder share one cache
            // entry.
            String key = jar.getCanonicalPath();
            Driver driver = LOADED.get(key);
            if (driver != null) {
                return driver;
            }
            // Parented to the platform loader, so the jar does not see the server's class path.
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                    ClassLoader.getSystemClassLoader().getParent());
            // Passing true initializes the class, which runs its static setup before the instance
            // is created.
            Class<?> type = Class.forName("org.h2.Driver", true, loader);
            driver = (Driver) type.getDeclaredConstructor().newInstance();
            // The instance is used directly, so its DriverManager registration is dropped again.
            try {
                type.getMethod("unload").invoke(null);
            } catch (ReflectiveOperationException notNeeded) {
                // Not fatal: the driver works without it.
            }
            LOADED.put(key, driver);
            return driver;
        }
    }

    File jar() {
        return new File(libs, JAR);
    }

    private void download(File destination) throws IOException {
        String expected = new String(fetch(repository + JAR + ".sha1"),
                StandardCharsets.US_ASCII).trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (!SHA1.equals(expected)) {
            throw new ChecksumException("Maven Central lists " + expected + " for " + JAR
                    + ", expected " + SHA1);
        }
        if (!libs.isDirectory() && !libs.mkdirs()) {
            throw new IOException("could not create " + libs);
        }
        // Writing to a .part file first means a failed or bad download never sits at the jar's
        // final name.
        File download = new File(libs, JAR + ".part");
        Files.write(download.toPath(), fetch(repository + JAR));

        String actual = sha1(download);
        if (!expected.equals(actual)) {
            Files.deleteIfExists(download.toPath());
            throw new ChecksumException("the download hashed to " + actual
                    + ", Maven Central lists " + expected);
        }
        Files.move(download.toPath(), destination.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: ten seconds to connect, thirty seconds for each read.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "PhoenixShop");
        try {
            int status = connection.getResponseCode();
            // Any status other than 200 is turned into an IOException naming the URL and the
            // status.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + status);
            }
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                copy(in, out);
                return out.toByteArray();
            }
        } finally {
            // Runs on every path, so the connection is released even when the status check or the
            // read throws.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Streams the file in 16 KiB chunks and returns lower-case hex, two digits per byte; a byte of
     * -1 becomes "ff".
     */
    static String sha1(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-1, so this wrapping only keeps the method's
            // signature to IOException.
            throw new IOException(ex);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    /**
     * The published digest was not the expected one, or the download did not hash to it.
     */
    static final class ChecksumException extends IOException {
        ChecksumException(String message) {
            super(message);
        }
    }
}
