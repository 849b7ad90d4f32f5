// Stand-in for NeoForge's FMLEnvironment: only what this mod calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
