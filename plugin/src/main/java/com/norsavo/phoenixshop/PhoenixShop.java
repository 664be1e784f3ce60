/*
 * Runs the shop plugin's lifecycle on top of ServerPlugin. The constructor builds the feature
 * managers in dependency order. onInit wires the hook resolvers, the Bedrock form picker and the
 * hook providers. onLoad loads storage, settings files, shops, listeners and commands in a fixed
 * sequence. onUnload tears them down through step, which logs each failure and carries on. reload
 * re-reads the settings and translations and then refreshes either everything or only the hooks
 * and extensions, depending on limited mode; enterLimitedMode and exitLimitedMode switch add-ons
 * and command visibility without a reload.
 */
package com.norsavo.phoenixshop;

import com.norsavo.phoenixshop.adminsigns.AdminSignsListener;
import com.norsavo.phoenixshop.adminsigns.AdminSignsManager;
import com.norsavo.phoenixshop.adminsigns.SignTransactions;
import com.norsavo.phoenixshop.api.PhoenixShopAPI;
import com.norsavo.phoenixshop.api.ShopPlugin;
import com.norsavo.phoenixshop.auctionhouse.AuctionHouse;
import com.norsavo.phoenixshop.auctionhouse.migration.AuctionImports;
import com.norsavo.phoenixshop.audit.BoosterWebhooks;
import com.norsavo.phoenixshop.audit.LoopScanner;
import com.norsavo.phoenixshop.commands.ChestShopCommands;
import com.norsavo.phoenixshop.commands.ConfiguredCommands;
import com.norsavo.phoenixshop.commands.SellCommand;
import com.norsavo.phoenixshop.commands.ShopAliasCommands;
import com.norsavo.phoenixshop.commands.ShopCommand;
import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.configurations.DatabaseSettings;
import com.norsavo.phoenixshop.configurations.RestartSettings;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.configurations.SettingsFile;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.crafting.RecipeGraph;
import com.norsavo.phoenixshop.dashboard.Dashboard;
import com.norsavo.phoenixshop.economy.Currencies;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.menus.EditorGlobalMenusLayout;
import com.norsavo.phoenixshop.facades.SellEverything;
import com.norsavo.phoenixshop.facades.SellFacade;
import com.norsavo.phoenixshop.facades.SellMultipliers;
import com.norsavo.phoenixshop.facades.ShopFacade;
import com.norsavo.phoenixshop.facades.TransactionFacade;
import com.norsavo.phoenixshop.history.HistoryTools;
import com.norsavo.phoenixshop.hooks.phoenixcrates.PhoenixCratesHookProvider;
import com.norsavo.phoenixshop.internal.LimitedMode;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.internal.UpdateJoinListener;
import com.norsavo.phoenixshop.internal.Welcome;
import com.norsavo.phoenixshop.lib.common.services.Services;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.UiComponents;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.LayoutEditorContext;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFacade;
import com.norsavo.phoenixshop.lib.common.utils.api.ErrorReporter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.AsyncQueueConfigurationWorker;
import com.norsavo.phoenixshop.managers.ShopRenames;
import com.norsavo.phoenixshop.managers.ShopsManager;
import com.norsavo.phoenixshop.managers.shop.ItemDefinition;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.requirements.Conditions;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.menus.BedrockForms;
import com.norsavo.phoenixshop.menus.CategoryVisits;
import com.norsavo.phoenixshop.menus.SellMenuListener;
import com.norsavo.phoenixshop.menus.ShopMenus;
import com.norsavo.phoenixshop.migration.MigrationFacade;
import com.norsavo.phoenixshop.placeholders.ShopPlaceholders;
import com.norsavo.phoenixshop.playershops.ChestShopFeatures;
import com.norsavo.phoenixshop.playershops.ItemMatch;
import com.norsavo.phoenixshop.playershops.Lookalikes;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopLayout;
import com.norsavo.phoenixshop.playershops.PlayerShopTransactions;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.playershops.listeners.OwnerJoinListener;
import com.norsavo.phoenixshop.playershops.listeners.PendingShopListener;
import com.norsavo.phoenixshop.playershops.listeners.ProtectionListener;
import com.norsavo.phoenixshop.playershops.listeners.ShopCreateListener;
import com.norsavo.phoenixshop.playershops.listeners.SignShopListener;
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
import com.norsavo.phoenixshop.sdk.hooks.essentials.EssentialsHookProvider;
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
import com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.playerpoints.PlayerPointsHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.slimefun.SlimefunHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.vanish.MetadataVanishHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.votingplugin.VotingPluginHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.storage.RecordStore;
import com.norsavo.phoenixshop.storage.TransactionStore;
import com.norsavo.phoenixshop.util.Bedrock;
import com.norsavo.phoenixshop.util.Enchants;
import com.norsavo.phoenixshop.util.Text;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;

