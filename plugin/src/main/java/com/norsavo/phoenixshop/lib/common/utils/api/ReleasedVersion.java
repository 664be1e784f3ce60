package com.norsavo.phoenixshop.lib.common.utils.api;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * One release off a product's version history: its tag, build number,
 * publication date and changelog.
 */
@Getter
@ToString
public final class ReleasedVersion {

    private final String tag;
    private final int buildNumber;
    private final String releasedAt;
    private final List<String> changelog;

    public ReleasedVersion(String tag, int buildNumber, String releasedAt, List<String> changelog) {
        this.tag = tag;
        this.buildNumber = buildNumber;
        this.releasedAt = releasedAt;
        // A defensive, unmodifiable copy: later changes to the caller's list do not show up, and a
        // null changelog becomes empty.
        this.changelog = changelog == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(changelog));
    }

    /**
     * The moment this release was published.
     * @return the release instant, or null when the publication date is unknown or malformed
     */
    public Instant getReleaseInstant() {
        if (releasedAt == null || releasedAt.isEmpty()) {
            return null;
        }
        try {
            // A timestamp with an offset is tried first; if that fails, a plain instant is tried,
            // and null is returned when both fail.
            return OffsetDateTime.parse(releasedAt).toInstant();
        } catch (DateTimeParseException ex) {
            try {
                return Instant.parse(releasedAt);
            } catch (DateTimeParseException ignored) {
                return null;
            }
        }
    }

    /**
     * The release version parsed from the tag.
     * @return the parsed version, or null when the tag is missing or not a valid version
     */
    public ProductVersion getVersion() {
        if (tag == null) {
            return null;
        }
        try {
            // A tag that is not a valid version yields null instead of throwing.
            return new ProductVersion(tag);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Whether the given version is this release.
     * @param version the version to check
     * @return true when the tag parses to a version equal to the given one
     */
    public boolean isVersion(ProductVersion version) {
        ProductVersion own = getVersion();
        // A missing or unparsable tag never matches, not even a null argument.
        return own != null && version != null && own.equals(version);
    }
}
