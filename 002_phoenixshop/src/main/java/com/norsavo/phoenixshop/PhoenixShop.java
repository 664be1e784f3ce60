/*
 * Bootstraps the shop plugin in four phases: the constructor builds the shared components, onInit
 * wires item and UI hooks, onLoad loads data and registers listeners and commands, and onUnload
 * tears everything down. Almost every component receives this plugin and reaches the others
 * through its getters, so construction order matters only where a component takes another one
 * directly. onLoad must run after onInit, because the placeholder provider registered in onInit
 * receives its requester in onLoad. A reload first rereads the settings files in reload, then
 * refreshes the loaded data in onReload, and shutdown runs as isolated steps so that one failure
 * cannot skip the rest.
 */
package com.norsavo.phoenixshop;

import com.norsavo.phoenixshop.adminsigns.AdminSignsManager;
import com.norsavo.phoenixshop.api.PhoenixShopAPI;
import com.norsavo.phoenixshop.api.ShopPlugin;
import com.norsavo.phoenixshop.audit.LoopScanner;
import com.norsavo.phoenixshop.commands.ChestShopCommands;
import com.norsavo.phoenixshop.commands.SellCommand;
import com.norsavo.phoenixshop.commands.ShopAliasCommands;
import com.norsavo.phoenixshop.commands.ShopCommand;
import com.norsavo.phoenixshop.configurations.DatabaseSettings;
import com.norsavo.phoenixshop.configurations.RestartSettings;
import com.norsavo.phoenixshop.configurations.SettingsFile;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.crafting.RecipeGraph;
import com.norsavo.phoenixshop.economy.Currencies;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.facades.SellFacade;
import com.norsavo.phoenixshop.facades.SellMultipliers;
import com.norsavo.phoenixshop.facades.ShopFacade;
import com.norsavo.phoenixshop.facades.TransactionFacade;
import com.norsavo.phoenixshop.history.HistoryTools;
import com.norsavo.phoenixshop.hooks.phoenixcrates.PhoenixCratesHookProvider;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.internal.Welcome;
import com.norsavo.phoenixshop.lib.common.services.Services;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.UiComponents;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.LayoutEditorContext;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFacade;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.AsyncQueueConfigurationWorker;
import com.norsavo.phoenixshop.managers.ShopRenames;
import com.norsavo.phoenixshop.managers.ShopsManager;
import com.norsavo.phoenixshop.managers.shop.requirements.Conditions;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.menus.BedrockForms;
import com.norsavo.phoenixshop.menus.CategoryVisits;
import com.norsavo.phoenixshop.menus.ShopMenus;
import com.norsavo.phoenixshop.migration.MigrationFacade;
import com.norsavo.phoenixshop.playershops.ChestShopFeatures;
import com.norsavo.phoenixshop.playershops.ItemMatch;
import com.norsavo.phoenixshop.playershops.Lookalikes;
import com.norsavo.phoenixshop.playershops.PlayerShopTransactions;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.playershops.listeners.OwnerJoinListener;
import com.norsavo.phoenixshop.playershops.listeners.PendingShopListener;
import com.norsavo.phoenixshop.playershops.listeners.ProtectionListener;
import com.norsavo.phoenixshop.pricing.Pricing;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.registries.EditorScreens;
import com.norsavo.phoenixshop.rules.Actions;
import com.norsavo.phoenixshop.rules.CategoryActionsLayout;
import com.norsavo.phoenixshop.rules.ConditionRule;
import com.norsavo.phoenixshop.rules.RequirementChecks;
import com.norsavo.phoenixshop.rules.editor.RequirementTypes;
import com.norsavo.phoenixshop.rules.editor.RequirementsLayout;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.hooks.craftengine.CraftEngineHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.ecoenchants.EcoEnchantsHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.excellenteconomy.ExcellentEconomyHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.excellentenchants.ExcellentEnchantsHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.executableblocks.ExecutableBlocksHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.executableitems.ExecutableItemsHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.geyser.GeyserHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.headdatabase.HeadDatabaseHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.headdb.HeadDBHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.itemsadder.ItemsAdderHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.mmoitems.MMOItemsHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.mythicitems.MythicItemsHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.nexo.NexoHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.playerpoints.PlayerPointsHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.slimefun.SlimefunHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.votingplugin.VotingPluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommand;
import com.norsavo.phoenixshop.storage.RecordStore;
import com.norsavo.phoenixshop.storage.TransactionStore;
import com.norsavo.phoenixshop.util.Bedrock;

