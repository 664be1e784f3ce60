// Stand-in for BetterModel's event bus: delivers its own events to subscribers.
package kr.toxicity.model.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class ModelEventBus {
    private record Subscription<E>(BooleanSupplier active, Class<E> type, Consumer<E> handler) {
        void deliver(Object event) {
            if (type.isInstance(event) && active.getAsBoolean()) handler.accept(type.cast(event));
        }
    }

    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    /** Events of the type go to the handler while {@code active} says so. */
    public <E> ModelEventListener subscribe(BooleanSupplier active, Class<E> type, Consumer<E> handler) {
        Subscription<E> subscription = new Subscription<>(active, type, handler);
        subscriptions.add(subscription);
        return () -> subscriptions.remove(subscription);
    }

    public void call(Object event) {
        for (Subscription<?> subscription : subscriptions) subscription.deliver(event);
    }
}
