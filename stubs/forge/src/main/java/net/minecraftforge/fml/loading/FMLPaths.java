// Stand-in for Forge's FMLPaths: only what this mod calls.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
