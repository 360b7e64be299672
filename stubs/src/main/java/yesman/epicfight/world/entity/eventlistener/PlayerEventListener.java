// Stand-in for Epic Fight's PlayerEventListener: listeners of a patch by event type, each kept
// under an id that a later add with the same id replaces.
package yesman.epicfight.world.entity.eventlistener;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class PlayerEventListener {
    private final Map<EventType, Map<UUID, Consumer<Object>>> listeners = new EnumMap<>(EventType.class);

    public void addEventListener(EventType type, UUID id, Consumer<Object> listener) {
        listeners.computeIfAbsent(type, key -> new LinkedHashMap<>()).put(id, listener);
    }

    public Set<UUID> getListenerIds(EventType type) {
        return Set.copyOf(listeners.getOrDefault(type, Map.of()).keySet());
    }

    /**
     * Runs each listener of the type on the event, in the order they were first added.
     */
    public void triggerEvents(EventType type, Object event) {
        for (Consumer<Object> listener : List.copyOf(listeners.getOrDefault(type, Map.of()).values())) {
            listener.accept(event);
        }
    }

    public enum EventType {
        SKILL_CAST_EVENT,
        SKILL_CONSUME_EVENT,
        ANIMATION_BEGIN_EVENT
    }
}