/**
 * Main plugin class.
 *
 * @see ShopPlugin
 * @see PhoenixShopAPI
 */
public class PhoenixShop extends ServerPlugin implements ShopPlugin {
   /**
    * Besides being passed to the superclass, the platform supplies the live configuration, its
    * configuration worker, premium-setting stripping and the edition features registered in onLoad
    * and refreshed in onReload.
    */
   @Getter private final ShopPlatform platform;
   /**
    * Compared against Edition.LITE by isLite, which gates sell-everything, the welcome listener
    * and the player shop layouts.
    */
   @Getter private final Edition edition;

   // Feature managers / services.
   @Getter private final Currencies currencies;

   @Getter private final ShopsManager shopsManager;

   @Getter private final ShopMenus shopMenus;

   @Getter private final TransactionStore transactionStore;

   @Getter private final RecordStore recordStore;

   /**
    * Built with the field initializers, but only loaded in onLoad; a SQLException from that load
    * is logged and the plugin keeps running.
    */
   @Getter private final Dashboard dashboard = new Dashboard(this);

   /**
    * Assigned in onLoad and set back to null by the unload step that stops it, so a repeated
    * unload skips the stop.
    */
   @Getter private ErrorReporter errorReporter;

   /**
    * Backs settings.yml through settingsWorker; the file object exists from construction, the
    * worker only from onLoad.
    */
   @Getter private final SettingsFile settingsFile = new SettingsFile();

   /**
    * Null until onLoad, which is why the unload step checks it before closing.
    */
   @Getter private AsyncQueueConfigurationWorker settingsWorker;

   /**
    * Backs chest-shops.yml through chestShopSettingsWorker; its short-price flag is pushed to
    * PlayerShop on load and on every reload.
    */
   @Getter private final ChestShopSettings chestShopSettings = new ChestShopSettings();

   /**
    * Null until onLoad; closed by its own unload step only when set.
    */
   @Getter private AsyncQueueConfigurationWorker chestShopSettingsWorker;

   @Getter private final TransactionFacade transactionFacade;

   @Getter private final ShopFacade shopFacade;

   @Getter private final SellFacade sellFacade;

   /**
    * Built from suppliers, so it reads the current shops, shop revision and configuration on each
    * call instead of values captured at construction.
    */
   @Getter private final SellEverything sellEverything;

   @Getter private final RecipeGraph recipeGraph;

   @Getter private final LoopScanner loopScanner;

   @Getter private final EditorScreens editorScreens;

   @Getter private final SellMultipliers sellMultipliers;

   @Getter private final PlaceholderHookProvider placeholders;

   @Getter private final PlayerShopsManager playerShopsManager;

   @Getter private final PlayerShopTransactions playerShopTransactions;

   @Getter private final MigrationFacade migrations;

   @Getter private final CategoryVisits categoryVisits;

   @Getter private final ShopRenames shopRenames;

   @Getter private final AdminSignsManager adminSigns;

   @Getter private final Welcome welcome;

   @Getter private final AuctionHouse auctionHouse;

   @Getter private final LimitedMode limitedMode;

   /**
    * Not final because registerRules assigns it during onLoad, after the constructor has run.
    */
   @Getter private AuctionImports auctionImports;

   // Whether the add-ons have been initialized in this run; they are
   // initialized at most once.
   private boolean addonsStarted;

   /**
    * Created in onLoad after the player shops load; its price-change callback re-renders the admin
    * signs and invalidates the loop scanner.
    */
   @Getter private Pricing pricing;

   @Getter @Setter private HistoryTools historyTools;

   /**
    * Declared volatile, so a value set through the setter on one thread is visible to readers on
    * other threads without locking.
    */
   @Getter @Setter private volatile BoosterWebhooks boosterWebhooks;

   // The root shop command.
   @Getter private ShopCommand command;

   // The layout editing backend; enabled on load and disabled on unload.
   @Getter private LayoutEditorContext layoutEditor;

   /**
    * Created in onLoad and registered under the label "sell" with no aliases.
    */
   private SellCommand sellCommand;

   /**
    * Null until onLoad creates it, so the limited-mode and unload paths test it before use;
    * onReload uses it without a check.
    */
   @Getter private ConfiguredCommands commands;

   // The shop alias commands.
   @Getter private ShopAliasCommands shopCommands;

   @Getter private ChestShopCommands chestShopCommands;

   /**
    * Registered in onLoad, reloaded in onReload and unregistered during unload.
    */
   @Getter private com.norsavo.phoenixshop.playershops.ChestShopFeatures chestShopFeatures;

   /**
    * Warmed at the end of onLoad, after each full reload and after a single-shop reload, so its
    * data follows the current shops.
    */
   @Getter private final Lookalikes lookalikes = new Lookalikes(this);

