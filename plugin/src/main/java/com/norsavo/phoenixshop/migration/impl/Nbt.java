package com.norsavo.phoenixshop.migration.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reader of the binary NBT format the worlds' chunk data is stored in, already decompressed.
 * Compounds come back as maps, lists as lists, numbers as their boxed types, byte, int and long
 * arrays as {@code byte[]}, {@code int[]} and {@code long[]}, and strings as strings.
 */
final class Nbt {

    private static final int END = 0;
    private static final int BYTE = 1;
    private static final int SHORT = 2;
    private static final int INT = 3;
    private static final int LONG = 4;
    private static final int FLOAT = 5;
    private static final int DOUBLE = 6;
    private static final int BYTE_ARRAY = 7;
    private static final int STRING = 8;
    private static final int LIST = 9;
    private static final int COMPOUND = 10;
    private static final int INT_ARRAY = 11;
    private static final int LONG_ARRAY = 12;

    private Nbt() {
    }

    /**
     * The root compound of uncompressed NBT data.
     *
     * @throws IOException when the data ends early, is not a compound or holds an unknown tag
     */
    static Map<String, Object> read(byte[] uncompressed) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(uncompressed));
        int type = in.readUnsignedByte();
        if (type != COMPOUND) {
            throw new IOException("the data starts with tag " + type + ", not a compound");
        }
        // The root's name is read past; chunk data leaves it empty.
        in.readUTF();
        return compound(in);
    }

    /** The string under a key, or null when it is missing or not a string. */
    static String string(Map<String, Object> compound, String key) {
        Object value = compound.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** The compound under a key, or null when it is missing or not a compound. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> compound(Map<String, Object> compound, String key) {
        Object value = compound.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The list under a key, or an empty list when it is missing or not a list. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> compound, String key) {
        Object value = compound.get(key);
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    /**
     * The whole number under a key, stored as a byte, short or int (a section's Y is a byte), or
     * null when it is missing or not one of those.
     */
    static Integer integer(Map<String, Object> compound, String key) {
        Object value = compound.get(key);
        return value instanceof Byte || value instanceof Short || value instanceof Integer
                ? ((Number) value).intValue() : null;
    }

    private static Map<String, Object> compound(DataInputStream in) throws IOException {
        Map<String, Object> compound = new LinkedHashMap<>();
        for (int type = in.readUnsignedByte(); type != END; type = in.readUnsignedByte()) {
            String name = in.readUTF();
            compound.put(name, payload(in, type));
        }
        return compound;
    }

    private static Object payload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case BYTE:
                return in.readByte();
            case SHORT:
                return in.readShort();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case FLOAT:
                return in.readFloat();
            case DOUBLE:
                return in.readDouble();
            case BYTE_ARRAY: {
                byte[] values = new byte[length(in)];
                in.readFully(values);
                return values;
            }
            case STRING:
                return in.readUTF();
            case LIST: {
                int element = in.readUnsignedByte();
                int length = length(in);
                List<Object> list = new ArrayList<>();
                for (int index = 0; index < length; index++) {
                    list.add(payload(in, element));
                }
                return list;
            }
            case COMPOUND:
                return compound(in);
            case INT_ARRAY: {
                int[] values = new int[length(in)];
                for (int index = 0; index < values.length; index++) {
                    values[index] = in.readInt();
                }
                return values;
            }
            case LONG_ARRAY: {
                long[] values = new long[length(in)];
                for (int index = 0; index < values.length; index++) {
                    values[index] = in.readLong();
                }
                return values;
            }
            default:
                throw new IOException("unknown tag type " + type);
        }
    }

    private static int length(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("a list or array has the length " + length);
        }
        return length;
    }
}
