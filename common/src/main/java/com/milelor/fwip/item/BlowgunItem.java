package com.milelor.fwip.item;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.registry.FwipEnchantments;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/**
 * A blowgun: hold to draw, release to fire a dart.
 *
 * <p>The firing math ({@link #speed}, {@link #damageBonus}, {@link #cooldown}) lives in static
 * helpers so every shot path computes the same values, including the Deep Breath and Quick Breath
 * enchantments and the long-breath bonus.
 */
public class BlowgunItem extends Item {

    /** Like a bow or spyglass, effectively unlimited — release or switch, never time out. */
    public static final int USE_DURATION = 72000;

    private final BlowgunTier tier;

    public BlowgunItem(final Properties properties, final BlowgunTier tier) {
        super(properties);
        this.tier = tier;
    }

    public BlowgunTier tier() {
        return tier;
    }

    @Override
    public int getUseDuration(final ItemStack stack, final LivingEntity user) {
        // releaseUsing derives held ticks from this value minus the remaining time, so both must
        // stay in step.
        return USE_DURATION;
    }

    @Override
    public ItemUseAnimation getUseAnimation(final ItemStack stack) {
        return ItemUseAnimation.SPYGLASS;
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // Still cooling down: the draw does not start.
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        // No usable ammo: no draw.
        if (DartAmmo.find(player) == null) {
            // DartAmmo.find also returns creative supply, so players with infinite materials never
            // hit a dry draw here.
            return InteractionResult.FAIL;
        }
        // Firing switch: underwater use can be declined outright.
        if (!SystemValues.FiringSwitches.UNDERWATER.on() && player.isEyeInFluid(FluidTags.WATER)) {
            return InteractionResult.FAIL;
        }
        // Server-side gate on whether this player may fire at all.
        if (!level.isClientSide() && !DartShots.mayFire(player)) {
            // Checked only on the server; the client cannot judge it and may start the draw
            // locally.
            return InteractionResult.FAIL;
        }

        // Only the draw starts here; the shot itself is fired in releaseUsing.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(final ItemStack stack, final Level level, final LivingEntity entity, final int remainingTime) {
        if (entity instanceof Player player) {
            // Released with 71960 ticks remaining gives held = 72000 - 71960 = 40.
            final int held = getUseDuration(stack, entity) - remainingTime;

            // Underwater shots never get the long-breath bonus.
            final boolean underwater = player.isEyeInFluid(FluidTags.WATER);
            // Long breath needs its firing switch on and a draw held long enough.
            final boolean longBreath = !underwater && SystemValues.FiringSwitches.LONG_BREATH.on()
                && held >= CoreValues.LongBreath.HOLD_TICKS.i();

            // The projectile is spawned only on the server; the client still returns true to end
            // the use.
            if (level instanceof ServerLevel server) {
                DartShots.fireFromBlowgun(server, player, stack, tier, longBreath, underwater);
            }
            return true;
        }
        return false;
    }

    // ---- tunables, shared by all shot paths ---------------------------------------

    /** Draw ticks towards a long breath, capped at the hold threshold; 0 when not drawing or not eligible. */
    public static int longBreathProgress(final LivingEntity user) {
        if (!(user.getUseItem().getItem() instanceof BlowgunItem)) {
            return 0;
        }
        // No progress underwater or with the long-breath switch off.
        if (user.isEyeInFluid(FluidTags.WATER) || !SystemValues.FiringSwitches.LONG_BREATH.on()) {
            return 0;
        }
        // Capped at the threshold. With HOLD_TICKS 30, a 45-tick draw reports 30.
        return Math.min(user.getTicksUsingItem(), CoreValues.LongBreath.HOLD_TICKS.i());
    }

    /** Enchant level on a stack by key (0 when the enchantment is not registered). */
    public static int enchantLevel(final Level level, final ItemStack stack, final ResourceKey<Enchantment> key) {
        final Holder<Enchantment> holder = level.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(key)
            .orElse(null);
        // An unregistered enchantment counts as level 0, so it adds nothing to speed, damage or
        // cooldown.
        return holder == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(holder, stack);
    }

    /** Final launch speed. */
    public static double speed(
        final Level level,
        final ItemStack stack,
        final BlowgunTier tier,
        final boolean longBreath,
        final boolean underwater
    ) {
        double s = tier.speed.d();
        // Deep Breath scales speed per level. With a tier speed of 3.0, DEEP_SPEED 0.1 and level
        // 2, the result is 3.0 × 1.2 = 3.6.
        s *= 1.0 + CoreValues.Enchant.DEEP_SPEED.d() * enchantLevel(level, stack, FwipEnchantments.DEEP_BREATH);
        if (longBreath) {
            s *= CoreValues.LongBreath.SPEED_MULTIPLIER.d();
        }
        if (underwater) {
            // releaseUsing never sets both longBreath and underwater, so at most one of these
            // multipliers applies to a blowgun shot.
            s *= CoreValues.Firing.UNDERWATER_SPEED.d();
        }
        return s;
    }

    /** Final damage bonus. */
    public static double damageBonus(
        final Level level,
        final ItemStack stack,
        final BlowgunTier tier,
        final boolean longBreath
    ) {
        double d = tier.damageBonus.d();
        // Deep Breath adds damage linearly per level, on top of the tier bonus, which may be
        // negative.
        d += CoreValues.Enchant.DEEP_DAMAGE.d() * enchantLevel(level, stack, FwipEnchantments.DEEP_BREATH);
        if (longBreath) {
            d += CoreValues.LongBreath.DAMAGE_BONUS.d();
        }
        return d;
    }

    /** Final cooldown in ticks, floor-clamped. */
    public static int cooldown(
        final Level level,
        final ItemStack stack,
        final BlowgunTier tier,
        final boolean longBreath
    ) {
        // Quick Breath only ever shortens the cooldown: a floor above the tier's base leaves
        // the base unchanged.
        int base = tier.cooldown.i();
        final int quick = enchantLevel(level, stack, FwipEnchantments.QUICK_BREATH);
        if (quick > 0) {
            // With base 20, floor 5, 4 ticks per level and level 2, the result is max(min(20, 5),
            // 12) = 12. With base 4, the result is max(4, -4) = 4, so the base is never raised.
            base = Math.max(Math.min(base, CoreValues.Enchant.QUICK_MIN_COOLDOWN.i()),
                base - CoreValues.Enchant.QUICK_TICKS.i() * quick);
        }
        if (longBreath) {
            // The long-breath multiplier is applied after the Quick Breath clamp, so the result
            // can fall below the floor. For example, 12 × 0.5 = 6.
            base = (int) Math.round(base * CoreValues.LongBreath.COOLDOWN_MULTIPLIER.d());
        }
        return base;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay display,
                                final Consumer<Component> builder, final TooltipFlag flag) {
        // The tooltip key follows the tier path, e.g. item.fwip.reed_blowgun.desc.
        builder.accept(Component.translatable("item.fwip." + tier.path() + ".desc").withStyle(ChatFormatting.GRAY));
    }
}
