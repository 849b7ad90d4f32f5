// Stand-in for Fabric API's ParticleProviderRegistry: only what this mod calls.
package net.fabricmc.fabric.api.client.particle.v1;

public class ParticleProviderRegistry {
}
