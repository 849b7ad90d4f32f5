// Stand-in for Minecraft's SoundManager: only what this mod calls.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The known sound events by id, and the engine that plays sound instances; no audio device is opened. */
public class SoundManager {
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine = new SoundEngine(this);

    public @Nullable WeighedSoundEvents getSoundEvent(Identifier id) {
        return this.registry.get(id);
    }

    public void play(SoundInstance sound) {
        this.soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        this.soundEngine.stop(sound);
    }

    public void addListener(SoundEventListener listener) {
        this.soundEngine.addEventListener(listener);
    }
}