import java.util.ArrayList;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.command.Command;

public class PhoenixShop extends ServerPlugin implements ShopPlugin {
    @Getter
    private final ShopPlatform platform;
    @Getter
    private final Edition edition;
    @Getter
    private final Currencies currencies;
    @Getter
    private final ShopsManager shopsManager;
    @Getter
    private final ShopMenus shopMenus;
    @Getter
    private final TransactionStore transactionStore;
    @Getter
    private final RecordStore recordStore;
    @Getter
    private final SettingsFile settingsFile = new SettingsFile();
    /**
     * Stays null until onLoad creates it, so reloadSettings and anything else using it depend on
     * onLoad having run.
     */
    @Getter
    private AsyncQueueConfigurationWorker settingsWorker;
    @Getter
    private final TransactionFacade transactionFacade;
    @Getter
    private final ShopFacade shopFacade;
    @Getter
    private final SellFacade sellFacade;
    @Getter
    private final RecipeGraph recipeGraph;
    @Getter
    private final LoopScanner loopScanner;
    @Getter
    private final EditorScreens editorScreens;
    @Getter
    private final SellMultipliers sellMultipliers;
    @Getter
    private final PlaceholderHookProvider placeholders;
    @Getter
    private final PlayerShopsManager playerShopsManager;
    @Getter
    private final PlayerShopTransactions playerShopTransactions;
    @Getter
    private final MigrationFacade migrations;
    @Getter
    private final CategoryVisits categoryVisits;
    @Getter
    private final ShopRenames shopRenames;
    @Getter
    private final AdminSignsManager adminSigns;
    @Getter
    private final Welcome welcome;
    /**
     * Created in onLoad rather than in the constructor, so it is null before load.
     */
    @Getter
    private Pricing pricing;
    @Getter @Setter
    private HistoryTools historyTools;
    @Getter
    private ShopCommand command;
    @Getter
    private LayoutEditorContext layoutEditor;
    private SellCommand sellCommand;
    /**
     * The /sell command that another plugin had registered before this plugin took the label over,
     * kept so unregisterSellCommand can hand the label back; null if no such command existed.
     */
    private Command previousSell;
    @Getter
    private ShopAliasCommands shopCommands;
    @Getter
    private ChestShopCommands chestShopCommands;
    @Getter
    private ChestShopFeatures chestShopFeatures;
    /**
     * Built in a field initializer with this, so its constructor runs before the constructor body
     * and before any other component exists.
     */
    @Getter
    private final Lookalikes lookalikes = new Lookalikes(this);
    /**
     * Snapshot of the restart-only settings taken at the start of onLoad; reloadSettings compares
     * every later reload against it, never against the previous reload.
     */
    private RestartSettings startupSettings;

    /**
     * The API is given this plugin before any component is constructed, so a component that
     * reaches for the plugin through the API during construction finds it. Components taking
     * another component as an argument are built after it, for example transactionStore before
     * transactionFacade and playerShopsManager before playerShopTransactions.
     */
    public PhoenixShop(ShopPlatform platform, Edition edition) throws Exception {
        super(platform);
        this.platform = platform;
        this.edition = edition;
        PhoenixShopAPI.unsafe().setPlugin(this);

        this.currencies = new Currencies(this);
        this.shopsManager = new ShopsManager(this);
        this.shopMenus = new ShopMenus(this);
        this.transactionStore = new TransactionStore(this);
        this.recordStore = new RecordStore(this);
        this.transactionFacade = new TransactionFacade(this, transactionStore);
        this.shopFacade = new ShopFacade(currencies);
        this.sellFacade = new SellFacade(this);
        this.recipeGraph = new RecipeGraph();
        this.loopScanner = new LoopScanner(this);
        this.editorScreens = new EditorScreens();
        this.sellMultipliers = new SellMultipliers();
        this.placeholders = new PlaceholderHookProvider();
        this.playerShopsManager = new PlayerShopsManager(this);
        this.playerShopTransactions = new PlayerShopTransactions(this, playerShopsManager);
        this.migrations = new MigrationFacade(this);
        this.categoryVisits = new CategoryVisits();
        this.shopRenames = new ShopRenames(this);
        this.adminSigns = new AdminSignsManager(this);
        this.welcome = new Welcome(this);
    }

