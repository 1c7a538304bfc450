// Stand-in for Forge's IEventBus, with Bus, a plain bus that hands each posted event to the
// listeners of its type in priority order. Nothing here cancels events.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public interface IEventBus {

    <T> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    void post(Object event);

    final class Bus implements IEventBus {

        private record Listener(EventPriority priority, Class<?> type, Consumer<Object> consumer) {}

        private final List<Listener> listeners = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> void addListener(EventPriority priority, boolean receiveCancelled,
                                                 Class<T> eventType, Consumer<T> consumer) {
            // receiveCancelled is ignored here; Forge keeps cancelled events from listeners that
            // pass false, but this bus never cancels.
            listeners.add(new Listener(priority, eventType, (Consumer<Object>) consumer));
            listeners.sort(Comparator.comparing(Listener::priority));
        }

        @Override
        public void post(Object event) {
            List<Listener> current;
            synchronized (this) {
                current = List.copyOf(listeners);
            }
            for (Listener listener : current) {
                if (listener.type().isInstance(event)) listener.consumer().accept(event);
            }
        }
    }
}
