// Stand-in for Minecraft's ValueOutput: only what this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where an object writes its saved values, by key. */
public interface ValueOutput {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putString(String key, String value);

    <T> void store(String key, Codec<T> codec, T value);

    void discard(String key);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    /** A list of child outputs under one key. */
    interface ValueOutputList {
        ValueOutput addChild();

        boolean isEmpty();
    }
}
