// Stand-in for the Bukkit API (stubs/, see README): an event; each kind keeps its own HandlerList.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
}