   // The restart-only settings as they were at load, so a reload can log
   // which of its changes need a restart to take effect.
   private RestartSettings startupSettings;

   /**
    * The managers are created in a fixed order because later ones receive earlier ones: shopFacade
    * takes currencies, transactionFacade takes transactionStore, sellEverything takes shopsManager
    * and playerShopTransactions takes playerShopsManager, so moving these lines changes what each
    * is given.
    */
   public PhoenixShop(ShopPlatform platform, Edition edition) throws Exception {
      super(platform);
      this.platform = platform;
      this.edition = edition;
      // The API gets the plugin before any manager is built; the unload chain sets it back to
      // null.
      PhoenixShopAPI.unsafe().setPlugin(this);
      this.currencies = new Currencies(this);
      this.shopsManager = new ShopsManager(this);
      this.shopMenus = new ShopMenus(this);
      this.transactionStore = new TransactionStore(this);
      this.recordStore = new RecordStore(this);
      this.transactionFacade = new TransactionFacade(this, this.transactionStore);
      this.shopFacade = new ShopFacade(this.currencies);
      this.sellFacade = new SellFacade(this);
      // The enabled supplier returns false in the lite edition whatever the configuration says; in
      // the full edition it follows isSellEverythingEnabled on each call.
      this.sellEverything = new SellEverything(this.shopsManager::getShops, this.shopsManager::getRevision,
              () -> !this.isLite() && this.getConfiguration().isSellEverythingEnabled(),
              () -> this.getConfiguration().getSellEverythingPrice(),
              this::getConfiguration);
      this.recipeGraph = new RecipeGraph();
      this.loopScanner = new LoopScanner(this);
      this.editorScreens = new EditorScreens();
      this.sellMultipliers = new SellMultipliers();
      this.placeholders = new PlaceholderHookProvider();
      this.playerShopsManager = new PlayerShopsManager(this);
      this.playerShopTransactions = new PlayerShopTransactions(this, this.playerShopsManager);
      this.migrations = new MigrationFacade(this);
      this.categoryVisits = new CategoryVisits();
      this.shopRenames = new ShopRenames(this);
      this.adminSigns = new AdminSignsManager(this);
      this.welcome = new Welcome(this);
      this.auctionHouse = new AuctionHouse(this);
      this.limitedMode = new LimitedMode(this);
   }

   /**
    * Add-ons are not used while limited mode is active.
    */
   @Override
   protected boolean usesAddons() {
      // onInit copies this value into addonsStarted, so starting in limited mode leaves the
      // add-ons marked as never started.
      return !this.limitedMode.isActive();
   }

   /**
    * Switches to limited mode: closes the editors and sell menus, stops the
    * add-ons and resends the commands. A no-op when already active.
    *
    * <p>Every step is contained, so a failing step does not keep the others
    * from running.
    */
   public void enterLimitedMode() {
      // Repeated calls therefore do nothing and never run the shutdown steps twice.
      if (this.limitedMode.isActive()) {
         return;
      }

      // The flag is set before the steps run, so usesAddons already reports false while the
      // add-ons are stopped.
      this.limitedMode.setActive(true);
      this.step("close the editors", EditorFacade::closeAll);
      this.step("hand back the sell menus", () -> SellMenuListener.closeAll());
      // Add-ons are only disabled here, not unloaded, so exitLimitedMode can load them again.
      this.step("stop the add-ons", this.addonRegistry::disableAddons);
      // commands is null until onLoad has created it, so an early switch skips the resend.
      this.step("resend the commands", () -> {
         if (this.commands != null) {
            this.commands.resendCommands();
         }
      });
   }

   /**
    * Leaves limited mode: starts the add-ons again and resends the commands.
    * A no-op when not active.
    */
   public void exitLimitedMode() {
      if (!this.limitedMode.isActive()) {
         return;
      }

      // Cleared first so usesAddons reports true while the add-ons start.
      this.limitedMode.setActive(false);
      // Add-ons that were never initialized in this run are initialized once
      // before loading.
      this.step("start the add-ons", () -> {
         // Example: starting in limited mode leaves addonsStarted false; the first exit
         // initializes and loads the add-ons, a later enter disables them, and the next exit only
         // calls loadAddons.
         if (!this.addonsStarted) {
            this.addonsStarted = true;
            this.addonRegistry.initializeAddons();
         }
         this.addonRegistry.loadAddons();
      });
      this.step("resend the commands", () -> {
         if (this.commands != null) {
            this.commands.resendCommands();
         }
      });
   }

