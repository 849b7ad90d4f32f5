/*
 * Draws debug text lines above entities. The overlay is switched by a client effect or by toggle,
 * and it is switched off on logout. submit runs for each render state, filters by range and by the
 * player preference, builds lines from the entity's EntityVisual and from server-sent info, and
 * stacks them upward. Server info arrives as whole payload snapshots keyed by entity id. It is
 * dropped when the overlay turns off, so re-enabling starts without the old entries. The enabled
 * flag and the map are static and shared between the handlers registered in init and the render
 * path.
 */
package com.milelor.fwip.client.debug;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.payload.DebugOverlayPayload;
import com.milelor.fwip.stuck.StuckDart;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class DebugOverlay {

    private DebugOverlay() {}

    public static final Identifier TOGGLE_FX = DebugOverlayPayload.TOGGLE_FX;

    /** Server-provided info per entity id. Cleared on logout and when the overlay is disabled. */
    private static final Int2ObjectOpenHashMap<DebugOverlayPayload.Entry> SERVER_INFO = new Int2ObjectOpenHashMap<>();

    public static void init() {
        // STATE_ON enables, STATE_OFF disables, anything else toggles.
        ClientFx.register(TOGGLE_FX, (level, fx) -> {
            set(switch (fx.data()) {
                case DebugOverlayPayload.STATE_ON -> true;
                case DebugOverlayPayload.STATE_OFF -> false;
                default -> !enabled;
            });
        });
        // Each payload replaces the whole map rather than merging, so an entity missing from the
        // latest payload loses its server lines.
        FwipPayloads.setClientHandler(DebugOverlayPayload.TYPE, p -> {
            SERVER_INFO.clear();
            for (DebugOverlayPayload.Entry e : p.entries()) SERVER_INFO.put(e.entityId(), e);
        });
        FwipClient.onLogout(() -> {
            enabled = false;
            SERVER_INFO.clear();
        });
    }

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Vertical step between stacked lines, in pose units. It is applied after the scale, so the
     * spacing grows or shrinks with TEXT_SCALE.
     */
    private static final float LINE = 0.25875f;

    public static void toggle() {
        set(!enabled);
    }

    /**
     * Every call clears server info when switching off, even when the value is unchanged. It also
     * shows the on or off message as an overlay message whenever a player exists.
     */
    private static void set(boolean on) {
        enabled = on;
        if (!on) SERVER_INFO.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendOverlayMessage(Component.translatable(enabled
                    ? "fwip.debug.overlay.on" : "fwip.debug.overlay.off"));
        }
    }

    /**
     * Read by submit on the render path; written by set and by the logout hook.
     */
    private static boolean enabled;

    /** Submits the debug text lines above the entity, bottom line first. */
    public static void submit(LivingEntityRenderState state, PoseStack poseStack,
                              SubmitNodeCollector collector, CameraRenderState camera) {
        if (!enabled) return;
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) return;
        double range = ClientValues.Debug.OVERLAY_RANGE.d();
        // Compares squared values to avoid a square root. With a range of 16, anything farther
        // than 256 squared blocks is skipped.
        if (state.distanceToCameraSq > range * range) return;
        if (!ClientPrefs.Overlay.PLAYERS.on() && state instanceof AvatarRenderState) return;

        List<Component> lines = lines(v);

        float scale = ClientPrefs.Overlay.TEXT_SCALE.f();
        // The anchor sits half a block above the bounding box, or 0.75 when a name tag is present,
        // so the lines clear it.
        Vec3 attach = new Vec3(0, state.boundingBoxHeight + (state.nameTag != null ? 0.75 : 0.5), 0);
        poseStack.pushPose();
        // Scales around the anchor: translating to it, scaling, then translating back keeps the
        // anchor fixed while text size and spacing change.
        if (scale != 1f) {
            poseStack.translate(attach.x, attach.y, attach.z);
            poseStack.scale(scale, scale, scale);
            poseStack.translate(-attach.x, -attach.y, -attach.z);
        }
        // Walking the list backwards and moving up by LINE after each line puts the list's first
        // entry, the entity header, on top.
        for (int i = lines.size() - 1; i >= 0; i--) {
            collector.submitNameTag(poseStack, attach, 0, lines.get(i), true, 0xF000F0, camera);
            poseStack.translate(0, LINE, 0);
        }
        poseStack.popPose();
    }

    private static List<Component> lines(EntityVisual v) {
        List<Component> out = new ArrayList<>();
        Component type = v.type == null
                ? Component.translatable("fwip.debug.overlay.unknown")
                : v.type.getDescription();
        out.add(Component.translatable("fwip.debug.overlay.entity", v.id, type)
                .withStyle(ChatFormatting.GOLD));

        long now = ClientState.now();
        // With SHOW_STUCK off the list is empty, so neither the count line nor any dart line
        // appears.
        List<StuckDart> stuck = ClientPrefs.Overlay.SHOW_STUCK.on()
                ? v.stuck
                : List.of();
        if (ClientPrefs.Overlay.SHOW_STUCK.on()) {
            out.add(Component.translatable("fwip.debug.overlay.stuck", stuck.size())
                    .withStyle(ChatFormatting.YELLOW));
        }

        int shown = 0;
        int maxLines = ClientPrefs.Overlay.MAX_DART_LINES.i();
        for (StuckDart d : stuck) {
            // shown is incremented after the check, so after maxLines dart lines the next dart
            // adds one "more" line instead. Example: 7 darts with a limit of 5 give five dart
            // lines, then "more" with 2.
            if (shown++ >= maxLines) {
                out.add(Component.translatable("fwip.debug.overlay.more", stuck.size() - maxLines)
                        .withStyle(ChatFormatting.GRAY));
                break;
            }
            // Falls back to the bare path of the type id when no item has that id.
            Component dart = BuiltInRegistries.ITEM.getOptional(d.dartType())
                    .<Component>map(item -> Component.translatable(item.getDescriptionId()))
                    .orElse(Component.literal(d.dartType().getPath()));
            // Arguments fill the translation in this order: serial, item name, barbed marker, body
            // part, optional bound part, local position to two decimals, yaw/pitch rounded to
            // whole numbers, and age as now minus stuckAt.
            MutableComponent line = Component.translatable("fwip.debug.overlay.dart",
                    d.serial(), dart,
                    d.barbed() ? Component.translatable("fwip.debug.overlay.barbed") : Component.empty(),
                    d.part().getSerializedName(),
                    ClientValues.Debug.OVERLAY_BINDINGS.on()
                            ? Component.translatable("fwip.debug.overlay.bound", v.boundPart(d.serial()))
                            : Component.empty(),
                    String.format(Locale.ROOT, "%.2f %.2f %.2f",
                            d.localPos().x, d.localPos().y, d.localPos().z),
                    String.format(Locale.ROOT, "%.0f/%.0f", d.localYaw(), d.localPitch()),
                    now - d.stuckAt());
            // Stage 0 adds nothing, and any other stage is appended to the same line.
            if (d.stage() != 0) {
                line.append(Component.translatable("fwip.debug.overlay.stage", d.stage()));
            }
            out.add(line.withStyle(ChatFormatting.WHITE));
        }

        DebugOverlayPayload.Entry info = SERVER_INFO.get(v.id);
        // Effects are joined with the list separator. Amplifier 0 prints as level 1, and a
        // negative duration prints the infinite key instead of a number.
        if (info != null && !info.effects().isEmpty() && ClientPrefs.Overlay.SHOW_EFFECTS.on()) {
            MutableComponent effects = Component.empty();
            for (int i = 0; i < info.effects().size(); i++) {
                DebugOverlayPayload.Effect e = info.effects().get(i);
                if (i > 0) effects.append(Component.translatable("fwip.command.list_separator"));
                effects.append(Component.translatable("fwip.debug.overlay.effect",
                        e.effect().value().getDisplayName(),
                        e.amplifier() + 1,
                        e.duration() < 0
                                ? Component.translatable("fwip.command.effect.infinite")
                                : Component.literal(String.valueOf(e.duration()))));
            }
            out.add(Component.translatable("fwip.debug.overlay.effects", effects)
                    .withStyle(ChatFormatting.GREEN));
        }
        if (info != null && !info.states().isEmpty() && ClientPrefs.Overlay.SHOW_STATES.on()) {
            out.add(Component.translatable("fwip.debug.overlay.states", String.join(", ", info.states()))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        Map<String, Integer> visuals = ClientState.visualsById(v.id);
        if (!visuals.isEmpty() && ClientPrefs.Overlay.SHOW_VISUALS.on()) {
            StringBuilder sb = new StringBuilder();
            // Keys starting with "fwip:" lose that prefix, so "fwip:x" prints as "x". Entries are
            // comma-separated in the map's iteration order.
            visuals.forEach((k, val) -> sb.append(sb.isEmpty() ? "" : ", ")
                    .append(k.startsWith("fwip:") ? k.substring(5) : k)
                    .append('=').append(val));
            out.add(Component.translatable("fwip.debug.overlay.visuals", sb.toString())
                    .withStyle(ChatFormatting.AQUA));
        }

        ClientState.PullAnim p = v.pull;
        if (p != null && ClientPrefs.Overlay.SHOW_PULL.on()) {
            // Progress prints as a whole percentage, so 0.5 shows as "50%". The hand key follows
            // pullLeftArm.
            out.add(Component.translatable("fwip.debug.overlay.pull",
                    p.phase().name().toLowerCase(Locale.ROOT),
                    String.format(Locale.ROOT, "%.0f%%", p.progress(v.partialTick) * 100f),
                    p.duration(), p.target(), p.serial(),
                    Component.translatable(v.pullLeftArm
                            ? "fwip.debug.overlay.hand_left" : "fwip.debug.overlay.hand_right"),
                    v.aimPart.getSerializedName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // Both pose lines need SHOW_POSE. Sleep amount prints to two decimals, and longBreath
        // prints as a whole percentage.
        if (v.sleeping() && ClientPrefs.Overlay.SHOW_POSE.on()) {
            out.add(Component.translatable("fwip.debug.overlay.asleep",
                    String.format(Locale.ROOT, "%.2f", v.sleepAmount())));
        }
        if (v.usingBlowgun && ClientPrefs.Overlay.SHOW_POSE.on()) {
            out.add(Component.translatable("fwip.debug.overlay.breath",
                    String.format(Locale.ROOT, "%.0f%%", v.longBreath * 100f)));
        }

        return out;
    }
}
