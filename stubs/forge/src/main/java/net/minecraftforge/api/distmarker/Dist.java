// Stand-in for Forge's Dist: only what this mod calls.
package net.minecraftforge.api.distmarker;

public class Dist {
}