   @Override
   public void onInit() throws Exception {
      // Records whether the add-ons count as started for this run, which exitLimitedMode later
      // reads.
      this.addonsStarted = this.usesAddons();
      // Namespaced materials in configuration are resolved through the hook registry, so item
      // plugins registered below can supply them once their hooks load.
      ComplexMaterial.registerHookResolver(this.getHookRegistry()::resolveNamespacedMaterial);
      ItemMatch.use(this.getHookRegistry());
      // Enabled before the menus are used and disabled near the end of onUnload.
      UiComponents.enable(this);
      // Lets Bedrock players choose click actions and enter text through forms.
      BedrockClicks.setPicker(new BedrockClicks.Picker() {
         @Override
         public boolean isBedrock(Player player) {
            // Decides per player whether the form-based picker replaces the normal click handling.
            return Bedrock.isBedrock(PhoenixShop.this, player);
         }

         @Override
         public void pick(Player player, String title, List<String> choices, IntConsumer chosen, Runnable dismissed) {
            // The last button goes back; a form that could not be sent counts as dismissed.
            List<String> buttons = new ArrayList<>(choices);
            // The back button sits at index choices.size(). Example: with three choices, indices 0
            // to 2 go to chosen and index 3 runs dismissed.
            buttons.add(BedrockForms.line("bedrock.click-actions.back"));
            // dismissed is handed to BedrockForms.choose as its second callback too, alongside the
            // index handler.
            boolean sent = BedrockForms.choose(PhoenixShop.this, player, BedrockForms.text(title),
                    BedrockForms.line("bedrock.click-actions.content"), buttons, index -> {
               if (index < choices.size()) {
                  chosen.accept(index);
               } else {
                  dismissed.run();
               }
            }, dismissed);
            if (!sent) {
               dismissed.run();
            }
         }

         @Override
         public boolean ask(Player player, String title, String field, String prompt, String initial,
                 Consumer<String> answer) {
            // BedrockForms.ask takes the prompt before the field, so the two arguments are swapped
            // relative to this method's parameters; the boolean result is returned unchanged.
            return BedrockForms.ask(PhoenixShop.this, player, title, prompt, field, initial, answer);
         }

         @Override
         public boolean askInputs(Player player, String title, String prompt, List<String> labels,
                 List<String> initial, Consumer<List<String>> answers) {
            // Labels and initial values are forwarded as given, one list per form input.
            return BedrockForms.askInputs(PhoenixShop.this, player, title, prompt, labels, initial, answers);
         }

         @Override
         public boolean askList(Player player, String title, String field, String prompt, List<String> initial,
                 Consumer<List<String>> answer) {
            // Only the title, initial entries and callback reach BedrockForms.askList; the field
            // and prompt arguments are not forwarded.
            return BedrockForms.askList(PhoenixShop.this, player, title, initial, answer);
         }
      });

      // Backbone services before any provider registers.
      Services.enable(this);
      // Each provider is only registered here; the registry's onLoad callback in onLoad runs once
      // they have loaded.
      this.getHookRegistry().registerProvider(new VaultHookProvider());
      this.getHookRegistry().registerProvider(new EssentialsHookProvider());
      this.getHookRegistry().registerProvider(new MetadataVanishHookProvider());
      this.getHookRegistry().registerProvider(new PlayerPointsHookProvider());
      this.getHookRegistry().registerProvider(new ItemsAdderHookProvider());
      this.getHookRegistry().registerProvider(new NexoHookProvider());
      this.getHookRegistry().registerProvider(new PhoenixCratesHookProvider());
      this.getHookRegistry().registerProvider(new MythicItemsHookProvider());
      this.getHookRegistry().registerProvider(new MMOItemsHookProvider());
      this.getHookRegistry().registerProvider(new CraftEngineHookProvider());
      this.getHookRegistry().registerProvider(new ExecutableItemsHookProvider());
      this.getHookRegistry().registerProvider(new ExecutableBlocksHookProvider());
      this.getHookRegistry().registerProvider(new SlimefunHookProvider());
      this.getHookRegistry().registerProvider(new HeadDatabaseHookProvider());
      this.getHookRegistry().registerProvider(new HeadDBHookProvider());
      this.getHookRegistry().registerProvider(new VotingPluginHookProvider());
      this.getHookRegistry().registerProvider(new ExcellentEconomyHookProvider());
      this.getHookRegistry().registerProvider(new PhoenixCurrenciesHookProvider());
      this.getHookRegistry().registerProvider(new EcoEnchantsHookProvider());
      this.getHookRegistry().registerProvider(new ExcellentEnchantsHookProvider());
      this.getHookRegistry().registerProvider(new FloodgateHookProvider());
      this.getHookRegistry().registerProvider(new GeyserHookProvider());
      // The same instance is kept in the placeholders field, so onLoad can attach the core
      // requester and onUnload can remove it.
      this.getHookRegistry().registerProvider(this.placeholders);
   }

