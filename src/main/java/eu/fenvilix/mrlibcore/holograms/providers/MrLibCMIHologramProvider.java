/*
 * Bridges a hologram interface to the CMI plugin's hologram manager, where holograms are looked up
 * by name. Each operation first checks isEnabled and swallows NoClassDefFoundError, so a server
 * without CMI gets no-ops or false instead of a crash. Text lines pass through
 * MrLibColors.colorize before being handed to CMI.
 */
package eu.fenvilix.mrlibcore.holograms.providers;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Modules.Holograms.CMIHologram;

import eu.fenvilix.mrlibcore.holograms.MrLibHologramProvider;
import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class MrLibCMIHologramProvider implements MrLibHologramProvider {

    @Override
    public void createHologram(String name, Location location, List<String> lines) {
        if (!isEnabled()) return;

        try {
            // Apply color translation to lines
            List<String> coloredLines = lines.stream()
                    .map(MrLibColors::colorize)
                    .collect(Collectors.toList());
            
            // Shift the hologram down by 0.5
            Location adjustedLoc = location.clone();
            adjustedLoc.subtract(0, 0.5, 0);

            // Lines are set before the hologram is registered with the manager, and update is
            // called only after registration.
            CMIHologram hologram = new CMIHologram(name, adjustedLoc);
            hologram.setLines(coloredLines);
            CMI.getInstance().getHologramManager().addHologram(hologram);
            hologram.update(); 
        } catch (NoClassDefFoundError ignored) {}
    }

    @Override
    public void updateHologram(String name, List<String> lines) {
        if (!isEnabled()) return;

        try {
            CMIHologram holo = CMI.getInstance().getHologramManager().getByName(name);
            // An unknown name is a silent no-op; nothing is created in its place.
            if (holo == null) return;

            List<String> coloredLines = lines.stream()
                    .map(MrLibColors::colorize)
                    .collect(Collectors.toList());

            holo.setLines(coloredLines);
            holo.update();
        } catch (NoClassDefFoundError ignored) {}
    }

    @Override
    public void deleteHologram(String name) {
        if (!isEnabled()) return;
        try {
            CMIHologram holo = CMI.getInstance().getHologramManager().getByName(name);
            // Deleting a name that does not exist does nothing.
            if (holo != null) holo.remove();
        } catch (NoClassDefFoundError ignored) {}
    }

    @Override
    public boolean isEnabled() {
        try {
            // Only checks that a plugin named CMI is registered, not that its classes load;
            // callers' catch blocks cover that case.
            return Bukkit.getPluginManager().getPlugin("CMI") != null;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    @Override
    public boolean hologramExists(String name) {
        if (!isEnabled()) return false;
        try {
            return CMI.getInstance().getHologramManager().getByName(name) != null;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    @Override
    public String getProviderName() {
        return "CMI";
    }
}