    /**
     * Registers resolvers, the Bedrock picker and all hook providers without loading any shop
     * data; the placeholder provider is registered last, and it is the field instance, so
     * requesters added to it in onLoad reach the registry.
     */
    @Override
    public void onInit() throws Exception {
        ComplexMaterial.registerHookResolver(getHookRegistry()::resolveNamespacedMaterial);
        ItemMatch.use(getHookRegistry());
        UiComponents.enable(this);
        // Lets the generic UI components show choices through Bedrock forms for players that
        // Bedrock.isBedrock reports as Bedrock players.
        BedrockClicks.setPicker(new BedrockClicks.Picker() {
            @Override
            public boolean isBedrock(org.bukkit.entity.Player player) {
                return Bedrock.isBedrock(PhoenixShop.this, player);
            }

            @Override
            public void pick(org.bukkit.entity.Player player, String title, java.util.List<String> choices,
                    java.util.function.IntConsumer chosen, Runnable dismissed) {
                // A back button is appended after the real choices, so any index past the last
                // choice means dismissal. With three choices the form has four buttons: index 2
                // calls chosen with 2, and index 3 runs dismissed.
                java.util.List<String> buttons = new java.util.ArrayList<>(choices);
                buttons.add(BedrockForms.line("bedrock.click-actions.back"));
                boolean sent = BedrockForms.choose(PhoenixShop.this, player, BedrockForms.text(title),
                        BedrockForms.line("bedrock.click-actions.content"), buttons, index -> {
                            if (index < choices.size()) {
                                chosen.accept(index); } else { dismissed.run(); } }, dismissed);
                // If the form could not be sent, dismissed still runs, so the caller is never left
                // waiting for an answer.
                if (!sent) { dismissed.run(); } }

            @Override
            public boolean ask(org.bukkit.entity.Player player, String title, String field, String prompt,
                    String initial, java.util.function.Consumer<String> answer) {
                return BedrockForms.ask(PhoenixShop.this, player, title, prompt, field, initial, answer);
            }
        });
        // Services are enabled only after the hook resolvers, item matching and UI components have
        // been set up above.
        Services.enable(this);

        getHookRegistry().registerProvider(new VaultHookProvider());
        getHookRegistry().registerProvider(new PlayerPointsHookProvider());
        getHookRegistry().registerProvider(new ItemsAdderHookProvider());
        getHookRegistry().registerProvider(new NexoHookProvider());
        getHookRegistry().registerProvider(new PhoenixCratesHookProvider());
        getHookRegistry().registerProvider(new MythicItemsHookProvider());
        getHookRegistry().registerProvider(new MMOItemsHookProvider());
        getHookRegistry().registerProvider(new CraftEngineHookProvider());
        getHookRegistry().registerProvider(new ExecutableItemsHookProvider());
        getHookRegistry().registerProvider(new ExecutableBlocksHookProvider());
        getHookRegistry().registerProvider(new SlimefunHookProvider());
        getHookRegistry().registerProvider(new HeadDatabaseHookProvider());
        getHookRegistry().registerProvider(new HeadDBHookProvider());
        getHookRegistry().registerProvider(new VotingPluginHookProvider());
        getHookRegistry().registerProvider(new ExcellentEconomyHookProvider());
        getHookRegistry().registerProvider(new EcoEnchantsHookProvider());
        getHookRegistry().registerProvider(new ExcellentEnchantsHookProvider());
        getHookRegistry().registerProvider(new FloodgateHookProvider());
        getHookRegistry().registerProvider(new GeyserHookProvider());
        getHookRegistry().registerProvider(placeholders);
    }