   @Override
   public void onLoad() throws Exception {
      // Snapshot taken before anything else in onLoad, so reloadSettings compares later edits
      // against the values the server started with.
      this.startupSettings = RestartSettings.of(this.getConfiguration());
      // The reporter is started with the edition name and the configured error-report flag.
      this.errorReporter = ErrorReporter.start(this.getOriginal(), this.getEdition().name(),
              this.getConfiguration().isErrorReports());
      // The supplier is re-read by Text, clamping the configured size to 0..65536 and using 2048
      // when no configuration exists. Example: 100000 becomes 65536 and -5 becomes 0.
      Text.limitCache(() -> {
         SettingsConfiguration live = this.getConfiguration();
         return live == null ? 2048 : Math.max(0, Math.min(65536, live.getTextCacheSize()));
      });
      Translations.register(this);
      // Every translated text gets its inline commands rewritten and is colored.
      this.getTranslationsProvider().setPostProcessor(text ->
              Text.color(ConfiguredCommands.rewrite(text)));
      // Initialized before the layout editor and any menus, since reload and reloadShop call
      // EditorFacade.closeAll.
      EditorFacade.initialize(this);
      // Currencies go through three phases: load here, restore after the settings files are open,
      // and refresh once the hooks have loaded.
      this.currencies.load();
      // The prefix supplier takes the first line of the "plugin-prefix" translation each time it
      // is asked.
      this.layoutEditor = new LayoutEditorContext(this,
              this.getTranslationsProvider(),
              () -> Translations.t("plugin-prefix")[0]);
      this.layoutEditor.enable();
      // Built from the vanilla item keys; cleared again during unload.
      this.recipeGraph.load(ItemKeys.vanilla());
      this.transactionStore.load();
      // The record store is opened on the transaction store's provider, so the transaction store
      // has to load first; unload closes them in the opposite order.
      this.recordStore.open(this.transactionStore.getProvider());

      // The dashboard is optional: if it fails to start, the shop runs without it.
      try {
         this.dashboard.load();
      } catch (SQLException ex) {
         this.getLogger().error("Could not start the web dashboard; the shop runs without it", ex);
      }

      // Each worker is loaded and then opened; reloadSettings later flushes and reloads both.
      this.settingsWorker = new AsyncQueueConfigurationWorker(this, this.settingsFile, null, "settings.yml");
      this.settingsWorker.load();
      this.settingsWorker.open();
      this.chestShopSettingsWorker = new AsyncQueueConfigurationWorker(this, this.chestShopSettings, null, "chest-shops.yml");
      this.chestShopSettingsWorker.load();
      this.chestShopSettingsWorker.open();
      // Restoring runs only after both settings files are loaded and before the shops that price
      // items in these currencies.
      this.currencies.restore();
      this.shopsManager.load();

      this.shopMenus.load();
      // Registers the player shop menu layout for the current edition before the chest shop menu
      // files are written.
      PlayerShopLayout.registerMenu(this.isLite());
      EditorGlobalMenusLayout.createFiles(this.shopMenus, "chest-shops/", this.isLite());

      this.playerShopsManager.load();

      // Created after the player shops are loaded; the callback below must be set before the admin
      // signs load and render.
      this.pricing = new Pricing(this);
      this.pricing.setOnPricesChanged(() -> {
         this.adminSigns.render();
         this.loopScanner.invalidate();
      });
      this.adminSigns.load();
      this.getEventBus().registerListener(
              new SignShopListener(this, this.playerShopsManager, this.playerShopTransactions));
      // Kept in a local because registerCommand is called on it further down, once the chest shop
      // command nodes exist.
      ShopCreateListener shopCreator = new ShopCreateListener(this, this.playerShopsManager);
      this.getEventBus().registerListener(shopCreator);
      this.getEventBus().registerListener(new AdminSignsListener(this, this.adminSigns,
              new SignTransactions(this, this.adminSigns)));
      this.getEventBus().registerListener(new com.norsavo.phoenixshop.adminsigns.AdminSignsWatcher(this.adminSigns));
      this.getEventBus().registerListener(new ProtectionListener(this.playerShopsManager));
      this.getEventBus().registerListener(new OwnerJoinListener(this, this.playerShopsManager));
      // Kept in a local so the scheduled check below can reach it.
      PendingShopListener pending = new PendingShopListener(this, this.playerShopsManager);
      this.getEventBus().registerListener(pending);
      // Checks the pending shops once, shortly after load.
      this.getScheduler().runSync(pending::checkLoaded, 20L);
      this.getEventBus().registerListener(new SellMenuListener());
      this.getEventBus().registerListener(new UpdateJoinListener(this));
      // The welcome listener only runs in the lite edition.
      if (this.isLite()) {
         this.getEventBus().registerListener(this.welcome);
      }
      this.getEventBus().registerListener(this.categoryVisits);
      // LimitedMode is registered as a listener as well as being the state enterLimitedMode and
      // exitLimitedMode toggle.
      this.getEventBus().registerListener(this.limitedMode);
      // The "core" key is the one onUnload removes.
      this.placeholders.registerRequester("core", new ShopPlaceholders(this));

      // ConfiguredCommands is created before the command objects that are added to it below.
      this.commands = new ConfiguredCommands(this);
      this.commands.exposeAliasesOnPaper();
      this.chestShopCommands = new ChestShopCommands(this);
      this.command = new ShopCommand(this);
      this.chestShopFeatures = new ChestShopFeatures(this);
      this.chestShopFeatures.register();
      // The create listener gets the chest shop command nodes, so chestShopCommands must already
      // exist.
      shopCreator.registerCommand(this.chestShopCommands.getNodes());
      // Besides the rule screens, registerRules creates auctionImports, so this runs before
      // auctionHouse.load.
      this.registerRules();
      // Edition-specific features are registered after the shared listeners and commands; onReload
      // calls reloadFeatures on the platform.
      this.platform.registerFeatures(this);
      this.auctionHouse.load();

      // The main command is locked to its name and aliases.
      this.commands.addLocked("phoenixshop", this.command, "phoenixshop", Arrays.asList("phoenixs", "pshop"));
      this.sellCommand = new SellCommand(this);
      // Added with an empty alias list and the extra flag set to true.
      this.commands.add("sell", this.sellCommand, "sell", Collections.emptyList(), true);
      this.chestShopCommands.register();
      // Synced after every command is added and the chest shop commands are registered, so the
      // sync covers all of them.
      this.commands.sync();
      this.lookalikes.warm();
      PlayerShop.useShortPrices(this.getChestShopSettings().isPlayerShopShortPrices());
      // The alias commands reuse the root command's open subcommand, so the ShopCommand must be
      // built first.
      this.shopCommands = new ShopAliasCommands(this, this.command.getOpen());
      this.shopCommands.sync();

      // Runs once the hooks have loaded: finishes the item and enchantment
      // setup, refreshes the currencies and reports the unusable ones.
      this.getHookRegistry().onLoad(() -> {
         ItemDefinition.markHooksReady();
         Enchants.hooksLoaded(this.getHookRegistry());
         this.currencies.refresh();
         this.reportCurrencies();
      });
   }

