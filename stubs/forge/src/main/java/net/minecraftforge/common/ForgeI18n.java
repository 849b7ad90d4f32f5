// Stand-in for Forge's ForgeI18n: only what this mod calls.
package net.minecraftforge.common;

public class ForgeI18n {
}
