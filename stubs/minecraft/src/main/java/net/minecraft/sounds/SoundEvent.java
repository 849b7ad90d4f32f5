// Stand-in for Minecraft's SoundEvent: only what this mod calls.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A sound by id, heard within a fixed range or one that grows with volume. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static final Codec<SoundEvent> DIRECT_CODEC = Identifier.CODEC.xmap(SoundEvent::createVariableRangeEvent, SoundEvent::location);

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(Identifier location, float range) {
        return new SoundEvent(location, Optional.of(range));
    }

}
