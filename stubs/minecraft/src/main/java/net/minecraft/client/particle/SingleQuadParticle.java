// Stand-in for Minecraft's SingleQuadParticle: only what this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
        this.quadSize = 0.1F * (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected abstract Layer getLayer();

    public FacingCameraMode getFacingCameraMode() {
        return FacingCameraMode.LOOKAT_XYZ;
    }

    /** Records this particle's quad, turned as its facing mode says. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf();
        this.getFacingCameraMode().setRotation(rotation, camera, partialTick);
        if (this.roll != 0.0F) rotation.rotateZ(this.oRoll + (this.roll - this.oRoll) * partialTick);
        this.extractRotatedQuad(state, camera, rotation, partialTick);
    }

    protected void extractRotatedQuad(QuadParticleRenderState state, Camera camera, Quaternionf rotation,
            float partialTick) {
        float px = (float) (this.xo + (this.x - this.xo) * partialTick);
        float py = (float) (this.yo + (this.y - this.yo) * partialTick);
        float pz = (float) (this.zo + (this.z - this.zo) * partialTick);
        state.add(this.getLayer(), px, py, pz, rotation, this.getQuadSize(partialTick), this.sprite,
                this.rCol, this.gCol, this.bCol, this.alpha, this.getLightCoords(partialTick));
    }

    public float getQuadSize(float partialTick) {
        return this.quadSize;
    }

    @Override
    public Particle scale(float scale) {
        this.quadSize *= scale;
        return super.scale(scale);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!this.removed) this.setSprite(sprites.get(this.age, this.lifetime));
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Turns the quad for the camera; the stand-in draws nothing. */
    public interface FacingCameraMode {
        /**
         * Only this mode exists here; Minecraft also has LOOKAT_Y, which turns the quad about the
         * vertical axis alone.
         */
        FacingCameraMode LOOKAT_XYZ = (target, camera, partialTick) -> target.set(camera.rotation());

        void setRotation(Quaternionf target, Camera camera, float partialTick);
    }

    public record Layer(boolean translucent, String name) {
        public static final Layer OPAQUE = new Layer(false, "opaque");
        public static final Layer TRANSLUCENT = new Layer(true, "translucent");
    }
}
