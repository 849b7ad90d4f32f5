// Stand-in for Forge's LoadingModList: only what this mod calls.
package net.minecraftforge.fml.loading;

public class LoadingModList {
}
