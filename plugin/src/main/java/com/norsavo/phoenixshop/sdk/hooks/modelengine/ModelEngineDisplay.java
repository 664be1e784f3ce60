/*
 * Controls one ModelEngine model by pairing its ActiveModel with the ModeledEntity that carries
 * it. It reads hitbox and animation data from the blueprint, changes scale and render radius,
 * controls which players see the model, and plays or stops animations. awaitAnimationEnd polls the
 * animation handler on a task from the hook's scheduler and runs a callback once the animation
 * ends. destroy queues both model objects for removal on the DualTicker.
 */
package com.norsavo.phoenixshop.sdk.hooks.modelengine;

import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.ticxo.modelengine.api.animation.BlueprintAnimation;
import com.ticxo.modelengine.api.animation.handler.AnimationHandler;
import com.ticxo.modelengine.api.animation.handler.IStateMachineHandler;
import com.ticxo.modelengine.api.animation.property.IAnimationProperty;
import com.ticxo.modelengine.api.animation.property.SimpleProperty;
import com.ticxo.modelengine.api.entity.BaseEntity;
import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.entity.Hitbox;
import com.ticxo.modelengine.api.entity.data.BukkitEntityData;
import com.ticxo.modelengine.api.entity.data.DummyEntityData;
import com.ticxo.modelengine.api.entity.data.IEntityData;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.api.utils.ticker.DualTicker;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class ModelEngineDisplay {
    /**
     * Supplies the scheduler that awaitAnimationEnd uses to poll the animation.
     */
    private final ModelEngineHook hook;
    private final ActiveModel activeModel;
    private final ModeledEntity modeledEntity;
    
    /**
     * Package-private, so only code in this package can create a display.
     */
    ModelEngineDisplay(ModelEngineHook hook, ActiveModel activeModel, ModeledEntity modeledEntity) {
        this.hook = hook;
        this.activeModel = activeModel;
        this.modeledEntity = modeledEntity;
    }
    
    /**
     * Returns the UUID of the base entity that carries the model, not an id of the model itself.
     */
    public UUID getBaseUniqueId() {
        return modeledEntity.getBase().getUUID();
    }
    
    public boolean hasMainHitbox() {
        return activeModel.getBlueprint().getMainHitbox() != null;
    }
    
    /**
     * Falls back to 0.0 when the blueprint has no main hitbox; hasMainHitbox lets callers check
     * for that case first.
     */
    public double getEyeHeight() {
        Hitbox hitbox = activeModel.getBlueprint().getMainHitbox();
        return hitbox == null ? 0.0 : hitbox.getEyeHeight();
    }
    
    /**
     * Checks only the blueprint's animation table; isPlayingAnimation is what tells whether the
     * animation is running now.
     */
    public boolean hasAnimation(@Nullable String animationId) {
        if (animationId == null) {
            return false;
        }
        return activeModel.getBlueprint().getAnimations().get(animationId) != null;
    }
    
    public void setScale(double scale) {
        activeModel.setScale(scale);
    }
    
    public void setRenderRadius(int radius) {
        modeledEntity.getBase().setRenderRadius(radius);
    }
    
    /**
     * Works only when the base is a Dummy, forcing the player to view it; any other base throws
     * IllegalStateException.
     */
    public void forceSpawn(Player player) {
        BaseEntity<?> base = modeledEntity.getBase();
        if (base instanceof Dummy) {
            ((Dummy) base).setForceViewing(player, true);
        } else {
            throw new IllegalStateException("Only available to Dummy entities");
        }
    }
    
    /**
     * Like forceSpawn, this works only on Dummy bases, and it marks the player force-hidden rather
     * than clearing a forced view.
     */
    public void removeViewer(Player player) {
        BaseEntity<?> base = modeledEntity.getBase();
        if (base instanceof Dummy) {
            ((Dummy) base).setForceHidden(player, true);
        } else {
            throw new IllegalStateException("Only available to Dummy entities");
        }
    }
    
    /**
     * Clears the player's forced-hidden mark on the tracked data of either a Bukkit-entity base or
     * a dummy base; any other data type throws.
     */
    public void showToPlayer(Player player) {
        IEntityData data = activeModel.getModeledEntity().getBase().getData();
        if (data instanceof BukkitEntityData) {
            ((BukkitEntityData) data).getTracked().removeForcedHidden(player.getUniqueId());
        } else if (data instanceof DummyEntityData) {
            ((DummyEntityData) data).getTracked().removeForcedHidden(player.getUniqueId());
        } else {
            throw new IllegalStateException("Not implemented for " + data.getClass().getSimpleName());
        }
    }
    
    /**
     * The counterpart of showToPlayer, marking the player's UUID as forced-hidden on the same two
     * tracked data types.
     */
    public void hideFromPlayer(Player player) {
        IEntityData data = activeModel.getModeledEntity().getBase().getData();
        if (data instanceof BukkitEntityData) {
            ((BukkitEntityData) data).getTracked().addForcedHidden(player.getUniqueId());
        } else if (data instanceof DummyEntityData) {
            ((DummyEntityData) data).getTracked().addForcedHidden(player.getUniqueId());
        } else {
            throw new IllegalStateException("Not implemented for " + data.getClass().getSimpleName());
        }
    }
    
    public void stopAnimation(@Nullable String animationId) {
        if (animationId == null) {
            return;
        }
        activeModel.getAnimationHandler().stopAnimation(animationId);
    }
    
    public void stopAllAnimations() {
        activeModel.getAnimationHandler().forceStopAllAnimations();
    }
    
    /**
     * Ignores "none" in any letter case and ids missing from the blueprint without error; any
     * other animation is forced to loop and to override other animations.
     */
    public void playLoopAnimation(@Nullable String animationId) {
        if (animationId == null || animationId.equalsIgnoreCase("none")) {
            return;
        }
        BlueprintAnimation blueprintAnimation = activeModel.getBlueprint().getAnimations().get(animationId);
        if (blueprintAnimation == null) {
            return;
        }
        IAnimationProperty property = new SimpleProperty(activeModel, blueprintAnimation);
        property.setForceLoopMode(BlueprintAnimation.LoopMode.LOOP);
        property.setForceOverride(BlueprintAnimation.OverrideMode.OVERRIDE);
        activeModel.getAnimationHandler().playAnimation(property, true);
    }
    
    /**
     * On a plain handler every animation is stopped first so the one-shot plays alone; a
     * state-machine handler keeps its other animations running.
     */
    public void playAnimationOnce(@Nullable String animationId) {
        if (animationId == null || animationId.equalsIgnoreCase("none")) {
            return;
        }
        AnimationHandler animationHandler = activeModel.getAnimationHandler();
        if (!(animationHandler instanceof IStateMachineHandler)) {
            animationHandler.forceStopAllAnimations();
        }
        animationHandler.playAnimation(animationId, 0, 0, 1, true);
    }
    
    public void playAnimationOnce(@Nullable String animationId, Location location, @Nullable Runnable whenFinish) {
        if (animationId == null || animationId.equalsIgnoreCase("none")) {
            return;
        }
        playAnimationOnce(animationId);
        awaitAnimationEnd(animationId, location, whenFinish);
    }
    
    public void awaitAnimationEnd(@Nullable String animationId, Location location, @Nullable Runnable whenFinish) {
        if (animationId == null) {
            return;
        }
        // These objects are shared between this method and the scheduled lambda: the task handle,
        // a flag that is set only once when the animation ends, and the animation time seen on the
        // previous run.
        AtomicReference<Task> taskReference = new AtomicReference<>();
        AtomicBoolean finished = new AtomicBoolean();
        AtomicReference<Double> lastTime = new AtomicReference<>();
        // Each run cancels the task if the animation has already finished, and treats a missing
        // property as the end, because the handler no longer holds that animation.
        taskReference.set(hook.getScheduler().scheduleSync(location, () -> {
            if (finished.get()) {
                cancelTask(taskReference);
                return;
            }
            
            AnimationHandler animationHandler = activeModel.getAnimationHandler();
            IAnimationProperty property = animationHandler.getAnimation(animationId);
            if (property == null) {
                finishAnimation(taskReference, finished, whenFinish);
                return;
            }
            // Only SimpleProperty animations are timed; any other property type keeps the task
            // waiting, and this run never finishes it.
            if (!(property instanceof SimpleProperty)) {
                return;
            }
            
            // a time going backwards means the animation has wrapped around
            Double prev = lastTime.getAndSet(property.getTime());
            // Ends the wait on the finished flag or when the time drops. For example, a previous
            // time of 2.5 followed by 0.1 means a looping animation has started over.
            if (property.isFinished() || (prev != null && property.getTime() < prev)) {
                finishAnimation(taskReference, finished, whenFinish);
            }
        }, 1, 1));
        // If a run finished the animation before taskReference was set, cancelTask found nothing
        // to cancel at that point, so the task is cancelled here.
        if (finished.get()) {
            cancelTask(taskReference);
        }
    }
    
    /**
     * True only while the handler still holds the animation and it has not finished; null and
     * "none" return false.
     */
    public boolean isPlayingAnimation(String animationId) {
        if (animationId == null || animationId.equalsIgnoreCase("none")) {
            return false;
        }
        AnimationHandler animationHandler = activeModel.getAnimationHandler();
        IAnimationProperty property = animationHandler.getAnimation(animationId);
        if (property == null) {
            return false;
        }
        return !property.isFinished();
    }
    
    /**
     * Both destroys are queued on the DualTicker with a delay of 1 instead of running at once, and
     * the active model is queued first.
     */
    public void destroy() {
        DualTicker.queueDelayedSyncTask(activeModel::destroy, 1);
        DualTicker.queueDelayedSyncTask(modeledEntity::destroy, 1);
    }
    
    /**
     * compareAndSet lets only the first caller through, so whenFinish runs at most once even when
     * several checks reach this point.
     */
    private static void finishAnimation(AtomicReference<Task> taskReference, AtomicBoolean finished, @Nullable Runnable whenFinish) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        
        cancelTask(taskReference);
        if (whenFinish != null) {
            whenFinish.run();
        }
    }
    
    /**
     * Handles a handle that has not been stored yet, which is the case when this is called before
     * the scheduled task's handle is set.
     */
    private static void cancelTask(AtomicReference<Task> taskReference) {
        Task task = taskReference.get();
        if (task != null) {
            task.cancel();
        }
    }
}
