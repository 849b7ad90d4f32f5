// Stand-in for Fabric API's LivingEntityRenderLayerRegistrationCallback: only what this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

public class LivingEntityRenderLayerRegistrationCallback {
}
