// Stand-in for HeadDB's API (tsp.headdb.core.api.HeadAPI): looks heads up by number or name.
package tsp.headdb.core.api;

import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;

import tsp.headdb.HeadDB;
import tsp.headdb.implementation.head.Head;

public final class HeadAPI {
    private HeadAPI() {
    }

    public static Optional<Head> getHeadById(int id) {
        return head(String.valueOf(id));
    }

    /** The first head whose name is exactly this one. */
    public static Optional<Head> getHeadByExactName(String name) {
        if (HeadDB.heads() == null) return Optional.empty();
        return HeadDB.heads().ids().stream().filter(id -> name.equals(HeadDB.heads().entry(id).getString("name")))
                .findFirst().flatMap(HeadAPI::head);
    }

    private static Optional<Head> head(String id) {
        ConfigurationSection entry = HeadDB.heads() == null ? null : HeadDB.heads().entry(id);
        return entry == null ? Optional.empty() : Optional.of(new Head(entry.getString("name"), entry.getString("texture")));
    }
}