    /**
     * Startup order: settings snapshot, translations, editor, currencies, stored data, shops,
     * menus, player shops, pricing, signs, listeners, then commands, and finally work deferred
     * until the hooks have loaded.
     */
    @Override
    public void onLoad() throws Exception {
        // Captured before anything else reads the configuration, so later reloads can report which
        // restart-only settings changed since startup.
        startupSettings = RestartSettings.of(getConfiguration());
        Translations.register(this);
        EditorFacade.initialize(this);
        currencies.load();
        // The prefix supplier reads the translation on each call, so a reload of translations
        // changes the prefix without rebuilding the editor.
        layoutEditor = new LayoutEditorContext(this, getTranslationsProvider(),
                () -> Translations.t("plugin-prefix")[0]);
        layoutEditor.enable();
        recipeGraph.load(ItemKeys.vanilla());
        transactionStore.load();
        // The record store opens on the provider of the transaction store, so the transaction
        // store has to be loaded first; on shutdown the record store is closed before that
        // database.
        recordStore.open(transactionStore.getProvider());
        settingsWorker = new AsyncQueueConfigurationWorker(this, settingsFile, null, "settings.yml");
        settingsWorker.load();
        settingsWorker.open();
        // Saved currency state is restored only after the settings worker is open; currencies.load
        // above ran earlier so the editor and layout code had currencies available.
        currencies.restore();
        shopsManager.load();
        shopMenus.load();
        playerShopsManager.load();
        pricing = new Pricing(this);
        // Whenever prices change, the admin signs are redrawn and the loop scanner's cached
        // results are invalidated, so neither keeps showing old prices.
        pricing.setOnPricesChanged(() -> {
            adminSigns.render();
            loopScanner.invalidate();
        });
        adminSigns.load();
        getEventBus().registerListener(new com.norsavo.phoenixshop.playershops.listeners.SignShopListener(
                this, playerShopsManager, playerShopTransactions));
        getEventBus().registerListener(new com.norsavo.phoenixshop.playershops.listeners.ShopCreateListener(
                this, playerShopsManager));
        getEventBus().registerListener(new com.norsavo.phoenixshop.adminsigns.AdminSignsListener(
                this, adminSigns, new com.norsavo.phoenixshop.adminsigns.SignTransactions(this, adminSigns)));
        getEventBus().registerListener(new com.norsavo.phoenixshop.adminsigns.AdminSignsWatcher(adminSigns));
        getEventBus().registerListener(new ProtectionListener(playerShopsManager));
        getEventBus().registerListener(new OwnerJoinListener(this, playerShopsManager));
        PendingShopListener pending = new PendingShopListener(this, playerShopsManager);
        getEventBus().registerListener(pending);
        // Shops whose locations were not loaded yet are checked again through a delayed
        // synchronous task with a delay of 20.
        getScheduler().runSync(pending::checkLoaded, 20L);
        getEventBus().registerListener(new com.norsavo.phoenixshop.menus.SellMenuListener());
        // The welcome listener is registered only in the Lite edition.
        if (isLite()) {
            getEventBus().registerListener(welcome);
        }
        getEventBus().registerListener(categoryVisits);
        placeholders.registerRequester("core", new com.norsavo.phoenixshop.placeholders.ShopPlaceholders(this));
        chestShopCommands = new ChestShopCommands(this);
        chestShopCommands.exposeAliasesOnPaper();
        // The main command has to exist before registerRules, before it is registered below, and
        // before ShopAliasCommands takes its open subcommand.
        command = new ShopCommand(this);
        chestShopFeatures = new ChestShopFeatures(this);
        chestShopFeatures.register();
        registerRules();
        platform.registerFeatures(this);
        getCommandManager().registerCommand(command, true);
        registerSellCommand();
        chestShopCommands.sync();
        lookalikes.warm();
        // Applies the short-price display setting from config.yml to player shops; onReload
        // applies it again after each reload.
        com.norsavo.phoenixshop.playershops.PlayerShop.useShortPrices(
                getConfiguration().isPlayerShopShortPrices());
        shopCommands = new ShopAliasCommands(this, command.getOpen());
        shopCommands.sync();
        // Runs once the hook registry has loaded its hooks: enchant hooks are passed on,
        // currencies are refreshed so they can bind to their providers, and currencies still
        // lacking a provider are reported.
        getHookRegistry().onLoad(() -> {
            com.norsavo.phoenixshop.util.Enchants.hooksLoaded(getHookRegistry());
            currencies.refresh();
            reportCurrencies();
        });
    }

