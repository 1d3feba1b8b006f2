/*
 * Collects a form's elements through chained builder calls, then shows it with Paper's native
 * dialog when the server has it, or with the fallback renderer otherwise. open checks for the
 * dialog type and the Player.showDialog method by reflection. If both exist it delegates to the
 * native renderer; if not, or if anything thrown escapes that renderer, it builds the fallback.
 * The title, the element list and both callbacks are handed as they are to whichever renderer
 * runs. Answers come back as a FormResult keyed by element id.
 */
package eu.fenvilix.mrlibcore.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Modern Native Dialog system with a fallback for servers without dialog support.
 */
public class MrLibForm {

    private final String title;
    /**
     * Insertion order is the display order in both renderers, because each one iterates this list
     * front to back.
     */
    private final List<FormElement> elements = new ArrayList<>();
    /**
     * Both callbacks may stay null; every renderer checks for null before invoking them.
     */
    private Consumer<FormResult> onSubmit;
    private Runnable onCancel;

    public MrLibForm(String title) {
        this.title = title;
    }

    public MrLibForm addText(String id, String label) {
        elements.add(new FormElement(id, label, FormElementType.TEXT));
        return this;
    }

    public MrLibForm addCheckbox(String id, String label, boolean defaultValue) {
        elements.add(new FormElement(id, label, FormElementType.CHECKBOX, defaultValue));
        return this;
    }

    public MrLibForm addDropdown(String id, String label, List<String> options) {
        elements.add(new FormElement(id, label, FormElementType.DROPDOWN, options));
        return this;
    }

    public MrLibForm addSlider(String id, String label, float min, float max, float defaultValue) {
        // The data array is laid out as {min, max, default}; with min 0, max 10 and default 5 it
        // holds {0f, 10f, 5f}.
        elements.add(new FormElement(id, label, FormElementType.SLIDER, new float[]{min, max, defaultValue}));
        return this;
    }

    public MrLibForm addMessage(String message) {
        // Messages and items get a null id, so the native renderer skips them when it collects
        // answers.
        elements.add(new FormElement(null, message, FormElementType.MESSAGE));
        return this;
    }

    public MrLibForm addItem(ItemStack item) {
        elements.add(new FormElement(null, null, FormElementType.ITEM, item));
        return this;
    }

    public MrLibForm onSubmit(Consumer<FormResult> onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    public MrLibForm onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    /**
     * On success the return skips the fallback. If native support is missing, or anything
     * (including an Error) escapes openNative, execution falls through to the fallback so the
     * player still sees a form.
     */
    public void open(Player player) {
        try {
            if (isNativeSupported()) {
                openNative(player);
                return;
            } else {
                Bukkit.getLogger().info("[MrLibCore] Native Dialogs not supported (Class not found).");
            }
        } catch (Throwable t) {
            Bukkit.getLogger().warning("[MrLibCore] Error opening native dialog: " + t.getMessage());
            t.printStackTrace();
        }
        
        openFallback(player);
    }

    /**
     * The class is loaded with initialize=false through Bukkit's own class loader, so the probe
     * runs no static initialisers. Both the Dialog class and a showDialog(Dialog) method must
     * resolve; any throwable, such as ClassNotFoundException or NoSuchMethodException, yields
     * false.
     */
    public static boolean isNativeSupported() {
        try {
            ClassLoader loader = Bukkit.class.getClassLoader();
            Class<?> dialogClass = Class.forName("io.papermc.paper.dialog.Dialog", false, loader);
            Player.class.getMethod("showDialog", dialogClass);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void openNative(Player player) {
        MrLibFormNative.open(player, title, elements, onSubmit, onCancel);
    }

    private void openFallback(Player player) {
        new MrLibFormFallback(title, elements, onSubmit, onCancel).open(player);
    }

    public enum FormElementType {
        TEXT, CHECKBOX, DROPDOWN, SLIDER, MESSAGE, ITEM
    }

    public static class FormElement {
        public final String id;
        public final String label;
        public final FormElementType type;
        /**
         * Holds a Boolean for checkboxes, a List<String> for dropdowns, a float[] for sliders, an
         * ItemStack for items, and null for text and message elements.
         */
        public final Object data;

        public FormElement(String id, String label, FormElementType type) {
            this(id, label, type, null);
        }

        public FormElement(String id, String label, FormElementType type, Object data) {
            this.id = id;
            this.label = label;
            this.type = type;
            this.data = data;
        }
    }

    public static class FormResult {
        private final Map<String, Object> results = new HashMap<>();
        public void put(String id, Object value) { results.put(id, value); }
        /**
         * Returns null for an unknown id; a value that is not a String makes the cast throw
         * ClassCastException.
         */
        public String getString(String id) { return (String) results.get(id); }
        public boolean getBoolean(String id) { 
            Object val = results.get(id);
            // A missing id or a value of any other type gives false rather than an exception.
            return val instanceof Boolean ? (Boolean) val : false; 
        }
        public float getFloat(String id) { 
            Object val = results.get(id);
            // A missing id or a non-Float value gives 0f, so a Double stored under the id would
            // also read as 0f.
            return val instanceof Float ? (Float) val : 0f; 
        }
    }
}
