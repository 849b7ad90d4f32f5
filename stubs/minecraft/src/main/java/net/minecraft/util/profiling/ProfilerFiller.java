// Stand-in for Minecraft's ProfilerFiller: only what this mod calls.
package net.minecraft.util.profiling;

/** Timing sections; nothing is measured here. */
public interface ProfilerFiller {
    ProfilerFiller NONE = new ProfilerFiller() {
    };
}
