// Stand-in for Forge's FMLClientSetupEvent: only what this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Client setup, posted on each mod's own bus group; work enqueued here runs later on the main thread, in order. */
public final class FMLClientSetupEvent {
    private final List<Runnable> work = new ArrayList<>();

    public static EventBus<FMLClientSetupEvent> getBus(BusGroup modBusGroup) {
        return EventBus.create(modBusGroup, FMLClientSetupEvent.class);
    }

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
