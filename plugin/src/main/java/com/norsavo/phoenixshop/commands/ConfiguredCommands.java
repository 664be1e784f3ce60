package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.CommandSettings;
import com.norsavo.phoenixshop.sdk.core.commands.CommandNode;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommand;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommandManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

/**
 * Keeps every command under its configured name and subcommands under theirs.
 */
public class ConfiguredCommands {

    /** Ids for the commands this plugin registers. */
    public static final String SHOP = "phoenixshop";
    public static final String CHEST_SHOP = "chest-shop";
    public static final String SELL = "sell";
    public static final String AUCTION = "auction-house";

    /**
     * Paper's event for the command tree sent to a player.
     */
    private static final String SEND_COMMANDS_EVENT = "com.destroystokyo.paper.event.brigadier.AsyncPlayerSendCommandsEvent";

    /**
     * Lower case letters, digits, underscore and hyphen only, so "Shop" or "my shop" is rejected.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]+");

    /**
     * The rewrites to apply to a sent command. Recomputed only when a command
     * changes, so a command the player sends costs a pointer read and nothing more.
     */
    private static volatile List<Rewrite> rewrites = Collections.emptyList();

    private final PhoenixShop plugin;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Limits the warning from addAliases to once, since it may fail on every command tree sent.
     */
    private volatile boolean aliasWarned;

    public ConfiguredCommands(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether a name is safe to register a Bukkit command under.
     */
    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * Points a command a program sent at the commands we actually registered,
     * so one that remembers the alias we replaced it under keeps working.
     */
    public static String rewrite(String command) {
        List<Rewrite> rewrites = ConfiguredCommands.rewrites;
        // A command with no slash cannot match any rewrite, since every pattern starts with one.
        if (command == null || rewrites.isEmpty() || command.indexOf('/') < 0) {
            return command;
        }
        for (Rewrite rewrite : rewrites) {
            // Rewrites apply in order, so a label rewrite runs before the subcommand rewrites
            // built for the new label.
            command = rewrite.pattern.matcher(command).replaceAll(rewrite.replacement);
        }
        return command;
    }

    /**
     * Adds a command of ours, registered under its configured name on the next sync.
     */
    public synchronized void add(String id, ServerCommand holder, String defaultName, List<String> defaultAliases,
            boolean canDisable) {
        add(id, holder, defaultName, defaultAliases, canDisable, false);
    }

    /**
     * Adds a command no one can rename or hide.
     */
    public synchronized void addLocked(String id, ServerCommand holder, String name, List<String> aliases) {
        add(id, holder, name, aliases, false, true);
    }

    private void add(String id, ServerCommand holder, String defaultName, List<String> defaultAliases,
            boolean canDisable, boolean locked) {
        // Adding an id again replaces the old entry and drops its registration first.
        remove(id);
        holder.setEnabled(true);
        // The aliases are copied so the caller's list can change without touching the entry.
        entries.put(id, new Entry(id, holder, defaultName, new ArrayList<>(defaultAliases), canDisable, locked));
        Map<String, CommandSettings> commands = plugin.getConfiguration().getCommands();
        if (locked) {
            // Locked commands are never kept in the configuration.
            if (commands != null) {
                commands.remove(id);
            }
            return;
        }
        // Checked before settings() runs, since reading the settings may add the id to the
        // configuration.
        boolean jar = commands == null || !commands.containsKey(id);
        settings(entries.get(id));
        // A command new to the configuration gets its defaults written out.
        if (jar && plugin.getPlatform() != null && plugin.getPlatform().getConfigurationWorker() != null) {
            plugin.getPlatform().getConfigurationWorker().queueSave();
        }
    }

    /**
     * Stops making a command of ours, and gives its name back.
     */
    public synchronized void remove(String id) {
        Entry entry = entries.remove(id);
        if (entry != null && entry.live != null) {
            drop(entry);
        }
        buildRewrites();
    }

    /**
     * Aligns the registered commands with the command list, leaving unchanged
     * ones alone.
     */
    public synchronized boolean sync() {
        boolean changed = false;
        for (Entry entry : entries.values()) {
            changed |= sync(entry);
        }
        // The rewrites follow the names now registered.
        buildRewrites();
        return changed;
    }

    /**
     * Takes every command back, restoring the names we took over.
     */
    public synchronized void unload() {
        for (Entry entry : entries.values()) {
            if (entry.live != null) {
                drop(entry);
            }
        }
        // A rewrite still installed after this would point players at commands we gave back.
        rewrites = Collections.emptyList();
    }

    /**
     * @return every command whose name or aliases may change
     */
    public synchronized List<Entry> entries() {
        List<Entry> editable = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (!entry.locked) {
                editable.add(entry);
            }
        }
        return editable;
    }

