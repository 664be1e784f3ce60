// Stand-in for BetterModel's Tracker (kr.toxicity.model.api.tracker.Tracker): a shown model, the
// players who see it and the animations it plays.
package kr.toxicity.model.api.tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.animation.AnimationIterator;
import kr.toxicity.model.api.animation.AnimationModifier;
import kr.toxicity.model.api.bone.RenderedBone;
import kr.toxicity.model.api.data.blueprint.BlueprintAnimation;
import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.nms.ModelDisplay;
import kr.toxicity.model.api.platform.PlatformPlayer;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public abstract class Tracker {
    private final ModelRenderer renderer;
    private final List<RenderedBone> bones = new ArrayList<>();
    protected final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    /** The animations playing, each with the task that ends it (none for one that lasts). */
    private final Map<String, Optional<BukkitTask>> playing = new ConcurrentHashMap<>();
    private ModelScaler scaler = ModelScaler.value(1);
    private boolean closed;

    protected Tracker(ModelRenderer renderer) {
        this.renderer = renderer;
        for (int bone = 0; bone < renderer.getBones(); bone++) bones.add(new RenderedBone(new ModelDisplay()));
    }

    public ModelRenderer renderer() {
        return renderer;
    }

    public Collection<RenderedBone> bones() {
        return bones;
    }

    public void scaler(ModelScaler scaler) {
        this.scaler = scaler;
    }

    public double height() {
        return renderer.getHeight() * scaler.scale();
    }

    public void show(PlatformPlayer player) {
        hidden.remove(player.uuid());
    }

    public void hide(PlatformPlayer player) {
        hidden.add(player.uuid());
    }

    public void remove(PlatformPlayer player) {
        viewers.remove(player.uuid());
        hidden.remove(player.uuid());
    }

    public boolean animate(String name, AnimationModifier modifier) {
        return animate(name, modifier, null);
    }

    /**
     * False when the model has no such animation. A play-once animation stops at its end and then
     * runs {@code whenFinish}; the others play until stopped.
     */
    public boolean animate(String name, AnimationModifier modifier, Runnable whenFinish) {
        BlueprintAnimation animation = renderer.animation(name).orElse(null);
        if (animation == null || closed) return false;
        if (modifier.override()) stopAll();
        else stopAnimation(name);
        Optional<BukkitTask> end = Optional.empty();
        if (modifier.type() == AnimationIterator.Type.PLAY_ONCE) {
            end = Optional.of(Bukkit.getScheduler().runTaskLater(BetterModel.plugin(), () -> {
                playing.remove(name);
                if (whenFinish != null) whenFinish.run();
            }, Math.max(1, Math.round(animation.length() * 20))));
        }
        playing.put(name, end);
        return true;
    }

    public void stopAnimation(String name) {
        Optional<BukkitTask> end = playing.remove(name);
        if (end != null) end.ifPresent(BukkitTask::cancel);
    }

    private void stopAll() {
        for (String name : new ArrayList<>(playing.keySet())) stopAnimation(name);
    }

    public void close() {
        closed = true;
        stopAll();
        viewers.clear();
    }
}
