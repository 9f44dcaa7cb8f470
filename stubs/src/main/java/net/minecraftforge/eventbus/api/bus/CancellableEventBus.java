// Stand-in for Forge's cancellable event bus: a listener returns true to cancel the event, and later listeners are skipped.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class CancellableEventBus<T> {
    private final List<Predicate<T>> listeners = new CopyOnWriteArrayList<>();

    public static <T> CancellableEventBus<T> create(Class<T> type) {
        return new CancellableEventBus<>();
    }

    public void addListener(Predicate<T> listener) {
        listeners.add(listener);
    }

    /** Posts the event; true when a listener cancelled it. */
    public boolean post(T event) {
        // Listeners run in the order added; Forge's bus also orders them by priority.
        for (Predicate<T> listener : listeners) if (listener.test(event)) return true;
        return false;
    }
}
