package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.util.Text;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;

import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders each managed shop's item above (and to the side of) its container. */
@RequiredArgsConstructor
public class PlayerShopDisplays implements Listener {

    private static final String TAG = "phoenixshop-player-shop";

    private static final double LIFT = 0.15;
    private static final double SHULKER_LIFT = 0.1;
    private static final float SCALE = 1f;
    private static final float LARGE_SCALE = 1.75f;
    private static final float GROUND_OFFSET = 0.125f;
    /** The spinning item's full height above its display origin. */
    private static final float ITEM_TOP = 0.375f;
    private static final float CASE_SIZE = 0.5f;
    private static final float CASE_ITEM_SCALE = 0.6f;
    private static final float FLAT_SCALE = 1f;
    /** Scale of block-shaped goods in the flat style. */
    private static final float FLAT_BLOCK_SCALE = 0.75f;
    private static final float FIXED_HALF = 0.25f;
    private static final float FLAT_GAP = 0.01f;

    private static final float ORBIT_SCALE = 0.5f;
    private static final float ORBIT_RADIUS = 0.3f;
    private static final float ORBIT_LIFT = 0.3f;
    private static final double ORBIT_BOB = 0.05;
    /** Radians per tick. */
    private static final double ORBIT_SPEED = 0.03;

    /** Units of trade each copy stands for. */
    private static final int ORBIT_PER_COPY = 16;
    private static final int ORBIT_MIN = 2;
    private static final int ORBIT_MAX = 6;
    private static final float LABEL_SCALE = 0.6f;
    private static final double LABEL_GAP = 0.05;
    /**
     * Height of the flat style's label above a sign standing on the container.
     */
    private static final double SIGN_HEIGHT = 1;
    /**
     * Horizontal reach of the sweep around a container.
     */
    private static final double SWEEP_RADIUS = 1.5;
    /**
     * Ticks between animation frames, also used as the interpolation duration.
     */
    private static final long MOTION_PERIOD = 2;
    /**
     * How many frames pass between checks whether anyone can see the display.
     */
    private static final int WATCH_CHECK_FRAMES = 10;
    /**
     * {@code Entity#getTrackedBy}, resolved once; null when the server has no such method, and then
     * every display counts as watched.
     */
    private static final MethodHandle TRACKED_BY = trackedByHandle();
    /** Radians per bob tick. */
    private static final double BOB_SPEED = 0.1;
    private static final double BOB_HEIGHT = 0.1;
    private static final float SPIN_SPEED = 0.08f;
    private static final float CASE_SPIN_SPEED = 0.02f;
    /** Blocks per unit of display view range. */
    private static final float VIEW_RANGE_BLOCKS = 64.0f;

    private static final Color BUY_GLOW = Color.fromRGB(0xFF5555);
    private static final Color SELL_GLOW = Color.fromRGB(0x55FF55);
    private static final Color BOTH_GLOW = Color.fromRGB(0xFFAA00);

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;
    /**
     * One shown state per managed shop, keyed by sign location.
     */
    private final Map<String, Shown> displays = new ConcurrentHashMap<>();

    /**
     * A glowing copy of each goods item display, kept while the shop's mode glow is on.
     */
    private final Map<ItemDisplay, ItemDisplay> twins = new ConcurrentHashMap<>();

    /**
     * Subscribes to shop changes and renders every managed shop.
     */
    public void register() {
        // Listeners are hooked before the initial pass, so a change raised during that pass still
        // triggers an update.
        shops.onChange(this::update);
        shops.onRemove(this::remove);
        shops.onRefresh(this::refresh);
        plugin.getEventBus().registerListener(this);
        for (PlayerShop shop : shops.all()) update(shop);
    }

    /**
     * Unregisters the listener and removes every display.
     */
    public void unregister() {
        org.bukkit.event.HandlerList.unregisterAll(this);
        // Iterates a copy, since discard schedules removals while the map may still change.
        for (Shown shown : new ArrayList<>(displays.values())) discard(shown);
        displays.clear();
    }

