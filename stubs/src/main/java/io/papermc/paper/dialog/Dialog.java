// Stand-in for Paper's dialog API (stubs/, see README): a dialog of a base and a type.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

public final class Dialog {
    public final DialogBase base;
    public final DialogType type;

    private Dialog(DialogBase base, DialogType type) { this.base = base; this.type = type; }

    public static Dialog dialog(DialogBase base, DialogType type) { return new Dialog(base, type); }
}
