// Stand-in for NeoForge's FMLLoader: only what this mod calls.
package net.neoforged.fml.loading;

public class FMLLoader {
}
