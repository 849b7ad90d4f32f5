// Stand-in for NeoForge's LivingEntityUseItemEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A living entity uses an item over time (eating, drawing, charging). */
public abstract class LivingEntityUseItemEvent extends Event {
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

    /** It is about to start using {@code item} held in {@code hand}; cancelling stops the use. */
    public static class Start extends LivingEntityUseItemEvent implements ICancellableEvent {
        private final InteractionHand hand;

        public Start(LivingEntity entity, ItemStack item, InteractionHand hand) {
            super(entity, item);
            this.hand = hand;
        }

        public InteractionHand getHand() {
            return hand;
        }
    }

    /** It finished using {@code item}. */
    public static class Finish extends LivingEntityUseItemEvent {
        public Finish(LivingEntity entity, ItemStack item) {
            super(entity, item);
        }
    }
}
