package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFactory;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionArgumentException;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

/**
 * Opens another shop, or a category of a shop.
 *
 * <p>
 * {@code SHOP} takes a shop name. {@code CATEGORY} takes a category of the
 * shop the player has open, or {@code <shop>:<category>}.
 */
public class OpenMenuAction extends Action {
    /**
     * The name of the action that opens a category.
     */
    public static final String CATEGORY = "CATEGORY";

    /**
     * The name of the action that opens another shop on its main menu.
     */
    public static final String SHOP = "SHOP";

    /**
     * The prefix of a written category action.
     */
    private static final String CATEGORY_TAG = "[CATEGORY]";

    /**
     * The plugin that owns the shops the action opens menus of.
     */
    private final PhoenixShop plugin;

    /**
     * Constructs a new menu-opening action.
     *
     * @param plugin    the plugin to open menus from
     * @param name      the type of action, {@link #SHOP} or {@link #CATEGORY}
     * @param arguments the name of what is to be opened
     */
    public OpenMenuAction(PhoenixShop plugin, String name, String[] arguments) {
        super(name, arguments);
        this.plugin = plugin;
    }

    /**
     * Registers the menu-opening actions with a factory.
     *
     * @param factory the factory to register the actions with
     * @param plugin  the plugin to open the menus from
     * @return the action types that were registered
     */
    public static List<ActionType> register(ActionsFactory factory, PhoenixShop plugin) {
        List<ActionType> types = new ArrayList<>();
        // Each lambda builds a fresh action per parsed line, bound to this plugin and the fixed
        // action name.
        types.add(factory.registerAction(CATEGORY, arguments -> new OpenMenuAction(plugin, CATEGORY, arguments)));
        types.add(factory.registerAction(SHOP, arguments -> new OpenMenuAction(plugin, SHOP, arguments)));
        return types;
    }

    /**
     * Writes the shop into each category action that names none, so that it
     * still finds its category when run outside that shop.
     *
     * <p>
     * An action naming its shop, or any other action, passes through
     * untouched.
     *
     * @param lines the actions as they were written
     * @param shop  the shop the actions belong to
     * @return the actions to record, or {@code lines} when either argument is
     * null
     */
    public static List<String> qualify(List<String> lines, Shop shop) {
        // Null input is returned as is rather than copied.
        if (lines == null || shop == null) {
            return lines;
        }

        List<String> qualified = new ArrayList<>(lines.size());
        for (String line : lines) {
            qualified.add(qualify(line, shop));
        }

        return qualified;
    }

    /**
     * Writes the shop into one category action.
     *
     * <p>
     * An action that already names a shop is left untouched.
     *
     * @param line the action as it was written
     * @param shop the shop the action belongs to
     * @return the action, with its shop written out when it named none
     */
    private static String qualify(String line, Shop shop) {
        String trimmed = line == null ? "" : line.trim();
        // The tag is matched case-insensitively after trimming, so " [category] tools" is still
        // qualified.
        if (!trimmed.regionMatches(true, 0, CATEGORY_TAG, 0, CATEGORY_TAG.length())) {
            return line;
        }

        String argument = trimmed.substring(CATEGORY_TAG.length()).trim();
        // An empty argument is left for execute to reject; one containing ':' already names a
        // shop.
        if (argument.isEmpty() || argument.contains(":")) {
            return line;
        }

        // The output is rebuilt from the trimmed text with the tag upper-cased, e.g. "[category]
        // tools" in shop "main" becomes "[CATEGORY] main:tools".
        return CATEGORY_TAG + " " + shop.getIdentifier() + ":" + argument;
    }

    @Override
    public void execute(ActionExecutor executor) throws ActionExecutionException {
        Player player = executor.getPlayer();
        String target = getArgument(0).trim();
        if (target.isEmpty()) {
            throw new ActionExecutionArgumentException();
        }

        // The current shop is read now, while the menu that ran the action is still open, since it
        // may be closed by the time the task runs.
        Shop current = shownTo(player);
        // Opening is deferred one tick and skipped if the player has logged off in between.
        plugin.getScheduler().runSync(player, () -> {
            if (player.isOnline()) {
                open(player, target, current);
            }
        }, 1L);
    }

    /**
     * Opens what the arguments name. Runs a tick after the action was
     * executed.
     */
    private void open(Player player, String target, Shop current) {
        if (SHOP.equals(getName())) {
            Shop shop = plugin.getShopsManager().get(target);
            if (shop == null) {
                warn("there is no shop called \"" + target + "\"");
                return;
            }
            plugin.getCommand().getOpen().open(player, shop, null);
            return;
        }

        int split = target.indexOf(':');
        // Text before the first ':' is the shop and the rest is the category, so "main:tools"
        // splits into "main" and "tools"; without ':' the open shop is used.
        Shop shop = split < 0 ? current : plugin.getShopsManager().get(target.substring(0, split).trim());
        String identifier = split < 0 ? target : target.substring(split + 1).trim();
        if (shop == null) {
            warn(split < 0
                    ? "\"" + target + "\" names no shop and the player is not in one, write it as <shop>:<category>"
                    : "there is no shop called \"" + target.substring(0, split).trim() + "\"");
            return;
        }

        Category category = shop.getCategory(identifier);
        if (category == null) {
            warn("the shop \"" + shop.getIdentifier() + "\" has no category called \"" + identifier + "\"");
            return;
        }

        plugin.getCommand().getOpen().open(player, shop, category, null);
    }

    /**
     * Records that the action did nothing and why.
     */
    private void warn(String problem) {
        plugin.getLogger().warn("The action \"" + serialize() + "\" did nothing: " + problem + ".");
    }

    /**
     * The shop the player has open, read off the open container.
     */
    private static Shop shownTo(Player player) {
        InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
        // Only shop menus carry a model; any other open inventory gives null.
        if (holder instanceof ContainerView && ((ContainerView) holder).getContainer() instanceof ShopLayout) {
            return ((ShopLayout<?>) ((ContainerView) holder).getContainer()).model;
        }
        return null;
    }

    @Override
    public String getArgumentsSyntax() {
        return SHOP.equals(getName()) ? "<shop>" : "<category> or <shop>:<category>";
    }
}
