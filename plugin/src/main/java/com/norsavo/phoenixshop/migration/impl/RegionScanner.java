package com.norsavo.phoenixshop.migration.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import lombok.Getter;

import org.bukkit.ChatColor;

/**
 * Reads chunks, block entities and blocks straight out of a world's region files, as plain data.
 *
 * <p>The layout of a sign's text is picked per chunk, from the chunk's data version, because a world
 * upgraded in place holds both.
 */
public final class RegionScanner {

    /**
     * From this data version on, sign text is stored as NBT text components; before it, a string
     * message is a JSON text component.
     */
    public static final int TEXT_AS_NBT = 4325;

    /**
     * One sector of a region file. The location table and the timestamp table take the first two.
     */
    private static final int SECTOR = 4096;
    /**
     * Data version from which packed block indices no longer span two longs; see entry().
     */
    private static final int SPANNING_UNTIL = 2527;

    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    /** The eight byte magic at the start of every LZ4Block frame. */
    private static final byte[] LZ4_MAGIC = "LZ4Block".getBytes(StandardCharsets.US_ASCII);

    private final File folder;

    public RegionScanner(File folder) {
        this.folder = folder;
    }

    /**
     * Reads every chunk in every region file in the folder and hands each one to the visitor.
     *
     * <p>Can do quite a bit of file reading.
     */
    public Stats scan(ChunkVisitor visitor) throws java.io.IOException {
        return scan(visitor, new String[0]);
    }

    /**
     * Like {@link #scan(ChunkVisitor)}, but skips the parsing of any chunk whose uncompressed data
     * holds none of the given strings as UTF-8 bytes. No markers means every chunk is parsed.
     */
    public Stats scan(ChunkVisitor visitor, String... markers) throws java.io.IOException {
        Stats stats = new Stats();
        byte[][] needles = new byte[markers.length][];
        for (int index = 0; index < markers.length; index++) {
            needles[index] = markers[index].getBytes(StandardCharsets.UTF_8);
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return stats;
        }
        // listFiles gives no order, so sorting keeps the visit order and the first recorded
        // failure the same between runs.
        Arrays.sort(files); // regions in a stable order

        for (File file : files) {
            Matcher name = REGION.matcher(file.getName());
            // A file shorter than the two header tables cannot hold a chunk and is skipped without
            // counting as a region.
            if (!name.matches() || file.length() < 2 * SECTOR) {
                continue;
            }
            stats.regions++;
            scanRegion(file, Integer.parseInt(name.group(1)), Integer.parseInt(name.group(2)), visitor, stats, needles);
        }
        return stats;
    }

    /**
     * A region is read whole into memory.
     */
    private void scanRegion(File file, int regionX, int regionZ, ChunkVisitor visitor, Stats stats, byte[][] needles) throws java.io.IOException {
        byte[] region;
        try {
            region = Files.readAllBytes(file.toPath());
        } catch (java.io.IOException ex) {
            stats.fail(file.getName() + ": " + ex.getMessage());
            return;
        }

        // The location table holds 32 by 32 entries; the index runs x fastest, so index 33 is
        // chunk x 1, z 1 of the region.
        for (int index = 0; index < 1024; index++) {
            // Upper three bytes are the sector offset, the low byte the sector count; zero means
            // the chunk was never written.
            int location = intAt(region, index * 4);
            if (location == 0) {
                continue;
            }
            int chunkX = regionX * 32 + (index & 31);
            int chunkZ = regionZ * 32 + (index >> 5);

            // A chunk that cannot be read is counted as failed and skipped; the rest of the region
            // is still read.
            Chunk chunk;
            try {
                chunk = chunk(region, location, chunkX, chunkZ, needles);
            } catch (java.io.IOException | RuntimeException ex) {
                stats.fail("chunk " + chunkX + ", " + chunkZ + ": " + ex.getMessage());
                continue;
            }
            // Counts every chunk read successfully, whether or not a needle let it through to
            // parsing.
            stats.chunks++;
            if (chunk != null) {
                stats.parsed++;
                visitor.visit(chunk);
            }
        }
    }

