// Stand-in for NeoForge's NeoForge: only what this mod calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
