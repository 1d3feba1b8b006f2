// Stand-in for the Bukkit API (stubs/, see README): a world holding entities; nothing else.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;

public class World {
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    /** Entities inside the box of half-sizes dx, dy, dz around the location. */
    public List<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy && Math.abs(l.getZ() - at.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    /** The consumer runs before the entity is added to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        Location l = at.clone();
        l.setWorld(this);
        Entity e;
        if (type == TextDisplay.class) e = new TextDisplay(l);
        else if (type == ItemDisplay.class) e = new ItemDisplay(l);
        else if (type == ArmorStand.class) e = new ArmorStand(l);
        else throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        T t = type.cast(e);
        if (setup != null) setup.accept(t);
        entities.add(e);
        return t;
    }

    /** Stand-in plumbing: entities enter and leave through here. */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    @Override
    public String toString() { return name; }
}