    /** Whether any of the given byte sequences occur in the data. No needles always passes. */
    static boolean containsAny(byte[] data, byte[][] needles) {
        if (needles.length == 0) {
            return true;
        }
        for (byte[] needle : needles) {
            scan:
            for (int start = 0; start + needle.length <= data.length; start++) {
                for (int index = 0; index < needle.length; index++) {
                    if (data[start + index] != needle[index]) {
                        continue scan;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * One chunk, read straight from its region file without loading the whole region; null when
     * the region or the chunk is not there.
     */
    public Chunk read(int chunkX, int chunkZ) throws java.io.IOException {
        // Shifting by 5 floors towards negative infinity, so chunk -1 lands in region -1, not 0.
        File file = new File(folder, "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        if (!file.isFile() || file.length() < 2 * SECTOR) {
            return null;
        }
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
            // The location table is the first sector of the file, one big-endian int32 per chunk.

            in.seek(4L * ((chunkX & 31) + 32 * (chunkZ & 31)));
            int location = in.readInt();
            // Computed as long so a large sector offset cannot overflow before it is compared with
            // the file length.
            long offset = (long) (location >>> 8) * SECTOR;
            if (location == 0 || offset + 5 > in.length()) {
                return null;

            }
            in.seek(offset);
            int length = in.readInt();
            if (length <= 0 || offset + 4 + length > in.length()) {
                throw new java.io.IOException("chunk " + chunkX + ", " + chunkZ + " runs past its file");
            }
            // The four length bytes are read too, so decode() sees the same layout as in a whole
            // region and can start at offset 0.
            byte[] payload = new byte[length + 4];
            in.seek(offset);
            in.readFully(payload);
            // No needles, so a single chunk read this way is always parsed.
            return decode(payload, 0, chunkX, chunkZ, new byte[0][]);
        }
    }

    /**
     * One chunk out of a region held in memory, or null when its data holds none of the needles.
     */
    private Chunk chunk(byte[] region, int location, int chunkX, int chunkZ, byte[][] needles) throws java.io.IOException {
        int offset = (location >>> 8) * SECTOR;
        // An offset inside the first two sectors would read the header tables as chunk data.
        if (offset < 2 * SECTOR || offset + 5 > region.length) {
            throw new java.io.IOException("its location points outside the file");
        }
        return decode(region, offset, chunkX, chunkZ, needles);
    }

    /**
     * A chunk from a payload whose length prefix is at the offset given.
     */
    private Chunk decode(byte[] region, int offset, int chunkX, int chunkZ, byte[][] needles) throws java.io.IOException {
        int length = intAt(region, offset);
        if (length <= 0 || offset + 4 + length > region.length) {
            throw new java.io.IOException("its length runs past the file");
        }
        // The length counts this type byte, so the data itself is length minus one bytes from
        // offset + 5.
        int type = region[offset + 4] & 0xFF;
        byte[] stored;

        // The high bit says the payload is too large to have fit in the file and lives beside it, on a .mcc.
        if ((type & 0x80) != 0) {
            // The spill file is named by absolute chunk co-ordinates, not by the position in the
            // region.
            File spill = new File(folder, "c." + chunkX + "." + chunkZ + ".mcc");
            if (!spill.isFile()) {
                throw new java.io.IOException("its oversized data file " + spill.getName() + " is missing");
            }
            stored = Files.readAllBytes(spill.toPath());
        } else {
            stored = Arrays.copyOfRange(region, offset + 5, offset + 4 + length);
        }

        // The high bit is masked off so an oversized chunk is decompressed by its ordinary
        // compression type.
        byte[] raw = decompress(type & 0x7F, stored);

        // The NBT is only parsed when one of the needles occurs in the raw bytes.
        return containsAny(raw, needles) ? new Chunk(chunkX, chunkZ, Nbt.read(raw)) : null;
    }

    static byte[] decompress(int type, byte[] stored) throws java.io.IOException {
        switch (type) {
            case 1:
                return drain(new GZIPInputStream(new ByteArrayInputStream(stored)));
            case 2:
                return drain(new InflaterInputStream(new ByteArrayInputStream(stored)));
            case 3:
                return stored;
            case 4:
                return lz4(stored);
            default:
                throw new java.io.IOException("compression type " + type + " is not one we can read");
        }
    }

    private static byte[] drain(java.io.InputStream in) throws java.io.IOException {
        try (java.io.InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Stops on 0 as well as -1; these streams return a read of zero only at the end with a
            // non-empty buffer.
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Data stored with LZ4, in LZ4Block frames. Each frame carries the length it compressed to and
     * the length it came out at; a frame is either stored raw or LZ4 compressed.
     */
    static byte[] lz4(byte[] stored) throws java.io.IOException {
        // Three times the input is only a first guess at the size; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(stored.length * 3);
        int position = 0;
        // A frame header is 21 bytes: 8 magic, 1 token, 4 compressed length, 4 decompressed
        // length, 4 checksum; the checksum is not checked.
        while (position + 21 <= stored.length) {
            for (int index = 0; index < LZ4_MAGIC.length; index++) {
                if (stored[position + index] != LZ4_MAGIC[index]) {
                    throw new java.io.IOException("an LZ4 block has no LZ4Block header");
                }
            }
            // The upper nibble selects the method: 0x10 raw, 0x20 LZ4; the lower nibble is not
            // used here.
            int method = stored[position + 8] & 0xF0;
            int compressed = littleEndian(stored, position + 9);
            int decompressed = littleEndian(stored, position + 13);
            position += 21;

            if (decompressed == 0) {
                break; // an empty block is the stream's end mark

            }
            // Lengths read as negative mean the top bit was set, which no valid frame here would
            // have.
            if (compressed < 0 || decompressed < 0 || position + compressed > stored.length) {
                throw new java.io.IOException("an LZ4 block runs past the data");
            }
            if (method == 0x10) {
                out.write(stored, position, compressed);
            } else if (method == 0x20) {
                out.write(lz4Block(stored, position, compressed, decompressed));
            } else {
                throw new java.io.IOException("an LZ4 block uses method " + method);
            }
            position += compressed;
        }
        return out.toByteArray();
    }

    /**
     * One LZ4 block in the raw sequence format, as the LZ4Block framing holds it: each sequence is a
     * token, a literal run, then a 16-bit little-endian offset back and the match length.
     */
    static byte[] lz4Block(byte[] data, int from, int length, int decompressedSize) throws java.io.IOException {
        byte[] out = new byte[decompressedSize];
        int position = from;
        int end = from + length;
        int outLength = 0;

        while (position < end) {
            int token = data[position++] & 0xFF;

            // A literal count of fifteen continues in the bytes that follow, for as long as they are 255.
            int literals = token >>> 4;
            if (literals == 15) {
                int extra;
                do {
                    extra = data[position++] & 0xFF;
                    literals += extra;
                } while (extra == 255);
            }
            if (position + literals > end || outLength + literals > decompressedSize) {
                throw new java.io.IOException("an LZ4 sequence runs past its block");
            }
            System.arraycopy(data, position, out, outLength, literals);
            position += literals;
            outLength += literals;
            // The last sequence of a block ends after its literals with no match, so running out
            // here is the normal end.
            if (position >= end) {
                break;
            }

            int back = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8);
            position += 2;
            int match = token & 0x0F;
            if (match == 15) {
                int extra;
                do {
                    extra = data[position++] & 0xFF;
                    match += extra;
                } while (extra == 255);
            }
            // A match is never shorter than four bytes, so the stored count is that minimum less
            // four; 0 means 4.
            match += 4;
            // A zero offset or one before the start of the output cannot be copied from.
            if (back <= 0 || back > outLength || outLength + match > decompressedSize) {
                throw new java.io.IOException("an LZ4 match points outside its block");
            }
            // Byte at a time, because a match may overlap what it copies: that is how a short offset
            // repeats a pattern longer than itself, and a bulk copy would get it wrong.
            for (int index = 0; index < match; index++) {
                out[outLength] = out[outLength - back];
                outLength++;
            }
        }
        // A block that decodes short of its stated size is rejected rather than padded.
        if (outLength != decompressedSize) {
            throw new java.io.IOException("an LZ4 block came out " + outLength + " bytes long, not " + decompressedSize);
        }
        return out;
    }

    private static int intAt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private static int littleEndian(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Whether a block entity is a sign, under any of the ids a world has carried.
     */
    public static boolean isSign(Map<String, Object> blockEntity) {
        String id = Nbt.string(blockEntity, "id");
        if (id == null) {
            return false;
        }
        id = id.toLowerCase(Locale.ENGLISH);
        // Lower-cased first, so ids written in other case still count; "sign" without a namespace
        // is the older id.
        return id.equals("sign") || id.equals("minecraft:sign") || id.equals("minecraft:hanging_sign");
    }

    /**
     * The four lines on the front of a sign, as colour-stripped plain text, or null when the block
     * entity is not a sign.
     *
     * <p>Whether a string message is JSON depends on the data version of the chunk, which arrives
     * with the call.
     */
    public static String[] signLines(Map<String, Object> sign, int dataVersion) {
        if (!isSign(sign)) {
            return null;
        }
        String[] lines = new String[4];
        Map<String, Object> front = Nbt.compound(sign, "front_text");
        if (front != null) {
            List<Object> messages = Nbt.list(front, "messages");
            for (int index = 0; index < 4; index++) {
                Object message = index < messages.size() ? messages.get(index) : null;
                // Before TEXT_AS_NBT a string message is JSON, from it on the string is the text
                // itself; compounds and lists are always NBT.
                String text = dataVersion < TEXT_AS_NBT && message instanceof String
                        ? json((String) message) : component(message);
                lines[index] = strip(text);
            }
            return lines;
        }
        // The older shape, four string tags, one line per tag.
        for (int index = 0; index < 4; index++) {
            String text = Nbt.string(sign, "Text" + (index + 1));
            // A missing line tag gives an empty line, so the array always has four non-null
            // entries.
            lines[index] = strip(text == null ? "" : json(text));
        }
        return lines;
    }

    private static String strip(String text) {
        String stripped = ChatColor.stripColor(text);
        return stripped == null ? "" : stripped.trim();
    }

    /**
     * A text component held as NBT: a string, a compound with a string in it, or a list of those,
     * concatenated as they were written.
     */
    static String component(Object component) {
        if (component instanceof String) {
            return (String) component;
        }
        if (component instanceof List) {
            StringBuilder text = new StringBuilder();
            for (Object part : (List<?>) component) {
                text.append(component(part));
            }
            return text.toString();
        }
        if (!(component instanceof Map)) {
            return "";
        }
        Map<String, Object> compound = (Map<String, Object>) component;
        // A compound with a "text" key uses it; otherwise the empty-named key is tried. A
        // non-string value gives empty text.
        StringBuilder text = new StringBuilder(compound.containsKey("text")
                ? compound.get("text") instanceof String ? (String) compound.get("text") : ""
                : compound.get("") instanceof String ? (String) compound.get("") : "");
        for (Object extra : Nbt.list(compound, "extra")) {
            text.append(component(extra));
        }
        return text.toString();
    }

    /**
     * Text held as a JSON text component: a quoted string, an array, or an object with a "text" field.
     * Anything else is returned as is, so that an odd sign never disappears entirely.
     */
    static String json(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Leading whitespace is ignored when deciding whether the text looks like JSON.
        char first = raw.trim().isEmpty() ? ' ' : raw.trim().charAt(0);
        if (first != '{' && first != '[' && first != '"') {
            return raw;
        }
        try {
            return json(JsonParser.parseString(raw));
        } catch (RuntimeException notJson) {
            return raw;
        }
    }

    private static String json(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        StringBuilder text = new StringBuilder();
        if (element.isJsonArray()) {
            for (JsonElement part : element.getAsJsonArray()) {
                text.append(json(part));
            }
            return text.toString();
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("text")) {
            text.append(json(object.get("text")));
        }
        // A non-array "extra" is ignored rather than failing the whole line.
        if (object.has("extra") && object.get("extra").isJsonArray()) {
            text.append(json(object.get("extra")));
        }
        return text.toString();
    }

    /**
     * Counts of regions, chunks and failures seen during a scan, with the first failure's message.
     */
    @Getter
    public static final class Stats {
        private int regions;
        private int chunks;
        private int parsed;
        private int failed;
        private String firstError;

        private void fail(String message) {
            failed++;
            if (firstError == null) {
                firstError = message;
            }
        }
    }

    /**
     * A block inside a chunk: its name and the properties carried on it.
     */
    public static final class BlockState {

        @Getter
        private final String name;
        @Getter
        private final Map<String, String> properties;

        public BlockState(String name, Map<String, String> properties) {
            this.name = name;
            this.properties = properties;
        }

        /**
         * One property, as the text it was written in.
         */
        public String getProperty(String key) {
            return properties.get(key);
        }

        /**
         * The name without its namespace, in lower case.
         */
        public String getPath() {
            int colon = name.indexOf(':');
            return (colon < 0 ? name : name.substring(colon + 1)).toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * One chunk as read: its position, its data version and its level data.
     */
    public static final class Chunk {

        @Getter
        private final int x;
        @Getter
        private final int z;
        @Getter
        private final int dataVersion;
        private final Map<String, Object> level;
        private Map<Integer, Map<String, Object>> sections; // built the first time a block is asked for

        public Chunk(int x, int z, Map<String, Object> root) {
            this.x = x;
            this.z = z;
            Integer version = Nbt.integer(root, "DataVersion");
            Map<String, Object> old = Nbt.compound(root, "Level");
            this.dataVersion = version == null ? 0 : version;
            // Older chunks nest everything under "Level"; newer ones keep it at the root, so both
            // read the same from here.
            this.level = old != null ? old : root;
        }

        /**
         * Every block entity this chunk holds
         */
        public List<Map<String, Object>> getBlockEntities() {
            List<Object> list = level.containsKey("block_entities")
                    ? Nbt.list(level, "block_entities")
                    : Nbt.list(level, "TileEntities");
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object entity : list) {
                if (entity instanceof Map) {
                    out.add((Map<String, Object>) entity);
                }
            }
            return out;
        }

        /**
         * Whether this chunk is the one that block x and z fall in.
         */
        public boolean contains(int x, int z) {
            return (x >> 4) == this.x && (z >> 4) == this.z;
        }

        /**
         * The block at these block co-ordinates, or null when there is no data for it.
         */
        public BlockState getBlock(int x, int y, int z) {
            // Arithmetic shift, so negative y falls into negative section numbers, e.g. y = -1
            // gives section -1.
            Map<String, Object> section = section(y >> 4); // sections are 16 blocks tall
            if (section == null) {
                return null;
            }
            Map<String, Object> states = Nbt.compound(section, "block_states");
            List<Object> palette = states != null
                    ? Nbt.list(states, "palette") : Nbt.list(section, "Palette");
            Object packed = states != null ? states.get("data") : section.get("BlockStates");
            // An older single-state section has no data array, so palette size one always means
            // entry 0.
            if (palette.isEmpty()) {
                return null;
            }

            // Index of the block within its section: y, then z, then x.
            int index = (((y & 15) * 16 + (z & 15)) * 16 + (x & 15));
            int entry = palette.size() == 1 || !(packed instanceof long[]) ? 0
                    : entry((long[]) packed, palette.size(), index,
                    states == null && dataVersion < SPANNING_UNTIL);
            // A packed index past the palette or a non-compound entry gives no block rather than
            // an exception.
            if (entry < 0 || entry >= palette.size() || !(palette.get(entry) instanceof Map)) {
                return null;
            }
            Map<?, ?> state = (Map<?, ?>) palette.get(entry);
            Map<String, Object> raw = Nbt.compound((Map<String, Object>) state, "Properties");
            Map<String, String> properties = new HashMap<>();
            if (raw != null) {
                for (Map.Entry<String, Object> property : raw.entrySet()) {
                    properties.put(property.getKey(), String.valueOf(property.getValue()));
                }
            }
            String name = Nbt.string((Map<String, Object>) state, "Name");
            return name == null ? null : new BlockState(name, Collections.unmodifiableMap(properties));
        }

        /**
         * One entry out of the packed palette indices. Before data version 2527 an entry may run
         * across two longs; from then on each long holds only whole entries and the bits left over
         * are padding.
         */
        private static int entry(long[] data, int paletteSize, int index, boolean spanning) {
            // At least four bits per entry; otherwise the bits for the largest index, e.g. a
            // palette of 17 needs 5.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
            long mask = (1L << bits) - 1;
            if (spanning) {
                long bit = (long) index * bits;
                int word = (int) (bit >> 6);
                int offset = (int) (bit & 63);
                if (word >= data.length) {
                    return -1;
                }
                long value = data[word] >>> offset;
                // When no next long exists the high bits stay zero rather than failing.
                if (offset + bits > 64 && word + 1 < data.length) {
                    value |= data[word + 1] << (64 - offset);
                }
                return (int) (value & mask);
            }
            // With 5 bits, 12 entries fit in a long and the top 4 bits are padding.
            int perLong = 64 / bits;
            int word = index / perLong;
            if (word >= data.length) {
                return -1;
            }
            return (int) ((data[word] >>> ((index % perLong) * bits)) & mask);
        }

        private Map<String, Object> section(int y) {
            if (sections == null) {
                // Sections are indexed once per chunk by their Y value; a section without Y is
                // left out.
                sections = new java.util.LinkedHashMap<>();
                List<Object> list = level.containsKey("sections")
                        ? Nbt.list(level, "sections")
                        : Nbt.list(level, "Sections");
                for (Object candidate : list) {
                    if (candidate instanceof Map) {
                        Integer sectionY = Nbt.integer((Map<String, Object>) candidate, "Y");
                        if (sectionY != null) {
                            sections.put(sectionY, (Map<String, Object>) candidate);
                        }
                    }
                }
            }
            return sections.get(y);
        }
    }

    @FunctionalInterface
    public interface ChunkVisitor {

        void visit(Chunk chunk) throws java.io.IOException;
    }
}
