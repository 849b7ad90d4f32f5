// Stand-in for Minecraft's NumericTag: only what this mod calls.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    @Override
    default Tag copy() {
        return this;
    }
}
