// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.eventbus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The bus behind {@code MinecraftForge.EVENT_BUS} and the mod bus: dispatches by priority, in registration order within a
 * priority, skips cancelled events for listeners that don't receive them, and reports whether the event ended cancelled.
 */
public final class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) chain.add(c);
        for (Class<?> c : chain) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but takes " + params.length
                            + " arguments or a non-Event argument");
                }
                method.setAccessible(true);
                MethodHandle handle;
                try {
                    handle = MethodHandles.lookup().unreflect(method);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                MethodHandle bound = statics ? handle : handle.bindTo(target);
                add(new Listener(target, sub.priority(), sub.receiveCanceled(), params[0], event -> {
                    try {
                        bound.invoke(event);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }));
            }
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        add(new Listener(consumer, priority, false, declaredType(consumer), (Consumer<Event>) (Consumer<?>) consumer));
    }

    @Override
    public void unregister(Object object) {
        listeners.removeIf(l -> l.owner == object);
    }

    @Override
    public boolean post(Event event) {
        Class<?> type = event.getClass();
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (!l.type.isInstance(event)) continue;
                l.invoker.accept(event);
            } else {
                Boolean known = l.accepts.get(type);
                if (Boolean.FALSE.equals(known)) continue;
                if (Boolean.TRUE.equals(known)) {
                    l.invoker.accept(event);
                    continue;
                }
                try {
                    deliver(l.invoker, event);
                    l.accepts.put(type, Boolean.TRUE);
                } catch (ClassCastException e) {
                    if (!castAtEntry(e)) {
                        l.accepts.put(type, Boolean.TRUE);
                        throw e;
                    }
                    l.accepts.put(type, Boolean.FALSE);
                }
            }
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

    private void add(Listener listener) {
        // Keep the list sorted by priority; a new listener goes after those of the same priority.
        int index = listeners.size();
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).priority.ordinal() > listener.priority.ordinal()) {
                index = i;
                break;
            }
        }
        listeners.add(index, listener);
    }

    /** The dispatch point for listeners whose event type could not be read: a lambda's own cast fails right here. */
    private static void deliver(Consumer<Event> consumer, Event event) {
        consumer.accept(event);
    }

    /** True when the exception comes from the lambda's cast of its argument, not from the listener's body. */
    private static boolean castAtEntry(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        // A cast failing again and again in compiled code is thrown without a trace (the JVM's fast throw);
        // that is the entry cast of a lambda handed event types it does not take.
        if (trace.length == 0) return true;
        for (int i = 0; i < trace.length && i < 3; i++) {
            StackTraceElement frame = trace[i];
            if (frame.getClassName().equals(EventBus.class.getName())) return frame.getMethodName().equals("deliver");
            if (!frame.getClassName().contains("$$Lambda")) return false;
        }
        return false;
    }

    /** The event type of a Consumer written as a class; null for lambdas and method references (resolved on first post). */
    private static Class<?> declaredType(Consumer<?> consumer) {
        Class<?> c = consumer.getClass();
        if (c.isSynthetic() || c.isHidden()) return null;
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg) {
                    return arg;
                }
            }
        }
        return null;
    }

    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type;
        final Consumer<Event> invoker;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> invoker) {
            this.owner = owner;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.invoker = invoker;
        }
    }
}
