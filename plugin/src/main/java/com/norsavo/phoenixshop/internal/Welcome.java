/*
 * Only in the Lite edition, this class reminds admins about upgrading when they join and shows
 * each player a welcome book once, keyed by their UUID. The reminder is a scheduled task that
 * builds chat components from translation keys with text and link. The book uses the same helpers
 * and is opened only when markSeen accepts a new key. The seen keys are loaded lazily from a JSON
 * string set in the data folder, and the whole set is rewritten after each new key.
 */
package com.norsavo.phoenixshop.internal;

import static com.norsavo.phoenixshop.internal.Translations.t;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/** Reminds Lite admins about Premium on join and shows the Lite welcome book once per player. */
public class Welcome implements Listener {

    public static final String PRODUCT_URL = "https://www.norsavo.com/product/phoenix-shop";

    private static final String DISCORD_URL = "https://norsavo.com/media/discord";
    private static final String EDITOR_COMMAND = "/pshop editor";
    private static final String FILE = "internal";
    private static final String BOOK_KEY = "welcome-book:";
    private static final String NEW_PARAGRAPH = "\n\n";
    private static final long REMINDER_DELAY = 50L;
    private static final Gson GSON = new Gson();

    private final PhoenixShop plugin;

    /**
     * Null until markSeen first needs it. After that it holds every key read from disk plus every
     * key added since.
     */
    private Set<String> keys;

    public Welcome(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Other editions return here, so no reminder is ever scheduled for them.
        if (!plugin.isLite()) return;

        // The reminder needs both the config toggle and the admin permission. It is scheduled with
        // REMINDER_DELAY as the delay instead of being sent during the join event.
        if (plugin.getConfiguration().isJoinReminder() && Permissions.ADMIN.has(player)) {
            plugin.getScheduler().runSync(player, () -> {
                // The player may leave during the delay, so the message is sent only if they are
                // still online.
                if (player.isOnline()) remind(player);
            }, REMINDER_DELAY);
        }
    }

    /** Opens the Lite welcome book once per player; the seen players are kept on disk. */
    public boolean showBook(Player player) {
        // isLite is checked first, so other editions never load or record keys. markSeen returns
        // false for a player already recorded, which gives the once-only behaviour and the false
        // result.
        if (plugin.isLite() && markSeen(BOOK_KEY + player.getUniqueId())) {
            player.openBook(liteBook());
            return true;
        }
        return false;
    }

    private void remind(Player player) {
        // This local prefix for translation keys shadows the keys field but never touches the seen
        // set.
        String keys = "welcome.join-reminder.";

        List<BaseComponent> line = new ArrayList<>();
        line.addAll(text(keys + "upgrade-text"));
        line.addAll(link(keys + "premium", keys + "premium-hover", ClickEvent.Action.OPEN_URL, PRODUCT_URL));
        line.add(new TextComponent(" "));
        line.addAll(link(keys + "discord", keys + "discord-hover", ClickEvent.Action.OPEN_URL, DISCORD_URL));

        // Blank lines frame the block. The middle line goes through spigot() because it carries
        // click and hover events that a plain string can't hold.
        player.sendMessage(" ");
        player.sendMessage(t(keys + "header"));
        player.spigot().sendMessage(line.toArray(new BaseComponent[0]));
        player.sendMessage(t(keys + "footer"));
        player.sendMessage(" ");
    }

    private ItemStack liteBook() {
        String keys = "welcome.book-lite.";

        List<BaseComponent> page = new ArrayList<>();

        page.addAll(text(keys + "thanks"));
        page.add(new TextComponent(NEW_PARAGRAPH));
        // Each pair after the key is a placeholder and its value. For example, %shops% is replaced
        // by Limits.shops for the Lite edition.
        page.addAll(text(keys + "lite-includes",
                "%shops%", Limits.shops(Edition.LITE),
                "%signs%", Limits.adminSigns(Edition.LITE),
                "%chests%", Limits.adminChestShops(Edition.LITE),
                "%players%", Limits.playerShops(Edition.LITE)));
        page.add(new TextComponent(NEW_PARAGRAPH));
        page.addAll(text(keys + "lite"));
        page.addAll(link(keys + "premium", keys + "premium-hover", ClickEvent.Action.OPEN_URL, PRODUCT_URL));
        page.addAll(text(keys + "after-premium"));
        page.add(new TextComponent(NEW_PARAGRAPH));
        page.addAll(link(keys + "start", keys + "start-hover", ClickEvent.Action.RUN_COMMAND, EDITOR_COMMAND));

        return book(keys, page);
    }

    private static ItemStack book(String keys, List<BaseComponent> page) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        // Only the first element of each translation is used for the title and author, and the
        // whole component list becomes a single page.
        meta.setTitle(t(keys + "title")[0]);
        meta.setAuthor(t(keys + "author")[0]);
        meta.spigot().addPage(new BaseComponent[][]{page.toArray(new BaseComponent[0])});
        book.setItemMeta(meta);
        return book;
    }

    private static List<BaseComponent> text(String key, Object... values) {
        // Legacy colour codes are converted, which can split one translated string into several
        // components.
        return Arrays.asList(TextComponent.fromLegacyText(t(key, values)[0]));
    }

    private static List<BaseComponent> link(String key, String hoverKey, ClickEvent.Action action, String value) {
        List<BaseComponent> parts = text(key);
        BaseComponent[] hover = TextComponent.fromLegacyText(t(hoverKey)[0]);
        // Every split part gets the same click and hover, so the whole visible text is clickable,
        // not just its first colour run.
        for (BaseComponent part : parts) {
            part.setClickEvent(new ClickEvent(action, value));
            part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
        }
        return parts;
    }

    private boolean markSeen(String key) {
        // The first call loads from disk, and later calls reuse the set in memory.
        if (keys == null) keys = read();
        // Set.add returns false for a key already present, so a repeat neither writes nor reopens
        // the book.
        if (!keys.add(key)) return false;
        // A failed write is only logged. The key stays in memory, so the book is still not shown
        // again while this set is held.
        write();
        return true;
    }

    private File file() {
        return new File(plugin.getDataFolder(), FILE);
    }

    private Set<String> read() {
        File file = file();
        if (!file.isFile()) return new HashSet<>();
        try {
            // Malformed JSON throws a runtime exception, which is caught below and treated like a
            // missing file.
            Set<String> read = GSON.fromJson(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    new TypeToken<Set<String>>() {}.getType());
            // Gson yields null for empty text, so both cases end as a mutable HashSet that
            // markSeen can add to.
            return read == null ? new HashSet<>() : new HashSet<>(read);
        } catch (IOException | RuntimeException ex) {
            plugin.getLogger().error("Could not read " + FILE + ", so the welcome book may show again", ex);
            return new HashSet<>();
        }
    }

    private void write() {
        File file = file();
        try {
            // Creates the data folder if it is missing, because Files.write does not create parent
            // directories.
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), GSON.toJson(keys).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            plugin.getLogger().error("Could not save " + FILE + ", so the welcome book may show again", ex);
        }
    }
}
