// Stand-in for Forge's ExplosionEvent: only what this mod calls.
package net.minecraftforge.event.level;

public class ExplosionEvent {
    public static class Start {
    }
}
