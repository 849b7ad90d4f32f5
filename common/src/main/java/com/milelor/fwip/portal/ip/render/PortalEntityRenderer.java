package com.milelor.fwip.portal.ip.render;

import com.milelor.fwip.portal.ip.portal.Portal;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * The renderer of portal entities. Plain: the far side is drawn by the portal renderer, which is not rebuilt,
 * and a portal has no model of its own, so nothing is drawn.
 */
public class PortalEntityRenderer extends EntityRenderer<Portal, EntityRenderState> {
    public PortalEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    public boolean shouldRender(Portal entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return false;
    }
}
