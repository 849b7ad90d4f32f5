// Stand-in for Minecraft's NbtAccounter: only what this mod calls.
package net.minecraft.nbt;

/** Limits how many bytes a read may take. */
public class NbtAccounter {
    private final long quota;
    private long used;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    /** Thrown when a read passes its quota. */
    public static class NbtException extends RuntimeException {
        public NbtException(String message) {
            super(message);
        }
    }
}
