// Stand-in for Paper's dialog API (stubs/, see README): a text or boolean input of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public final class DialogInput {
    public final String id;
    public final Component label;
    /** "" for a text input, a Boolean for a boolean one. */
    public final Object initial;

    private DialogInput(String id, Component label, Object initial) { this.id = id; this.label = label; this.initial = initial; }

    public static TextBuilder text(String id, Component label) { return new TextBuilder(id, label); }
    public static BoolBuilder bool(String id, Component label) { return new BoolBuilder(id, label); }

    public static final class TextBuilder {
        private final String id;
        private final Component label;

        private TextBuilder(String id, Component label) { this.id = id; this.label = label; }

        public DialogInput build() { return new DialogInput(id, label, ""); }
    }

    public static final class BoolBuilder {
        private final String id;
        private final Component label;
        private boolean initial;

        private BoolBuilder(String id, Component label) { this.id = id; this.label = label; }

        public BoolBuilder initial(boolean value) { initial = value; return this; }
        public DialogInput build() { return new DialogInput(id, label, initial); }
    }
}
