/*
 * Holds the factories that build editor screen layouts in five separate tables keyed by
 * EditorScreen, one for each kind of context a screen needs: none, a shop, a player shop, a shop
 * item or a category. Registration puts a factory into the table that matches its interface. Each
 * create overload reads only the table that matches its argument types and returns null when that
 * table has no entry. A screen may sit in several tables at once; unregister removes it from all
 * of them, and has reports whether any table holds it.
 */
package com.norsavo.phoenixshop.registries;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.playershops.PlayerShop;

import java.util.EnumMap;
import java.util.Map;

public class EditorScreens {
    /**
     * EnumMap keeps one factory per screen, so registering the same screen again in the same table
     * replaces the earlier factory.
     */
    private final Map<EditorScreen, PlayerShopFactory> playerShopScreens = new EnumMap<>(EditorScreen.class);
    private final Map<EditorScreen, ShopFactory> shopScreens = new EnumMap<>(EditorScreen.class);
    private final Map<EditorScreen, Factory> screens = new EnumMap<>(EditorScreen.class);
    private final Map<EditorScreen, ItemFactory> itemScreens = new EnumMap<>(EditorScreen.class);
    private final Map<EditorScreen, CategoryFactory> categoryScreens = new EnumMap<>(EditorScreen.class);

    public void register(EditorScreen screen, Factory factory) {
        screens.put(screen, factory);
    }

    public void registerPlayerShop(EditorScreen screen, PlayerShopFactory factory) {
        playerShopScreens.put(screen, factory);
    }

    /**
     * Looks only in the player-shop table, so a screen registered for a plain Shop still yields
     * null here and callers must check the result.
     */
    public ContainerLayout create(EditorScreen screen, PhoenixShop plugin, PlayerShop shop, ContainerLayout parent) {
        PlayerShopFactory factory = playerShopScreens.get(screen);
        return factory == null ? null : factory.create(plugin, shop, parent);
    }

    public void unregister(EditorScreen screen) {
        playerShopScreens.remove(screen);
        screens.remove(screen);
        itemScreens.remove(screen);
        categoryScreens.remove(screen);
        shopScreens.remove(screen);
    }

    public void registerShop(EditorScreen screen, ShopFactory factory) {
        shopScreens.put(screen, factory);
    }

    public ContainerLayout create(EditorScreen screen, PhoenixShop plugin, Shop shop, ContainerLayout parent) {
        ShopFactory factory = shopScreens.get(screen);
        return factory == null ? null : factory.create(plugin, shop, parent);
    }

    /**
     * Shares the name register with the context-free overload; a lambda picks its overload by
     * parameter count, two for Factory and four for ItemFactory.
     */
    public void register(EditorScreen screen, ItemFactory factory) {
        itemScreens.put(screen, factory);
    }

    public void registerCategory(EditorScreen screen, CategoryFactory factory) {
        categoryScreens.put(screen, factory);
    }

    /**
     * True means some table holds the screen, not that a given create overload will find it.
     */
    public boolean has(EditorScreen screen) {
        return screens.containsKey(screen) || playerShopScreens.containsKey(screen) || itemScreens.containsKey(screen)
                || categoryScreens.containsKey(screen) || shopScreens.containsKey(screen);
    }

    public ContainerLayout create(EditorScreen screen, PhoenixShop plugin, ContainerLayout parent) {
        Factory factory = screens.get(screen);
        return factory == null ? null : factory.create(plugin, parent);
    }

    public ContainerLayout create(EditorScreen screen, PhoenixShop plugin, Shop shop, ShopItem item, ContainerLayout parent) {
        ItemFactory factory = itemScreens.get(screen);
        return factory == null ? null : factory.create(plugin, shop, item, parent);
    }

    public ContainerLayout create(EditorScreen screen, PhoenixShop plugin, Shop shop, Category category, ContainerLayout parent) {
        CategoryFactory factory = categoryScreens.get(screen);
        return factory == null ? null : factory.create(plugin, shop, category, parent);
    }

    /**
     * Each factory receives the parent layout as passed to create, along with the context objects
     * it needs.
     */
    @FunctionalInterface
    public interface Factory {
        ContainerLayout create(PhoenixShop plugin, ContainerLayout parent);
    }

    @FunctionalInterface
    public interface ItemFactory {
        ContainerLayout create(PhoenixShop plugin, Shop shop, ShopItem item, ContainerLayout parent);
    }

    @FunctionalInterface
    public interface CategoryFactory {
        ContainerLayout create(PhoenixShop plugin, Shop shop, Category category, ContainerLayout parent);
    }

    @FunctionalInterface
    public interface ShopFactory {
        ContainerLayout create(PhoenixShop plugin, Shop shop, ContainerLayout parent);
    }

    @FunctionalInterface
    public interface PlayerShopFactory {
        ContainerLayout create(PhoenixShop plugin, PlayerShop shop, ContainerLayout parent);
    }
}