   /**
    * Registers the rule editor screens, the condition rule, and the
    * requirement checker and denier.
    */
   private void registerRules() {
      // Edits on the item requirements screen save the category that holds the item, found through
      // the model.
      this.editorScreens.register(EditorScreen.REQUIREMENTS, (plugin, model, item, parent) ->
              new RequirementsLayout(plugin, item.getIdentifier(), item.getRequirements(),
                      () -> plugin.getShopsManager().save(model.getCategoryOf(item)), parent));
      // Shop and category conditions only offer the shop requirement types.
      this.editorScreens.registerShop(EditorScreen.CONDITIONS, (plugin, model, parent) ->
              new RequirementsLayout(plugin,
                      Translatable.key("editor.titles.shop-conditions", "%shop%", model.getIdentifier()),
                      model.getConditions(),
                      () -> plugin.getShopsManager().save(model),
                      RequirementTypes.shop(), false, parent));
      this.editorScreens.registerCategory(EditorScreen.CATEGORY_CONDITIONS, (plugin, model, category, parent) ->
              new RequirementsLayout(plugin,
                      Translatable.key("editor.titles.category-conditions", "%category%", category.getIdentifier()),
                      category.getConditions(),
                      () -> plugin.getShopsManager().save(category),
                      RequirementTypes.shop(), false, parent));
      // Category actions and shop actions share the CategoryActionsLayout constructor.
      this.editorScreens.registerCategory(EditorScreen.ACTIONS, CategoryActionsLayout::new);
      this.editorScreens.registerShop(EditorScreen.SHOP_ACTIONS, CategoryActionsLayout::new);
      this.auctionImports = new com.norsavo.phoenixshop.auctionhouse.migration.AuctionImports(this, this.auctionHouse);
      // Transactions pass through a ConditionRule in addition to whatever rules the facade already
      // holds.
      this.transactionFacade.addRule(new ConditionRule(this));
      // Failed requirements run their deny actions for the player.
      RequirementChecks checks = new RequirementChecks(this);
      // Requirement evaluation is routed through one RequirementChecks instance shared by every
      // condition check.
      Conditions.setChecker(checks::check);
      Conditions.setDenier((failed, player) -> {
         // Deny actions run for each failed requirement in list order, so one check can trigger
         // several action sets.
         for (Requirement check : failed) {
            ActionsFacade.executeSerializedActions(Actions.getFactory(), this,
                    check.getDenyActions(), player);
         }
      });
   }