    /**
     * Wires the editor screens for requirements, shop and category conditions and actions, and
     * connects the shared Conditions checks to this plugin. Each requirements screen saves through
     * the shops manager: item requirements save the category that holds the item, shop conditions
     * save the shop, and category conditions save the category.
     */
    private void registerRules() {
        editorScreens.register(EditorScreen.REQUIREMENTS, (plugin, model, item, parent) -> new RequirementsLayout(
                plugin, item.getIdentifier(), item.getRequirements(),
                () -> plugin.getShopsManager().save(model.getCategoryOf(item)), parent));
        editorScreens.registerShop(EditorScreen.CONDITIONS, (plugin, model, parent) -> new RequirementsLayout(
                plugin, Translatable.key("editor.titles.shop-conditions", "%shop%", model.getIdentifier()),
                model.getConditions(), () -> plugin.getShopsManager().save(model), RequirementTypes.shop(), false,
                parent));
        editorScreens.registerCategory(EditorScreen.CATEGORY_CONDITIONS, (plugin, model, category, parent) -> new RequirementsLayout(
                plugin, Translatable.key("editor.titles.category-conditions", "%category%",
                category.getIdentifier()),
                category.getConditions(), () -> plugin.getShopsManager().save(category), RequirementTypes.shop(), false,
                parent));
        editorScreens.registerCategory(EditorScreen.ACTIONS, CategoryActionsLayout::new);
        editorScreens.registerShop(EditorScreen.SHOP_ACTIONS, CategoryActionsLayout::new);
        // Adds a rule that applies the configured conditions to transactions handled by the
        // transaction facade.
        transactionFacade.addRule(new ConditionRule(this));
        RequirementChecks checks = new RequirementChecks(this);
        Conditions.setChecker(checks::check);
        // When requirements fail, the deny actions of every failed requirement run in order for
        // that player, so a player failing two requirements gets both sets of deny actions.
        Conditions.setDenier((failed, player) -> {
            for (Requirement check : failed) {
                ActionsFacade.executeSerializedActions(Actions.getFactory(), this, check.getDenyActions(), player);
            }
        });
    }

    /**
     * Takes the bare "sell" label for this plugin: the existing entry is removed from the server's
     * known-command map before the new command is registered, so registration does not collide
     * with it. If the map is unavailable, nothing is removed and nothing is restored later.
     */
    private void registerSellCommand() {
        Map<String, Command> known = getCommandManager().getBukkitKnownCommands();
        Command previous = known == null ? null : known.remove("sell");
        sellCommand = new SellCommand(this);
        previousSell = previous;
        getCommandManager().registerCommand(sellCommand, true);
        if (previous != null) {
            getLogger().info("Took over /sell from another plugin. "
                    + "Its own command is still reachable with its plugin prefix.");
        }
    }

    /**
     * Logs one warning for each currency whose provider is unavailable, naming the plugin to
     * install; available currencies are not logged.
     */
    private void reportCurrencies() {
        for (String name : currencies.names()) {
            Currency currency = currencies.get(name);
            if (!currency.getProvider().isAvailable()) {
                getLogger().warn("Nothing priced in " + currency.getDisplayName()
                        + " can be used: install " + currency.getPluginName() + ".");
            }
        }
    }

    @Override
    public boolean isLite() {
        return edition == Edition.LITE;
    }

