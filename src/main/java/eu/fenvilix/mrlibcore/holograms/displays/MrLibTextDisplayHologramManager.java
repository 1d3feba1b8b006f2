/*
 * Keeps named floating-text holograms built from Bukkit display entities: each input string
 * becomes a TextDisplay, or an ItemDisplay for an "#ITEM:" line, and the displays are stacked
 * downward from a base location. createHologram and updateHologram share the same inline
 * "#Settings:" parsing, while updateHologram edits the existing entities in place and falls back
 * to a full createHologram when the entity list no longer fits the new lines. Every world change
 * runs in a region or entity task from MrLibScheduler, and the shared name-to-Hologram map is read
 * by those tasks and by the per-tick animation that spins and bobs the item displays. shutdown
 * cancels the animation, removes every entity and clears the singleton.
 */
package eu.fenvilix.mrlibcore.holograms.displays;

import eu.fenvilix.mrlibcore.scheduler.MrLibScheduler;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;

/**
 * TextDisplay-based holograms manager.
 * Should not throw if an API method is missing (Throwable-safe fallbacks).
 */
public class MrLibTextDisplayHologramManager {

    /**
     * Process-wide singleton, set by the first getInstance(Plugin) call and cleared by shutdown.
     */
    private static MrLibTextDisplayHologramManager instance;

    private final Plugin plugin;
    /**
     * Concurrent map because it is read and written from scheduler tasks as well as from callers;
     * each value owns the display entities it spawned.
     */
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();
    /**
     * Repeating animation task handle; null when no plugin was given or after shutdown.
     */
    private MrLibScheduler.MrLibTask animationTask;

    /**
     * Vertical drop in blocks after a text line, back-side copies included only once per line.
     */
    private static final double LINE_SPACING = 0.25;
    /**
     * Vertical drop after an item line, larger than LINE_SPACING so the 0.3-scaled item does not
     * overlap the text below.
     */
    private static final double ITEM_SPACING = 0.4;
    /**
     * Radians added per wall-clock tick step to the item spin angle.
     */
    private static final float ROTATION_SPEED = 0.05f;
    /**
     * Peak vertical bob of item displays in blocks, applied as a translation so the entity itself
     * does not move.
     */
    private static final float BOB_AMPLITUDE = 0.1f;
    private static final float BOB_SPEED = 0.1f;

    /**
     * Starts the animation timer at once, so one manager drives every hologram it creates.
     */
    public MrLibTextDisplayHologramManager(Plugin plugin) {
        this.plugin = plugin;
        startAnimationTask();
    }

    /**
     * Runs every tick with no delay; for each item display in each hologram it schedules a
     * per-entity task, because on region-threaded servers an entity may only be changed from its
     * owning thread.
     */
    private void startAnimationTask() {
        if (plugin != null) {
            animationTask = MrLibScheduler.runTaskTimer(plugin, () -> {
                // Derived from the wall clock rather than a tick counter, so all items share one
                // phase and stay in step even when ticks lag.
                long tick = System.currentTimeMillis() / 50;
                // Wraps every 360 steps; for example tick 100 gives 100 * 0.05 = 5.0 radians about
                // the Y axis.
                float rotationAngle = (tick % 360) * ROTATION_SPEED;
                // Oscillates between -0.1 and +0.1; for example tick 15 gives sin(1.5) * 0.1,
                // about 0.0997 blocks up.
                float bobOffset = (float) Math.sin(tick * 0.1) * BOB_AMPLITUDE;

                for (Hologram holo : holograms.values()) {
                    for (Display d : holo.lines) {
                        if (d instanceof ItemDisplay && d.isValid()) {
                            // The angle and offset are captured per tick, so every item scheduled
                            // in the same pass gets the same pose.
                            MrLibScheduler.runTaskForEntity(plugin, d, () -> {
                                try {
                                    ItemDisplay item = (ItemDisplay) d;
                                    Transformation t = item.getTransformation();
                                    t.getLeftRotation().set(new AxisAngle4f(rotationAngle, 0, 1, 0));
                                    t.getTranslation().set(0, bobOffset, 0);
                                    item.setTransformation(t);
                                    // A one-tick interpolation makes the client blend from the
                                    // previous pose, so the per-tick updates look like smooth
                                    // spinning instead of steps.
                                    item.setInterpolationDuration(1);
                                    item.setInterpolationDelay(0);
                                } catch (Throwable ignored) {
                                }
                            }, null);
                        }
                    }
                }
            }, 0L, 1L);
        }
    }

