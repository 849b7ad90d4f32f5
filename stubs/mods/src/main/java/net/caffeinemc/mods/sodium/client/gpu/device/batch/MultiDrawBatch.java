// Stand-in for Sodium's MultiDrawBatch: only what this mod calls.
package net.caffeinemc.mods.sodium.client.gpu.device.batch;

/** A batch of draw commands, up to a fixed capacity; isFilled while it holds any. */
public final class MultiDrawBatch {
    private final int capacity;
    private int size;
    private boolean deleted;
    public boolean isFilled;

    private MultiDrawBatch(int capacity) {
        this.capacity = capacity;
    }

    public static MultiDrawBatch newBatch(int capacity) {
        return new MultiDrawBatch(capacity);
    }

    public void clear() {
        size = 0;
        isFilled = false;
    }

    public void delete() {
        clear();
        deleted = true;
    }
}
