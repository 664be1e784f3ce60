/*
 * Wraps ModelEngine so callers can list models and animations, find or create model displays, and
 * receive clicks on modeled entities without touching ModelEngine types. load registers one
 * listener that marks models as loaded when generation finishes and forwards base-entity
 * interactions to the registered callbacks. Until models are loaded, whenModelsAvailable queues
 * work, and markModelsLoaded later hands each queued task to the scheduler's sync runner. unload
 * removes the listener, discards the queue and resets the flag, so reload starts the wait over.
 * The monitor of queuedRequests guards the queue and the flag together.
 */
package com.norsavo.phoenixshop.sdk.hooks.modelengine;

import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;
import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.events.BaseEntityInteractEvent;
import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModelRegistry;
import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.api.nms.entity.wrapper.BodyRotationController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * Server hook wrapper for ModelEngine.
 *
 * <p>This exposes a small set of SDK operations (model discovery, display creation, and event
 * listening) without exposing ModelEngine types to consumer code.</p>
 */
public class ModelEngineHook extends ServerHook {
    /**
     * Tasks waiting for models to load; its monitor also guards every write to modelsLoaded, so a
     * task is either queued or run, never lost between the two.
     */
    private final List<Runnable> queuedRequests = new ArrayList<>();
    /**
     * Copy-on-write so listeners can be added or removed while dispatchInteraction is iterating.
     */
    private final List<ModelEngineInteraction> interactionListeners = new CopyOnWriteArrayList<>();
    private boolean modelsLoaded;
    /**
     * Non-null exactly while the listener is registered; load and unload use it as their guard.
     */
    private Listener registrationListener;

    protected ModelEngineHook() {}

    @Override
    public void init() {
    }

    @Override
    public void load() {
        // A second load without an unload returns here, so the listener is never registered twice.
        if (this.registrationListener != null) {
            return;
        }
        this.registrationListener = new Listener() {
            @EventHandler
            public void onModelRegistration(ModelRegistrationEvent event) {
                if (event.getPhase() == ModelGenerator.Phase.FINISHED) {
                    markModelsLoaded();
                }
            }

            @EventHandler
            public void onBaseEntityInteract(BaseEntityInteractEvent event) {
                dispatchInteraction(event);
            }
        };
        this.getHookRegistry().getPlugin().getEventBus().registerListener(this.registrationListener);
        // Checked after registering so models generated before this hook loaded still count; if
        // the event also fires, markModelsLoaded's flag check stops the queue from running twice.
        ModelGenerator generator = ModelEngineAPI.getAPI().getModelGenerator();
        if (generator != null && generator.isInitialized()) {
            markModelsLoaded();
        }
    }

    @Override
    public void unload() {
        if (this.registrationListener != null) {
            this.getHookRegistry().getPlugin().getEventBus().unregisterListener(this.registrationListener);
            this.registrationListener = null;
        }
        // Requests queued before models loaded are dropped here, not run.
        synchronized (this.queuedRequests) {
            this.queuedRequests.clear();
            this.modelsLoaded = false;
        }
    }

    @Override
    public void reload() {
        this.unload();
        this.load();
    }

    @Override
    public ModelEngineHookProvider getProvider() {
        // The cast holds because ModelEngineHookProvider.createHook sets itself as this hook's
        // provider.
        return (ModelEngineHookProvider) super.getProvider();
    }

