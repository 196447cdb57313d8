// Stand-in for Otto (com.squareup:otto, not served by the registry): an event bus that calls the @Subscribe methods of registered objects by event type.
package com.squareup.otto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Dispatches posted events to the public one-argument methods annotated with {@link Subscribe}
 * of every registered object whose parameter type the event is an instance of (its class, its
 * superclasses and interfaces). As in Otto, registering an object twice or unregistering an
 * object that is not registered throws IllegalArgumentException, a handler's exception is
 * rethrown wrapped in a RuntimeException, and an event posted from inside a handler is delivered
 * after the current one (per thread, in order).
 */
public class Bus {
    private final Map<Class<?>, Set<Handler>> handlersByType = new ConcurrentHashMap<>();
    private final ThreadEnforcer enforcer;
    private final ThreadLocal<Queue<Object[]>> eventsToDispatch = ThreadLocal.withInitial(ArrayDeque::new);
    private final ThreadLocal<Boolean> isDispatching = ThreadLocal.withInitial(() -> false);

    /**
     * The identifier is ignored in this stub, whereas Otto keeps it and shows it in the bus's
     * toString.
     */
    public Bus(ThreadEnforcer enforcer, String identifier) {
        this.enforcer = enforcer;
    }

    public void register(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to register must not be null.");
        }
        enforcer.enforce(this);
        for (Map.Entry<Class<?>, Set<Handler>> found : findHandlers(object).entrySet()) {
            Set<Handler> handlers = handlersByType.get(found.getKey());
            if (handlers == null) {
                Set<Handler> created = new CopyOnWriteArraySet<>();
                Set<Handler> existing = handlersByType.putIfAbsent(found.getKey(), created);
                handlers = existing != null ? existing : created;
            }
            if (!handlers.addAll(found.getValue())) {
                throw new IllegalArgumentException("Object already registered.");
            }
        }
    }

    public void unregister(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to unregister must not be null.");
        }
        enforcer.enforce(this);
        for (Map.Entry<Class<?>, Set<Handler>> found : findHandlers(object).entrySet()) {
            Set<Handler> current = handlersByType.get(found.getKey());
            if (current == null || !current.containsAll(found.getValue())) {
                throw new IllegalArgumentException("Missing event handler for an annotated method. Is " + object.getClass() + " registered?");
            }
            for (Handler handler : current) {
                if (found.getValue().contains(handler)) {
                    handler.valid = false;
                    current.remove(handler);
                }
            }
        }
    }

    public void post(Object event) {
        if (event == null) {
            throw new NullPointerException("Event to post must not be null.");
        }
        enforcer.enforce(this);
        boolean dispatched = false;
        for (Class<?> type : typesOf(event.getClass())) {
            Set<Handler> handlers = handlersByType.get(type);
            if (handlers != null && !handlers.isEmpty()) {
                dispatched = true;
                for (Handler handler : handlers) {
                    eventsToDispatch.get().offer(new Object[]{event, handler});
                }
            }
        }
        // An event that no handler takes is dropped here; Otto instead posts it again wrapped in a
        // DeadEvent.
        if (dispatched) {
            dispatchQueuedEvents();
        }
    }

    private void dispatchQueuedEvents() {
        if (isDispatching.get()) {
            return;
        }
        isDispatching.set(true);
        try {
            Object[] next;
            while ((next = eventsToDispatch.get().poll()) != null) {
                Handler handler = (Handler) next[1];
                if (handler.valid) {
                    handler.handle(next[0]);
                }
            }
        } finally {
            isDispatching.set(false);
        }
    }

    private static Set<Class<?>> typesOf(Class<?> type) {
        Set<Class<?>> types = new LinkedHashSet<>();
        List<Class<?>> pending = new ArrayList<>();
        pending.add(type);
        while (!pending.isEmpty()) {
            Class<?> current = pending.remove(0);
            if (current != null && types.add(current)) {
                pending.add(current.getSuperclass());
                for (Class<?> iface : current.getInterfaces()) {
                    pending.add(iface);
                }
            }
        }
        return types;
    }

    private static Map<Class<?>, Set<Handler>> findHandlers(Object target) {
        Map<Class<?>, Set<Handler>> found = new ConcurrentHashMap<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.isBridge()) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation but requires " + params.length + " arguments.  Methods must require a single argument.");
                }
                if ((method.getModifiers() & Modifier.PUBLIC) == 0) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation on " + params[0] + " but is not 'public'.");
                }
                // An overriding method is found once, on the most derived class.
                if (!seen.add(method.getName() + ":" + params[0].getName())) {
                    continue;
                }
                method.setAccessible(true);
                found.computeIfAbsent(params[0], k -> new LinkedHashSet<>()).add(new Handler(target, method));
            }
        }
        return found;
    }

    private static final class Handler {
        final Object target;
        final Method method;
        volatile boolean valid = true;

        Handler(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        void handle(Object event) {
            try {
                method.invoke(target, event);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new RuntimeException("Could not dispatch event: " + event.getClass() + " to handler " + this + ": " + cause.getMessage(), cause);
            }
        }

        @Override
        public String toString() {
            return "[EventHandler " + method + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Handler)) {
                return false;
            }
            Handler other = (Handler) o;
            return target == other.target && method.equals(other.method);
        }

        @Override
        public int hashCode() {
            return (31 + method.hashCode()) * 31 + System.identityHashCode(target);
        }
    }
}
