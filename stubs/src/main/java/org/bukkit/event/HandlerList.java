// Stand-in for the Bukkit API (stubs/, see README): the handlers of one event kind, in priority order.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler info) {}

    /** Stand-in plumbing: PluginManager.registerEvents adds through here. */
    public synchronized void register(Listener listener, Plugin plugin, Method method, EventHandler info) {
        method.setAccessible(true);
        handlers.add(new Handler(listener, plugin, method, info));
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }

    public synchronized void unregister(Listener listener) { handlers.removeIf(h -> h.listener == listener); }
    public synchronized void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    public static void unregisterAll(Plugin plugin) { for (HandlerList l : ALL) l.unregister(plugin); }

    public static void unregisterAll() { for (HandlerList l : ALL) l.handlers.clear(); }

    /** Stand-in plumbing: PluginManager.callEvent runs the handlers through here. */
    public void call(Event event) {
        for (Handler h : handlers) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!h.plugin.isEnabled()) continue;
            try {
                // Bukkit's executor returns without calling a handler whose parameter type the
                // event does not match. Here Method.invoke gets every event, throws
                // IllegalArgumentException on a mismatch, and the catch below does not take that
                // exception.
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable t = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                Bukkit.getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), t);
            }
        }
    }
}
