// Stand-in for Paper's dialog API (stubs/, see README): a confirmation dialog's two buttons.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public final class DialogType {
    public final ActionButton yes, no;

    private DialogType(ActionButton yes, ActionButton no) { this.yes = yes; this.no = no; }

    public static DialogType confirmation(ActionButton yes, ActionButton no) { return new DialogType(yes, no); }
}
