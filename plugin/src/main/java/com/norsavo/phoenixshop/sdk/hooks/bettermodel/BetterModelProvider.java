/*
 * Gives the plugin access to BetterModel's models: it lists model and animation keys, creates or
 * looks up displays, and holds back work until models exist. load checks modelKeys once. If none
 * are loaded yet, it polls on the plugin scheduler until some appear. markModelsLoaded then sets
 * modelsLoaded and passes each queued runnable to the scheduler. The monitor of queuedRequests
 * guards both the queue and the flag, and unload resets them, so after a reload requests wait for
 * models again.
 */
package com.norsavo.phoenixshop.sdk.hooks.bettermodel;

import com.norsavo.phoenixshop.sdk.api.scheduler.Scheduler;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter;
import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.tracker.DummyTracker;
import kr.toxicity.model.api.tracker.EntityTracker;
import kr.toxicity.model.api.tracker.EntityTrackerRegistry;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.jetbrains.annotations.Nullable;

public class BetterModelProvider extends ServerHook {

    private final List<Runnable> queuedRequests = new ArrayList<>();
    private boolean modelsLoaded = false;
    private Task modelLoadPollTask;
    private static BetterModelProvider BETTER_MODEL;

    protected BetterModelProvider() {}

    @Override
    public void init() {}

    @Override
    public void load() {
        // An existing poll task means load already ran without an unload in between, so a second
        // poll is not started.
        if (modelLoadPollTask != null) {
            return;
        }
        if (!modelKeys().isEmpty()) {
            markModelsLoaded();
            return;
        }
        // Repeats with a delay and period of 20 on the plugin's scheduler until modelKeys is
        // non-empty, then cancels itself.
        modelLoadPollTask = getHookRegistry().getPlugin()
                .getScheduler()
                .scheduleSync(() -> {
                    if (!modelKeys().isEmpty()) {
                        markModelsLoaded();
                        cancelModelLoadPollTask();
                    }
                }, 20L, 20L);
    }

    @Override
    public void unload() {
        cancelModelLoadPollTask();
        // Requests queued before unload are dropped rather than run. modelsLoaded goes back to
        // false, so new requests queue until the next load sees models.
        synchronized (queuedRequests) {
            queuedRequests.clear();
            modelsLoaded = false;
        }
    }

    private void cancelModelLoadPollTask() {
        if (modelLoadPollTask != null) {
            modelLoadPollTask.cancel();
            modelLoadPollTask = null;
        }
    }

    @Override
    public void reload() {
        unload();
        load();
    }

    @Override
    public BetterModelHookProvider getProvider() {
        // The cast holds because BetterModelHookProvider.createHook sets itself as this hook's
        // provider.
        return (BetterModelHookProvider) super.getProvider();
    }

    public List<String> modelKeys() {
        // Sorted case-insensitively. load also treats a non-empty result as the sign that models
        // have loaded.
        return BetterModel.modelKeys().stream()
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList());
    }

    public List<String> animationKeys(String modelId) {
        Optional<ModelRenderer> model = BetterModel.model(modelId);
        // An unknown model id gives an empty list rather than null.
        return model.map(modelRenderer -> modelRenderer.animations().keySet().stream()
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList())).orElse(Collections.emptyList());
    }

    /**
     * Looks up an already-tracked renderer by its backing entity's UUID, wrapped for tracker
     * API use.
     */
    @Nullable
    public BetterModelDisplay findDisplay(UUID entityUuid) {
        EntityTracker tracker = EntityTrackerRegistry.registry(entityUuid).first();
        if (tracker == null) {
            return null;
        }
        // Wrapped with the not-owned constructor, so closing the result neither closes the tracker
        // nor removes the entity.
        return new BetterModelDisplay(tracker);
    }

    /**
     * Spawns a fresh display (backing {@link ArmorStand} plus a runtime renderer) for the given
     * model id. The returned display is fully owned by the caller and tears everything down in
     * {@link BetterModelDisplay#close()}.
     */
    @Nullable
    public BetterModelDisplay createDisplay(String modelId, Location location) {
        ModelRenderer renderer = getModelRenderer(modelId);
        if (renderer == null) {
            return null;
        }

        // The consumer configures the stand before it is added to the world. setPersistent(false)
        // keeps it from being saved with its chunk.
        ArmorStand backingEntity = location.getWorld().spawn(location, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setInvulnerable(true);
            stand.setGravity(false);
            stand.setSilent(true);
            stand.setPersistent(false);
            stand.setCustomNameVisible(false);
        });

        EntityTracker tracker = renderer.create(BukkitAdapter.adapt(backingEntity));
        // Removing the stand when no tracker is created keeps a failed call from leaving an
        // invisible entity behind.
        if (tracker == null) {
            backingEntity.remove();
            return null;
        }

        return new BetterModelDisplay(backingEntity, tracker);
    }

    /**
     * Spawns a model with no backing entity, placed at the given location.
     * {@link BetterModelDisplay#close()} tears down this dummy renderer.
     */
    @Nullable
    public BetterModelDisplay createStaticDisplay(String modelId, Location location) {
        ModelRenderer renderer = getModelRenderer(modelId);
        if (renderer == null) {
            return null;
        }

        DummyTracker tracker = renderer.create(BukkitAdapter.adapt(location));
        if (tracker == null) {
            return null;
        }

        return new BetterModelDisplay(tracker);
    }

    public void whenModelsAvailable(Runnable runnable) {
        synchronized (queuedRequests) {
            // Checked under the lock, so a request cannot slip in between markModelsLoaded setting
            // the flag and copying the queue. Once models are loaded, the runnable runs at once on
            // the calling thread, outside the lock.
            if (!modelsLoaded) {
                this.queuedRequests.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    public boolean areModelsLoaded() {
        return this.modelsLoaded;
    }

    private void markModelsLoaded() {
        List<Runnable> tasksToRun;
        synchronized (queuedRequests) {
            // Makes repeated calls from load and the poll task harmless, so the queue is drained
            // once per load.
            if (modelsLoaded) {
                return;
            }

            this.modelsLoaded = true;
            tasksToRun = new ArrayList<>(queuedRequests);
            queuedRequests.clear();
        }

        // The copied tasks are handed to runSync after the lock is released, so the lock is not
        // held while they are scheduled.
        Scheduler scheduler = getHookRegistry().getPlugin().getScheduler();
        for (Runnable task : tasksToRun) {
            scheduler.runSync(task);
        }
    }

    @Nullable
    public ModelRenderer getModelRenderer(String modelId) {
        return BetterModel.modelOrNull(modelId);
    }
}
