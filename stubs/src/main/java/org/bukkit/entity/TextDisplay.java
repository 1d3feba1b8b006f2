// Stand-in for the Bukkit API (stubs/, see README): a text display entity (adventure text).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private volatile Component text = Component.empty();
    private volatile TextAlignment alignment = TextAlignment.CENTER;

    public TextDisplay(Location location) { super(EntityType.TEXT_DISPLAY, location); }

    public Component getText() { return text; }
    public void setText(Component text) { this.text = text == null ? Component.empty() : text; }
    public TextAlignment getAlignment() { return alignment; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    /** Wrapping is the client's; nothing to keep here. */
    public void setLineWidth(int width) { }
}
