/*
 * Wraps one BetterModel tracker so callers can show, animate, restyle and handle clicks on a model
 * instance without dealing with tracker types. The three package-private constructors fix which
 * kind of tracker backs the wrapper. It can be a DummyTracker placed at a location, an
 * EntityTracker on an entity the wrapper owns, or an EntityTracker found on an existing entity it
 * does not own. Most calls go through the common Tracker, while spawn, rotation, onInteract and
 * close branch on the kind. close tears down only what the wrapper owns.
 */
package com.norsavo.phoenixshop.sdk.hooks.bettermodel;

import java.util.UUID;
import java.util.function.Consumer;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.animation.AnimationIterator;
import kr.toxicity.model.api.animation.AnimationModifier;
import kr.toxicity.model.api.bone.RenderedBone;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter;
import kr.toxicity.model.api.data.blueprint.BlueprintAnimation;
import kr.toxicity.model.api.event.ModelEventListener;
import kr.toxicity.model.api.event.hitbox.HitBoxInteractAtEvent;
import kr.toxicity.model.api.nms.ModelDisplay;
import kr.toxicity.model.api.nms.ModelInteractionHand;
import kr.toxicity.model.api.tracker.DummyTracker;
import kr.toxicity.model.api.tracker.EntityTracker;
import kr.toxicity.model.api.tracker.EntityTrackerRegistry;
import kr.toxicity.model.api.tracker.ModelScaler;
import kr.toxicity.model.api.tracker.Tracker;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class BetterModelDisplay {

    private final Tracker tracker;
    @Nullable
    private final DummyTracker dummyTracker;
    @Nullable
    private final EntityTracker entityTracker;
    @Nullable
    private final Entity backingEntity;
    /**
     * True only for the constructor that receives the backing entity; it decides whether close
     * closes the tracker and removes the entity.
     */
    private final boolean ownsEntity;
    @Nullable
    private ModelEventListener interactListener;

    BetterModelDisplay(DummyTracker tracker) {
        this.tracker = tracker;
        this.dummyTracker = tracker;
        this.entityTracker = null;
        this.backingEntity = null;
        this.ownsEntity = false;
    }

    BetterModelDisplay(Entity backingEntity, EntityTracker tracker) {
        this.tracker = tracker;
        this.dummyTracker = null;
        this.entityTracker = tracker;
        this.backingEntity = backingEntity;
        this.ownsEntity = true;
    }

    /**
     * Used for trackers looked up on an existing entity. With ownsEntity false and no dummy
     * tracker, close leaves both the tracker and the entity alone.
     */
    BetterModelDisplay(EntityTracker tracker) {
        this.tracker = tracker;
        this.dummyTracker = null;
        this.entityTracker = tracker;
        this.backingEntity = null;
        this.ownsEntity = false;
    }

    public void spawn(@Nullable Player player) {
        if (player == null) {
            return;
        }
        // Dummy trackers are spawned for the player directly, while entity trackers only mark the
        // player. The else branch relies on entityTracker being set whenever dummyTracker is null,
        // which each constructor ensures.
        if (dummyTracker != null) {
            dummyTracker.spawn(BukkitAdapter.adapt(player));
        } else {
            entityTracker.markPlayerForSpawn(BukkitAdapter.adapt(player));
        }
    }

    public void show(Player player) {
        tracker.show(BukkitAdapter.adapt(player));
    }

    public void hide(Player player) {
        tracker.hide(BukkitAdapter.adapt(player));
    }

    public void remove(Player player) {
        tracker.remove(BukkitAdapter.adapt(player));
    }

    public void stopAnimation(@Nullable String animationId) {
        if (animationId != null) {
            tracker.stopAnimation(animationId);
        }
    }

    public void playLoopAnimation(@Nullable String animationId) {
        // "none" in any letter case is treated like null, and nothing plays.
        if (animationId == null || animationId.equalsIgnoreCase("none")) {
            return;
        }
        AnimationModifier modifier = AnimationModifier.builder()
                .type(AnimationIterator.Type.LOOP)
                .override(true)
                .build();
        tracker.animate(animationId, modifier);
    }

    public void playAnimationOnce(@Nullable String animationId, @Nullable Runnable whenFinish) {
        // Only null is skipped here, unlike the looping and held variants, so "none" is passed on
        // to the tracker. whenFinish is handed to the tracker together with the animation.
        if (animationId == null) {
            return;
        }
        AnimationModifier modifier = AnimationModifier.builder()
                .type(AnimationIterator.Type.PLAY_ONCE)
                .build();
        tracker.animate(animationId, modifier, whenFinish);
    }

    public boolean playAnimationHeld(@Nullable String animationId) {
        if (animationId == null || animationId.equalsIgnoreCase("none")) {
            return false;
        }
        AnimationModifier modifier = AnimationModifier.builder()
                .type(AnimationIterator.Type.HOLD_ON_LAST)
                .build();
        // Returns false for null or "none"; otherwise it returns what the tracker reports for
        // starting the held animation.
        return tracker.animate(animationId, modifier);
    }

    /**
     * Returns 0 for a null id or for an id the model's renderer does not define.
     */
    public float animationLength(@Nullable String animationId) {
        if (animationId == null) {
            return 0;
        }
        return tracker.renderer()
                .animation(animationId)
                .map(BlueprintAnimation::length)
                .orElse(0f);
    }

    public double height() {
        return tracker.height();
    }

    public void scale(float scale) {
        tracker.scaler(ModelScaler.value(scale));
    }

    /**
     * Applies the flag and colour to each bone that has a display; bones without one are skipped.
     */
    public void glow(boolean enabled, int rgb) {
        for (RenderedBone bone : tracker.bones()) {
            ModelDisplay display = bone.getDisplay();
            if (display == null) {
                continue;
            }
            display.glow(enabled);
            display.glowColor(rgb);
        }
    }

    /**
     * Only wrappers built with a backing entity turn; for dummy and looked-up displays this does
     * nothing.
     */
    public void rotation(float yaw, float pitch) {
        if (backingEntity != null) {
            backingEntity.setRotation(yaw, pitch);
        }
    }

    public void viewRange(float viewRange) {
        for (RenderedBone bone : tracker.bones()) {
            ModelDisplay display = bone.getDisplay();
            if (display != null) {
                display.viewRange(viewRange);
            }
        }
    }

    /**
     * Registers a right-click listener that targets this display specifically, replacing any
     * previously registered one. Does nothing for displays without an entity tracker. A
     * {@link HitBoxInteractAtEvent} is matched only when the registry UUID of the clicked hitbox
     * equals this tracker's registry UUID, so only clicks on this exact model instance count.
     */
    public void onInteract(Consumer<Player> onRightClick) {
        if (entityTracker == null) {
            return;
        }

        if (interactListener != null) {
            interactListener.unregister();
        }

        // The registry id is read once and captured, so the handler compares every click against
        // this fixed value.
        UUID trackerRegistryId = entityTracker.registry().uuid();

        interactListener = BetterModel.eventBus().subscribe(
                () -> true,
                HitBoxInteractAtEvent.class,
                event -> {
                    // Clicks with any hand other than the right one are ignored.
                    if (event.getHand() != ModelInteractionHand.RIGHT) {
                        return;
                    }

                    EntityTrackerRegistry registry = event.getHitBox().registry().orElse(null);
                    if (registry == null || !registry.uuid().equals(trackerRegistryId)) {
                        return;
                    }

                    // Bukkit.getPlayer returns null for a player who is not online, and the click
                    // is then dropped.
                    Player player = Bukkit.getPlayer(event.getWho().uuid());
                    if (player == null) {
                        return;
                    }

                    onRightClick.accept(player);
                }
        );
    }

    /**
     * The listener is removed in every case. Dummy and owned displays also close their tracker,
     * and an owned entity is removed. A looked-up display keeps its tracker open.
     */
    public void close() {
        if (interactListener != null) {
            interactListener.unregister();
            interactListener = null;
        }

        if (dummyTracker != null) {
            tracker.close();
        } else if (ownsEntity) {
            tracker.close();
            if (backingEntity != null) {
                backingEntity.remove();
            }
        }
    }
}