    /**
     * Re-renders one shop on its container's thread, once the container and sign are loaded.
     */
    public void update(PlayerShop shop) {
        Location container = containerOf(shop);
        Location sign = locationOf(shop.getSign());

        // A shop with no parsable container or an unloaded one is skipped; rendering then waits
        // for the chunk load event.
        if (container == null || !isLoaded(container)) return;
        // A sign location that is set but unloaded also defers the render, while a shop without a
        // sign still renders.
        if (sign != null && !isLoaded(sign)) return;

        plugin.getScheduler().execute(container, () -> render(shop));
    }

    /** A price change only moves the text, so patching that avoids despawning the display. */
    private void refresh(PlayerShop shop) {
        // Only shops already shown with a hologram are patched; anything else waits for a full
        // update.
        if (!shop.isPriceHologram() || !displays.containsKey(shop.getSign())) return;

        Location container = containerOf(shop);
        if (container == null || !isLoaded(container)) return;

        plugin.getScheduler().execute(container, () -> {
            Shown shown = displays.get(shop.getSign());
            if (shown != null && shown.isValid()) label(shop, shown);
        });
    }

    // CHUNK LIFECYCLE

    @EventHandler
    public void onChunkLoad(org.bukkit.event.world.ChunkLoadEvent event) {
        // Rendered one tick after the load.
        Chunk chunk = event.getChunk();
        for (PlayerShop shop : shops.inChunk(chunk)) {
            // Deferred one tick so the update runs after the chunk has finished loading.
            plugin.getScheduler().runSync(chunk, () -> update(shop), 1L);
        }
    }

    @EventHandler
    public void onChunkUnload(org.bukkit.event.world.ChunkUnloadEvent event) {
        for (PlayerShop shop : shops.inChunk(event.getChunk())) {
            // Only shops whose container lies in this chunk.
            if (!isIn(shop, event.getChunk())) continue;
            // Unloading removes entities directly on the chunk's thread instead of scheduling them
            // as discard does, since the chunk is going away now.
            Shown shown = displays.remove(shop.getSign());
            if (shown != null) for (Display display : partsOf(shown)) display.remove();
        }
    }

    // LIFECYCLE

    /** Removes a shop's display outright. */
    private void remove(PlayerShop shop) {
        Shown shown = displays.remove(shop.getSign());
        if (shown != null) discard(shown);
    }

    private void discard(Shown shown) {
        // Each removal is scheduled on the entity's own thread rather than done here.
        for (Display display : partsOf(shown)) plugin.getScheduler().execute(display, display::remove);
    }

    /**
     * Matches the display to the shop's mode, display style, and stock, rebuilding it when what is on
     * screen no longer fits, otherwise only updating the item, glow and label.
     */
    private void render(PlayerShop shop) {
        ItemStack item = shop.unit();
        PlayerShopDisplayStyle style = shop.getDisplayStyle();
        Block container = shop.getContainerBlock();

        if (!wanted(shop, style, item) || container == null
                || !(PlayerShopsManager.isSupported(container) || PlayerShopsManager.isEnderChest(container))) {
            remove(shop);
            return;
        }

        Shown shown = displays.get(shop.getSign());
        // Rebuilt when missing, restyled or when any of its entities is gone.
        if (shown == null || shown.style != style || !shown.isValid()) {
            remove(shop);
            // The sweep catches tagged displays left behind when no state is held for this shop,
            // such as after the map was cleared while the entities lived on.
            sweep(shop, container);
            shown = spawn(shop, container, style, item);
            displays.put(shop.getSign(), shown);
        } else if (style == PlayerShopDisplayStyle.FLAT && shown.solid != isSolid(item)) {
            // Solid and non-solid goods are posed differently.
            remove(shop);
            sweep(shop, container);
            shown = spawn(shop, container, style, item);
            displays.put(shop.getSign(), shown);
        } else if (style == PlayerShopDisplayStyle.ORBIT && shown.items.size() != copiesOf(shop)) {
            // The number of copies follows the trade amount.
            remove(shop);
            sweep(shop, container);
            shown = spawn(shop, container, style, item);
            displays.put(shop.getSign(), shown);
        }

        // Runs on every render, rebuilt or not, so a changed unit reaches existing displays
        // without respawning them.
        for (ItemDisplay display : shown.items) display.setItemStack(item);
        glow(shop, shown);
        label(shop, shown);
    }

