package com.milelor.fwip.client.screen.config;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.network.payload.ConfigEditPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.server.permissions.Permissions;

/// Backend of Fwips config screen.
///
/// Applies edits to [ConfigValue]s from the client, startup and server side in one place and
/// handles undo, reset, publishing and saving.
final class ConfigEdits {
    /**
     * before and after are stored in the value's own text syntax, so undo can replay them through
     * set().
     */
    record Change(ConfigValue<?> value, ConfigModel.Side side, String before, String after) {
    }

    private final Deque<Change> undo = new ArrayDeque<>();
    private boolean clientDirty;
    private boolean startupDirty;
    private boolean defaultsDirty;
    private boolean restartNeeded;
    /**
     * Bumped by every publish, including an undo. This lets a screen notice that values have
     * changed.
     */
    private int version;

    /// A counter that bumps on every published change.
    int version() {
        return version;
    }

    ConfigEdits() {
        // This runs only outside a world. In a world the server's current values are left as they
        // are.
        if (!inWorld()) {
            // Seed the server values from the defaults file so the menu shows what a fresh server
            // would apply, not what this install happens to hold.
            Path template = defaultsFile();
            if (Files.exists(template)) {
                FwipConfig.SERVER.load(template, null);
            }
        }
    }

    /// True in a world or on a multiplayer server, otherwise the main menu.
    static boolean inWorld() {
        return Minecraft.getInstance().level != null && Minecraft.getInstance().getConnection() != null;
    }

    /// True when the local player has gamemaster command permission.
    static boolean isOperator() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /// True for a server value the player may see but not edit, so the screen greys it out.
    static boolean locked(ConfigModel.Entry e) {
        // Client and startup entries are never locked. Server entries are locked only in a world,
        // for players without gamemaster permission.
        return e.side() == ConfigModel.Side.SERVER && inWorld() && !isOperator();
    }

    boolean canUndo() {
        return !undo.isEmpty();
    }

    boolean restartNeeded() {
        return restartNeeded;
    }

    /// Parses and applies `text`. Returns false (changing nothing) on invalid input or a locked
    /// entry. A change is pushed onto the undo stack and published.
    boolean set(ConfigModel.Entry e, String text) {
        if (locked(e)) {
            return false;
        }
        ConfigValue<?> v = e.value();
        // Both sides are compared in normalised asString form. Input that parses to the current
        // value counts as unchanged, adds no undo step and does not bump version.
        String before = v.asString();
        if (!v.set(text)) {
            return false;
        }
        String after = v.asString();
        if (after.equals(before)) {
            return true;  // valid but unchanged, nothing to push or publish
        }
        undo.push(new Change(v, e.side(), before, after));
        // push adds at the head and removeLast drops from the tail, so the oldest changes go first
        // once there are more than 200.
        while (undo.size() > 200) {
            undo.removeLast();  // bounded so a long edit session can't grow memory forever
        }
        publish(v, e.side(), after);
        return true;
    }

    void reset(ConfigModel.Entry e) {
        ConfigValue<?> v = e.value();
        String def = defaultText(v);
        set(e, def);
    }

    /// Resets every unlocked entry in the list; each reset is its own undo step.
    void resetAll(List<ConfigModel.Entry> entries) {
        for (ConfigModel.Entry e : entries) {
            if (!locked(e)) {
                reset(e);
            }
        }
    }

    /// Undoes the most recent change, or does nothing when there isn't any.
    void undo() {
        // Takes the most recent change, from the head. An undo does not push a new undo step of
        // its own.
        Change c = undo.poll();
        if (c == null) {
            return;
        }
        if (!c.value().set(c.before())) {
            return; // the old value should always parse
        }
        publish(c.value(), c.side(), c.value().asString());
    }

    /// Publishes a change: client and startup values are marked for saving (startup values flag a restart),
    /// server values go to the server in a world, or are marked for the defaults file otherwise.
    private void publish(ConfigValue<?> v, ConfigModel.Side side, String text) {
        version++;
        // Once set, restartNeeded stays true even if the change is later undone.
        if (v.needsRestart() || side == ConfigModel.Side.STARTUP) {
            restartNeeded = true;
        }
        switch (side) {
            case CLIENT -> clientDirty = true;
            case STARTUP -> startupDirty = true;
            case SERVER -> {
                if (inWorld()) {
                    // In a world, server edits are sent straight away and never saved locally.
                    FwipNetwork.INSTANCE.sendToServer(new ConfigEditPayload(v.key(), text));
                } else {
                    defaultsDirty = true;
                }
            }
        }
    }

    /// Called on screen close, flushing every pending change to disk.
    void save() {
        try {
            if (clientDirty) {
                FwipConfig.saveClient();
            }
            if (startupDirty) {
                FwipConfig.STARTUP.save(FwipPlatform.INSTANCE.configDir().resolve(FwipConfig.STARTUP.fileName()));
            }
            if (defaultsDirty) {
                FwipConfig.SERVER.save(defaultsFile());  // no server to own the real file yet
            }
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("Fwip: could not save config changes", ex);
        }
        // The flags are cleared even when saving threw, so a failed save is not retried on the
        // next close.
        defaultsDirty = false;
        startupDirty = false;
        clientDirty = false;
    }

    /// The template new worlds seed from: <game dir>/defaultconfigs/<server config file name>.
    private static Path defaultsFile() {
        return FwipPlatform.INSTANCE.gameDir().resolve("defaultconfigs").resolve(FwipConfig.SERVER.fileName());
    }

    /// The default rendered in the exact syntax its entry accepts back, for reset, tooltips and
    /// the changed test. A colour saves as `#rrggbb`, an enum as its lowercased name, a list as
    /// comma-separated items, anything else by its toString.
    static String defaultText(ConfigValue<?> v) {
        Object d = v.defaultValue();
        if (v instanceof ConfigValue.Color) {
            // For example, 0xFF8800 becomes "#ff8800".
            return String.format(Locale.ROOT, "#%06x", (Integer) d);
        }
        if (d instanceof Enum<?> en) {
            return en.name().toLowerCase(Locale.ROOT);
        }
        if (d instanceof List<?> l) {
            // For example, [1, 2] becomes "1,2", and an empty list becomes "".
            StringBuilder sb = new StringBuilder();
            for (Object o : l) {
                if (!sb.isEmpty()) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return sb.toString();
        }
        return String.valueOf(d);
    }

    static boolean isDefault(ConfigValue<?> v) {
        return v.asString().equals(defaultText(v));
    }
}
