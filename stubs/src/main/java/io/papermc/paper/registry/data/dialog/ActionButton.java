// Stand-in for Paper's dialog API (stubs/, see README): a dialog button.
package io.papermc.paper.registry.data.dialog;

import net.kyori.adventure.text.Component;

public final class ActionButton {
    public final Component label;

    private ActionButton(Component label) { this.label = label; }

    public static Builder builder(Component label) { return new Builder(label); }

    public static final class Builder {
        private final Component label;

        private Builder(Component label) { this.label = label; }

        public ActionButton build() { return new ActionButton(label); }
    }
}