    private boolean wanted(PlayerShop shop, PlayerShopDisplayStyle style, ItemStack item) {
        return plugin.getChestShopSettings().isPlayerShopDisplays()
                && style != PlayerShopDisplayStyle.NONE && !shop.isPending()
                && shops.contains(shop) && item.getType() != Material.AIR;
    }

    // SPAWNING

    private Shown spawn(PlayerShop shop, Block container, PlayerShopDisplayStyle style, ItemStack item) {
        // Shulker boxes get a small extra lift.
        double top = topOf(container) + (container.getType().name().endsWith("SHULKER_BOX") ? SHULKER_LIFT : 0);

        switch (style) {
            case LARGE:
                // Lifted further so the larger item clears the top.
                return floating(shop, style,
                        centerOf(container, top + LIFT + (LARGE_SCALE - SCALE) * GROUND_OFFSET), LARGE_SCALE);
            case GLASS_CASE:
                return glassCase(shop, centerOf(container, top));
            case FLAT:
                return flat(shop, container, top, isSolid(item));
            case ORBIT:
                return orbit(shop, centerOf(container, top), copiesOf(shop));
            default:
                return floating(shop, style, centerOf(container, top + LIFT), SCALE);
        }
    }

    private Shown floating(PlayerShop shop, PlayerShopDisplayStyle style, Location spot, float scale) {
        ItemDisplay item = item(shop, spot, ItemDisplay.ItemDisplayTransform.GROUND,
                new Transformation(new Vector3f(), new Quaternionf(),
                        new Vector3f(scale, scale, scale), new Quaternionf()));

        animate(item, 0f, BOB_HEIGHT, SPIN_SPEED);

        // The label clears the item's top at the highest point of its bob.
        return new Shown(style, false, Collections.singletonList(item), Collections.singletonList(item),
                above(spot, ITEM_TOP * scale + BOB_HEIGHT));
    }

    private Shown glassCase(PlayerShop shop, Location spot) {
        BlockDisplay column = block(shop, spot, Material.GLASS, CASE_SIZE, 0f, CASE_SIZE);
        float height = 0.175f;
        ItemDisplay item = item(shop, spot, ItemDisplay.ItemDisplayTransform.GROUND,
                new Transformation(new Vector3f(0, height, 0), new Quaternionf(),
                        new Vector3f(CASE_ITEM_SCALE, CASE_ITEM_SCALE, CASE_ITEM_SCALE), new Quaternionf()));

        animate(item, height, 0, CASE_SPIN_SPEED);

        // The glass column counts as a part, but only the item takes the goods and the glow.
        return new Shown(PlayerShopDisplayStyle.GLASS_CASE, false, Collections.singletonList(item),
                Arrays.<Display>asList(column, item), above(spot, CASE_SIZE));
    }

