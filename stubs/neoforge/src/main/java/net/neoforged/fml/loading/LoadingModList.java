// Stand-in for NeoForge's LoadingModList: only what this mod calls.
package net.neoforged.fml.loading;

public class LoadingModList {
}
