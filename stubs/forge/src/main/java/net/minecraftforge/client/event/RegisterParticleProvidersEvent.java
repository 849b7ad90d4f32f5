// Stand-in for Forge's RegisterParticleProvidersEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RegisterParticleProvidersEvent {
}
