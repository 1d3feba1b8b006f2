// Stand-in for the Bukkit API (stubs/, see README): an entity in a stand-in world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

import standin.server.StandInServer;

public abstract class Entity {
    private final EntityType type;
    private final UUID id;
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private volatile Location location;
    private volatile boolean removed;
    private volatile String customName;
    private volatile boolean customNameVisible;

    protected Entity(EntityType type, Location location, UUID id) {
        this.type = type;
        this.location = location.clone();
        this.id = id;
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }

    /**
     * Always returns true here, while Bukkit's teleport can return false when the move does not
     * happen.
     */
    public boolean teleport(Location to) {
        World old = getWorld();
        location = to.clone();
        if (old != to.getWorld() && isValid()) {
            old.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    public void remove() {
        removed = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public boolean isValid() { return !removed && getWorld() != null && getWorld().getEntities().contains(this); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    /** Persistence, gravity, invulnerability and silence change nothing in the stand-in world. */
    public void setPersistent(boolean value) { }
    public void setGravity(boolean value) { }
    public void setInvulnerable(boolean value) { }
    public void setSilent(boolean value) { }

    /**
     * One value per key here, so a second plugin's value replaces the first; Bukkit keeps one
     * value per plugin under a key, and its getMetadata lists them all.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> out = new ArrayList<>();
        if (metadata.containsKey(key)) out.add(metadata.get(key));
        return out;
    }

    public void removeMetadata(String key, Plugin owner) {
        MetadataValue v = metadata.get(key);
        if (v != null && v.getOwningPlugin() == owner) metadata.remove(key);
    }

    /** Stand-in: the metadata keys, for the console's entity list. */
    public Set<String> metadataKeys() { return new TreeSet<>(metadata.keySet()); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public EntityScheduler getScheduler() { return ((StandInServer) org.bukkit.Bukkit.getServer()).scheduler().forEntity(this); }
}