    /**
     * Lazily creates the singleton; once it exists the plugin argument is ignored and the existing
     * instance is returned.
     */
    public static MrLibTextDisplayHologramManager getInstance(Plugin plugin) {
        if (instance == null) {
            instance = new MrLibTextDisplayHologramManager(plugin);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Plugin) has run, and again after shutdown.
     */
    public static MrLibTextDisplayHologramManager getInstance() {
        return instance;
    }

    /**
     * Builds or rebuilds a hologram at location from lines; the work runs later in the location's
     * region task, so the map entry appears only after that task finishes and nothing is done when
     * name or location is null.
     */
    public void createHologram(String name, Location location, List<String> lines) {
        if (name == null || location == null) return;

        // A private copy keeps the caller's list unmodified and stable while the deferred task
        // edits it; an empty or null list becomes one blank line so at least one entity exists.
        final List<String> safeLines = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
        if (safeLines.isEmpty()) safeLines.add("");

        // The cleanup sweep, the settings parsing and all spawning run in one region task so
        // entity access happens on the thread that owns this location.
        MrLibScheduler.runTaskForRegion(plugin, location, () -> {
            boolean debug = false;
            try {
                if (plugin != null) {
                    debug = plugin.getConfig().getBoolean("debug-holograms", false);
                }
            } catch (Throwable ignored) {
            }

            // Cleanup stale display entities near spawn location (best-effort; no uuid persistence).
            try {
                // The half-extents give a 1 x 10 x 1 box centred on the location, tall enough to
                // reach lines pushed up or down by a YLevel offset.
                for (Entity e : location.getWorld().getNearbyEntities(location, 0.5, 5.0, 0.5)) {
                    if (e instanceof Display) {
                        boolean remove = false;
                        if (e.getPersistentDataContainer().has(new NamespacedKey(plugin, "MrLibCore-Hologram"), PersistentDataType.BYTE)) {
                            remove = true;
                        } else if (e.hasMetadata("MrLibCore-Hologram")) {
                            remove = true;
                        } else {
                            double dX = e.getLocation().getX() - location.getX();
                            double dZ = e.getLocation().getZ() - location.getZ();
                            double distXZ = Math.sqrt(Math.pow(dX, 2) + Math.pow(dZ, 2));
                            // Untagged displays within 0.2 blocks horizontally of the column count
                            // as leftovers too, which catches older entities that lost their
                            // transient metadata.
                            if (distXZ < 0.2) {
                                remove = true;
                            }
                        }

                        if (remove) {
                            e.remove();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Schedules removal of any earlier hologram under this name; that task compares the
            // stored Hologram instance, so it still removes the old entities even if this task has
            // already put the new one.
            removeHologram(name);

            World world = location.getWorld();
            if (world == null) return;

            double globalYOffset = 0.0;
            boolean isFixed = false;
            boolean isDoubleSide = false;

            // First pass applies the hologram-wide settings; a tag found on any line affects every
            // line, since the flags and offset are read only after the loop ends.
            ListIterator<String> it = safeLines.listIterator();
            while (it.hasNext()) {
                String line = it.next();
                if (line == null) continue;

                String originalLine = line;

                // Type Handling
                if (line.contains("#Settings:Type:Fixed")) {
                    isFixed = true;
                    // Checked only inside a Fixed line, and ":DoubleSide" is then stripped
                    // wherever it appears in that line.
                    if (line.contains(":DoubleSide")) {
                        isDoubleSide = true;
                    }
                    line = line.replace("#Settings:Type:Fixed", "");
                    line = line.replace(":DoubleSide", "");
                }

                // Level Settings Handling
                if (line.contains("#Settings:YLevel:")) {
                    try {
                        // The sign is required, so "+1.5" and "-0.5" match and add up to +1.0,
                        // while "#Settings:YLevel:2" falls to the strip-only branch and has no
                        // effect.
                        java.util.regex.Pattern p = java.util.regex.Pattern.compile("#Settings:YLevel:([+-]\\d+(\\.\\d+)?)");
                        java.util.regex.Matcher m = p.matcher(line);
                        if (m.find()) {
                            double val = Double.parseDouble(m.group(1));
                            globalYOffset += val;
                            line = line.replace(m.group(0), "");
                        } else {
                            // Strip an invalid YLevel setting without applying it
                            java.util.regex.Pattern p2 = java.util.regex.Pattern.compile("#Settings:YLevel:[^\\s]+");
                            java.util.regex.Matcher m2 = p2.matcher(line);
                            if (m2.find()) {
                                line = line.replace(m2.group(0), "");
                            }
                        }
                    } catch (Exception ignored) {}
                }

                // Only lines that held a setting are touched: one left blank after stripping is
                // dropped, whereas a line that was blank in the input stays as an empty text line.
                if (!line.equals(originalLine)) {
                    if (line.trim().isEmpty()) {
                        it.remove();
                    } else {
                        it.set(line);
                    }
                }
            }

            List<Display> displays = new ArrayList<>();

            // Lines are laid out top-down: with base Y 64 and lines text, item, text they sit at
            // 64, 63.75 and 63.35.
            double currentY = location.getY() + globalYOffset;
            for (int i = 0; i < safeLines.size(); i++) {
                // A null entry skipped by the first pass is rendered here as an empty line.
                final String raw0 = safeLines.get(i) == null ? "" : safeLines.get(i);

                // Settings Handling (TextSize, Texton)
                float textSize = 1.0f;
                TextDisplay.TextAlignment alignment = TextDisplay.TextAlignment.CENTER;

                String raw = raw0;

                if (raw.contains("#Settings:TextSize:")) {
                    try {
                        // The class accepts repeated dots, so "1..2" matches and then parseFloat
                        // throws, leaving the size at 1.0 and the tag in the text.
                        java.util.regex.Pattern p = java.util.regex.Pattern.compile("#Settings:TextSize:([0-9.]+)");
                        java.util.regex.Matcher m = p.matcher(raw);
                        if (m.find()) {
                            textSize = Float.parseFloat(m.group(1));
                            raw = raw.replace(m.group(0), "");
                        }
                    } catch (Exception e) {
                        // A parse failure is only logged; the line is still spawned with the
                        // default size.
                        MrLibConsoleSayer.MrSay_Warning("[Holograms-TextDisplay] Invalid TextSize in '" + raw0 + "'");
                    }
                }

                if (raw.contains("#Settings:Texton:")) {
                    // Checked in the order Left, Right, Center, so only the first alignment tag
                    // found is applied and stripped.
                    if (raw.contains("#Settings:Texton:Left")) {
                        alignment = TextDisplay.TextAlignment.LEFT;
                        raw = raw.replace("#Settings:Texton:Left", "");
                    } else if (raw.contains("#Settings:Texton:Right")) {
                        alignment = TextDisplay.TextAlignment.RIGHT;
                        raw = raw.replace("#Settings:Texton:Right", "");
                    } else if (raw.contains("#Settings:Texton:Center")) {
                        alignment = TextDisplay.TextAlignment.CENTER;
                        raw = raw.replace("#Settings:Texton:Center", "");
                    }
                }

                raw = raw.trim();

                Display displayEntity = null;
                Display doubleSideEntity = null;
                double nextSpacing = LINE_SPACING;

                // Each line keeps the base X, Z, yaw and pitch and differs only in Y, so Fixed
                // holograms face the base yaw.
                Location lineLoc = new Location(world, location.getX(), currentY, location.getZ(), location.getYaw(),
                        location.getPitch());

                if (raw.startsWith("#ITEM:")) {
                    // Everything after "#ITEM:" is uppercased for the Material lookup, so
                    // "#ITEM:diamond" and "#ITEM:DIAMOND" give the same item.
                    String matName = raw.substring(6).toUpperCase();
                    Material mat = Material.getMaterial(matName);
                    // An unknown material leaves displayEntity null, so the line is shown as text,
                    // including its "#ITEM:" prefix.
                    if (mat != null) {
                        try {
                            final boolean lineFixed = isFixed;
                            displayEntity = world.spawn(lineLoc, ItemDisplay.class, display -> {
                                display.setItemStack(new ItemStack(mat));
                                try {
                                    display.setBillboard(lineFixed ? Display.Billboard.FIXED : Display.Billboard.CENTER);
                                } catch (Throwable ignored) {
                                }
                                try {
                                    Transformation t = display.getTransformation();
                                    // Items are shrunk to 0.3 so they fit between text lines.
                                    t.getScale().set(0.3f, 0.3f, 0.3f);
                                    display.setTransformation(t);
                                } catch (Throwable ignored) {
                                }
                                try {
                                    display.setPersistent(true);
                                } catch (Throwable ignored) {
                                }
                                try {
                                    // The persistent tag survives restarts and is what later
                                    // cleanup sweeps look for; the metadata below is a second
                                    // marker that lasts only for this server run.
                                    display.getPersistentDataContainer()
                                            .set(new NamespacedKey(plugin, "MrLibCore-Hologram"), PersistentDataType.BYTE, (byte) 1);
                                } catch (Throwable ignored) {
                                }
                                if (plugin != null) {
                                    try {
                                        display.setMetadata("MrLibCore-Hologram", new FixedMetadataValue(plugin, true));
                                    } catch (Throwable ignored) {
                                    }
                                }
                            });
                            // Set only after a successful spawn, so a failed item line still steps
                            // down by LINE_SPACING.
                            nextSpacing = ITEM_SPACING;
                        } catch (Throwable t) {
                            MrLibConsoleSayer
                                    .MrSay_Error("[Holograms-TextDisplay] Failed to spawn ItemDisplay for '" + name
                                            + "' line=" + i + ": " + t.getMessage());
                        }
                    }
                }

                if (displayEntity == null) {
                    // Converts '&' codes to section-sign codes, which both deserialize and the
                    // String fallback in setTextCompat expect.
                    String colored = ChatColor.translateAlternateColorCodes('&', raw);
                    if (raw.isEmpty() && !raw0.isEmpty()) {
                    }

                    Component text = deserialize(colored);
                    try {
                        final boolean lineFixed = isFixed;
                        final TextDisplay.TextAlignment lineAlignment = alignment;
                        final float lineTextSize = textSize;
                        
                        // The spawn callback configures the entity before it is added to the
                        // world, so players never see it with default text or scale.
                        displayEntity = world.spawn(lineLoc, TextDisplay.class, display -> {
                            try {
                                display.setBillboard(lineFixed ? Display.Billboard.FIXED : Display.Billboard.CENTER);
                            } catch (Throwable ignored) {
                            }
                            try {
                                display.setAlignment(lineAlignment);
                            } catch (Throwable ignored) {
                            }
                            try {
                                // Set line width to max to prevent automatic wrapping
                                display.setLineWidth(Integer.MAX_VALUE);
                            } catch (Throwable ignored) {
                            }
                            try {
                                display.setPersistent(true);
                            } catch (Throwable ignored) {
                            }
                            
                            // Apply scaling
                            if (lineTextSize != 1.0f) {
                                try {
                                    Transformation t = display.getTransformation();
                                    t.getScale().set(lineTextSize, lineTextSize, lineTextSize);
                                    display.setTransformation(t);
                                } catch (Throwable ignored) {
                                }
                            }
                            
                            setTextCompat(display, colored, text);
                            try {
                                display
                                        .getPersistentDataContainer()
                                        .set(new NamespacedKey(plugin, "MrLibCore-Hologram"), PersistentDataType.BYTE,
                                                (byte) 1);
                            } catch (Throwable ignored) {
                            }
                            if (plugin != null) {
                                try {
                                    display.setMetadata("MrLibCore-Hologram", new FixedMetadataValue(plugin, true));
                                } catch (Throwable ignored) {
                                }
                            }
                        });

                        // Double Side Handling
                        if (isFixed && isDoubleSide) {
                            // The back copy sits at the same point turned 180 degrees, so a Fixed
                            // panel reads correctly from both sides; it takes no extra vertical
                            // space.
                            Location backLoc = lineLoc.clone();
                            backLoc.setYaw(backLoc.getYaw() + 180);

                            // This copy gets the metadata marker but not the persistent tag, so
                            // after a restart only the 0.2-block proximity rule of the create-time
                            // sweep can find it.
                            doubleSideEntity = world.spawn(backLoc, TextDisplay.class, display -> {
                                try {
                                    display.setBillboard(Display.Billboard.FIXED);
                                } catch (Throwable ignored) {
                                }
                                try {
                                    display.setAlignment(lineAlignment);
                                } catch (Throwable ignored) {
                                }
                                try {
                                    display.setLineWidth(Integer.MAX_VALUE);
                                } catch (Throwable ignored) {
                                }
                                try {
                                    display.setPersistent(true);
                                } catch (Throwable ignored) {
                                }
                                
                                if (lineTextSize != 1.0f) {
                                    try {
                                        Transformation t = display.getTransformation();
                                        t.getScale().set(lineTextSize, lineTextSize, lineTextSize);
                                        display.setTransformation(t);
                                    } catch (Throwable ignored) {
                                    }
                                }

                                setTextCompat(display, colored, text);
                                if (plugin != null) {
                                    try {
                                        display.setMetadata("MrLibCore-Hologram", new FixedMetadataValue(plugin, true));
                                    } catch (Throwable ignored) {
                                    }
                                }
                            });
                        }

                    } catch (Throwable t) {
                        MrLibConsoleSayer
                                .MrSay_Error("[Holograms-TextDisplay] Failed to spawn TextDisplay for '" + name
                                        + "' line=" + i + " at " + formatLoc(lineLoc) + ": " + t.getMessage());
                    }
                }

                if (displayEntity != null && debug) {
                    try {
                        MrLibConsoleSayer
                                .MrSay_Info("[Holograms-TextDisplay] spawned line=" + i + " uuid="
                                        + displayEntity.getUniqueId());
                    } catch (Throwable ignored) {
                    }
                }

                // A failed spawn stores null in this slot; updateHologram then sees a wrong type
                // at that index and rebuilds the hologram.
                displays.add(displayEntity);
                if (doubleSideEntity != null) {
                    displays.add(doubleSideEntity);
                }

                // The front entity and its back copy are followed in the list by the next line,
                // which is the order updateHologram relies on when walking by index.
                currentY -= nextSpacing;
            }

            // The base is cloned so later changes to the caller's Location cannot move the stored
            // anchor; the new Hologram starts with empty lastLines.
            holograms.put(name, new Hologram(location.clone(), displays));

            if (debug) {
                MrLibConsoleSayer
                        .MrSay_Success("[Holograms-TextDisplay] created '" + name + "' entities=" + displays.size());
            }
        });
    }

    /**
     * Removal is deferred to the base's region task; with no entry under name nothing is
     * scheduled.
     */
    public void removeHologram(String name) {
        if (name == null) return;
        Hologram holo = holograms.get(name);
        if (holo != null) {
            // Removal должен быть выполнен в регионе локации (Folia safe)
            MrLibScheduler.runTaskForRegion(plugin, holo.base, () -> {
                boolean debug = false;
                try {
                    if (plugin != null) {
                        debug = plugin.getConfig().getBoolean("debug-holograms", false);
                    }
                } catch (Throwable ignored) {
                }

                // The two-argument remove deletes the entry only if it still maps to this exact
                // Hologram, so a replacement created meanwhile stays registered.
                boolean current = holograms.remove(name, holo);

                if (debug) {
                    MrLibConsoleSayer.MrSay_Info("[Holograms-TextDisplay] remove '" + name + "' entities="
                            + holo.lines.size());
                }

                // Tracked entities are removed even when a newer hologram took the name, because
                // they belong only to this instance.
                for (Display td : holo.lines) {
                    try {
                        td.remove();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    // Second sweep of a 0.5 x 2 x 0.5 box around the base. The metadata branch
                    // matches any entity type, not only displays. Skipped when a newer Hologram
                    // took the name, as the sweep would remove its displays too.
                    if (!current) return;
                    for (Entity e : holo.base.getWorld().getNearbyEntities(holo.base, 0.5, 2.0, 0.5)) {
                        if (e instanceof Display && e.getPersistentDataContainer().has(
                                new NamespacedKey(plugin, "MrLibCore-Hologram"), PersistentDataType.BYTE)) {
                            e.remove();
                        } else if (e.hasMetadata("MrLibCore-Hologram")) {
                            e.remove();
                        }
                    }
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * Reapplies new lines to the existing entities without respawning them when the line shapes
     * still match; otherwise it recreates the whole hologram.
     */
    public void updateHologram(String name, List<String> lines) {
        if (name == null) return;
        Hologram holo = holograms.get(name);
        if (holo == null) return;

        // Skips repeat calls with an equal list, so polling callers only cause work when the
        // content changes.
        if (lines != null && lines.equals(holo.lastLines)) {
            return;
        }
        // Recorded on the calling thread before the task runs, so a second identical call made
        // before the task finishes is already skipped.
        holo.lastLines = lines != null ? new ArrayList<>(lines) : new ArrayList<>();

        MrLibScheduler.runTaskForRegion(plugin, holo.base, () -> {
            // Double check inside the region task
            Hologram currentHolo = holograms.get(name);
            // Compares the base location, not the instance, so a hologram recreated at the same
            // spot still counts as current.
            if (currentHolo == null || !currentHolo.base.equals(holo.base)) {
                return; // Hologram removed or replaced
            }

            List<String> safeLines = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
            if (safeLines.isEmpty()) safeLines.add("");

            double globalYOffset = 0.0;
            boolean isFixed = false;
            boolean isDoubleSide = false;

            // Same hologram-wide settings pass as in createHologram, so both paths read the tags
            // the same way.
            ListIterator<String> it = safeLines.listIterator();
            while (it.hasNext()) {
                String line = it.next();
                if (line == null) continue;

                String originalLine = line;

                // Type Handling
                if (line.contains("#Settings:Type:Fixed")) {
                    isFixed = true;
                    if (line.contains(":DoubleSide")) {
                        isDoubleSide = true;
                    }
                    line = line.replace("#Settings:Type:Fixed", "");
                    line = line.replace(":DoubleSide", "");
                }

                // Level Settings Handling
                if (line.contains("#Settings:YLevel:")) {
                    try {
                        java.util.regex.Pattern p = java.util.regex.Pattern.compile("#Settings:YLevel:([+-]\\d+(\\.\\d+)?)");
                        java.util.regex.Matcher m = p.matcher(line);
                        if (m.find()) {
                            double val = Double.parseDouble(m.group(1));
                            globalYOffset += val;
                            line = line.replace(m.group(0), "");
                        } else {
                            java.util.regex.Pattern p2 = java.util.regex.Pattern.compile("#Settings:YLevel:[^\\s]+");
                            java.util.regex.Matcher m2 = p2.matcher(line);
                            if (m2.find()) {
                                line = line.replace(m2.group(0), "");
                            }
                        }
                    } catch (Exception ignored) {}
                }

                if (!line.equals(originalLine)) {
                    if (line.trim().isEmpty()) {
                        it.remove();
                    } else {
                        it.set(line);
                    }
                }
            }

            // The Y layout starts from the stored base, matching the positions createHologram
            // used.
            double currentY = holo.base.getY() + globalYOffset;
            int entityIndex = 0;
            boolean mismatch = false;

            // Each parsed line consumes one entity, or two for a DoubleSide text line; entityIndex
            // tracks the position in holo.lines.
            for (String raw0 : safeLines) {
                // Settings Handling
                float textSize = 1.0f;
                TextDisplay.TextAlignment alignment = TextDisplay.TextAlignment.CENTER;

                String raw = raw0;

                if (raw.contains("#Settings:TextSize:")) {
                    try {
                        java.util.regex.Pattern p = java.util.regex.Pattern.compile("#Settings:TextSize:([0-9.]+)");
                        java.util.regex.Matcher m = p.matcher(raw);
                        if (m.find()) {
                            textSize = Float.parseFloat(m.group(1));
                            raw = raw.replace(m.group(0), "");
                        }
                    } catch (Exception ignored) {}
                }

                if (raw.contains("#Settings:Texton:")) {
                    if (raw.contains("#Settings:Texton:Left")) {
                        alignment = TextDisplay.TextAlignment.LEFT;
                        raw = raw.replace("#Settings:Texton:Left", "");
                    } else if (raw.contains("#Settings:Texton:Right")) {
                        alignment = TextDisplay.TextAlignment.RIGHT;
                        raw = raw.replace("#Settings:Texton:Right", "");
                    } else if (raw.contains("#Settings:Texton:Center")) {
                        alignment = TextDisplay.TextAlignment.CENTER;
                        raw = raw.replace("#Settings:Texton:Center", "");
                    }
                }
                raw = raw.trim();

                if (raw.startsWith("#ITEM:")) {
                    String matName = raw.substring(6).toUpperCase();
                    Material mat = Material.getMaterial(matName);

                    // Running out of entities means the new content has more lines than were
                    // spawned.
                    if (entityIndex >= holo.lines.size()) {
                        mismatch = true;
                        break;
                    }

                    Display d = holo.lines.get(entityIndex);
                    Location lineLoc = holo.base.clone();
                    lineLoc.setY(currentY);

                    // An item line needs an ItemDisplay at this index and a known material;
                    // otherwise it is treated as a mismatch and the hologram is recreated.
                    if (d instanceof ItemDisplay && mat != null) {
                        try {
                            ((ItemDisplay) d).setItemStack(new ItemStack(mat));
                            d.setBillboard(isFixed ? Display.Billboard.FIXED : Display.Billboard.CENTER);
                            d.teleport(lineLoc);
                        } catch (Throwable ignored) {}
                        entityIndex++;
                        // Items keep the 0.3 scale set at spawn, so only the item, the billboard
                        // and the position are updated here.
                        currentY -= ITEM_SPACING;
                    } else {
                        mismatch = true;
                        break;
                    }
                } else {
                    String colored = ChatColor.translateAlternateColorCodes('&', raw);
                    Component text = deserialize(colored);

                    if (entityIndex >= holo.lines.size()) {
                        mismatch = true;
                        break;
                    }

                    Display d = holo.lines.get(entityIndex);
                    Location lineLoc = holo.base.clone();
                    lineLoc.setY(currentY);

                    // Text lines reuse only TextDisplays; an ItemDisplay or a null slot here
                    // forces the rebuild.
                    if (d instanceof TextDisplay) {
                        try {
                            TextDisplay td = (TextDisplay) d;
                            td.setBillboard(isFixed ? Display.Billboard.FIXED : Display.Billboard.CENTER);
                            td.setAlignment(alignment);
                            
                            // Update scale
                            if (textSize != 1.0f) {
                                Transformation t = td.getTransformation();
                                t.getScale().set(textSize, textSize, textSize);
                                td.setTransformation(t);
                            } else {
                                // Transformation is persistent, so reset a previously changed scale to default
                                Transformation t = td.getTransformation();
                                t.getScale().set(1, 1, 1);
                                td.setTransformation(t);
                            }

                            setTextCompat(td, colored, text);
                            td.teleport(lineLoc);
                        } catch (Throwable ignored) {}
                        // Advanced even if an update call threw, so the index stays aligned with
                        // the list layout.
                        entityIndex++;
                        
                        // Handle Double Side Entity
                        if (isFixed && isDoubleSide) {
                            // With DoubleSide set, the next entity must be this line's back copy,
                            // mirroring the order createHologram added them.
                            if (entityIndex >= holo.lines.size()) {
                                mismatch = true; // Needs double side entity but none exists
                                break;
                            }
                            Display d2 = holo.lines.get(entityIndex);
                            Location backLoc = lineLoc.clone();
                            backLoc.setYaw(backLoc.getYaw() + 180);

                            // Check if existing entity is TextDisplay
                            if (d2 instanceof TextDisplay) {
                                try {
                                    TextDisplay td2 = (TextDisplay) d2;
                                    td2.setBillboard(Display.Billboard.FIXED); // Double side must be fixed
                                    td2.setAlignment(alignment);
                                    
                                    if (textSize != 1.0f) {
                                        Transformation t = td2.getTransformation();
                                        t.getScale().set(textSize, textSize, textSize);
                                        td2.setTransformation(t);
                                    } else {
                                        Transformation t = td2.getTransformation();
                                        t.getScale().set(1, 1, 1);
                                        td2.setTransformation(t);
                                    }

                                    setTextCompat(td2, colored, text);
                                    td2.teleport(backLoc);
                                } catch (Throwable ignored) {}
                            } else {
                                mismatch = true; // Wrong type
                                break;
                            }
                            entityIndex++;
                        }

                        // The back copy shares the front's height, so Y steps down once per text
                        // line.
                        currentY -= LINE_SPACING;
                    } else {
                        mismatch = true;
                        break;
                    }
                }
            }

            // Leftover entities mean the new content has fewer lines, which also needs a rebuild.
            if (entityIndex != holo.lines.size()) {
                mismatch = true;
            }

            if (mismatch) {
                // Passes the caller's original list, not the parsed copy, so createHologram can
                // parse the settings again from scratch.
                createHologram(name, holo.base, lines);
            }
        });
    }

    /**
     * Reflects only the map, so it turns true only once the create task has run.
     */
    public boolean hologramExists(String name) {
        return name != null && holograms.containsKey(name);
    }

    public String getPerformanceStats() {
        int hologramCount = holograms.size();
        // Counts list slots, so back-side copies and null slots from failed spawns are included.
        int entityCount = holograms.values().stream().mapToInt(h -> h.lines.size()).sum();
        return "Holograms=" + hologramCount + ", Entities=" + entityCount;
    }

    /**
     * Re-stacks the tracked entities under their base, one region task per hologram.
     */
    public void forceUpdateAll() {
        for (Hologram holo : holograms.values()) {
            MrLibScheduler.runTaskForRegion(plugin, holo.base, () -> {
                // Positions are computed from base Y alone, without any YLevel offset; each list
                // entry steps Y down by the spacing for its own type.
                double currentY = holo.base.getY();
                for (Display d : holo.lines) {
                    Location loc = holo.base.clone();
                    loc.setY(currentY);
                    try {
                        d.teleport(loc);
                    } catch (Throwable ignored) {
                    }

                    if (d instanceof ItemDisplay) {
                        currentY -= ITEM_SPACING;
                    } else {
                        currentY -= LINE_SPACING;
                    }
                }
            });
        }
    }

    /**
     * Public entry point; delegates to the same routine shutdown uses.
     */
    public void removeAllHolograms() {
        removeAllHologramsSync();
    }

    /**
     * Removes every tracked entity and empties the map.
     */
    private void removeAllHologramsSync() {
        for (Hologram holo : holograms.values()) {
            // A disabled plugin cannot schedule new tasks in Bukkit, so during disable the
            // entities are removed directly on the current thread.
            if (plugin != null && !plugin.isEnabled()) {
                for (Display td : holo.lines) {
                    try {
                        td.remove();
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                MrLibScheduler.runTaskForRegion(plugin, holo.base, () -> {
                    for (Display td : holo.lines) {
                        try {
                            td.remove();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        }
        // Cleared right away, before the scheduled removals run; each task keeps its own Hologram
        // reference, so they still find their entities.
        holograms.clear();
    }

    /**
     * Must run before the plugin is fully gone so the timer stops and entities are removed;
     * clearing instance lets a later getInstance(Plugin) build a fresh manager.
     */
    public void shutdown() {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        removeAllHologramsSync();
        // After this, getInstance() returns null until getInstance(Plugin) is called again.
        instance = null;
    }

    /**
     * Parses section-sign codes, so "&aHi", translated to "§aHi", becomes green "Hi"; if the
     * serializer throws, the string is used as plain text.
     */
    private Component deserialize(String legacy) {
        try {
            return LegacyComponentSerializer.legacySection().deserialize(legacy);
        } catch (Throwable t) {
            return Component.text(legacy);
        }
    }

    /**
     * Produces e.g. "world (1.00, 64.50, -3.25)" for log lines, or "null" for the world name when
     * the location has none.
     */
    private String formatLoc(Location loc) {
        try {
            String w = loc.getWorld() != null ? loc.getWorld().getName() : "null";
            return w + " " + String.format("(%.2f, %.2f, %.2f)", loc.getX(), loc.getY(), loc.getZ());
        } catch (Throwable ignored) {
            return String.valueOf(loc);
        }
    }

    /**
     * Tries three ways to set the text and stops at the first one that does not throw, so the same
     * code works across server APIs.
     */
    private void setTextCompat(TextDisplay display, String colored, Component comp) {
        if (display == null) return;

        // 1) Paper API setText(Component)
        try {
            // Looked up by reflection on the runtime class so this class does not need that
            // signature to compile or link.
            Method m = display.getClass().getMethod("setText", Component.class);
            m.invoke(display, comp);
            return;
        } catch (Throwable ignored) {
        }

        // 2) старые/нестандартные API (если есть)
        try {
            // The String form takes the section-sign text, so color codes still show.
            Method m = display.getClass().getMethod("setText", String.class);
            m.invoke(display, colored);
            return;
        } catch (Throwable ignored) {
        }

        // 3) крайний fallback
        try {
            // Last resort: shows the text as a visible custom name above the entity.
            display.setCustomName(colored);
            display.setCustomNameVisible(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * One registered hologram: the anchor location and the spawned entities in creation order.
     */
    private static class Hologram {
        private final Location base;
        private final List<Display> lines;
        /**
         * The list most recently passed to updateHologram, used only for its early return on
         * unchanged content.
         */
        private List<String> lastLines;

        private Hologram(Location base, List<Display> lines) {
            this.base = base;
            this.lines = lines;
            this.lastLines = new ArrayList<>();
        }
    }
}
