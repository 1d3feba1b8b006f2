// Stand-in for the Bukkit API (stubs/, see README): the loaded plugins and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** Stand-in plumbing: the server adds each plugin it loads. */
    public synchronized void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub throws IllegalStateException; Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                // Bad handlers are skipped silently here; Bukkit logs each one.
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                try {
                    HandlerList list = (HandlerList) m.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                    list.register(listener, plugin, m, info);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("No getHandlerList() on " + m.getParameterTypes()[0].getName(), e);
                }
            }
        }
    }

    /**
     * No thread check here; Bukkit rejects an event fired on the wrong thread for its kind.
     */
    public void callEvent(Event event) { event.getHandlers().call(event); }
}
