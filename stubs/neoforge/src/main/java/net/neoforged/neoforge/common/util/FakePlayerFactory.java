// Stand-in for NeoForge's FakePlayerFactory: only what this mod calls.
package net.neoforged.neoforge.common.util;

public class FakePlayerFactory {
}
