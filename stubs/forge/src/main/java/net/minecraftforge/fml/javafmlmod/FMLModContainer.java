// Stand-in for Forge's FMLModContainer: only what this mod calls.
package net.minecraftforge.fml.javafmlmod;

public class FMLModContainer {
}
