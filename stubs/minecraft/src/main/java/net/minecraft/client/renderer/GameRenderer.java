// Stand-in for Minecraft's GameRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Holds the frame's camera, targets and extracted state; drawing itself is a no-op. */
public class GameRenderer {
    private final Minecraft minecraft;
    private Camera mainCamera = new Camera();
    private RenderTarget mainRenderTarget;
    private Lightmap lightmap = new Lightmap();
    private RenderBuffers renderBuffers = new RenderBuffers();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final ProjectionMatrixBuffer levelProjectionMatrixBuffer = new ProjectionMatrixBuffer("level");
    private final GlobalSettingsUniform globalSettingsUniform = new GlobalSettingsUniform();
    private final Lighting lighting = new Lighting();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final GameRenderState gameRenderState = new GameRenderState();
    private boolean renderBlockOutline = true;
    private final FirstPersonHandsAndItemsRenderer firstPersonHandsAndItemsRenderer;
    private final SubmitNodeStorage handsSubmitNodeStorage = new SubmitNodeStorage();
    /** What the first-person hands submitted in the last frame. */
    private List<SubmitNodeStorage.Node> handsSubmits = List.of();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.firstPersonHandsAndItemsRenderer = new FirstPersonHandsAndItemsRenderer(minecraft.getEntityModels());
        this.mainRenderTarget = new RenderTarget(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
    }

    public Camera mainCamera() {
        return this.mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return this.mainRenderTarget;
    }

    public GameRenderState gameRenderState() {
        return this.gameRenderState;
    }

    public Lighting lighting() {
        return this.lighting;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return this.featureRenderDispatcher;
    }

    private boolean shouldRenderBlockOutline() {
        return this.renderBlockOutline && !this.minecraft.gui.hud.isHidden();
    }

    /**
     * One frame of the level: the partial tick is recorded for what reads the frame state; with a level, the camera
     * follows its entity, the level is extracted for what the camera sees and the level renderer submits and draws it.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        this.gameRenderState.levelRenderState.worldPartialTicks = deltaTracker.getGameTimeDeltaPartialTick(true);
        if (this.minecraft.level == null) return;
        this.mainCamera.update(deltaTracker.getGameTimeDeltaPartialTick(true));
        Vec3 cam = this.mainCamera.position();
        Frustum frustum = new Frustum(new Matrix4f().rotation(this.mainCamera.rotation().conjugate(new Quaternionf())),
                this.mainCamera.createProjectionMatrixForCulling());
        frustum.prepare(cam.x, cam.y, cam.z);
        this.minecraft.levelExtractor().extract(this.mainCamera, frustum, deltaTracker);
        this.minecraft.levelRenderer.renderLevel(this.shouldRenderBlockOutline());
        this.submitHands(deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /** After the level, from the player's eyes with the HUD shown: the first-person hands and held items, drawn. */
    private void submitHands(float partialTick) {
        this.handsSubmits = List.of();
        if (this.mainCamera.isDetached() || this.minecraft.gui.hud.isHidden()
                || !(this.mainCamera.entity() instanceof LocalPlayer player)) return;
        FirstPersonHandsAndItemsRenderState hands = new FirstPersonHandsAndItemsRenderState();
        hands.mainHandItem = player.getMainHandItem().copy();
        hands.offHandItem = player.getOffhandItem().copy();
        hands.mainArm = player.getMainArm();
        hands.lightCoords = LightCoordsUtil.getLightCoords(player.level(),
                BlockPos.containing(player.getEyePosition(partialTick)));
        this.firstPersonHandsAndItemsRenderer.submitHandsWithItems(partialTick, new PoseStack(),
                this.handsSubmitNodeStorage, new PlayerRenderState(), hands);
        this.handsSubmits = List.copyOf(this.handsSubmitNodeStorage.nodes);
        try (FeatureRenderDispatcher.PreparedFrame frame = this.featureRenderDispatcher.prepareFrame(this.handsSubmitNodeStorage)) {
            FeatureRenderDispatcher.renderAllFeatures(null, frame);
        }
    }

    /** What the first-person hands submitted in the last frame: each with the pose it was drawn with. */
    public List<SubmitNodeStorage.Node> handsSubmits() {
        return this.handsSubmits;
    }
}
