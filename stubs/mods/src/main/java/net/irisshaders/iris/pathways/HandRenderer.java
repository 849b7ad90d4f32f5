// Stand-in for Iris's HandRenderer: only what this mod calls.
package net.irisshaders.iris.pathways;

/** The hand pass of a shader pack; active while the hands are drawn. */
public class HandRenderer {
    public static final HandRenderer INSTANCE = new HandRenderer();

    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