   /**
    * Warns on the console about each currency whose provider is unavailable,
    * naming the plugin to install.
    */
   private void reportCurrencies() {
      // Every registered currency is checked, and a warning is logged for each unavailable
      // provider, not just the first.
      for (String name : this.currencies.names()) {
         Currency currency = this.currencies.get(name);
         if (!currency.getProvider().isAvailable()) {
            this.getLogger().warn("Nothing priced in " + currency.getDisplayName()
                    + " can be used: install " + currency.getPluginName() + ".");
         }
      }
   }

   /** Whether this is the lite edition. */
   @Override
   public boolean isLite() {
      return this.edition == Edition.LITE;
   }

   @Override
   public void onUnload() throws Exception {
      // Sell menus are closed first, before the managers they depend on unload.
      this.step("close the sell menus", () -> SellMenuListener.closeAll());
      this.step("unload the auction house", this.auctionHouse::unload);

      // layoutEditor is null if onLoad failed before creating it.
      this.step("close the layout editor", () -> {
         if (this.layoutEditor != null) {
            this.layoutEditor.disable();
         }
      });
      // From this point the API no longer returns this plugin instance.
      this.step("detach the API", () -> PhoenixShopAPI.unsafe().setPlugin(null));
      this.step("remove the placeholders", () -> this.placeholders.unregisterRequester("core"));
      // Alias commands are unloaded before the configured commands.
      this.step("unregister the shop commands", () -> {
         if (this.shopCommands != null) {
            this.shopCommands.unload();
         }
         if (this.commands != null) {
            this.commands.unload();
         }
      });
      // Runs after the command objects unload, removing any labels still left in the server's
      // command map.
      this.step("remove the leftover command labels", this::removeOwnCommands);
      this.step("stop the chest shop features", () -> {
         if (this.chestShopFeatures != null) {
            this.chestShopFeatures.unregister();
         }
      });
      // Player shops, admin signs and shops unload before the services and storage they use are
      // shut down.
      this.step("unload the player shops", this.playerShopsManager::unload);
      this.step("unload the admin signs", this.adminSigns::unload);
      this.step("unload the shops", this.shopsManager::unload);
      this.step("disable the services", Services::disable);
      this.step("close settings.yml", () -> {
         if (this.settingsWorker != null) {
            this.settingsWorker.close();
         }
      });
      this.step("close chest-shops.yml", () -> {
         if (this.chestShopSettingsWorker != null) {
            this.chestShopSettingsWorker.close();
         }
      });

      this.step("stop the web dashboard", this.dashboard::unload);

      // The record writer drains before the store under it closes.
      this.step("finish saving records", this.recordStore::close);
      // The database closes only after the record store above has finished writing.
      this.step("close the database", this.transactionStore::unload);
      this.step("clear the recipe graph", this.recipeGraph::clear);
      this.step("disable the menus", UiComponents::disable);

      this.step("stop the error reports", () -> {
         if (this.errorReporter != null) {
            this.errorReporter.stop();
            // Clearing the field makes a second unload skip the stop.
            this.errorReporter = null;
         }
      });

      this.step("remove the packet listeners", this::uninjectPacketListeners);
      this.step("clear the translations", Translations::clear);
      // Add-on jars are closed last, after every step that might still call into them.
      this.step("close the add-on jars", () -> this.getAddonRegistry().unloadAddons());
   }

   /**
    * Removes the leftover command labels whose commands are classes of this
    * plugin's package.
    */
   private void removeOwnCommands() {
      // The map may be null, in which case nothing is removed.
      Map<String, Command> known = this.getCommandManager().getBukkitKnownCommands();
      if (known == null) {
         return;
      }
      // The trailing dot keeps a different package that starts with the same letters from
      // matching.
      String own = PhoenixShop.class.getPackage().getName() + ".";
      List<String> labels = new ArrayList<>();
      // Matches are collected from a copy of the entries and removed in a separate loop, so the
      // map is not changed while it is being iterated.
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
    * Removes the fake entity packet listeners from every online player.
    */
   private void uninjectPacketListeners() {
      // Without an initialized Utilities there is no NMS factory to ask, so the step returns
      // early.
      if (!Utilities.isInitialized()) {
         return;
      }
      for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
         Utilities.getNMSFactory().uninjectFakeEntityPacketListener(player);
      }
   }

   /**
    * Runs one step of the unload chain and logs what it throws, so the
    * following steps still run.
    */
   private void step(String what, UnloadStep step) {
      // Both checked and runtime exceptions are caught, so the caller's remaining steps still run.
      try {
         step.run();
      } catch (Exception | LinkageError ex) {
         // LinkageError is caught too, so a missing class does not stop the
         // remaining steps.
         this.getLogger().error("Could not " + what + " while disabling", ex);
      }
   }

