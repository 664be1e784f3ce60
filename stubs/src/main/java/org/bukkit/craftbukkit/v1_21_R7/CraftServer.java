// Stand-in for the Minecraft server (CraftBukkit's CraftServer): a plain in-memory server with one main thread, worlds, players and plug-ins, driven by public methods.
package org.bukkit.craftbukkit.v1_21_R7;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R7.boss.CraftBossBar;
import org.bukkit.craftbukkit.v1_21_R7.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaItem;
import org.bukkit.craftbukkit.v1_21_R7.profile.CraftPlayerProfile;
import org.bukkit.craftbukkit.v1_21_R7.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.v1_21_R7.scoreboard.CraftScoreboardManager;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class CraftServer implements Server {

    public static final String MINECRAFT_VERSION = "1.21.11";
    private static final long TICK_MILLIS = 50;

    private final File root;
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final SimplePluginManager pluginManager = new SimplePluginManager(this, commandMap);
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final CraftScheduler scheduler = new CraftScheduler(logger);
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final CraftItemFactory itemFactory = new CraftItemFactory();
    private final CraftScoreboardManager scoreboardManager = new CraftScoreboardManager();
    private final Map<UUID, CraftPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, CraftOfflinePlayer> offlinePlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<CraftWorld> worlds = new ArrayList<>();
    private final List<Recipe> recipes = new ArrayList<>();
    private final MetadataStore<org.bukkit.block.Block> blockMetadata = new MetadataStore<>(
            block -> block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ());
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private volatile boolean running = true;
    private volatile long currentTick;
    private volatile Consumer<String> consoleOutput = System.out::println;
    private volatile BiConsumer<CraftPlayer, CraftPlayer.Received> playerOutput;

    /** Sets up a server in the folder (plug-ins in its plugins/ folder) with one world, "world", and starts its main thread. */
    public CraftServer(File root) {
        this.root = root;
        this.pluginsFolder = new File(root, "plugins");
        pluginsFolder.mkdirs();
        setUpLogger();
        Bukkit.setServer(this);
        ConfigurationSerialization.registerClass(CraftMetaItem.class, "ItemMeta");
        worlds.add(new CraftWorld(this, "world", new File(root, "world"), World.Environment.NORMAL));
        mainThread = new Thread(this::mainLoop, "Server thread");
        mainThread.start();
        logger.info("Starting minecraft server version " + MINECRAFT_VERSION);
    }

    private void setUpLogger() {
        logger.setUseParentHandlers(false);
        for (java.util.logging.Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder line = new StringBuilder("[").append(String.format("%tT", record.getMillis())).append(' ')
                        .append(record.getLevel().getName()).append("]: ").append(formatMessage(record)).append('\n');
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        };
        StreamHandler handler = new StreamHandler(System.out, formatter) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        logger.addHandler(handler);
        // As on a server, the log also goes through Log4j, whose root logger has no appender of its own
        // (the handler above prints): one a plug-in adds there sees the log.
        LoggerConfig root = log4j().getConfiguration().getRootLogger();
        new ArrayList<>(root.getAppenders().keySet()).forEach(root::removeAppender);
        root.setLevel(org.apache.logging.log4j.Level.INFO);
        log4j().updateLoggers();
        logger.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                log4j().getLogger(String.valueOf(record.getLoggerName())).log(level >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                        : level >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                        : level >= Level.INFO.intValue() ? org.apache.logging.log4j.Level.INFO : org.apache.logging.log4j.Level.DEBUG,
                        formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** The server's Log4j context. */
    private static LoggerContext log4j() {
        return (LoggerContext) LogManager.getContext(CraftServer.class.getClassLoader(), false);
    }

    // ---- the main thread

    private void mainLoop() {
        long next = System.currentTimeMillis();
        while (running) {
            try {
                long wait = next - System.currentTimeMillis();
                Runnable job = wait > 0 ? mainQueue.poll(wait, TimeUnit.MILLISECONDS) : null;
                if (job != null) {
                    job.run();
                    continue;
                }
                if (System.currentTimeMillis() >= next) {
                    tick();
                    next += TICK_MILLIS;
                }
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception on the main thread", t);
            }
        }
    }

    private void tick() {
        currentTick++;
        scheduler.mainThreadHeartbeat(currentTick);
        for (CraftPlayer player : new ArrayList<>(players.values())) {
            player.getHandle().g.getConnection().tick();
        }
    }

    /** Runs the task on the main thread and waits for its result (at once if already on it). */
    public <T> T callOnMain(Callable<T> task) {
        if (isPrimaryThread()) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        mainQueue.add(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Runs the task on the main thread and waits for it. */
    public void runOnMain(Runnable task) {
        callOnMain(() -> {
            task.run();
            return null;
        });
    }

    /** Runs that many ticks at once on the main thread (their sync tasks run; async ones are handed to the pool). */
    public void runTicks(long ticks) {
        runOnMain(() -> {
            for (long i = 0; i < ticks; i++) {
                tick();
            }
        });
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Disables the plug-ins, stops the scheduler and the main thread, and forgets the listeners. */
    public void shutdown() {
        if (!running) {
            return;
        }
        runOnMain(() -> {
            for (CraftPlayer player : new ArrayList<>(players.values())) {
                quit(player);
            }
            pluginManager.clearPlugins();
        });
        running = false;
        mainThread.interrupt();
        try {
            mainThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        HandlerList.unregisterAll();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    // ---- plug-ins

    /** Loads every plugins/*.jar by its plugin.yml and enables them, on the main thread. */
    public Plugin[] loadPlugins() {
        return callOnMain(() -> {
            Plugin[] loaded = pluginManager.loadPlugins(pluginsFolder);
            for (Plugin plugin : loaded) {
                pluginManager.enablePlugin(plugin);
            }
            return loaded;
        });
    }

    /** Loads and enables one plug-in jar. */
    public Plugin loadPlugin(File jar) throws InvalidPluginException, InvalidDescriptionException {
        try {
            return callOnMain(() -> {
                Plugin plugin = pluginManager.loadPlugin(jar);
                pluginManager.enablePlugin(plugin);
                return plugin;
            });
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof InvalidPluginException) {
                throw (InvalidPluginException) e.getCause();
            }
            if (e.getCause() instanceof InvalidDescriptionException) {
                throw (InvalidDescriptionException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Builds and enables a plug-in whose main class is on the class path (for tests), described by the plugin.yml the class
     * path holds, or by the given one when not null. Its data folder is plugins/NAME.
     */
    public <T extends JavaPlugin> T enablePlugin(Class<T> mainClass, PluginDescriptionFile description)
            throws InvalidPluginException {
        PluginDescriptionFile used = description;
        if (used == null) {
            try (InputStream stream = mainClass.getClassLoader().getResourceAsStream("plugin.yml")) {
                if (stream == null) {
                    throw new InvalidPluginException("No plugin.yml on the class path of " + mainClass.getName());
                }
                used = new PluginDescriptionFile(stream);
            } catch (IOException | InvalidDescriptionException e) {
                throw new InvalidPluginException(e);
            }
        }
        PluginDescriptionFile finalDescription = used;
        try {
            return callOnMain(() -> {
                T plugin = pluginManager.loadPlugin(mainClass, finalDescription, new File(pluginsFolder, finalDescription.getName()));
                pluginManager.enablePlugin(plugin);
                return plugin;
            });
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof InvalidPluginException) {
                throw (InvalidPluginException) e.getCause();
            }
            throw e;
        }
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public File getWorldContainer() {
        return root;
    }

    // ---- players

    /** A player joins: the same name always gets the same (offline-mode) id; PlayerJoinEvent is fired. */
    public CraftPlayer join(String name) {
        return join(name, false);
    }

    /** A player joins, as an operator already when {@code op} (as one listed in ops.json), so the join listeners see it. */
    public CraftPlayer join(String name, boolean op) {
        return callOnMain(() -> {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            CraftOfflinePlayer offline = offlinePlayers.computeIfAbsent(id, key -> new CraftOfflinePlayer(this, id, name));
            if (op) {
                offline.setOp(true);
            }
            CraftPlayer player = new CraftPlayer(this, offline, worlds.get(0).getSpawnLocation());
            players.put(id, player);
            PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
            pluginManager.callEvent(event);
            offline.markPlayed();
            if (event.getJoinMessage() != null) {
                broadcast(event.getJoinMessage());
            }
            return player;
        });
    }

    /** The player leaves: its open inventory is closed, PlayerQuitEvent is fired. */
    public void quit(CraftPlayer player) {
        runOnMain(() -> {
            if (!players.containsKey(player.getUniqueId())) {
                return;
            }
            player.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
            PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
            pluginManager.callEvent(event);
            players.remove(player.getUniqueId());
            player.disconnect();
            offlinePlayers.get(player.getUniqueId()).markLeft();
            if (event.getQuitMessage() != null) {
                broadcast(event.getQuitMessage());
            }
        });
    }

    /** Sends the message to every online player and the console. */
    public void broadcast(String message) {
        for (CraftPlayer player : new ArrayList<>(players.values())) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    /** Where console messages go (System.out by default). */
    public void setConsoleOutput(Consumer<String> output) {
        this.consoleOutput = output;
    }

    /** Called with each message, title or action bar a player is sent (none by default). */
    public void setPlayerOutput(BiConsumer<CraftPlayer, CraftPlayer.Received> output) {
        this.playerOutput = output;
    }

    public void printConsole(String message) {
        log4j().getLogger("Minecraft").info(message);
        Consumer<String> output = consoleOutput;
        if (output != null) {
            output.accept(message);
        }
    }

    public void notifyPlayerOutput(CraftPlayer player, CraftPlayer.Received received) {
        BiConsumer<CraftPlayer, CraftPlayer.Received> output = playerOutput;
        if (output != null) {
            output.accept(player, received);
        }
    }

    /** A line typed at the console: a command without the leading slash. */
    public boolean consoleCommand(String line) {
        return callOnMain(() -> dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line));
    }

    /** Resends the command tree to every player (Paper and CraftBukkit have it; the plug-in calls it by reflection). */
    public void syncCommands() {
        for (CraftPlayer player : new ArrayList<>(players.values())) {
            player.updateCommands();
        }
    }

    public MetadataStore<org.bukkit.block.Block> getBlockMetadata() {
        return blockMetadata;
    }

    public CraftOfflinePlayer getOfflineRecord(UUID id) {
        return offlinePlayers.get(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    /** The online player whose name is the given one or, failing that, the only one starting with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int curDelta = Math.abs(player.getName().length() - lower.length());
                if (curDelta < delta) {
                    found = player;
                    delta = curDelta;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        synchronized (offlinePlayers) {
            for (CraftOfflinePlayer offline : offlinePlayers.values()) {
                if (name.equalsIgnoreCase(offline.getName())) {
                    return offline;
                }
            }
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new CraftOfflinePlayer(this, id, name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        CraftOfflinePlayer known = offlinePlayers.get(id);
        return known != null ? known : new CraftOfflinePlayer(this, id, null);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (offlinePlayers) {
            return offlinePlayers.values().toArray(new OfflinePlayer[0]);
        }
    }

    // ---- worlds

    /** Adds a world of the given name (an empty flat world). */
    public CraftWorld createWorld(String name, World.Environment environment) {
        return callOnMain(() -> {
            CraftWorld world = new CraftWorld(this, name, new File(root, name), environment);
            worlds.add(world);
            return world;
        });
    }

    @Override
    public World getWorld(String name) {
        for (CraftWorld world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (CraftWorld world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    // ---- the rest of Server

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "git-StandIn-1 (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public int getViewDistance() {
        return 10;
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public CraftConsoleCommandSender getConsoleSender() {
        return console;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    /** Runs the command line through the command map; an unknown command gets the server's answer. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Dispatching command async: " + commandLine);
        }
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (CommandException ex) {
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Exception while " + sender.getName() + " ran '" + commandLine + "'", ex.getCause());
            return false;
        }
        sender.sendMessage("Unknown or incomplete command, see below for error");
        return false;
    }

    /** The completions the command map offers for a partly typed line (without the slash). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return callOnMain(() -> {
            List<String> completions = commandMap.tabComplete(sender, commandLine);
            return completions == null ? List.of() : completions;
        });
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, InventoryType.CHEST.getDefaultTitle());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got "
                    + size + ")");
        }
        return new CraftInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return createInventory(owner, type, type.getDefaultTitle());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new CraftInventory(owner, type, type.getDefaultSize(), title);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return CraftBlockData.newData(material, null);
    }

    @Override
    public BlockData createBlockData(Material material, String data) {
        return CraftBlockData.newData(material, data);
    }

    @Override
    public BlockData createBlockData(String data) {
        return CraftBlockData.newData(null, data);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    /** Adds a recipe the server knows (recipeIterator lists them). */
    public boolean addRecipe(Recipe recipe) {
        recipes.add(recipe);
        return true;
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<>(recipes).iterator();
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new CraftPlayerProfile(uniqueId, name);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId) {
        return new CraftPlayerProfile(uniqueId, null);
    }

    @Override
    public PlayerProfile createPlayerProfile(String name) {
        return new CraftPlayerProfile(null, name);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new CraftBossBar(title, color, style);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        for (Field field : Registry.class.getFields()) {
            java.lang.reflect.Type generic = field.getGenericType();
            if (generic instanceof java.lang.reflect.ParameterizedType
                    && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0] == type) {
                try {
                    return (Registry<T>) field.get(null);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