    /**
     * Each teardown runs through step, so a throwing step is logged and the following steps still
     * run. UI and API access go first, commands before the leftover-label sweep, the loaded shops
     * and signs before services and storage, records before the database they were opened on, and
     * the add-on jars last.
     */
    @Override
    public void onUnload() throws Exception {
        step("close the sell menus", com.norsavo.phoenixshop.menus.SellMenuListener::closeAll);
        // The layout editor is null if onLoad never reached its creation, hence the check.
        step("close the layout editor", () -> { if (layoutEditor != null) { layoutEditor.disable(); } });
        step("detach the API", () -> PhoenixShopAPI.unsafe().setPlugin(null));
        step("remove the placeholders", () -> placeholders.unregisterRequester("core"));
        step("unregister the shop commands", () -> {
            if (shopCommands != null) { shopCommands.unload(); }
            if (chestShopCommands != null) { chestShopCommands.unload(); }
        });
        step("unregister /phoenixshop", () -> unregisterCommand(command));
        step("unregister /sell", this::unregisterSellCommand);
        step("remove the leftover command labels", this::removeOwnCommands);
        step("stop the chest shop features", () -> {
            if (chestShopFeatures != null) { chestShopFeatures.unregister(); }
        });
        step("unload the player shops", playerShopsManager::unload);
        step("unload the admin signs", adminSigns::unload);
        step("unload the shops", shopsManager::unload);
        step("disable the services", Services::disable);
        step("close settings.yml", () -> { if (settingsWorker != null) { settingsWorker.close(); } });
        step("finish saving records", recordStore::close);
        step("close the database", transactionStore::unload);
        step("clear the recipe graph", recipeGraph::clear);
        step("disable the menus", UiComponents::disable);
        step("remove the packet listeners", this::uninjectPacketListeners);
        step("clear the translations", Translations::clear);
        step("close the add-on jars", () -> getAddonRegistry().unloadAddons());
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so methods such as
     * transactionStore::unload can be passed as steps directly.
     */
    @FunctionalInterface
    private interface UnloadStep {
        void run() throws Exception;
    }

    /**
     * Unregisters through the command manager, then removes every label in the known-command map
     * that still points at the same command instance, such as aliases or plugin-prefixed labels.
     * The comparison is by identity, so another plugin's command with the same name stays. A null
     * command, or one never registered, is ignored.
     */
    private void unregisterCommand(ServerCommand command) {
        if (command == null || command.getRegisteredCommand() == null) {
            return;
        }
        Command registered = command.getRegisteredCommand();
        getCommandManager().unregisterCommand(command);
        Map<String, Command> known = getCommandManager().getBukkitKnownCommands();
        if (known != null) {
            // Iterates over a copy of the entries because entries are removed from the map during
            // the loop.
            for (Map.Entry<String, Command> entry : new ArrayList<>(known.entrySet())) {
                if (entry.getValue() == registered) {
                    known.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * After this plugin's /sell is removed, the command it displaced is put back under "sell".
     * putIfAbsent leaves the label alone if something else has claimed it since.
     */
    private void unregisterSellCommand() {
        unregisterCommand(sellCommand);
        sellCommand = null;
        // Both fields are cleared before the restore, so a second call neither unregisters again
        // nor restores the old command twice.
        Command previous = previousSell;
        previousSell = null;
        Map<String, Command> known = getCommandManager().getBukkitKnownCommands();
        if (previous != null && known != null) {
            known.putIfAbsent("sell", previous);
        }
    }

    /**
     * Sweeps any label still pointing at a command whose class lives in this plugin's package or a
     * subpackage, for example a class named com.norsavo.phoenixshop.commands.SellCommand. The
     * trailing dot keeps a package that merely starts with the same name from matching.
     */
    private void removeOwnCommands() {
        Map<String, Command> known = getCommandManager().getBukkitKnownCommands();
        if (known == null) {
            return;
        }
        String own = PhoenixShop.class.getPackage().getName() + ".";
        java.util.List<String> labels = new ArrayList<>();
        // Labels are collected first and removed afterwards, so the map is never changed while its
        // entries are being read.
        for (Map.Entry<String, Command> entry : new ArrayList<>(known.entrySet())) {
            if (entry.getValue() != null && entry.getValue().getClass().getName().startsWith(own)) {
                labels.add(entry.getKey());
            }
        }
        for (String label : labels) {
            known.remove(label);
        }
    }

    /**
     * Removes the fake-entity packet listener from each online player; when the utilities were
     * never initialized there is nothing to remove, so the method returns at once.
     */
    private void uninjectPacketListeners() {
        if (!Utilities.isInitialized()) {
            return;
        }
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            Utilities.getNMSFactory().uninjectFakeEntityPacketListener(player);
        }
    }

    /**
     * Logs the failure with the step's description and returns normally. LinkageError is caught as
     * well, so a class that cannot be loaded during shutdown, such as one from an optional
     * dependency, does not abort the remaining steps.
     */
    private void step(String what, UnloadStep step) {
        try {
            step.run();
        } catch (Exception | LinkageError ex) {
            getLogger().error("Could not " + what + " while disabling", ex);
        }
    }

    /**
     * Open editors are closed before the settings and translations are reread, then the inherited
     * reload runs.
     */
    @Override
    public void reload() throws Exception {
        EditorFacade.closeAll();
        reloadSettings();
        Translations.reload();
        super.reload();
    }

    // Reread config.yml and settings.yml from disk and warn about settings that need a restart.
    private void reloadSettings() throws Exception {
        // The configuration comes from the platform, the same object getConfiguration returns.
        com.norsavo.phoenixshop.configurations.SettingsConfiguration settings = getConfiguration();
        if (!isLite()) {
            // In the full edition the configuration gets its own copy of the database settings
            // before the files are reread, so the instance that existed before the reload is no
            // longer the one the configuration holds.
            settings.setDatabase(((DatabaseSettings) settings.getDatabase()).copy());
        }
        // Each worker is flushed before it loads again, so queued changes are written ahead of the
        // reread.
        platform.getConfigurationWorker().flush();
        platform.stripPremiumSettings();
        platform.getConfigurationWorker().load();
        settingsWorker.flush();
        settingsWorker.load();
        // Compares the restart-only settings now in effect with the startup snapshot and lists the
        // names that differ; the warning is only logged when that list is not empty.
        java.util.List<String> pending = startupSettings.changedIn(RestartSettings.of(settings));
        if (!pending.isEmpty()) {
            getLogger().warn("config.yml was reloaded, but these settings only apply after a restart: "
                    + String.join(", ", pending) + ".");
        }
    }

    /**
     * Refreshes loaded data after the configuration has been reread: currencies, shops and menus
     * first, then the loop scanner cache, signs, lookalikes and short-price display, then commands
     * and features.
     */
    @Override
    public void onReload() throws Exception {
        currencies.reload();
        shopsManager.reload();
        shopMenus.reload();
        loopScanner.invalidate();
        adminSigns.reload();
        lookalikes.warm();
        com.norsavo.phoenixshop.playershops.PlayerShop.useShortPrices(
                getConfiguration().isPlayerShopShortPrices());
        // sync reports whether the chest shop commands changed; the shop commands are synced
        // either way, but the command list is only resent when that flag is true.
        boolean chestShopChanged = chestShopCommands.sync();
        shopsManager.syncCommands();
        if (chestShopChanged) {
            // Resend the command list so players see the changed chest shop commands.
            chestShopCommands.resendCommands();
        }
        platform.reloadFeatures(this);
        chestShopFeatures.reload();
    }

    @Override
    public boolean isDebugEnabled() {
        // Read from the configuration on every call, so a reload that changes the debug flag takes
        // effect at once.
        return this.getConfiguration().isDebug();
    }

    /**
     * Delegates to the platform, so the configuration instance is the one held by the platform,
     * not a copy kept here.
     */
    @Override
    public com.norsavo.phoenixshop.configurations.SettingsConfiguration getConfiguration() {
        return this.platform.getConfiguration();
    }
}
