/*
 * Identifies the running server build by matching the NMS version string against the constant
 * names, once, during class initialization. Each constant carries a major version number and a
 * package name. The comparison methods use declaration order (ordinal), so constants must stay in
 * ascending release order. getCurrent throws when the build is unsupported, and isValid lets
 * callers check this first.
 */
package com.norsavo.phoenixshop.lib.common.utils.version;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ServerVersion {
    /**
     * The package name can differ from the constant name; here v1_20_R4 carries "v1_20_R3".
     * ClassNMSLoader builds class paths from the constant name, not from this field.
     */
    v1_20_R4(20, "v1_20_R3"),
    v1_20_R6(20, "v1_20_R4"),

    v1_21_R1(21, "v1_21_R1"),
    v1_21_R2(21, "v1_21_R2"),
    v1_21_R3(21, "v1_21_R3"),
    v1_21_R4(21, "v1_21_R3"),
    v1_21_R5(21, "v1_21_R4"),
    v1_21_R6(21, "v1_21_R5"),
    v1_21_R7(21, "v1_21_R5"),
    v1_21_R9(21, "v1_21_R6"),
    v1_21_R10(21, "v1_21_R6"),
    v1_21_R11(21, "v1_21_R7"),

    v26_R1(26, "v26_R1"),
    v26_R2(26, "v26_R2"),
    v26_R3(26, "v26_R3");


    private final int numeric;
    private final String packageName;
    private static final ServerVersion CURRENT_VERSION;

    public static final int MINECRAFT_VERSION;

    static {
        CURRENT_VERSION = extractCurrentVersion();
        // Set to -1 when the running build matches no constant.
        MINECRAFT_VERSION = CURRENT_VERSION != null ? CURRENT_VERSION.getNumeric() : -1;
    }

    public ClientVersion toClientVersion() {
        // Picks the client family by major number only. Every current constant has 20, 21 or 26,
        // so the null below is reached only if a constant with another number is added.
        switch (this.numeric) {
            case 20:
                return ClientVersion.v1_20;
            case 21:
                return ClientVersion.v1_21;
            case 26:
                return ClientVersion.v26_1;
        }

        return null;
    }

    public String displayName() {
        // Traced for v1_21_R3: dropping the leading "v" and replacing underscores gives "1.21.R3".
        // The "R" is at index 5, so the result is "1.21". For v26_R1 the result is "26".
        String name = this.name().substring(1).replace("_", ".");
        int start = name.indexOf("R");

        if (start != -1) {
            return name.substring(0, start - 1); // Remove R
        }

        return name;
    }

    private static ServerVersion extractCurrentVersion() {
        String nmsVersionName = VersionUtils.extractNMSVersion();
        ServerVersion serverVersion;

        try {
            // An NMS string that matches no constant name makes valueOf throw, and the catch maps
            // that to null.
            serverVersion = ServerVersion.valueOf(nmsVersionName);
        } catch (IllegalArgumentException e) {
            return null;
        }

        return serverVersion;
    }

    public static boolean isValid() {
        return CURRENT_VERSION != null;
    }

    public static ServerVersion getCurrent() {
        if (CURRENT_VERSION == null) {
            throw new IllegalStateException("This plugin does not support \"" + VersionUtils.extractNMSVersion() + "\" version. "
                    + "Notify plugin author [ExampleAuthor] about this error.");
        }

        return CURRENT_VERSION;
    }

    public static boolean isGreaterEqualThan(ServerVersion other) {
        // Both methods compare by ordinal and go through getCurrent, so they throw on an
        // unsupported server. For example, isBetween(v1_21_R1, v1_21_R11) is true on v1_21_R5.
        return getCurrent().ordinal() >= other.ordinal();
    }

    public static boolean isBetween(ServerVersion a, ServerVersion b) {
        return a.ordinal() <= getCurrent().ordinal() && getCurrent().ordinal() <= b.ordinal();
    }
}
