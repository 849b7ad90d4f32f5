// Stand-in for Forge's ConfigScreenHandler: only what this mod calls.
package net.minecraftforge.client;

public class ConfigScreenHandler {
    public static class ConfigScreenFactory {
    }
}
