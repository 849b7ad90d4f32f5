// Stand-in for Forge's Capability: only what this mod calls. Forge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.minecraftforge.common.capabilities;

/** A capability: one per type, named after the type. Compared by identity. */
public final class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