    /**
     * @return sorted list of registered ModelEngine model keys
     */
    public List<String> modelKeys() {
        ModelRegistry registry = ModelEngineAPI.getAPI().getModelRegistry();
        if (registry == null) {
            return Collections.emptyList();
        }
        // Returns a new list sorted without regard to case, e.g. "Bear", "apple" becomes "apple",
        // "Bear".
        return registry.getKeys().stream()
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList());
    }

    /**
     * @param modelId ModelEngine model key
     * @return list of animation keys in the model blueprint, or empty if model not found
     */
    public List<String> animationKeys(String modelId) {
        ModelBlueprint blueprint = ModelEngineAPI.getBlueprint(modelId);
        if (blueprint == null) {
            return Collections.emptyList();
        }
        // Keys are copied in the blueprint map's own order, not sorted.
        return new ArrayList<>(blueprint.getAnimations().keySet());
    }

    public boolean hasBlueprint(String modelId) {
        return ModelEngineAPI.getBlueprint(modelId) != null;
    }

    @Nullable
    public ModelEngineDisplay findDisplay(UUID entityUuid, String modelId) {
        // Returns null both when the entity has no modeled entity and when that entity lacks the
        // given model; each call builds a new wrapper.
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entityUuid);
        if (modeledEntity == null) {
            return null;
        }
        return modeledEntity.getModel(modelId)
                .map(activeModel -> new ModelEngineDisplay(this, activeModel, modeledEntity))
                .orElse(null);
    }

    @Nullable
    public ModelEngineDisplay createStaticDisplay(String modelId, Location location,
                                                  @Nullable Player viewer) {
        ActiveModel activeModel = ModelEngineAPI.createActiveModel(modelId);
        if (activeModel == null) {
            return null;
        }
        // The clone keeps the dummy from sharing and moving the caller's Location.
        Location spawnLocation = location.clone();
        Dummy dummy = new Dummy();
        dummy.setLocation(spawnLocation);
        // Body and head yaw both come from the location's yaw, head pitch from its pitch.
        bodyRotationController(dummy).setYBodyRot(spawnLocation.getYaw());
        dummy.setYHeadRot(spawnLocation.getYaw());
        dummy.setXHeadRot(spawnLocation.getPitch());
        ModeledEntity modeledEntity = ModelEngineAPI.createModeledEntity(dummy);
        modeledEntity.addModel(activeModel, true);

        // With a viewer, automatic player detection is turned off and only that player is forced
        // to see the model; with none, the dummy keeps its default visibility.
        if (viewer != null) {
            dummy.setDetectingPlayers(false);
            dummy.setForceViewing(viewer, true);
        }

        return new ModelEngineDisplay(this, activeModel, modeledEntity);
    }

    /**
     * Looks up the public getBodyRotationController method by name at call time; any reflective
     * failure becomes an IllegalStateException that propagates out of createStaticDisplay instead
     * of a null result.
     */
    private static BodyRotationController bodyRotationController(Dummy<?> dummy) {
        try {
            return (BodyRotationController) dummy.getClass().getMethod("getBodyRotationController")
                    .invoke(dummy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unsupported ModelEngine Dummy API", e);
        }
    }

    /**
     * Before models load the task is queued and later runs through the scheduler; afterwards it
     * runs at once on the calling thread, outside the lock so it may call back into this hook.
     */
    public void whenModelsAvailable(Runnable runnable) {
        synchronized (this.queuedRequests) {
            if (!this.modelsLoaded) {
                this.queuedRequests.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    public boolean areModelsLoaded() {
        return modelsLoaded;
    }

    public void addInteractionListener(ModelEngineInteraction listener) {
        interactionListeners.add(listener);
    }

    public void removeInteractionListener(ModelEngineInteraction listener) {
        interactionListeners.remove(listener);
    }

    private void dispatchInteraction(BaseEntityInteractEvent event) {
        // Skips reading the event at all when nobody is listening.
        if (interactionListeners.isEmpty()) {
            return;
        }
        // Off-hand events and the INTERACT action are ignored; any other main-hand action is
        // forwarded, with leftClick true only for ATTACK.
        if (!"OFF_HAND".equalsIgnoreCase(event.getSlot().name()) &&
                event.getAction() != BaseEntityInteractEvent.Action.INTERACT) {
            boolean leftClick = event.getAction() == BaseEntityInteractEvent.Action.ATTACK;
            UUID baseEntityUuid = event.getBaseEntity().getUUID();

            for (ModelEngineInteraction listener : interactionListeners) {
                listener.onInteract(event.getPlayer(), baseEntityUuid, leftClick);
            }
        }
    }

    ServerScheduler getScheduler() {
        return this.getHookRegistry().getPlugin().getScheduler();
    }

    /**
     * Idempotent: only the first call after load flips the flag and drains the queue. The queue is
     * copied and cleared under the lock, then each task goes to runSync separately, in queue
     * order, outside the lock.
     */
    private void markModelsLoaded() {
        List<Runnable> tasksToRun;
        synchronized (this.queuedRequests) {
            if (this.modelsLoaded) {
                return;
            }
            this.modelsLoaded = true;
            tasksToRun = new ArrayList<>(this.queuedRequests);
            this.queuedRequests.clear();
        }

        ServerScheduler scheduler = this.getScheduler();
        for (Runnable task : tasksToRun) {
            scheduler.runSync(task);
        }
    }
}
