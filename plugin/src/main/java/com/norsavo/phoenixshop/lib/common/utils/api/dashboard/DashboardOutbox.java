/*
 * Queues JSON events on disk as segment files in one folder, each a JSON array of at most 500
 * events named by write time and a counter. write splits a batch into segments, segments lists
 * them in name order, read parses one back, trim deletes old or surplus ones and pending counts
 * the events still queued. Name order matches write order as long as the millisecond prefix keeps
 * the same number of digits.
 */
package com.norsavo.phoenixshop.lib.common.utils.api.dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class DashboardOutbox {

    static final int SEGMENT_SIZE = 500;

    private static final String SUFFIX = ".json";
    private static final int MAX_SEGMENTS = 400;

    private final File folder;
    /**
     * Counter held only in this instance, starting at 0 on each construction.
     */
    private long sequence;

    DashboardOutbox(File folder) {
        this.folder = folder;
    }

    synchronized void write(List<JsonElement> events) throws IOException {
        if (events.isEmpty()) {
            return;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("could not create " + folder);
        }

        // A batch of 1,200 events gives segments of 500, 500 and 200 events, each under its own
        // name.
        for (int from = 0; from < events.size(); from += SEGMENT_SIZE) {
            JsonArray array = new JsonArray();
            for (JsonElement event : events.subList(from, Math.min(events.size(), from + SEGMENT_SIZE))) {
                array.add(event);
            }

            // Names look like <millis>-000042: the six-digit counter wraps at 1,000,000 and keeps
            // segments written in the same millisecond apart.
            String name = System.currentTimeMillis() + "-"
                    + String.format("%06d", sequence++ % 1_000_000L);
            // written to a temporary file first so readers never see a partial segment
            File temporary = new File(folder, name + ".tmp");
            Files.write(temporary.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            // REPLACE_EXISTING lets the rename overwrite a segment of the same name instead of
            // failing.
            Files.move(temporary.toPath(), new File(folder, name + SUFFIX).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    List<File> segments() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
        if (files == null) {
            return Collections.emptyList();
        }
        List<File> sorted = new ArrayList<>(Arrays.asList(files));
        sorted.sort((left, right) -> left.getName().compareTo(right.getName()));
        return sorted;
    }

    /**
     * Text that fails to parse or is not an array gives an empty array, so a damaged segment reads
     * as holding no events; only I/O errors are thrown.
     */
    JsonArray read(File segment) throws IOException {
        String text = new String(Files.readAllBytes(segment.toPath()), StandardCharsets.UTF_8);
        try {
            JsonElement parsed = new JsonParser().parse(text);
            return parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException ex) {
            return new JsonArray();
        }
    }

    /**
     * Deletes each segment older than the given millisecond time, plus the oldest ones beyond 400:
     * with 403 segments, indexes 0 to 2 go whatever their age. A name without a numeric prefix
     * counts as time 0, so it falls below any positive cutoff. Returns only the deletes that
     * succeeded.
     */
    int trim(long before) {
        List<File> segments = segments();
        int dropped = 0;
        for (int index = 0; index < segments.size(); index++) {
            File segment = segments.get(index);
            boolean tooMany = segments.size() - index > MAX_SEGMENTS;
            if ((tooMany || createdAt(segment) < before) && segment.delete()) {
                dropped++;
            }
        }
        return dropped;
    }

    /**
     * An unreadable segment adds one to the total, while a damaged one adds zero because read
     * returns an empty array for it.
     */
    int pending() {
        int count = 0;
        for (File segment : segments()) {
            try {
                count += read(segment).size();
            } catch (IOException ex) {
                count++;
            }
        }
        return count;
    }

    private static long createdAt(File segment) {
        String name = segment.getName();
        int dash = name.indexOf('-');
        try {
            return Long.parseLong(dash > 0 ? name.substring(0, dash) : name);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

}
