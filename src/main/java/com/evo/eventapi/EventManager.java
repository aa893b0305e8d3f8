/*
 * The event bus. register subscribes every @EventTarget method of an object that takes one
 * argument; call hands an event to each subscribed method whose parameter type accepts it, in
 * priority order (lower value first, then registration order). A second register of the same
 * object adds nothing; unregister removes all of its methods.
 */
package com.evo.eventapi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private EventManager() {
    }

    public static synchronized void register(Object listener) {
        if (HANDLERS.stream().anyMatch(handler -> handler.listener == listener)) {
            return;
        }
        List<Handler> added = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventTarget target = method.getAnnotation(EventTarget.class);
                if (target == null || method.getParameterCount() != 1 || overridden(listener.getClass(), method, type)) {
                    continue;
                }
                method.setAccessible(true);
                added.add(new Handler(listener, method, method.getParameterTypes()[0], target.value()));
            }
        }
        List<Handler> all = new ArrayList<>(HANDLERS);
        all.addAll(added);
        // A stable sort keeps registration order among equal priorities.
        all.sort(Comparator.comparingInt(handler -> handler.priority));
        HANDLERS.clear();
        HANDLERS.addAll(all);
    }

    public static synchronized void unregister(Object listener) {
        HANDLERS.removeIf(handler -> handler.listener == listener);
    }

    public static void call(Object event) {
        for (Handler handler : HANDLERS) {
            if (!handler.eventType.isInstance(event)) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) throw runtime;
                if (cause instanceof Error error) throw error;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** True when a subclass below the declaring type redeclares the method, so only that one runs. */
    private static boolean overridden(Class<?> concrete, Method method, Class<?> declaring) {
        for (Class<?> type = concrete; type != declaring; type = type.getSuperclass()) {
            try {
                type.getDeclaredMethod(method.getName(), method.getParameterTypes());
                return true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    private record Handler(Object listener, Method method, Class<?> eventType, int priority) {
    }
}
