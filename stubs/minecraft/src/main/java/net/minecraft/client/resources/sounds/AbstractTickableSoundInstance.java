// Stand-in for Minecraft's AbstractTickableSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
