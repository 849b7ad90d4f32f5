/*
 * Makes dispensers shoot dart items. registerAll attaches one shared instance to every registered
 * dart item and the pocketed dart. execute then turns a single item into a dart projectile, or
 * falls back to the default dispense when the dart type or the dispenser switch is off.
 */
package com.milelor.fwip.item;

import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;

/** Dispensers fire dart items as dart projectiles. */
public final class DartDispenseBehavior extends DefaultDispenseItemBehavior {

    /**
     * Static, so the guard covers every caller of registerAll for the life of the class.
     */
    private static boolean registered = false;

    /** Registers the shared behavior once for all dart items. */
    public static void registerAll() {
        // Guard against registering twice.
        if (registered) {
            return;
        }
        registered = true;

        final DartDispenseBehavior behavior = new DartDispenseBehavior();
        // A single behavior instance is shared, which works because it holds no per-item state.
        FwipItems.darts().values().forEach(entry -> DispenserBlock.registerBehavior(entry.get(), behavior));
        DispenserBlock.registerBehavior(FwipItems.POCKETED_DART.get(), behavior);
    }

    @Override
    protected ItemStack execute(final BlockSource source, final ItemStack stack) {
        // Disabled dart types or a disabled dispenser switch fall through to vanilla dropping.
        if (!(stack.getItem() instanceof DartAmmoItem ammo)
            || !DartBehaviors.isEnabled(ammo.dartType(stack))
            || !SystemValues.FiringSwitches.DISPENSERS.on()) {
            // Returning the default result drops the item as vanilla would, so a disabled dart is
            // ejected instead of fired.
            return super.execute(source, stack);
        }
        final ServerLevel level = source.level();
        final Direction facing = source.state().getValue(DispenserBlock.FACING);
        final Position position = DispenserBlock.getDispensePosition(source);
        // The projectile is built from the stack before it shrinks, so it still sees the item's
        // components.
        final DartEntity dart = DartShots.fromDispenser(level, position, facing, stack);
        level.addFreshEntity(dart);
        // Exactly one item is spent per shot, and the shrunken stack is handed back so the
        // dispenser keeps the rest.
        stack.shrink(1);
        return stack;
    }

    @Override
    protected void playSound(final BlockSource source) {
        // This override replaces the sound for every dispense by this behavior, including the
        // fallback drop.
        source.level().playSound(null, source.pos(), FwipSounds.BLOWGUN_PUFF.get(), SoundSource.BLOCKS, 1.0f, 1.2f);
    }
}
