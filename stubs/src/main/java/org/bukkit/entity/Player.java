// Stand-in for the Bukkit API (stubs/, see README): an online player. It keeps what it is sent (chat,
// title, action bar, dialogs) so that the console's `look` can print what the player sees.
package org.bukkit.entity;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import standin.server.DialogResponse;
import standin.server.StandInServer;

/**
 * Player is a class here, built directly from a name and a location, with an offline-mode UUID; in
 * Bukkit it is an interface that the server implements.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final List<String> chat = new ArrayList<>();
    private final Spigot spigot = new Spigot();
    private volatile boolean online = true;
    private String title, subtitle, actionBar;
    private long titleUntil, actionBarUntil;
    private Dialog dialog;
    private CompletableFuture<DialogResponse> dialogAnswer;

    public Player(StandInServer server, String name, Location location) {
        super(EntityType.PLAYER, location, uuidOf(name));
        this.server = server;
        this.name = name;
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    /** Stand-in plumbing: join and quit. */
    public void setOnline(boolean value) { online = value; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isValid() { return online && super.isValid(); }
    @Override public boolean isOp() { return server.isOp(name); }
    @Override public void setOp(boolean op) { server.setOp(name, op); }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }

    @Override
    public synchronized void sendMessage(String message) {
        if (message != null) chat.add(message);
    }

    public Spigot spigot() { return spigot; }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type != ChatMessageType.ACTION_BAR) {
                Player.this.sendMessage(text);
                return;
            }
            synchronized (Player.this) {
                actionBar = org.bukkit.ChatColor.stripColor(text).isEmpty() ? null : text;
                actionBarUntil = server.currentTick() + 60;
            }
        }
    }

    /** Shown for fadeIn + stay + fadeOut ticks, or until reset. */
    public synchronized void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        titleUntil = server.currentTick() + (fadeIn < 0 ? 10 : fadeIn) + (stay < 0 ? 70 : stay) + (fadeOut < 0 ? 20 : fadeOut);
    }

    public synchronized void resetTitle() { title = subtitle = null; }

    /** Paper's dialogs; below Minecraft 1.21.6 the server cannot show one. */
    public synchronized CompletableFuture<DialogResponse> showDialog(Dialog dialog) {
        // Paper's showDialog returns nothing; here the returned future completes only when the
        // console calls answerDialog.
        if (!server.mcVersionAtLeast(1, 21, 6)) throw new UnsupportedOperationException("Dialogs need Minecraft 1.21.6 or newer");
        this.dialog = dialog;
        return dialogAnswer = new CompletableFuture<>();
    }

    /** Stand-in plumbing: the console answers the shown dialog; false when none is shown. */
    public boolean answerDialog(boolean confirmed, Map<String, String> values) {
        Dialog d;
        CompletableFuture<DialogResponse> answer;
        synchronized (this) {
            d = dialog;
            answer = dialogAnswer;
            dialog = null;
            dialogAnswer = null;
        }
        if (d == null) return false;
        Map<String, Object> out = new HashMap<>();
        for (DialogInput in : d.base.inputs) {
            String v = values.get(in.id);
            out.put(in.id, in.initial instanceof Boolean ? (v == null ? in.initial : Boolean.valueOf(v)) : (v == null ? in.initial : v));
        }
        answer.complete(new DialogResponse(confirmed, confirmed ? out : Map.of()));
        return true;
    }

    /** Stand-in: what the player sees; chat is shown once (since the last look). */
    public synchronized String look() {
        StringBuilder sb = new StringBuilder("[" + name + (online ? "" : ", offline") + "]\n");
        for (String line : chat) sb.append("chat: ").append(line).append('\n');
        chat.clear();
        long now = server.currentTick();
        if (title != null && now < titleUntil) sb.append("title: ").append(title).append(" | subtitle: ").append(subtitle).append('\n');
        if (actionBar != null && now < actionBarUntil) sb.append("action bar: ").append(actionBar).append('\n');
        for (BossBar bar : server.bossBars()) {
            if (bar.isVisible() && bar.getPlayers().contains(this)) {
                sb.append(String.format("boss bar: %s | progress %.2f | %s%n", bar.getTitle(), bar.getProgress(), bar.getColor()));
            }
        }
        Inventory top = open;
        if (top != null) slots(sb.append("open inventory: ").append(top.getTitle()).append(" (").append(top.getSize()).append(" slots)\n"), top);
        slots(sb.append("own inventory:\n"), getInventory());
        if (dialog != null) {
            sb.append("dialog: ").append(StandInServer.plain(dialog.base.title)).append('\n');
            for (DialogBody b : dialog.base.body) {
                sb.append(b.item != null ? "  item: " + b.item : "  message: " + StandInServer.plain(b.message)).append('\n');
            }
            for (DialogInput in : dialog.base.inputs) {
                sb.append("  input ").append(in.initial instanceof Boolean ? "bool " : "text ").append(in.id).append(": ")
                        .append(StandInServer.plain(in.label)).append(" (initial ").append(in.initial).append(")\n");
            }
            sb.append("  buttons: ").append(StandInServer.plain(dialog.type.yes.label)).append(" / ")
                    .append(StandInServer.plain(dialog.type.no.label)).append('\n');
        }
        return sb.toString().stripTrailing();
    }

    private static void slots(StringBuilder sb, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null) sb.append("  [").append(i).append("] ").append(it).append('\n');
        }
    }
}
