package com.norsavo.phoenixshop.commands.subcommands;

import static com.norsavo.phoenixshop.internal.Translations.t;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.OfficialAddon;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.api.NorsaVoAPI;
import com.norsavo.phoenixshop.lib.common.utils.api.Product;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.Addon;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Lists official add-ons from the vendor catalogue and any other loaded add-ons, each marked
 * installed or available.
 */
@RequiredArgsConstructor
public class AddonsCommand implements Executable<NodeInvocationContext> {
    /** Title marker on the listing of dead add-ons we never show. */
    private static final String DISCONTINUED = "(discontinued)";
    private static final String PRODUCT_URL = "https://www.plugin-store.example/product/";
    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        // One request to the vendor's public API lists every add-on
        // product. Fire it off asynchronously so the server thread is never
        // blocked while the sender waits.
        Utilities.getAsyncService().execute(() -> {
            List<Product> catalog;
            String error = null;
            try {
                catalog = NorsaVoAPI.fetchProductAddons("phoenix-shop");
            } catch (Exception exception) {
                // Show the local view and surface a single warning.
                catalog = Collections.emptyList();
                // Some exceptions carry no message, so the class name stands in to keep the
                // warning non-empty.
                error = exception.getMessage() == null
                        ? exception.getClass().getSimpleName()
                        : exception.getMessage();
            }
            // These effectively final copies exist only so the lambda can capture them; catalog
            // and error are reassigned above.
            List<Product> fetched = catalog;
            String fetchError = error;
            plugin.getScheduler().runSync(() -> sendList(sender, fetched, fetchError));
        });
    }

    /** Renders the listing on the main thread from the fetched catalogue. */
    private void sendList(CommandSender sender, List<Product> catalog, String error) {
        // Loaded add-ons, keyed by their main class.
        Map<String, Addon> loadedByClass = new TreeMap<>();
        // Keying by class name folds together duplicates of one class, and the TreeMap keeps the
        // later iteration sorted.
        for (Addon addon : plugin.getAddonRegistry().getAddonsLookupMap().values()) {
            loadedByClass.put(addon.getClass().getName(), addon);
        }

        // The API catalogue is the source of truth for the official add-ons:
        // name and product page URL come from there. Each known one shows as
        // installed when its class loaded.
        Map<String, Entry> official = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> officialClasses = new HashSet<>();
        for (Product product : catalog) {
            String name = product.getName();
            // Products with no name, or whose lowercased name contains the marker, are left out
            // entirely.
            if (name == null || name.toLowerCase().contains(DISCONTINUED)) {
                continue;
            }
            String slug = slugOf(product);
            OfficialAddon known = OfficialAddon.byProductId(slug);
            // A product counts as installed only when it maps to a curated add-on and that
            // add-on's main class is loaded.
            boolean installed = known != null && loadedByClass.containsKey(known.getMainClass());
            if (known != null) {
                // A curated class is recorded even when the add-on is not loaded, so it can never
                // show up again as third-party.
                officialClasses.add(known.getMainClass());
            }
            // Names that differ only by case or by the add-on suffix collapse into one entry, and
            // the later product wins. An empty slug means the product had no URL, so no link is
            // attached.
            official.put(displayName(name), new Entry(installed, slug.isEmpty() ? null : PRODUCT_URL + slug));
        }

        // Third-party: loaded add-ons we have no curated slug for. They have
        // no catalogue entry, so they are installed by definition and carry
        // no link.
        Map<String, Entry> thirdParty = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Addon> loaded : loadedByClass.entrySet()) {
            if (!officialClasses.contains(loaded.getKey())) {
                // Third-party add-ons are keyed by their own name, case-insensitively, so two
                // add-ons with the same name show as one.
                thirdParty.put(loaded.getValue().getName(), new Entry(true, null));
            }
        }

        // A failed fetch still lists the third-party add-ons; the official section then shows zero
        // of zero.
        if (error != null) {
            sender.sendMessage(t("addons-list.unavailable", "%error%", error));
        }
        sendSection(sender, "addons-list.official-header", official);
        sendSection(sender, "addons-list.third-party-header", thirdParty);
    }

    private void sendSection(CommandSender sender, String headerKey, Map<String, Entry> entries) {
        // Installed entries first, then available, each name sorted.
        List<Map.Entry<String, Entry>> ordered = new ArrayList<>();
        int installed = 0;
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (entry.getValue().installed) {
                // Inserting at the running installed count keeps installed entries ahead of the
                // rest, and both groups stay in map order. For example, with installed entries A
                // and C and an available entry B, the order comes out A, C, B.
                ordered.add(installed++, entry);
            } else {
                ordered.add(entry);
            }
        }
        // The total counts every entry in the section, installed or not.
        sender.sendMessage(t(headerKey, "%installed%", installed, "%total%", ordered.size()));
        if (ordered.isEmpty()) {
            sender.sendMessage(t("addons-list.none"));
            return;
        }

        String separator = t("addons-list.separator")[0];
        // The console cannot click components, so it gets the same names as plain text joined by
        // the separator.
        if (!(sender instanceof Player)) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Entry> entry : ordered) {
                names.add(format(entry));
            }
            sender.sendMessage(String.join(separator, names));
            return;
        }

        // Players get one line; every name shows its state and opens its
        // product page.
        BaseComponent[] hover = TextComponent.fromLegacyText(t("addons-list.hover")[0]);
        List<BaseComponent> line = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : ordered) {
            // The separator goes only between names, never before the first one.
            if (!line.isEmpty()) {
                line.addAll(Arrays.asList(TextComponent.fromLegacyText(separator)));
            }
            BaseComponent[] parts = TextComponent.fromLegacyText(format(entry));
            String url = entry.getValue().url;
            if (url != null) {
                // fromLegacyText can split one formatted name into several components, so each
                // part gets the click and hover, making the whole name clickable.
                for (BaseComponent part : parts) {
                    part.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
                    part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
                }
            }
            line.addAll(Arrays.asList(parts));
        }
        ((Player) sender).spigot().sendMessage(line.toArray(new BaseComponent[0]));
    }

    private static String format(Map.Entry<String, Entry> entry) {
        return t(entry.getValue().installed ? "addons-list.installed" : "addons-list.not-installed",
                "%name%", entry.getKey())[0];
    }

    private static String slugOf(Product product) {
        String url = product.getUrl();
        // The slug is the text after the last slash; a URL ending in a slash yields an empty slug.
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    /** Catalogue names may end in "(add-on)" — shown without it. */
    private static String displayName(String name) {
        // The match is case-insensitive, the hyphen is optional, and the suffix is removed only at
        // the end of the name. For example, "Stocks (Add-on)" becomes "Stocks".
        return name.replaceAll("(?i)\\s*\\(add-?on\\)\\s*$", "").trim();
    }

    @AllArgsConstructor
    private static final class Entry {
        private final boolean installed;
        /** Product page, or {@code null} when there is none. */
        private final String url;
    }
}