    private Shown flat(PlayerShop shop, Block container, double top, boolean solid) {
        Block sign = shop.getSignBlock();
        // The sign stands on the container when it shares its column.
        boolean onTop = sign != null && sign.getX() == container.getX() && sign.getZ() == container.getZ();
        BlockFace facing = facingOf(sign, container, onTop);

        float scale = solid ? FLAT_BLOCK_SCALE : FLAT_SCALE;
        // Half the scaled thickness of a block item, used to keep it from clipping into the
        // surface it rests against.
        float depth = solid ? FLAT_BLOCK_SCALE * FIXED_HALF : 0;
        Location spot;
        Vector3f offset;
        Location labelSpot;
        // atan2 of the face's x and z turns the item toward that face: south gives 0 and east
        // gives a quarter turn.
        Quaternionf rotation = new Quaternionf().rotateY((float) Math.atan2(facing.getModX(), facing.getModZ()));

        if (onTop) {
            // Placed against the container's face the sign looks toward; over a double chest that
            // can be the other half.
            Block pair = shops.pairOf(container);
            // The other half is used only when it lies right in the sign's facing, otherwise the
            // sign's own container.
            Block half = pair != null && pair.equals(container.getRelative(facing)) ? pair : container;
            // Pushes the item just past the half-block to the face, plus half a solid item's depth
            // so it does not sink in.
            float inset = 0.01f + 0.5f + depth;

            // Vertically centred on the chosen half's side.
            spot = half.getLocation().add(0.5, topOf(half) / 2, 0.5);
            offset = new Vector3f(facing.getModX() * inset, 0, facing.getModZ() * inset);
            labelSpot = above(sign.getLocation().add(0.5, 0, 0.5), SIGN_HEIGHT);
        } else {
            // Laid on the top face; non-solid goods are turned to lie flat.
            spot = container.getLocation().add(0.5, top, 0.5);
            offset = new Vector3f(0, FLAT_GAP + depth, 0);
            labelSpot = above(centerOf(container, top), FLAT_GAP + depth * 2);
            if (!solid) rotation.rotateX(-(float) Math.PI / 2);
        }

        ItemDisplay item = item(shop, spot, ItemDisplay.ItemDisplayTransform.FIXED,
                new Transformation(offset, rotation, new Vector3f(scale, scale, scale), new Quaternionf()));

        return new Shown(PlayerShopDisplayStyle.FLAT, solid, Collections.singletonList(item),
                Collections.<Display>singletonList(item), labelSpot);
    }

    private Shown orbit(PlayerShop shop, Location spot, int count) {
        List<ItemDisplay> items = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            items.add(item(shop, spot, ItemDisplay.ItemDisplayTransform.GROUND, orbitFrame(0, index, count)));
        }

        // Each copy keeps its own slot around the orbit, by index.
        every(items, ticks -> {
            for (int index = 0; index < items.size(); index++) {
                move(items.get(index), orbitFrame(ticks, index, items.size()));
            }
        });

