// Stand-in for BetterModel's ModelEventListener (kr.toxicity.model.api.event.ModelEventListener).
package kr.toxicity.model.api.event;

/** A subscription to BetterModel's events. */
public interface ModelEventListener {
    void unregister();
}
