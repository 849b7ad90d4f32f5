// Stand-in for Minecraft's WeighedSoundEvents: only what this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/** A sound event's entry in the sounds list: its subtitle, if it has one. */
public class WeighedSoundEvents {
    private final @Nullable Component subtitle;

    public WeighedSoundEvents(@Nullable Component subtitle) {
        this.subtitle = subtitle;
    }

    public @Nullable Component getSubtitle() {
        return this.subtitle;
    }
}
