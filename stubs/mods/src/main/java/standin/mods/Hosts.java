// Stand-in launcher, shared by the compat mods' stand-ins: what they print, and what the player's crosshair is on.
package standin.mods;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import standin.launch.Console;

/**
 * The compat mods' stand-ins are hosts too: each finds Fwip's plugin the way its mod does, calls it when its mod
 * would, and prints one line per plugin with what it registered ({@link #report}). What a host then shows the player
 * (a tooltip on the HUD, a light level) is printed as the console prints what the player sees ({@link #show}).
 */
public final class Hosts {
    private static final java.util.Map<String, String> SHOWN = new java.util.HashMap<>();

    private Hosts() {}

    /** A host's line about itself, as the launcher prints its own: {@code [JEI] ...}. */
    public static void report(String host, String line) {
        System.out.println("[" + host + "] " + line);
    }

    /** What a host shows the player, printed by the running console (or on standard output before it runs). */
    public static void show(String host, String line) {
        Console console = Console.running();
        if (console != null) {
            console.print(host + ": " + line);
        } else {
            System.out.println("  " + host + ": " + line);
        }
    }

    /**
     * What a host keeps on the player's HUD: printed when it appears or changes (as the player would notice it), not
     * again while it stays the same; null when the host shows nothing.
     */
    public static void showWhileChanged(String host, String line) {
        String before = line == null ? SHOWN.remove(host) : SHOWN.put(host, line);
        if (line != null && !line.equals(before)) show(host, line);
    }

    /**
     * The entity under the crosshair, as the tooltip mods trace it themselves: the first entity whose hit box the
     * camera's view ray enters within {@code reach}, unless a block is nearer; null when none.
     */
    public static Entity lookedAt(Minecraft minecraft, double reach) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null) return null;
        Vec3 eye = camera.getEyePosition(1.0F);
        Vec3 view = camera.getViewVector(1.0F);
        Vec3 end = eye.add(view.scale(reach));
        double max = reach * reach;
        HitResult block = camera.pick(reach, 1.0F, false);
        if (block != null && block.getType() != HitResult.Type.MISS) max = eye.distanceToSqr(block.getLocation());
        AABB box = camera.getBoundingBox().expandTowards(view.scale(reach)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, end, box,
                e -> !e.isSpectator() && e.isPickable(), max);
        return hit == null ? null : hit.getEntity();
    }

    /** The server's copy of a client entity (same id, same dimension), as the server finds the one a request names. */
    public static Entity onServer(Minecraft minecraft, Entity entity) {
        if (minecraft.getSingleplayerServer() == null) return null;
        ServerLevel level = minecraft.getSingleplayerServer().getLevel(entity.level().dimension());
        return level == null ? null : level.getEntity(entity.getId());
    }

    /** A plugin class made with its no-argument constructor, as the mods make the plugins they find. */
    public static <T> T make(String className, Class<T> type) {
        try {
            Class<?> owner = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return type.cast(owner.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not make plugin " + className, e);
        }
    }

    /** One tooltip or recipe part as text: a component's string, a stack as {@code [name xN]}. */
    public static String text(Object part) {
        if (part instanceof Component component) return component.getString();
        if (part instanceof ItemStack stack) {
            return "[" + stack.getHoverName().getString() + (stack.getCount() > 1 ? " x" + stack.getCount() : "") + "]";
        }
        if (part instanceof List<?> parts) {
            StringBuilder out = new StringBuilder();
            for (Object p : parts) out.append(out.isEmpty() ? "" : " ").append(text(p));
            return out.toString();
        }
        return String.valueOf(part);
    }
}
