// Stand-in for Minecraft's QuadParticleGroup: only what this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticleGroupRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

/** The quad particles of one engine, extracted for drawing each frame. */
public class QuadParticleGroup {
    final List<SingleQuadParticle> particles = new ArrayList<>();
    private final QuadParticleRenderState renderState = new QuadParticleRenderState();

    public ParticleGroupRenderState extractRenderState(Frustum frustum, Camera camera, float partialTickTime) {
        this.renderState.clear();
        for (SingleQuadParticle p : this.particles) {
            if (frustum.pointInFrustum(p.x, p.y, p.z)) p.extract(this.renderState, camera, partialTickTime);
        }
        return this.renderState;
    }
}
