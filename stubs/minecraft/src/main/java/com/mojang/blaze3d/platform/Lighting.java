// Stand-in for Mojang's Lighting: only what this mod calls.
package com.mojang.blaze3d.platform;

/** Which directional light set shaded geometry uses; the choice is kept, no uniform is uploaded. */
public class Lighting {
    private Entry current = Entry.LEVEL;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI,
        PLAYER_SKIN
    }
}
