// Stand-in for Forge's LivingEntityUseItemEvent: only what this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** A living entity uses an item over time (eating, drawing, charging). */
public abstract class LivingEntityUseItemEvent {
    private final LivingEntity entity;
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        this.entity = entity;
        this.item = item;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public ItemStack getItem() {
        return item;
    }

    /** It is about to start using {@code item}; cancelling stops the use. */
    public static final class Start extends LivingEntityUseItemEvent {
        public static final CancellableEventBus<Start> BUS = CancellableEventBus.create(Start.class);

        public Start(LivingEntity entity, ItemStack item) {
            super(entity, item);
        }
    }

    /** It finished using {@code item}. */
    public static final class Finish extends LivingEntityUseItemEvent {
        public static final EventBus<Finish> BUS = EventBus.create(Finish.class);

        public Finish(LivingEntity entity, ItemStack item) {
            super(entity, item);
        }
    }
}