   /**
    * Reloads the settings and translations. Outside limited mode this is a
    * full reload; in limited mode only the hooks and extensions are reloaded
    * before {@link #onReload()} runs.
    */
   @Override
   public void reload() throws Exception {
      // Editors are closed before any file is re-read, so no open editor keeps working on objects
      // that are about to change.
      EditorFacade.closeAll();

      // Settings are reloaded before translations, and both happen before the shop data refresh in
      // either branch.
      this.reloadSettings();
      Translations.reload();

      if (!this.limitedMode.isActive()) {
         // Outside limited mode the superclass handles the rest of the reload, and this method
         // returns without touching the hooks directly.
         super.reload();
         return;
      }
      // In limited mode hooks and extensions are unloaded fully before either is loaded again, and
      // onReload is then called directly; the add-ons are not touched.
      this.hookRegistry.unloadHooks();
      this.extensionRegistry.unloadExtensions();
      this.hookRegistry.loadHooks();
      this.extensionRegistry.loadExtensions();
      this.onReload();
   }

   /**
    * Reloads a single shop and refreshes what depends on it.
    */
   public ShopsManager.SingleReload reloadShop(String identifier) {
      EditorFacade.closeAll();
      ShopsManager.SingleReload result = this.shopsManager.reload(identifier);
      // The menus reload only if the shop exists after its reload. Example: an identifier whose
      // file was removed gives null, so the menus are skipped, but the signs, lookalikes and shop
      // commands are still refreshed.
      Shop shop = this.shopsManager.get(identifier);
      if (shop != null) {
         this.shopMenus.reload();
      }
      this.loopScanner.invalidate();
      this.adminSigns.render();
      this.lookalikes.warm();
      this.shopsManager.syncCommands();
      return result;
   }

   /**
    * The settings half of {@link #reload()}: re-reads {@code config.yml},
    * {@code settings.yml} and {@code chest-shops.yml}, then warns about the
    * changed settings that only apply after a restart.
    */
   private void reloadSettings() throws Exception {
      // The same configuration object is used for the restart comparison at the end.
      SettingsConfiguration settings = this.getConfiguration();
      if (!this.isLite()) {
         // In the full edition the database section is replaced with its own copy before the files
         // are read again.
         settings.setDatabase(((DatabaseSettings) settings.getDatabase()).copy());
      }

      // Pending edits are flushed before each file is read again.
      this.platform.getConfigurationWorker().flush();
      // Premium settings are stripped after the flush and before config.yml is loaded again.
      this.platform.stripPremiumSettings();
      this.platform.getConfigurationWorker().load();
      this.settingsWorker.flush();
      this.settingsWorker.load();
      this.chestShopSettingsWorker.flush();
      this.chestShopSettingsWorker.load();

      // changedIn returns the names of the restart-only settings that differ from the startup
      // snapshot; an empty list means no warning is logged.
      List<String> pending = this.startupSettings.changedIn(RestartSettings.of(settings));
      if (!pending.isEmpty()) {
         this.getLogger().warn("config.yml was reloaded, but these settings only apply after a restart: "
                 + String.join(", ", pending) + ".");
      }

   }

   @Override
   public void onReload() throws Exception {
      // Currencies reload before the shops that use them, and the shops before the menus, signs
      // and lookalikes built from them.
      this.currencies.reload();
      this.shopsManager.reload();
      this.shopMenus.reload();
      EditorGlobalMenusLayout.createFiles(this.shopMenus, "chest-shops/", this.isLite());
      this.loopScanner.invalidate();
      this.adminSigns.reload();
      this.lookalikes.warm();
      PlayerShop.useShortPrices(this.getChestShopSettings().isPlayerShopShortPrices());
      // The commands are only resent when the sync reports a change.
      boolean chestShopChanged = this.commands.sync();
      // Shop commands are synced on every reload, independent of the configured commands' result.
      this.shopsManager.syncCommands();
      if (chestShopChanged) {
         this.commands.resendCommands();
      }
      // Edition features, the auction house and the chest shop features refresh after the
      // commands.
      this.platform.reloadFeatures(this);
      this.auctionHouse.reload();
      this.chestShopFeatures.reload();
   }

   @Override
   public boolean isDebugEnabled() {
      return this.getConfiguration().isDebug();
   }

   @Override
   public SettingsConfiguration getConfiguration() {
      // The configuration is always read from the platform, so it reflects whatever the platform's
      // worker last loaded.
      return this.platform.getConfiguration();
   }

   /** One unload step; it may throw. */
   @FunctionalInterface
   private interface UnloadStep {
      /**
       * Unlike Runnable it may throw checked exceptions, which lets method references such as
       * recordStore::close be passed to step directly.
       */
      void run() throws Exception;
   }
}