    public synchronized Entry entry(String id) {
        return entries.get(id);
    }

    /**
     * @return the name a command can currently be reached by
     */
    public String label(String id) {
        Entry entry = entry(id);
        if (entry == null) {
            return id;
        }
        // A registered command answers with its live name; otherwise the settings decide, so the
        // label is right even while disabled.
        return entry.live != null ? entry.live.getName() : settings(entry).name(entry.defaultName);
    }

    /**
     * @param defaultName the name the subcommand is given
     * @return the name players type for it
     */
    public String subcommand(String id, String defaultName) {
        Entry entry = entry(id);
        return entry == null ? defaultName : settings(entry).subcommand(defaultName);
    }

    /**
     * @return the configured settings of a command, or just its defaults when it is locked
     */
    public CommandSettings settings(Entry entry) {
        if (entry.locked) {
            return CommandSettings.of(entry.defaultName, entry.defaultAliases);
        }
        return plugin.getConfiguration().command(entry.id, entry.defaultName, entry.defaultAliases);
    }

    /**
     * Brings the actual registration of one command in line with its settings.
     */
    private boolean sync(Entry entry) {
        ServerCommandManager commands = plugin.getCommandManager();
        if (commands == null) {
            return false;
        }
        CommandSettings settings = settings(entry);
        // A command that cannot be disabled is always wanted, whatever the configuration says.
        boolean wanted = !entry.canDisable || settings.isEnabled();
        String name = settings.name(entry.defaultName);
        List<String> aliases = settings.cleanAliases();
        Map<String, String> renames = renames(entry, settings);
        // The name must not also be an alias, or comparison with the live aliases would never
        // match and Bukkit would hold it twice.
        aliases.remove(name);
        // Unchanged name, aliases and renames mean nothing to do; returning false keeps the
        // command tree from being resent.
        if (entry.live != null && wanted
                && entry.live.getName().equals(name)
                && entry.live.getAliases().equals(aliases)
                && entry.live.renames.equals(renames)) {
            return false;
        }
        boolean changed = false;
        if (entry.live != null) {
            drop(entry);
            changed = true;
        }
        if (wanted) {
            List<String> claimed = new ArrayList<>();
            claimed.add(name);
            claimed.addAll(aliases);
            // Names held by another plugin are removed from the map before registering, so ours
            // wins and theirs can be put back by drop.
            takeOver(entry, commands, claimed);
            LiveCommand live = new LiveCommand(entry.holder, name, aliases, renames);
            commands.registerCommand(live, true);
            entry.live = live;
            changed = true;
        }
        return changed;
    }

    /**
     * Which of a command's subcommands are reachable by a different name than
     * the one we gave them, and what that name is.
     */
    private static Map<String, String> renames(Entry entry, CommandSettings settings) {
        Map<String, String> renames = new LinkedHashMap<>();
        Set<String> taken = new LinkedHashSet<>();
        // All original subcommand names are collected first so a rename cannot take a name another
        // subcommand already has.
        for (CommandNode node : entry.holder.getNodes()) {
            taken.add(node.getName().toLowerCase(Locale.ROOT));
        }
        for (CommandNode node : entry.holder.getNodes()) {
            String original = node.getName().toLowerCase(Locale.ROOT);
            String name = settings.subcommand(original);
            // Renames to the same name, to an invalid name or to an existing subcommand are
            // ignored, so that subcommand keeps its own name.
            if (name.equals(original) || !isValidName(name) || taken.contains(name)) {
                continue;
            }
            // Two subcommands can't share one name.
            if (renames.containsValue(name)) {
                continue;
            }
            renames.put(original, name);
        }
        return renames;
    }

