// Stand-in for Minecraft's TickableSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

/** A sound that updates itself each tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
