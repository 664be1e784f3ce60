// Stand-in for the server's start (CraftBukkit's Main): starts the in-memory server in a folder, loads and enables its plug-ins, and takes lines on standard input that stand for the console and for players, printing what the plug-ins send back.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;

import stubs.plugins.BedrockPlayers;

/**
 * Starts the stand-in server: {@code Main [--dir FOLDER] [--plugin JAR,...] [--with NAME,...] [--dashboard PORT]}.
 * <ul>
 * <li>{@code --dir}: the server folder (default: the working directory); the plug-ins are its {@code plugins/*.jar}.</li>
 * <li>{@code --plugin}: jars copied into {@code plugins/} first (a {@code *} in a file name matches any text).</li>
 * <li>{@code --with}: stand-in plug-ins from the class path (described by {@code plugins/NAME/plugin.yml} of the stubs
 * module), enabled first, in the order named.</li>
 * <li>{@code --dashboard}: also starts the stand-in of the web dashboard's API ({@link stubs.dashboard.DashboardStandIn})
 * at {@code http://127.0.0.1:PORT/v4/shop}, the address to put in the plug-in's {@code dashboard.api-url}; it prints
 * what it receives.</li>
 * </ul>
 * Then {@code plugins/*.jar} are loaded, each with its own class loader, and enabled in dependency order (depend,
 * softdepend, loadbefore). Standard input then gives one line each (blank lines and lines starting with # are skipped):
 * <pre>
 * join NAME [op]              a player joins (op: as an operator)
 * quit NAME                   the player leaves
 * console COMMAND             the console runs a command (no slash)
 * wait TICKS                  let that many ticks (1/20 s each) pass
 * stop                        stop the server (so does the end of the input)
 * NAME /COMMAND ARGS          the player runs a command
 * NAME say TEXT               the player types in chat
 * NAME op | deop              the player becomes (or stops being) an operator
 * NAME hold MATERIAL [AMOUNT] the player holds that item (hold AIR: nothing)
 * NAME give MATERIAL [AMOUNT] the item is added to the player's inventory
 * NAME inventory              prints the player's own items, by the raw slots of the open view
 * NAME click SLOT [left|right|shift|shift-right|middle|double|drop|ctrl-drop|key N]
 *                             a click on a raw slot of the open view (SLOT outside: outside the window; key N: hotbar key 1-9)
 * NAME drag SLOT,SLOT,... [right]  drags the cursor stack over those raw slots
 * NAME close                  the player closes the open inventory
 * NAME sneak on|off           the player sneaks or stands
 * NAME place MATERIAL X Y Z [FACE]  places one such block at X Y Z, against the block on the other side of FACE (default UP)
 * NAME sign X Y Z LINE|LINE|...     writes the lines of the sign at X Y Z
 * NAME read X Y Z             prints the lines of the sign at X Y Z
 * NAME rightclick|leftclick [X Y Z [FACE]]  clicks the block (default face UP), or the air without X Y Z
 * NAME break X Y Z            breaks the block
 * NAME tab LINE               prints the completions for a partly typed command (no slash)
 * NAME dialog BUTTON [TEXT|TEXT|...]  answers the dialog shown: its text fields get the texts in order (\n: a line
 *                             break; a field not given keeps its text) and BUTTON is pressed (0 the first, -1 the exit button)
 * NAME form BUTTON | ANSWER|ANSWER|... | close   a Bedrock player (name starting with .) answers the form shown: a
 *                             simple or modal form with the button's number (from 0), a custom form with one answer per
 *                             numbered part (dropdown: the option's number; toggle: true or false; parts not given keep
 *                             their default); close closes it unanswered
 * </pre>
 * Output: the server log and console messages as they come; each player's messages, titles and action bars as
 * {@code [NAME] chat: ...}, colour codes stripped; a Bedrock form as it is sent, with its numbered buttons or parts; an
 * inventory that opens with its title and items slot by slot (runs of equal slots as {@code 0-8}), the slots that change
 * while it is open, its closing, and the cursor stack. Input lines are echoed with {@code > } in front when they do not
 * come from a terminal.
 */
public final class Main {

    private static final int LORE_LINES = 2;

