// Stand-in for Minecraft's QuadParticleRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.joml.Quaternionf;

public class QuadParticleRenderState extends ParticleGroupRenderState {
    public final List<Quad> quads = new ArrayList<>();

    public void add(SingleQuadParticle.Layer layer, float x, float y, float z, Quaternionf rotation, float size,
            TextureAtlasSprite sprite, float r, float g, float b, float a, int lightCoords) {
        this.quads.add(new Quad(layer, x, y, z, new Quaternionf(rotation), size, sprite, r, g, b, a, lightCoords));
    }

    @Override
    public void clear() {
        this.quads.clear();
    }

    public record Quad(SingleQuadParticle.Layer layer, float x, float y, float z, Quaternionf rotation, float size,
            TextureAtlasSprite sprite, float r, float g, float b, float a, int lightCoords) {
    }
}
