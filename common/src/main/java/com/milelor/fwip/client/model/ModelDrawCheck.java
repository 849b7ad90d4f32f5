/*
 * Gathers every loaded entity model plus each dart type's plain and barbed visuals and their glow
 * models, draws each through drawInto into an entity-format quad buffer with an identity pose,
 * reads back position and UV0 floats, and compares them to bakedVertices within 1e-4. The result
 * counts models and vertices and names the first mismatch of each failing model.
 */
package com.milelor.fwip.client.model;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Checks that the vertices a model draws are its {@link FwipModel#bakedVertices()} — same positions,
 * same UVs, in order.
 */
public final class ModelDrawCheck {
    private ModelDrawCheck() {}

    /** {@code wrong} entries name a model and its first mismatch. */
    public record Result(int models, int vertices, List<String> wrong) {
        /**
         * An empty registry fails too, because passing needs at least one model checked.
         */
        public boolean ok() { return models > 0 && wrong.isEmpty(); }

        public String summary() {
            // The pass count is models minus failures, and at most six failure entries are listed.
            return String.format(Locale.ROOT, "%s: %d models (%d vertices) drawn as baked%s",
                ok() ? "PASS" : "FAIL", models - wrong.size(), vertices,
                wrong.isEmpty() ? "" : "; wrong: " + wrong.size() + " " + wrong.subList(0, Math.min(6, wrong.size())));
        }
    }

    public static Result run() {
        // Insertion order keeps the report stable; a later entry under the same name replaces the
        // earlier one.
        Map<String, FwipModel> models = new LinkedHashMap<>();
        for (Identifier id : FwipModels.ids()) {
            FwipModel m = FwipModels.get(id);
            if (m != null) models.put(id.toString(), m);
        }
        // every dart type's look, plain and barbed, plus its glow model if it has one
        for (DartType t : DartTypes.all()) {
            for (boolean barbed : new boolean[]{false, true}) {
                DartModels.Visual v = DartModels.get(t, barbed);
                String name = "dart look " + t.path() + (barbed ? " (barbed)" : "");
                models.put(name, v.model());
                if (v.glowModel() != null) models.put(name + " glow", v.glowModel());
            }
        }
        List<String> wrong = new ArrayList<>();
        int vertices = 0;
        PoseStack pose = new PoseStack();
        // One 64 KiB allocation is shared by all models; each mesh is closed before the next model
        // is drawn.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(64 << 10)) {
            for (Map.Entry<String, FwipModel> e : models.entrySet()) {
                FwipModel m = e.getValue();
                float[] want = m.bakedVertices();
                // bakedVertices packs five floats per vertex, so a 24-vertex cube gives 120
                // floats.
                vertices += want.length / 5;
                String problem = compare(m, want, bytes, pose);
                if (problem != null) wrong.add(e.getKey() + " (" + problem + ")");
            }
        }
        return new Result(models.size(), vertices, wrong);
    }

    /** {@code null} when the model draws what it bakes; otherwise the first mismatch. */
    private static String compare(FwipModel model, float[] want, ByteBufferBuilder bytes, PoseStack pose) {
        BufferBuilder buffer = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
        // Light, overlay and colour do not affect the compared fields; the identity pose means
        // drawn positions should equal the baked ones directly.
        model.drawInto(pose, buffer, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        try (MeshData mesh = buffer.build()) {
            // build returns null when nothing was written, which counts as zero vertices.
            int got = mesh == null ? 0 : mesh.drawState().vertexCount();
            // Counts are checked before reading, so the index arithmetic below never runs past the
            // baked array.
            if (got * 5 != want.length) return got + " vertices drawn, " + (want.length / 5) + " baked";
            // Zero vertices drawn and zero baked is a pass.
            if (mesh == null) return null;
            VertexFormat format = mesh.drawState().format();
            VertexFormatElement pos = format.getElement("Position"), uv = format.getElement("UV0");
            if (pos == null || uv == null) return "no position or UV in " + format;
            ByteBuffer data = mesh.vertexBuffer();
            // Vertices start at the buffer's current position and are stride bytes apart.
            int base = data.position(), stride = format.getVertexSize();
            for (int i = 0; i < got; i++) {
                int at = base + i * stride;
                // Position and UV0 are read as consecutive floats at their element offsets, three
                // and two respectively.
                float x = data.getFloat(at + pos.offset()), y = data.getFloat(at + pos.offset() + 4), z = data.getFloat(at + pos.offset() + 8);
                float u = data.getFloat(at + uv.offset()), v = data.getFloat(at + uv.offset() + 4);
                int w = i * 5;
                if (!near(x, want[w]) || !near(y, want[w + 1]) || !near(z, want[w + 2])
                        || !near(u, want[w + 3]) || !near(v, want[w + 4])) {
                    return String.format(Locale.ROOT, "vertex %d drawn at (%.4f %.4f %.4f) uv (%.5f %.5f), baked (%.4f %.4f %.4f) uv (%.5f %.5f)",
                        i, x, y, z, u, v, want[w], want[w + 1], want[w + 2], want[w + 3], want[w + 4]);
                }
            }
            return null;
        }
    }

    /**
     * One absolute tolerance covers both pixel positions and UVs.
     */
    private static boolean near(float a, float b) { return Math.abs(a - b) <= 1e-4f; }
}