    private final CraftServer server;
    private final Map<UUID, String[]> shownSlots = new HashMap<>();
    private final Map<UUID, String> shownCursors = new HashMap<>();
    private final Map<UUID, Form> shownForms = new HashMap<>();

    private Main(CraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(".");
        List<String> jars = new ArrayList<>();
        List<String> with = new ArrayList<>();
        int dashboard = -1;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--dir":
                    dir = new File(value);
                    i++;
                    break;
                case "--plugin":
                    jars.addAll(Arrays.asList(value.split(",")));
                    i++;
                    break;
                case "--with":
                    with.addAll(Arrays.asList(value.split(",")));
                    i++;
                    break;
                case "--dashboard":
                    dashboard = Integer.parseInt(value);
                    i++;
                    break;
                default:
                    System.err.println("Usage: Main [--dir FOLDER] [--plugin JAR,...] [--with NAME,...] [--dashboard PORT]");
                    System.exit(2);
            }
        }
        File plugins = new File(dir, "plugins");
        plugins.mkdirs();
        for (String jar : jars) {
            copyJars(jar.trim(), plugins);
        }
        CraftServer server = new CraftServer(dir);
        Main main = new Main(server);
        server.setConsoleOutput(line -> main.print("[console] " + line));
        server.setPlayerOutput(main::received);
        if (dashboard >= 0) {
            main.print("[dashboard] listening at " + stubs.dashboard.DashboardStandIn.start(dashboard, line -> main.print("[dashboard] " + line)).getUrl());
        }
        for (String name : with) {
            try {
                main.enableStandIn(name.trim());
            } catch (Exception e) {
                server.getLogger().log(java.util.logging.Level.SEVERE, "Could not enable the stand-in plug-in " + name, e);
            }
        }
        server.loadPlugins();
        server.getLogger().info("Done: the stand-in server reads lines from standard input");
        main.readInput();
        server.shutdown();
        System.exit(0);
    }

    /** Copies the jar (or each jar whose name matches it, * matching any text) into the plug-in folder. */
    private static void copyJars(String path, File plugins) throws IOException {
        File pattern = new File(path);
        File folder = pattern.getAbsoluteFile().getParentFile();
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern.getName());
        File[] found = folder.listFiles(file -> file.isFile() && matcher.matches(file.toPath().getFileName()));
        if (found == null || found.length == 0) {
            throw new IOException("No plug-in jar " + path);
        }
        for (File jar : found) {
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Enables a stand-in plug-in whose classes are on the class path, described by plugins/NAME/plugin.yml there. */
    private void enableStandIn(String name) throws Exception {
        PluginDescriptionFile description;
        try (InputStream stream = Main.class.getClassLoader().getResourceAsStream("plugins/" + name + "/plugin.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("No stand-in plug-in " + name + " (plugins/" + name + "/plugin.yml) on the class path");
            }
            description = new PluginDescriptionFile(stream);
        }
        server.enablePlugin(Class.forName(description.getMain()).asSubclass(JavaPlugin.class), description);
    }

    private void readInput() throws IOException {
        boolean echo = System.console() == null;
        Thread watcher = new Thread(this::watch, "Inventory watcher");
        watcher.setDaemon(true);
        watcher.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                print("> " + line);
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                run(line);
            } catch (RuntimeException e) {
                print("! " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            server.runOnMain(this::showChanges);
        }
        watcher.interrupt();
    }

    /** Shows, a few times a second, what changed in the open inventories since the last line. */
    private void watch() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(100);
                server.runOnMain(this::showChanges);
            }
        } catch (InterruptedException | IllegalStateException e) {
            // the server stops
        }
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        String rest = tail(line, 1);
        switch (words[0]) {
            case "join": {
                server.join(words[1], words.length > 2 && words[2].equals("op"));
                return;
            }
            case "quit":
                server.quit(player(words[1]));
                return;
            case "console":
                server.consoleCommand(rest);
                return;
            case "wait":
                try {
                    Thread.sleep(Long.parseLong(words[1]) * 50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            default:
                playerAction(player(words[0]), words, rest);
        }
    }

    /** The text after its first words. */
    private static String tail(String text, int words) {
        String[] parts = text.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = (CraftPlayer) server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " online (and no such command)");
        }
        return player;
    }

    private void playerAction(CraftPlayer player, String[] words, String rest) {
        if (rest.startsWith("/")) {
            player.chat(rest);
            return;
        }
        String name = player.getName();
        String action = rest.isEmpty() ? "" : words[1];
        String after = tail(rest, 1);
        switch (action) {
            case "say":
                player.chat(after);
                break;
            case "op":
            case "deop":
                server.runOnMain(() -> player.setOp(action.equals("op")));
                break;
            case "hold":
                player.holdItem(item(words));
                break;
            case "give": {
                ItemStack item = item(words);
                server.runOnMain(() -> player.getInventory().addItem(item));
                break;
            }
            case "inventory":
                server.runOnMain(() -> showOwnItems(player));
                break;
            case "click":
                click(player, words);
                break;
            case "drag": {
                List<Integer> slots = new ArrayList<>();
                for (String slot : words[2].split(",")) {
                    slots.add(Integer.parseInt(slot));
                }
                player.drag(slots, words.length > 3 && words[3].equals("right"));
                break;
            }
            case "close":
                player.closeWindow();
                break;
            case "sneak":
                server.runOnMain(() -> player.setSneaking(!(words.length > 2 && words[2].equals("off"))));
                break;
            case "place": {
                Material material = material(words[2]);
                Block block = block(words, 3);
                BlockFace face = words.length > 6 ? BlockFace.valueOf(words[6].toUpperCase(Locale.ROOT)) : BlockFace.UP;
                ItemStack held = player.getInventory().getItemInMainHand();
                player.holdItem(new ItemStack(material));
                try {
                    note(name, "place", player.placeBlock(block, face));
                } finally {
                    player.holdItem(held);
                }
                break;
            }
            case "sign": {
                Block block = block(words, 2);
                note(name, "sign", player.writeSign(block, tail(rest, 4).split("\\|", -1)));
                server.runOnMain(() -> showSign(name, block));
                break;
            }
            case "read": {
                Block block = block(words, 2);
                server.runOnMain(() -> showSign(name, block));
                break;
            }
            case "rightclick":
            case "leftclick": {
                boolean right = action.equals("rightclick");
                Block block = words.length > 4 ? block(words, 2) : null;
                BlockFace face = words.length > 5 ? BlockFace.valueOf(words[5].toUpperCase(Locale.ROOT)) : BlockFace.UP;
                Action type = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                        : right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK;
                PlayerInteractEvent event = player.interact(block, type, block == null ? null : face);
                if (block != null) {
                    note(name, action, event);
                }
                break;
            }
            case "break":
                note(name, "break", player.breakBlock(block(words, 2)));
                break;
            case "tab":
                print("[" + name + "] completions: " + String.join(", ", player.tabComplete(after)));
                break;
            case "form":
                answerForm(player, after);
                break;
            case "dialog":
                answerDialog(player, Integer.parseInt(words[2]), words.length > 3 ? tail(rest, 2).split("\\|", -1) : new String[0]);
                break;
            default:
                throw new IllegalArgumentException("Unknown action '" + action + "' (see the header of " + Main.class.getName() + ")");
        }
    }

    private void click(CraftPlayer player, String[] words) {
        int slot = words[2].equals("outside") ? InventoryView.OUTSIDE : Integer.parseInt(words[2]);
        String how = words.length > 3 ? words[3] : "left";
        switch (how) {
            case "key":
                player.click(slot, ClickType.NUMBER_KEY, Integer.parseInt(words[4]) - 1);
                return;
            case "shift":
                player.click(slot, ClickType.SHIFT_LEFT);
                return;
            case "double":
                player.click(slot, ClickType.DOUBLE_CLICK);
                return;
            case "ctrl-drop":
                player.click(slot, ClickType.CONTROL_DROP);
                return;
            default:
                player.click(slot, ClickType.valueOf(how.replace('-', '_').toUpperCase(Locale.ROOT)));
        }
    }

    private static void answerDialog(CraftPlayer player, int button, String[] texts) {
        Dialog dialog = player.getShownDialog();
        if (dialog == null) {
            throw new IllegalArgumentException(player.getName() + " has no dialog open");
        }
        Map<String, String> answers = new HashMap<>();
        List<DialogInput> inputs = dialog.base().inputs();
        for (int i = 0; i < inputs.size(); i++) {
            answers.put(inputs.get(i).key(), i < texts.length ? texts[i].replace("\\n", "\n") : ((TextDialogInput) inputs.get(i)).initial());
        }
        player.clickDialogButton(button, answers);
    }

    /** Answers the form the player has open, as its client would (off the main thread). */
    private static void answerForm(CraftPlayer player, String answer) {
        Form form = BedrockPlayers.openForm(player.getUniqueId());
        if (form == null) {
            throw new IllegalArgumentException(player.getName() + " has no form open");
        }
        Runnable respond;
        if (answer.equals("close")) {
            respond = form::close;
        } else if (form instanceof SimpleForm) {
            int button = Integer.parseInt(answer);
            respond = () -> ((SimpleForm) form).respond(button);
        } else if (form instanceof ModalForm) {
            boolean first = Integer.parseInt(answer) == 0;
            respond = () -> ((ModalForm) form).respond(first);
        } else {
            respond = () -> ((CustomForm) form).respond(Arrays.asList(answer.split("\\|", -1)));
        }
        BedrockPlayers.takeOpenForm(player.getUniqueId());
        respond.run();
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("No material " + name);
        }
        return material;
    }

    private static ItemStack item(String[] words) {
        Material material = material(words[2]);
        return material.isAir() ? null : new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1);
    }

    private Block block(String[] words, int from) {
        World world = server.getWorlds().get(0);
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** The lines of the sign at the block, if there is one. */
    private void showSign(String name, Block block) {
        if (block.getState() instanceof Sign) {
            print("[" + name + "] sign at " + block.getX() + " " + block.getY() + " " + block.getZ() + ": "
                    + ChatColor.stripColor(String.join(" | ", ((Sign) block.getState()).getLines())));
        }
    }

    /** Says so when a plug-in cancelled what the player did. */
    private void note(String name, String action, Event event) {
        if (event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
            print("[" + name + "] " + action + ": cancelled");
        }
    }

    // ---- output

    private synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** What a player was sent (on whatever thread sent it). */
    private void received(CraftPlayer player, CraftPlayer.Received received) {
        String name = "[" + player.getName() + "] ";
        switch (received.getKind()) {
            case INVENTORY_OPENED:
                showOpened(player);
                break;
            case INVENTORY_CLOSED:
                shownSlots.remove(player.getUniqueId());
                print(name + "closes \"" + received.getPlainText() + "\"");
                break;
            default:
                print(name + received.getKind().name().toLowerCase(Locale.ROOT).replace('_', ' ') + ": " + received.getPlainText()
                        + (received.getSubtitle() == null ? "" : " / " + ChatColor.stripColor(received.getSubtitle())));
        }
    }

    /** The inventory the player opened, slot by slot (on the main thread, as it opens). */
    private void showOpened(CraftPlayer player) {
        InventoryView view = player.getOpenInventory();
        String[] slots = describeTop(view);
        shownSlots.put(player.getUniqueId(), slots);
        String name = "[" + player.getName() + "] ";
        print(name + "opens \"" + ChatColor.stripColor(view.getTitle()) + "\" (" + slots.length + " slots)");
        for (int start = 0; start < slots.length; start++) {
            int end = start;
            while (end + 1 < slots.length && slots[end + 1].equals(slots[start])) {
                end++;
            }
            if (!slots[start].isEmpty()) {
                print(name + "  " + (end > start ? start + "-" + end : String.valueOf(start)) + ": " + slots[start]);
            }
            start = end;
        }
    }

    /** The slots of the open inventories and the cursors that changed since they were last shown (on the main thread). */
    private void showChanges() {
        for (org.bukkit.entity.Player online : server.getOnlinePlayers()) {
            CraftPlayer player = (CraftPlayer) online;
            String name = "[" + player.getName() + "] ";
            String[] shown = shownSlots.get(player.getUniqueId());
            InventoryView view = player.getOpenInventory();
            if (shown != null && view.getType() != InventoryType.CRAFTING) {
                String[] now = describeTop(view);
                List<String> changed = new ArrayList<>();
                for (int slot = 0; slot < Math.min(now.length, shown.length); slot++) {
                    if (!now[slot].equals(shown[slot])) {
                        changed.add(name + "  " + slot + ": " + (now[slot].isEmpty() ? "empty" : now[slot]));
                    }
                }
                if (!changed.isEmpty()) {
                    print(name + "\"" + ChatColor.stripColor(view.getTitle()) + "\" changes");
                    changed.forEach(this::print);
                }
                shownSlots.put(player.getUniqueId(), now);
            }
            Form form = BedrockPlayers.openForm(player.getUniqueId());
            if (form != null && form != shownForms.get(player.getUniqueId())) {
                showForm(name, form);
            }
            shownForms.put(player.getUniqueId(), form);
            String cursor = describe(player.getItemOnCursor());
            if (!cursor.equals(shownCursors.getOrDefault(player.getUniqueId(), ""))) {
                print(name + "cursor: " + (cursor.isEmpty() ? "empty" : cursor));
                shownCursors.put(player.getUniqueId(), cursor);
            }
        }
    }

    /** A form sent to a Bedrock player, with the numbers its answers take. */
    private void showForm(String name, Form form) {
        if (form instanceof SimpleForm) {
            SimpleForm simple = (SimpleForm) form;
            print(name + "form \"" + plain(form.getTitle()) + "\": " + plain(simple.getContent()));
            for (int button = 0; button < simple.getButtons().size(); button++) {
                print(name + "  " + button + ": " + plain(simple.getButtons().get(button)));
            }
        } else if (form instanceof ModalForm) {
            ModalForm modal = (ModalForm) form;
            print(name + "form \"" + plain(form.getTitle()) + "\": " + plain(modal.getContent()));
            print(name + "  0: " + plain(modal.getButton1()));
            print(name + "  1: " + plain(modal.getButton2()));
        } else {
            print(name + "form \"" + plain(form.getTitle()) + "\":");
            int part = 0;
            for (CustomForm.Component component : ((CustomForm) form).getComponents()) {
                if (component.type().equals("label")) {
                    print(name + "  " + plain(component.text()));
                    continue;
                }
                String choices = component.type().equals("dropdown") ? " " + component.options()
                        : component.type().equals("slider") ? " " + component.min() + "-" + component.max() : "";
                print(name + "  " + part++ + ": " + component.type() + " \"" + plain(component.text()) + "\"" + choices
                        + " = " + component.value());
            }
        }
    }

    private static String plain(String text) {
        return text == null ? "" : ChatColor.stripColor(text).replace("\n", " / ");
    }

    /** The player's own items by the raw slots of the open view (which click takes). */
    private void showOwnItems(CraftPlayer player) {
        InventoryView view = player.getOpenInventory();
        int first = view.getType() == InventoryType.CRAFTING ? 5 : view.getTopInventory().getSize();
        print("[" + player.getName() + "] own items (raw slots of \"" + ChatColor.stripColor(view.getTitle()) + "\"):");
        for (int raw = first; raw < view.countSlots(); raw++) {
            String item = describe(view.getItem(raw));
            if (!item.isEmpty()) {
                print("[" + player.getName() + "]   " + raw + ": " + item);
            }
        }
    }

    private static String[] describeTop(InventoryView view) {
        String[] slots = new String[view.getTopInventory().getSize()];
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = describe(view.getTopInventory().getItem(slot));
        }
        return slots;
    }

    /** MATERIAL xAMOUNT "name" | lore | lore (+N), colour codes stripped; empty for no item. */
    private static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "";
        }
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) {
            text.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            List<String> lore = meta.getLore();
            for (int i = 0; i < Math.min(LORE_LINES, lore.size()); i++) {
                text.append(" | ").append(ChatColor.stripColor(lore.get(i)));
            }
            if (lore.size() > LORE_LINES) {
                text.append(" (+").append(lore.size() - LORE_LINES).append(')');
            }
        }
        return text.toString();
    }
}
