// Stand-in for Forge's event bus: registers a class's static @SubscribeEvent methods and calls
// each one whose parameter type accepts a posted event.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private final List<Method> handlers = new CopyOnWriteArrayList<>();

    public void register(Class<?> subscriber) {
        Method[] methods = subscriber.getDeclaredMethods();
        // Handlers run in method-name order here; Forge orders them by priority.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (method.isAnnotationPresent(SubscribeEvent.class)
                    && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(method);
            }
        }
    }

    /**
     * Returns whether a handler canceled the event.
     */
    public boolean post(Event event) {
        for (Method handler : handlers) {
            if (!handler.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                // Every matching handler runs even after one cancels; Forge skips handlers that
                // don't receive canceled events.
                handler.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Handler " + handler + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
