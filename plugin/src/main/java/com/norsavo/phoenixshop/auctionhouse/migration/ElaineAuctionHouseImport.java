package com.norsavo.phoenixshop.auctionhouse.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Generated;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class ElaineAuctionHouseImport extends AuctionImport {

    private static final String FOLDER = "AuctionHouse";

    private static final String NAME = "AuctionHouse by ElaineQheart";
    private static final String ID = "auctionhouse-elaineqheart";

    static final String[] NOTES = {
            FOLDER + "/data/notes.json",
            FOLDER + "/notes.json"
    };

    private static final double DEFAULT_TAX = 0.01;
    private static final long DEFAULT_SETUP_SECONDS = 30;
    private static final long MILLIS = 1_000L;
    private static final String[] DATE_PATTERNS = {
            "MMM d, yyyy, h:mm:ss a",
            "MMM d, yyyy h:mm:ss a"
    };

    private static final String ICON = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0"
            + "dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDRhZmNhMjdiMTcyZGVk"
            + "MzM2ZTU1YzMxOTkwNDM3OTM0OWU5MWRjOTMxMmZlZTE0M2M4ZDRkYmIxY2ExNTcxYSJ9"
            + "fX0=";

    public ElaineAuctionHouseImport(File pluginsFolder) {
        super(pluginsFolder);
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public List<String> getFiles() {
        return files(NOTES[0], FOLDER + "/config.yml");
    }

    @Override
    public String getBids() {
        return "refunded";
    }

    @Override
    public boolean isAvailable() {
        return notes() != null;
    }

    private File notes() {
        for (String notes : NOTES) {
            File file = file(notes);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public void read(AuctionImportReport report) throws Exception {
        File notesFile = notes();
        JsonElement root = notesFile == null ? null : json(notesFile);
        if (root == null || !root.isJsonArray() || root.getAsJsonArray().size() == 0) {
            report.skip("no-data");
            return;
        }

        YamlConfiguration config = yaml(file(FOLDER + "/config.yml"));
        Settings settings = new Settings(
                config == null ? DEFAULT_TAX : config.getDouble("tax", DEFAULT_TAX),
                config == null ? DEFAULT_SETUP_SECONDS : config.getLong("auction-setup-time", DEFAULT_SETUP_SECONDS),
                System.currentTimeMillis());
        JsonArray notes = root.getAsJsonArray();
        for (int index = 0; index < notes.size(); index++) {
            JsonElement element = notes.get(index);
            if (element != null && element.isJsonObject()) {
                readNote(element.getAsJsonObject(), index, settings, report);
            }
        }
    }

    private void readNote(JsonObject note, int index, Settings settings, AuctionImportReport report) {
        String noteKey = string(note, "noteID");
        String key = "note:" + (noteKey == null ? "index-" + index : noteKey);
        UUID seller = uuid(string(note, "playerUUID"));
        if (seller == null) {
            report.skip("owner-unknown");
            return;
        }
        ItemStack item = item(string(note, "itemData"));
        if (!usable(item)) {
            report.skip("item-unreadable");
            return;
        }

        long created = date(string(note, "dateCreated"));
        long hours = whole(note, "auctionTime");
        long ends = created < 0L || hours < 0L ? -1L
                : created + (hours * 3600L + settings.setupSeconds) * MILLIS;
        if (created < 0L) {
            report.note("date-unreadable");
        }
        Note trade = new Note(key, seller, nameOr(seller, string(note, "playerName")), item,
                decimal(note, "price"), created, ends,
                hours < 0L || (ends > 0L && ends <= settings.now),
                !isBlank(string(note, "adminMessage")),
                flag(note, "isSold"));

        if (flag(note, "isBIDAuction")) {
            readAuction(note, trade, settings, report);
        } else {
            readListing(note, trade, settings, report);
        }
    }

    private void readListing(JsonObject note, Note trade, Settings settings, AuctionImportReport report) {
        int left = (int) whole(note, "partiallySoldAmountLeft");
        int total = trade.item.getAmount();
        boolean partial = left > 0 && left < total;
        ItemStack item = trade.item;
        double price = trade.price;

        if (trade.sold) {
            double gross = partial ? trade.price / total * left : 0D;
            report.money(trade.key + ":sold", trade.seller, null,
                    profit(trade.price - gross, settings.tax), ClaimReason.SOLD, trade.created);
            if (!partial) {
                return;
            }
            item = trade.item.clone();
            item.setAmount(left);
            price = gross;
        }
        if (trade.expired) {
            report.item(trade.key, 0, trade.seller, item,
                    trade.admin ? ClaimReason.REMOVED : ClaimReason.EXPIRED, trade.created);
            return;
        }
        report.listing(trade.key, trade.seller, trade.name, item, null, price, trade.created, trade.ends);
    }

    private void readAuction(JsonObject note, Note trade, Settings settings, AuctionImportReport report) {
        Map<UUID, Double> bids = new LinkedHashMap<>();
        Map<UUID, String> names = new LinkedHashMap<>();
        JsonElement history = note.get("bidHistory");
        UUID winner = null;
        double winning = 0D;
        if (history != null && history.isJsonArray()) {
            for (JsonElement entry : history.getAsJsonArray()) {
                if (entry == null || !entry.isJsonObject()) {
                    continue;
                }
                JsonObject bid = entry.getAsJsonObject();
                UUID bidder = uuid(string(bid, "player"));
                double amount = decimal(bid, "bid");
                if (bidder != null && !(amount <= 0D)) {
                    bids.put(bidder, amount);
                    names.put(bidder, string(bid, "playerName"));
                    winner = bidder;
                    winning = amount;
                }
            }
        }
        Set<UUID> claimed = claimed(note);

        if (!trade.expired && !trade.admin) {
            if (winner == null) {
                report.auction(trade.key, trade.seller, trade.name, trade.item, null, trade.price,
                        trade.created, trade.ends, null, null, 0D);
                return;
            }
            report.auction(trade.key, trade.seller, trade.name, trade.item, null, trade.price,
                    trade.created, trade.ends, winner, nameOr(winner, names.get(winner)), winning);
            refund(trade, bids, winner, claimed, report);
            return;
        }

        if (!trade.admin && winner != null) {
            if (!claimed.contains(winner)) {
                report.item(trade.key, 0, winner, trade.item, ClaimReason.WON, trade.created);
            }
            refund(trade, bids, winner, claimed, report);
            report.money(trade.key + ":sold", trade.seller, null,
                    profit(winning, settings.tax), ClaimReason.SOLD, trade.created);
            return;
        }
        refund(trade, bids, null, claimed, report);
        if (!trade.sold) {
            report.item(trade.key, 0, trade.seller, trade.item,
                    trade.admin ? ClaimReason.REMOVED : ClaimReason.EXPIRED, trade.created);
        }
    }

    private static void refund(Note trade, Map<UUID, Double> bids, UUID winner,
                               Set<UUID> claimed, AuctionImportReport report) {
        for (Map.Entry<UUID, Double> bid : bids.entrySet()) {
            if (bid.getKey().equals(winner) || claimed.contains(bid.getKey())) {
                continue;
            }
            report.money(trade.key + ":refund:" + bid.getKey(), bid.getKey(), null,
                    bid.getValue(), ClaimReason.REFUND, trade.created);
            report.note("bids-refunded");
        }
    }

    private static Set<UUID> claimed(JsonObject note) {
        Set<UUID> claimed = new HashSet<>();
        JsonElement players = note.get("claimedPlayers");
        if (players == null || !players.isJsonArray()) {
            return claimed;
        }
        for (JsonElement player : players.getAsJsonArray()) {
            UUID uuid = player != null && player.isJsonPrimitive() ? uuid(player.getAsString()) : null;
            if (uuid != null) {
                claimed.add(uuid);
            }
        }
        return claimed;
    }

    private static double profit(double amount, double tax) {
        return Math.floor(amount * 100D * (1D - tax)) / 100D;
    }

    private static final class Note {
        private final String key;
        private final UUID seller;
        private final String name;
        private final ItemStack item;
        private final double price;
        private final long created;
        private final long ends;
        private final boolean expired;
        private final boolean admin;
        private final boolean sold;

        @Generated
        public Note(String key, UUID seller, String name, ItemStack item,
                    double price, long created, long ends, boolean expired,
                    boolean admin, boolean sold) {
            this.key = key;
            this.seller = seller;
            this.name = name;
            this.item = item;
            this.price = price;
            this.created = created;
            this.ends = ends;
            this.expired = expired;
            this.admin = admin;
            this.sold = sold;
        }
    }

    private static final class Settings {
        private final double tax;
        private final long setupSeconds;
        private final long now;

        @Generated
        public Settings(double tax, long setupSeconds, long now) {
            this.tax = tax;
            this.setupSeconds = setupSeconds;
            this.now = now;
        }
    }

    private static ItemStack item(String data) {
        if (isBlank(data)) {
            return null;
        }
        try {
            return bukkitStream(Base64.getMimeDecoder().decode(data.trim()), false);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static long date(String text) {
        if (isBlank(text)) {
            return -1L;
        }
        String normalized = text.replace('\u202F', ' ').replace('\u00A0', ' ').trim();
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(normalized).getTime();
            } catch (ParseException ignored) {
            }
        }
        return millis(normalized);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static double decimal(JsonObject object, String key) {
        JsonElement element = object.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : 0D;
        } catch (NumberFormatException ex) {
            return 0D;
        }
    }

    private static long whole(JsonObject object, String key) {
        return (long) decimal(object, key);
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                && element.getAsBoolean();
    }
}
