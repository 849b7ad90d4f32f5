// Stand-in for Forge's RegisterKeyMappingsEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
