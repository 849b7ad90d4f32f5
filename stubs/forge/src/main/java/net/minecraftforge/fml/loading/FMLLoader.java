// Stand-in for Forge's FMLLoader: only what this mod calls.
package net.minecraftforge.fml.loading;

public class FMLLoader {
}