        return new Shown(PlayerShopDisplayStyle.ORBIT, false, items, new ArrayList<>(items),
                above(spot, 0.5375f));
    }

    /** Where one copy is at a tick: bobbing, facing inward, creeping around. */
    private static Transformation orbitFrame(long ticks, int index, int count) {
        // Copies are spread evenly: with 4 copies the index adds 0, 90, 180 and 270 degrees, and
        // the whole ring turns by 0.03 radians per tick.
        double angle = ticks * ORBIT_SPEED + 2 * Math.PI * index / count;
        // The copies bob out of phase with each other.
        float bob = (float) (Math.sin(ticks * BOB_SPEED + index) * ORBIT_BOB);

        // Turning by the negative angle keeps each copy facing the same way relative to the centre
        // as it circles.
        return new Transformation(new Vector3f((float) (Math.cos(angle) * ORBIT_RADIUS),
                ORBIT_LIFT + bob, (float) (Math.sin(angle) * ORBIT_RADIUS)),
                new Quaternionf().rotateY((float) -angle), new Vector3f(ORBIT_SCALE), new Quaternionf());
    }

    /**
     * How many copies to show: one per {@link #ORBIT_PER_COPY} units of trade, clamped between
     * {@link #ORBIT_MIN} and {@link #ORBIT_MAX}.
     */
    private static int copiesOf(PlayerShop shop) {
        // Ceiling division: a trade amount of 17 gives (17 + 15) / 16 = 2 copies, 64 gives 4, and
        // 200 gives 13, clamped to 6; zero or negative amounts fall to the minimum of 2.
        int wanted = (shop.getTradeAmount() + ORBIT_PER_COPY - 1) / ORBIT_PER_COPY;
        return Math.max(ORBIT_MIN, Math.min(ORBIT_MAX, wanted));
    }

    private BlockDisplay block(PlayerShop shop, Location spot, Material material, float size, float y, float scaleY) {
        BlockDisplay block = tag(shop, spot.getWorld().spawn(spot, BlockDisplay.class));
        block.setBlock(material.createBlockData());
        block.setTransformation(new Transformation(
                new Vector3f(-size / 2, y, -size / 2),
                new Quaternionf(), new Vector3f(size, scaleY, size), new Quaternionf()));
        return block;
    }

    private ItemDisplay item(PlayerShop shop, Location spot, ItemDisplay.ItemDisplayTransform transform,
                             Transformation transformation) {
        ItemDisplay item = tag(shop, spot.getWorld().spawn(spot, ItemDisplay.class));
        item.setItemDisplayTransform(transform);
        item.setTransformation(transformation);
        return item;
    }

    private <T extends Display> T tag(PlayerShop shop, T display) {
        // Non-persistent displays are not saved with the chunk, so every one comes from a render
        // and none outlives a restart.
        display.setPersistent(false);
        display.addScoreboardTag(TAG);
        // The per-shop tag lets the sweep find this shop's displays.
        display.addScoreboardTag(tagOf(shop));
        // Parts use fixed billboards so their set rotations hold; the label switches to centre
        // afterwards.
        display.setBillboard(Display.Billboard.FIXED);
        return display;
    }

    /**
     * Gives each goods item a glowing twin in the mode's colour, or removes the twins when mode glow
     * is off.
     */
    private void glow(PlayerShop shop, Shown shown) {
        Color color = shop.isModeGlow() ? glowOf(shop.getMode()) : null;
        for (ItemDisplay solid : shown.items) {
            ItemDisplay twin = twins.get(solid);
            if (color == null) {
                if (twin != null) {
                    twins.remove(solid);
                    twin.remove();
                }
                continue;
            }
            // A missing or dead twin is spawned anew.
            if (twin == null || !twin.isValid()) {
                // The twin copies the goods item's place and pose, and move keeps it in step from
                // then on.
                twin = item(shop, solid.getLocation(), solid.getItemDisplayTransform(),
                        solid.getTransformation());
                twins.put(solid, twin);
            }
            // View range is measured in units of 64 blocks, so a 32-block glow distance gives 0.5.
            twin.setViewRange(viewRange(plugin.getChestShopSettings().getPlayerShopGlowDistance()));
            twin.setItemStack(solid.getItemStack());
            twin.setGlowColorOverride(color);
            twin.setGlowing(true);
        }
    }

    private static float viewRange(int blocks) {
        // For example 48 blocks gives 0.75; integer blocks are divided as a float.
        return blocks / VIEW_RANGE_BLOCKS;
    }

    /**
     * Every entity of a shown display, including its twins, which are taken out of the twin map.
     */
    private List<Display> partsOf(Shown shown) {
        List<Display> parts = shown.all();
        for (ItemDisplay item : shown.items) {
            ItemDisplay twin = twins.remove(item);
            if (twin != null) parts.add(twin);
        }
        return parts;
    }

    /**
     * Moves an item display, and its glowing twin if it has one, to a transformation, interpolated
     * over one animation period.
     */
    private void move(ItemDisplay item, Transformation transformation) {
        ItemDisplay twin = twins.get(item);
        // A dead twin is left out of the move but still kept in the map; glow replaces it on the
        // next render.
        for (ItemDisplay display : twin != null && twin.isValid() ? Arrays.asList(item, twin) : Collections.singletonList(item)) {
            display.setInterpolationDelay(0);
            display.setInterpolationDuration((int) MOTION_PERIOD);
            display.setTransformation(transformation);
        }
    }

    private static Color glowOf(PlayerShopMode mode) {
        if (mode == PlayerShopMode.SELL) return SELL_GLOW;
        return mode == PlayerShopMode.BOTH ? BOTH_GLOW : BUY_GLOW;
    }

    // HOLOGRAM

    /**
     * Reconciles a hologram with the shop, and removes it when there is none to show.
     */
    private void label(PlayerShop shop, Shown shown) {
        if (!shop.isPriceHologram()) {
            if (shown.label != null) {
                shown.label.remove();
                shown.label = null;
                shown.text = null;
            }
            return;
        }
        if (shown.label == null || !shown.label.isValid()) {
            TextDisplay label = tag(shop, shown.labelSpot.getWorld()
                    .spawn(shown.labelSpot, TextDisplay.class));
            label.setBillboard(Display.Billboard.CENTER);
            label.setAlignment(TextDisplay.TextAlignment.CENTER);
            label.setTransformation(new Transformation(new Vector3f(),
                    new Quaternionf(), new Vector3f(LABEL_SCALE), new Quaternionf()));
            shown.label = label;
            shown.text = null;
        }
        shown.label.setViewRange(viewRange(plugin.getChestShopSettings().getPlayerShopHologramDistance()));

        String text = hologramOf(shop);
        // Text is only sent when it differs from the last lines shown.
        if (!text.equals(shown.text)) {
            shown.label.setText(text);
            shown.text = text;
        }
    }

    private String hologramOf(PlayerShop shop) {
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        List<String> lines = new ArrayList<>();
        if (shop.getMode() != PlayerShopMode.SELL) {
            // Buy and discount lines appear for every mode except SELL, sell lines for every mode
            // except BUY.
            lines.add(line("buy", "%price%", SignText.price(shop, currency, shop.buyPrice())));
            if (shop.hasDiscount()) lines.add(line("discount", "%percent%", shop.getDiscount()));
        }
        if (shop.getMode() != PlayerShopMode.BUY) {
            lines.add(line("sell", "%price%", SignText.price(shop, currency, shop.getSellPrice())));
        }
        String stock = stockOf(shop);
        if (stock != null) lines.add(stock);
        return String.join("\n", lines);
    }

    /**
     * The shop's state line: disabled, blocked, or its stock; null when there is none to show.
     */
    private static String stockOf(PlayerShop shop) {
        if (shop.isFrozen()) return line("disabled");

        ItemStack[] contents = SignText.contentsOf(shop);
        String blocked = SignText.blockedOf(shop, contents);
        if (blocked != null) return line(blocked);

        // Admin shops and SELL shops show no stock line, though disabled and blocked states still
        // show.
        if (shop.isAdmin() || shop.getMode() == PlayerShopMode.SELL) return null;
        return contents == null ? null : line("stock", "%stock%",
                PlayerShopTransactions.count(contents, ItemMatch.of(shop.unit())));
    }

    private static String line(String key, Object... values) {
        // Only the first line of the translated entry is used.
        return Text.color(Translations.t("player-shops.hologram." + key, values)[0]);
    }

    // ANIMATION

    /**
     * Keeps spinning and bobbing a display until it is no longer valid.
     */
    private void animate(ItemDisplay display, float baseHeight, double bobHeight, float speed) {
        every(Collections.singletonList(display),
                ticks -> {
                    Transformation current = display.getTransformation();
                    move(display, new Transformation(
                            new Vector3f(0, baseHeight + (float) (Math.sin(ticks * BOB_SPEED) * bobHeight), 0),
                            new Quaternionf().rotateY(ticks * speed),
                            current.getScale(), current.getRightRotation()));
                });
    }

    /**
     * Runs one repeating frame job over a set of displays, cancelling it once any of them is gone.
     * Frames are skipped while nobody tracks the lead display.
     */
    private void every(List<ItemDisplay> moving, java.util.function.LongConsumer frame) {
        // Scheduled on, and timed by, the first display.
        ItemDisplay lead = moving.get(0);
        // Held so the task can cancel itself.
        AtomicReference<Task> task = new AtomicReference<>();
        int[] frames = new int[]{0};
        // The last answer of isWatched, reused between checks.
        boolean[] watched = new boolean[]{true};

        task.set(plugin.getScheduler().scheduleSync(lead, () -> {
            for (ItemDisplay display : moving) {
                // One dead part stops the whole job, so a despawned or unloaded display never
                // keeps a repeating task alive.
                if (!display.isValid()) {
                    Task running = task.get();
                    if (running != null) running.cancel();
                    return;
                }
            }

            // The watch check runs on frames 0, 10, 20 and so on, so the first frame always
            // checks; between checks the last answer stands, letting a display resume within at
            // most ten frames (twenty ticks) of a player coming into range.
            if (frames[0]++ % WATCH_CHECK_FRAMES == 0) watched[0] = isWatched(lead);
            // The frame is timed one period ahead of the lead's age, because the move it triggers
            // interpolates over that period and should land where the entity will be when it
            // finishes.
            if (watched[0]) frame.accept(lead.getTicksLived() + MOTION_PERIOD);
        }, MOTION_PERIOD, MOTION_PERIOD));
    }

    /**
     * Whether any player tracks the entity. Without {@link #TRACKED_BY}, or when the call fails,
     * the answer is always yes.
     */
    private static boolean isWatched(Entity entity) {
        if (TRACKED_BY == null) return true;
        try {
            // An empty tracker set means nobody can see the display; any failure counts as watched
            // so animation never stops by mistake.
            return !((java.util.Collection<?>) TRACKED_BY.invoke(entity)).isEmpty();
        } catch (Throwable ex) {
            return true;
        }
    }

    private static MethodHandle trackedByHandle() {
        try {
            // Looked up by signature at load time, so servers without the method simply animate
            // always.
            return MethodHandles.publicLookup().findVirtual(Entity.class, "getTrackedBy",
                    MethodType.methodType(java.util.Set.class));
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    // ENTITY LIFECYCLE

    /**
     * Removes displays carrying the shop's tag near its container.
     */
    private void sweep(PlayerShop shop, Block container) {
        Location center = container.getLocation().add(.5, .5, .5);
        String tag = tagOf(shop);
        // Covers 1.5 blocks sideways and 2.5 up and down from the container's centre, enough for
        // both halves of a double chest and the raised displays.
        for (Entity entity : center.getWorld().getNearbyEntities(center, SWEEP_RADIUS, 2.5, SWEEP_RADIUS,
                found -> found instanceof Display)) {
            // Only displays with this shop's own tag are removed, leaving other shops' displays
            // nearby.
            if (entity.getScoreboardTags().contains(tag)) entity.remove();
        }
    }

    /**
     * The container's centre at {@code height} above its base, or the midpoint between both halves
     * of a double chest.
     */
    private Location centerOf(Block container, double height) {
        Location center = container.getLocation().add(.5, height, .5);
        Block pair = shops.pairOf(container);
        if (pair == null) return center;

        Location other = pair.getLocation().add(.5, height, .5);
        // Averaging both halves centres a double chest display on the seam.
        return center.add(other).multiply(.5);
    }

    /**
     * A copy of {@code spot} raised by {@code height} plus the label gap.
     */
    private static Location above(Location spot, double height) {
        return spot.clone().add(0, height + LABEL_GAP, 0);
    }

    /**
     * Which way the item should face: away from the container toward a side sign, or the way a sign
     * on top faces; south when there is no sign.
     */
    private static BlockFace facingOf(Block sign, Block container, boolean onTop) {
        if (sign == null) return BlockFace.SOUTH;
        // A side sign's offset picks its direction, so the item faces away from the container
        // toward it.
        if (!onTop) return cardinal(sign.getX() - container.getX(), sign.getZ() - container.getZ());

        BlockData data = sign.getBlockData();
        // The sign's own facing, south if it has none.
        BlockFace facing = data instanceof Rotatable ? ((Rotatable) data).getRotation()
                : data instanceof Directional ? ((Directional) data).getFacing() : BlockFace.SOUTH;
        return cardinal(facing.getModX(), facing.getModZ());
    }

    /**
     * The cardinal direction closest to an x/z offset.
     */
    private static BlockFace cardinal(int x, int z) {
        // Ties on x and z fall to north or south; a zero offset gives south.
        if (Math.abs(x) > Math.abs(z)) return x > 0 ? BlockFace.EAST : BlockFace.WEST;
        return z < 0 ? BlockFace.NORTH : BlockFace.SOUTH;
    }

    /**
     * Whether the item is a solid block.
     */
    private static boolean isSolid(ItemStack item) {
        return item.getType().isBlock() && item.getType().isSolid();
    }

    /**
     * One shop's own tag, by id, or by sign location when the id is empty.
     */
    private static String tagOf(PlayerShop shop) {
        // Falling back to the sign location keeps tags distinct for shops without an id.
        return TAG + "-" + (shop.getId().isEmpty() ? shop.getSign() : shop.getId());
    }

    /**
     * Height of the container's top face above its block origin, or 1.0 when out of range.
     */
    private static double topOf(Block container) {
        double top = container.getBoundingBox().getMaxY() - container.getY();
        // Tops outside (0, 1.5], such as blocks with an empty box, are treated as a full block.
        return top > 0 && top <= 1.5 ? top : 1.0;
    }

    private static Location containerOf(PlayerShop shop) {
        return locationOf(shop.getContainer());
    }

    /**
     * Parses a stored location; null when empty, unparsable or its world is missing.
     */
    private static Location locationOf(String serialized) {
        if (serialized == null || serialized.isEmpty()) return null;

        Location location = LocationUtil.unserialize(serialized);
        return location != null && location.getWorld() != null ? location : null;
    }

    private static boolean isLoaded(Location location) {
        World world = location.getWorld();
        // Shifting by 4 turns a block coordinate into its chunk coordinate, so -1 lands in chunk
        // -1.
        return world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Whether the shop's container is in this chunk.
     */
    private static boolean isIn(PlayerShop shop, Chunk chunk) {
        Location container = containerOf(shop);
        return container != null && container.getWorld().equals(chunk.getWorld())
                && container.getBlockX() >> 4 == chunk.getX() && container.getBlockZ() >> 4 == chunk.getZ();
    }

    /**
     * One shop's displays and its hologram.
     */
    @RequiredArgsConstructor
    private static final class Shown {
        private final PlayerShopDisplayStyle style;
        private final boolean solid;
        /**
         * The item displays showing the goods.
         */
        private final List<ItemDisplay> items;
        /**
         * Every entity a despawn has to catch: the items and anything beside them, such as the glass
         * case's column.
         */
        private final List<Display> parts;
        /**
         * Where the price hologram is spawned.
         */
        private final Location labelSpot;
        private TextDisplay label;
        /**
         * The lines on {@link #label}, so a render has something to compare between cycles.
         */
        private String text;

        private boolean isValid() {
            // A shown state is valid only while every part lives; the label is checked separately.
            for (Display part : parts) if (!part.isValid()) return false;
            return true;
        }

        private List<Display> all() {
            List<Display> all = new ArrayList<>(parts);
            // The label is added to a fresh list, so callers can append twins without touching
            // parts.
            if (label != null) all.add(label);
            return all;
        }
    }
}
