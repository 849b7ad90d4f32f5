// Stand-in for NeoForge's FMLClientSetupEvent: only what this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

/** Client setup, posted on the mod bus; work enqueued here runs later on the main thread, in order. */
public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public synchronized void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** Runs the enqueued work in order and forgets it. */
    public void runEnqueuedWork() {
        List<Runnable> tasks;
        synchronized (this) {
            tasks = List.copyOf(work);
            work.clear();
        }
        tasks.forEach(Runnable::run);
    }
}
