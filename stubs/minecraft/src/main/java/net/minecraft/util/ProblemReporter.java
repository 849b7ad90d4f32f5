// Stand-in for Minecraft's ProblemReporter: only what this mod calls.
package net.minecraft.util;

public class ProblemReporter {
    public static class ScopedCollector {
    }
}
