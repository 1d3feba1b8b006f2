// Stand-in for Paper's dialog API (stubs/, see README): a dialog's title, bodies and inputs.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class DialogBase {
    public final Component title;
    public final List<DialogBody> body;
    public final List<DialogInput> inputs;

    private DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {
        this.title = title; this.body = body; this.inputs = inputs;
    }

    public static Builder builder(Component title) { return new Builder(title); }

    /**
     * Only title, body and inputs can be set here. Paper's DialogBase builder also takes options
     * such as externalTitle and canCloseWithEscape.
     */
    public static final class Builder {
        private final Component title;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) { this.title = title; }

        public Builder body(List<? extends DialogBody> body) { this.body = body; return this; }
        public Builder inputs(List<? extends DialogInput> inputs) { this.inputs = inputs; return this; }
        public DialogBase build() { return new DialogBase(title, List.copyOf(body), List.copyOf(inputs)); }
    }
}
