// Stand-in for NeoForge's ModList: only what this mod calls.
package net.neoforged.fml;

public class ModList {
}
