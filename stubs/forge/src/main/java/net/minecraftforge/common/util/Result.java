// Stand-in for Forge's Result: only what this mod calls.
package net.minecraftforge.common.util;

/** An event's verdict: allow, deny, or leave it to the default behaviour. */
public enum Result {
    ALLOW,
    DEFAULT,
    DENY;

    public boolean isDenied() {
        return this == DENY;
    }
}