    /**
     * Gets a command off the command list, and our name back.
     */
    private void drop(Entry entry) {
        ServerCommandManager commands = plugin.getCommandManager();
        LiveCommand live = entry.live;
        // Cleared before any return so the entry never points at a command that is no longer
        // registered.
        entry.live = null;
        if (commands == null || live == null) {
            return;
        }
        Command registered = live.getRegisteredCommand();
        Map<String, Command> map = commands.getBukkitKnownCommands();
        commands.unregisterCommand(live);
        // Without the known-commands map the displaced commands cannot be restored, so they are
        // forgotten.
        if (map == null) {
            entry.previous.clear();
            return;
        }
        if (registered != null) {
            // Sweep every label the command still holds. A command another plugin
            // has since registered over is not ours to remove.
            map.values().removeIf(command -> command == registered);
        }
        // Give back the names we took from another plugin.
        for (Map.Entry<String, Command> previous : entry.previous.entrySet()) {
            // putIfAbsent leaves any command that has claimed the name since alone.
            map.putIfAbsent(previous.getKey(), previous.getValue());
        }
        entry.previous.clear();
    }

    /**
     * Takes over the names a command is registered under.
     */
    private void takeOver(Entry entry, ServerCommandManager commands, List<String> names) {
        Map<String, Command> map = commands.getBukkitKnownCommands();
        if (map == null) {
            return;
        }
        for (String name : names) {
            Command existing = map.get(name);
            // Free names, and names already held by one of our commands, need no takeover.
            if (existing == null || isOurs(existing)) {
                continue;
            }
            // Kept so the name can be given back when our command is dropped.
            map.remove(name);
            entry.previous.put(name, existing);
            plugin.getLogger().info("Took over /" + name + " from another plugin. "
                    + "Its own command is still reachable with its plugin prefix.");
        }
    }

    /**
     * @return whether this command is ours
     */
    private boolean isOurs(Command command) {
        for (Entry entry : entries.values()) {
            if (entry.live != null && entry.live.getRegisteredCommand() == command) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the rewrites, for default labels a command is no longer
     * registered under and for renamed subcommands.
     */
    private void buildRewrites() {
        List<Rewrite> rewrites = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.live == null) {
                continue;
            }
            List<String> live = new ArrayList<>();
            live.add(entry.live.getName());
            live.addAll(entry.live.getAliases());
            List<String> defaults = new ArrayList<>();
            defaults.add(entry.defaultName);
            defaults.addAll(entry.defaultAliases);
            for (String alias : defaults) {
                if (live.contains(alias)) {
                    continue;
                }
                rewrites.add(new Rewrite(
                        Pattern.compile("(?<=^|[^\\w/]|§[0-9a-fk-orx])/" + Pattern.quote(alias) + "(?![\\w-])"),
                        Matcher.quoteReplacement("/" + entry.live.getName())));
            }
            for (Map.Entry<String, String> rename : entry.live.renames.entrySet()) {
                // The subcommand rewrite is made for every live label, so "/cs buy" becomes "/cs
                // purchase" as well as "/chestshop buy".
                for (String alias : live) {
                    rewrites.add(new Rewrite(
                            Pattern.compile("(?<=^|[^\\w/]|§[0-9a-fk-orx])/" + Pattern.quote(alias) + " "
                                    + Pattern.quote(rename.getKey()) + "(?![\\w-])"),
                            Matcher.quoteReplacement("/" + alias + " " + rename.getValue())));
                }
            }
        }
        ConfiguredCommands.rewrites = rewrites.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(rewrites);
    }

