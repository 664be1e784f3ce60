package com.norsavo.phoenixshop.lib.common.utils.api;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A product release version, used to compare releases.
 * <p>
 * The comparison is <strong>numeric</strong> — never lexicographic — so with
 * {@code 2.0.17} vs {@code 2.0.3} the higher release is {@code 2.0.17}. It accepts
 * an optional leading {@code v} and any number of {@code .} components. The
 * pre-release label after the first non-version character is kept and exposed by
 * {@link #getPreRelease()}; build metadata after a {@code +} is dropped.
 * {@link #get()} is the numeric core, while the parsed string is kept by
 * {@link #getRaw()}.
 *
 * <pre>{@code
 * ProductVersion.compare("2.0.17", "2.0.3") > 0; // true
 * }</pre>
 */
public class ProductVersion implements Comparable<ProductVersion> {

    /**
     * Compares two product release versions numerically and returns negative, zero,
     * or positive according to the relation between first and second
     * @param firstVersion first release version
     * @param secondVersion second release version
     * @return negative if firstVersion is less than secondVersion, zero if equal, positive otherwise
     */
    public static int compare(String firstVersion, String secondVersion) {
        return new ProductVersion(firstVersion).compareTo(new ProductVersion(secondVersion));
    }

    private final String raw;
    private final String version;
    private final String preRelease;

    /**
     * Parses a product version such as {@code 2.1.0-beta}, accepting a leading
     * {@code v} and any number of {@code .} components
     * @param version the version to parse
     */
    public ProductVersion(String version) {
        // A null version is rejected up front, so every field below is always non-null once
        // construction succeeds.
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // An unfiltered build placeholder is treated as 1.0.0 with no pre-release, so development
        // builds still parse instead of throwing.
        if (version.equalsIgnoreCase("${project.version}")) {
            this.raw = "1.0.0";
            this.version = "1.0.0";
            this.preRelease = "";
            return;
        }
        String clean = version.trim();
        // The v is stripped only when a digit follows, so "v2.1" becomes "2.1" while "version"
        // falls through to the format check and fails.
        if (clean.length() > 1 && (clean.charAt(0) == 'v' || clean.charAt(0) == 'V')
                && Character.isDigit(clean.charAt(1))) {
            clean = clean.substring(1);
        }
        // Everything before the first character that is neither a digit nor a dot; for
        // "2.1.0-beta+7" this gives "2.1.0".
        String numeric = clean.split("[^0-9.]", 2)[0];
        // Rejects empty cores and stray dots, such as "-1", "2..1" or "2.1.", since each component
        // must be at least one digit.
        if (!numeric.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        // The remainder starts right after the numeric core, so the suffix keeps its original case
        // and separators.
        String remainder = clean.substring(numeric.length());
        int buildSeparator = remainder.indexOf('+');
        if (buildSeparator >= 0) {
            remainder = remainder.substring(0, buildSeparator);
        }
        // Leading dashes and dots are dropped, so "2.0.0-rc.1" stores the pre-release as "rc.1".
        while (!remainder.isEmpty() && (remainder.charAt(0) == '-' || remainder.charAt(0) == '.')) {
            remainder = remainder.substring(1);
        }
        // raw is the trimmed, v-stripped text and still holds any build metadata, so clone()
        // re-parses to an equal version.
        this.raw = clean;
        this.version = numeric;
        this.preRelease = remainder;
    }

    /**
     * @return the version as a user readable String, without pre-release
     * information
     */
    public final String get() {
        return version;
    }

    /**
     * @return the version exactly as parsed, kept as a fallback
     */
    public final String getRaw() {
        return raw;
    }

    /**
     * @return the pre-release tag after the first non-version character
     * (alpha, beta, rc, snapshot, ...), or empty if there is none
     */
    public final String getPreRelease() {
        return preRelease;
    }

    /**
     * @return whether this version carries a pre-release label
     */
    public final boolean isPreRelease() {
        return !preRelease.isEmpty();
    }

    /**
     * Compares the numeric core first, then the pre-release label — a pre-release
     * sorts before the same core (SemVer). The pre-release simply lets {@code 2.0.0}
     * compare greater than {@code 2.0.0-alpha1}.
     * @param that the release version to compare against
     * @return negative if this is less than that, zero if equal, positive otherwise
     */
    @Override
    public int compareTo(ProductVersion that) {
        // A null argument sorts below every version instead of throwing.
        if (that == null) {
            return 1;
        }
        int core = compareNumeric(this.version, that.version);
        if (core != 0) {
            return core;
        }
        return comparePreRelease(this.preRelease, that.preRelease);
    }

    private static int compareNumeric(String a, String b) {
        // The core has already passed the format check, so every piece parses as a long, unless a
        // component is longer than a long can hold.
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            // Numeric, so "17" > "3"; a missing component counts as 0.
            long l = i < left.length ? Long.parseLong(left[i]) : 0L;
            long r = i < right.length ? Long.parseLong(right[i]) : 0L;
            if (l < r) {
                return -1;
            }
            if (l > r) {
                return 1;
            }
        }
        return 0;
    }

    private static int comparePreRelease(String a, String b) {
        if (a.isEmpty() && b.isEmpty()) {
            return 0;
        }
        if (a.isEmpty()) {
            // No pre-release is greater.
            return 1;
        }
        if (b.isEmpty()) {
            return -1;
        }

        List<String> left = identifiers(a);
        List<String> right = identifiers(b);
        // When all shared identifiers are equal, the longer list sorts higher, so "rc.1" <
        // "rc.1.1".
        int length = Math.min(left.size(), right.size());
        for (int i = 0; i < length; i++) {
            int compared = compareIdentifier(left.get(i), right.get(i));
            if (compared != 0) {
                return compared;
            }
        }
        return Integer.signum(left.size() - right.size());
    }

    private static int compareIdentifier(String left, String right) {
        boolean leftNumeric = left.matches("[0-9]+");
        boolean rightNumeric = right.matches("[0-9]+");
        if (leftNumeric && rightNumeric) {
            // BigInteger keeps arbitrarily long numeric identifiers comparable without overflow.
            return Integer.signum(new BigInteger(left).compareTo(new BigInteger(right)));
        }
        if (leftNumeric) {
            // Numeric identifiers sort before alphanumeric ones (SemVer).
            return -1;
        }
        if (rightNumeric) {
            return 1;
        }
        // Alphanumeric identifiers compare as plain strings, so "alpha" < "beta" < "rc".
        return Integer.signum(left.compareTo(right));
    }

    private static List<String> identifiers(String preRelease) {
        List<String> identifiers = new ArrayList<>();
        // Lower-cased with the root locale and split on dot, dash or underscore, so "RC-1" and
        // "rc.1" yield the same identifiers and compare equal.
        for (String identifier : preRelease.toLowerCase(Locale.ROOT).split("[.\\-_]")) {
            if (!identifier.isEmpty()) {
                identifiers.add(identifier);
            }
        }
        return identifiers;
    }

    /**
     * Two release versions are equal when they compare as equal, so {@code 2.0.0}
     * equals {@code 2.0.0.0} but not {@code 2.0.0-dev}: the pre-release label is
     * part of the identity.
     * @param that the object to compare to
     * @return whether the versions represent the same release
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        if (getClass() != that.getClass()) {
            return false;
        }
        ProductVersion other = (ProductVersion) that;
        // Equality follows compareTo, so "v2.0" equals "2.0.0" even though their raw text differs.
        return compareTo(other) == 0;
    }

    /**
     * @return a hash code coherent with {@link #equals(Object)}, built on the
     * normalized core: trailing zero components are dropped
     * <p>
     * Trailing zero components are not relevant for the equality check, so {@code 2.0.0} and
     * {@code 2.0.0.0} share the same {@code [2]} core.
     */
    @Override
    public int hashCode() {
        List<String> components = new ArrayList<>(Arrays.asList(version.split("\\.")));
        // At least one component is kept, so "0.0" hashes as [0] and not as an empty list.
        while (components.size() > 1 && Long.parseLong(components.get(components.size() - 1)) == 0L) {
            components.remove(components.size() - 1);
        }
        List<Long> normalized = new ArrayList<>();
        for (String component : components) {
            normalized.add(Long.parseLong(component));
        }
        // The pre-release part uses the same lower-cased identifiers that comparison uses, so
        // versions that compare equal also hash equal.
        return 31 * normalized.hashCode() + identifiers(preRelease).hashCode();
    }

    /**
     * Prints the numeric release version (without pre-release information)
     * @return the plain version number
     */
    @Override
    public String toString() {
        return version;
    }

    /**
     * Clone method
     * @return a clone of the object
     */
    @Override
    public ProductVersion clone() {
        // Re-parses the stored text, so the clone compares equal to this version.
        return new ProductVersion(raw);
    }
}
