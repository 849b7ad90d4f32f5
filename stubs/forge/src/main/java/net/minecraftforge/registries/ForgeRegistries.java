// Stand-in for Forge's ForgeRegistries: only what this mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class Keys {
    }
}
