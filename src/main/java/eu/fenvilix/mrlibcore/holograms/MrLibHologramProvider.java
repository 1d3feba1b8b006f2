/*
 * Create, update, delete and query named holograms, plus an enabled check and a name, for one
 * backend the facade can pick.
 */
package eu.fenvilix.mrlibcore.holograms;

import java.util.List;

import org.bukkit.Location;

/**
 * A hologram backend that MrLibHologramFacade can select.
 */
public interface MrLibHologramProvider {

    void createHologram(String name, Location location, List<String> lines);

    void updateHologram(String name, List<String> lines);

    void deleteHologram(String name);

    boolean isEnabled();

    boolean hologramExists(String name);

    String getProviderName();
}
