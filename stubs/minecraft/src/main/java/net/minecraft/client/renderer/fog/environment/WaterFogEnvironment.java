// Stand-in for Minecraft's WaterFogEnvironment: only what this mod calls.
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;

/** Fog while the camera is in water; the distances the game would pick are not rebuilt, the data is left as given. */
public class WaterFogEnvironment {
    public void setupFog(FogData fog, Camera camera, ClientLevel level, float renderDistance, DeltaTracker deltaTracker) {
    }
}