    /**
     * Resends the available commands to each player.
     */
    public void resendCommands() {
        try {
            // syncCommands exists on some servers only; where it is missing each online player's
            // command list is refreshed instead.
            Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException ignored) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.updateCommands();
            }
        }
    }

    /**
     * On Paper, adds our aliases to the command list players receive.
     */
    public void exposeAliasesOnPaper() {
        Class<? extends org.bukkit.event.Event> event;
        try {
            event = Class.forName(SEND_COMMANDS_EVENT).asSubclass(org.bukkit.event.Event.class);
        } catch (ClassNotFoundException | ClassCastException ignored) {
            // Not Paper.
            return;
        }
        // ignoreCancelled true: a cancelled send gets no aliases added.
        org.bukkit.Bukkit.getPluginManager().registerEvent(event, new Listener() {}, org.bukkit.event.EventPriority.NORMAL,
                (listener, occurred) -> addAliases(occurred), plugin.getOriginal(), true);
        // Keeps our aliases among the commands a player may send.
        org.bukkit.Bukkit.getPluginManager().registerEvent(PlayerCommandSendEvent.class, new Listener() {},
                org.bukkit.event.EventPriority.HIGHEST, (listener, occurred) -> keepAliases((PlayerCommandSendEvent) occurred),
                plugin.getOriginal(), true);
    }

    /**
     * The commands we registered, as they are now.
     */
    private List<LiveCommand> live() {
        List<LiveCommand> result = new ArrayList<>();
        // Copied under the lock so event threads, including Paper's async send event, never
        // iterate the map while it changes.
        synchronized (this) {
            for (Entry entry : entries.values()) {
                if (entry.live != null) {
                    result.add(entry.live);
                }
            }
        }
        return result;
    }

    /**
     * Puts our aliases back into what a player is allowed to send.
     */
    private void keepAliases(PlayerCommandSendEvent event) {
        for (LiveCommand command : live()) {
            // Only aliases of a command the player may already send are added, so permission
            // filtering on the name still applies.
            if (event.getCommands().contains(command.getName())) {
                event.getCommands().addAll(command.getAliases());
            }
        }
    }

    /**
     * Adds our aliases to the command tree Paper is about to send, as redirects
     * to the command they stand for. Built through reflection against the
     * Brigadier the server ships.
     */
    private void addAliases(Object event) {
        try {
            Object root = event.getClass().getMethod("getCommandNode").invoke(event);
            ClassLoader loader = root.getClass().getClassLoader();
            // Loaded through the tree's own class loader so the classes match the server's
            // Brigadier instead of any copy bundled with the plugin.
            Class<?> nodes = Class.forName("com.mojang.brigadier.tree.CommandNode", false, loader);
            Class<?> builder = Class.forName("com.mojang.brigadier.builder.ArgumentBuilder", false, loader);
            Class<?> literal = Class.forName("com.mojang.brigadier.builder.LiteralArgumentBuilder", false, loader);
            Class<?> command = Class.forName("com.mojang.brigadier.Command", false, loader);
            Method addChild = nodes.getMethod("addChild", nodes);
            Method redirect = builder.getMethod("redirect", nodes);
            Method build = builder.getMethod("build");
            // The alias node only needs some executor; the redirect leads to the
            // real command. Any command will do.
            Object command0 = java.lang.reflect.Proxy.newProxyInstance(loader,
                    new Class[]{command}, (instance, method, arguments) -> {
                        switch (method.getName()) {
                            case "equals": return instance == arguments[0];
                            case "hashCode": return System.identityHashCode(instance);
                            case "toString": return "phoenixshop-alias";
                            // Any other call, such as run, returns 1, the value Brigadier commands
                            // return for success.
                            default: return 1;
                        }
                    });
            Method getChild = nodes.getMethod("getChild", String.class);
            for (LiveCommand live : live()) {
                Object target = getChild.invoke(root, live.getName());
                if (target == null) {
                    continue;
                }
                for (String alias : live.getAliases()) {
                    Object existing = getChild.invoke(root, alias);
                    if (existing != null) {
                        // An alias already redirecting to our command is left as is; a different
                        // node under that name is replaced.
                        if (nodes.getMethod("getRedirect").invoke(existing) == target) {
                            continue;
                        }
                        remove(nodes, root, alias);
                    }
                    Object node = literal.getMethod("literal", String.class).invoke(null, alias);
                    builder.getMethod("executes", command).invoke(node, command0);
                    redirect.invoke(node, target);
                    addChild.invoke(root, build.invoke(node));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Any failure, including a Brigadier whose API differs, is logged once and the tree is
            // sent without our aliases.
            if (!aliasWarned) {
                aliasWarned = true;
                plugin.getLogger().warn("Could not add the command aliases to the command list players receive: " + ex);
            }
        }
    }

    /**
     * Takes a node back out of a tree, through removeCommand where the tree has it.
     */
    private static void remove(Class<?> nodes, Object root, String name) throws ReflectiveOperationException {
        try {
            nodes.getMethod("removeCommand", String.class).invoke(root, name);
        } catch (NoSuchMethodException ignored) {
            // Otherwise remove it from the child maps directly.
            for (String field : new String[]{"children", "literals", "arguments"}) {
                Field map = nodes.getDeclaredField(field);
                map.setAccessible(true);
                ((Map<?, ?>) map.get(root)).remove(name);
            }
        }
    }

    /**
     * A command as it was given to us, and what it is reachable as now.
     */
    @Getter
    public static final class Entry {
        private final String id;
        private final ServerCommand holder;
        private final String defaultName;
        private final List<String> defaultAliases;
        private final boolean canDisable;
        private final boolean locked;
        /** The commands our names displaced, keyed by the names they held. */
        private final Map<String, Command> previous = new LinkedHashMap<>();
        /**
         * Null while the command is not registered, either disabled or before the first sync.
         */
        private LiveCommand live;

        private Entry(String id, ServerCommand holder, String defaultName, List<String> defaultAliases,
                boolean canDisable, boolean locked) {
            this.id = id;
            this.holder = holder;
            this.defaultName = defaultName;
            this.defaultAliases = defaultAliases;
            this.canDisable = canDisable;
            this.locked = locked;
        }

        /**
         * @return the names of the subcommands the command was built with
         */
        public List<String> subcommands() {
            List<String> names = new ArrayList<>();
            for (CommandNode node : holder.getNodes()) {
                names.add(node.getName().toLowerCase(Locale.ROOT));
            }
            // Sorted so listings are stable whatever order the nodes were built in.
            java.util.Collections.sort(names);
            return names;
        }
    }

    /**
     * The command the Bukkit registry actually holds.
     */
    private static final class LiveCommand extends ServerCommand {
        private final ServerCommand holder;
        /** Subcommands reachable by a name other than the one we gave them. */
        private final Map<String, String> renames;
        /** The name we gave a subcommand, back from the name players type. */
        private final Map<String, String> originals = new LinkedHashMap<>();

        private LiveCommand(ServerCommand holder, String name, List<String> aliases, Map<String, String> renames) {
            super(name, aliases.toArray(new String[0]));
            this.holder = holder;
            this.renames = renames;
            for (Map.Entry<String, String> rename : renames.entrySet()) {
                this.originals.put(rename.getValue(), rename.getKey());
            }
            setDescription(holder.getDescription());
        }

        @Override
        public boolean execute(ServerCommandManager manager, CommandSender sender, String label, String[] args) {
            return holder.execute(manager, sender, label, original(args));
        }

        @Override
        public List<String> tabComplete(ServerCommandManager manager, CommandSender sender, String label, String[] args) {
            // Past the first argument only the subcommand name can be renamed, so it is mapped
            // back and completion is left to the holder.
            if (args.length > 1) {
                return holder.tabComplete(manager, sender, label, original(args));
            }
            String partial = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            // Completion of an empty first argument lists every subcommand; each is shown under
            // its renamed name, without duplicates.
            for (String name : holder.tabComplete(manager, sender, label, new String[]{""})) {
                String shown = renames.getOrDefault(name.toLowerCase(Locale.ROOT), name);
                if (shown.toLowerCase(Locale.ROOT).startsWith(partial) && !matches.contains(shown)) {
                    matches.add(shown);
                }
            }
            return matches;
        }

        /**
         * Points the subcommand a player typed back at the one we hand it to.
         */
        private String[] original(String[] args) {
            if (args.length == 0) {
                return args;
            }
            // The typed name is lower cased, matching the lower case keys renames() produces.
            String original = originals.get(args[0].toLowerCase(Locale.ROOT));
            if (original == null) {
                return args;
            }
            // A copy, so the caller's array keeps what the player typed.
            String[] copy = Arrays.copyOf(args, args.length);
            copy[0] = original;
            return copy;
        }
    }

    /**
     * A pattern to replace in sent commands, and what replaces it.
     */
    private static final class Rewrite {
        private final Pattern pattern;
        private final String replacement;

        private Rewrite(Pattern pattern, String replacement) {
            this.pattern = pattern;
            this.replacement = replacement;
        }
    }
}
