package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Skitter Dart. On a block hit the dart is planted as a small standing bug ({@link SkitterDartEntity}) that can
 * leap at nearby targets and bite them; an entity hit only plays the crawl sound.
 */
public final class SkitterDart extends DartBehavior {
    public static final RegistryEntry<EntityType<?>, EntityType<SkitterDartEntity>> ENTITY = Reg.keyed(Registries.ENTITY_TYPE, "skitter_dart",
            key -> EntityType.Builder.of(SkitterDartEntity::new, MobCategory.MISC)
                    .noLootTable().sized(0.35F, 0.2F).eyeHeight(0.12F).clientTrackingRange(8).updateInterval(2).build(key));

    private final ConfigSpec.Builder skitter = cfg.section("skitter");
    /** Ticks the Skitter waits before sprouting upright. */
    final ConfigValue.Int sproutDelay = skitter.ticks("sproutDelay", 20);
    /** Ticks the standing-up animation takes. */
    final ConfigValue.Int sproutTicks = skitter.ticks("sproutAnimationTicks", 10);
    /** The standing Skitter's HP. */
    final ConfigValue.Dbl health = skitter.health("health", 1.0);
    /** The standing Skitter's ground-crawl speed. */
    final ConfigValue.Dbl speed = skitter.number("speed", 0.25, 0.0, 4.0);
    /** How close a target must be for the Skitter to go after it. */
    final ConfigValue.Dbl huntRange = skitter.blocks("huntRange", 12.0);
    /** Ticks before the Skitter gives up on a target. */
    final ConfigValue.Int giveUp = skitter.ticks("giveUpTicks", 200);
    /** Distance from which the Skitter leaps to bite. */
    final ConfigValue.Dbl leapRange = skitter.blocks("leapRange", 2.0);
    /** Damage the Skitter's bite lands. */
    final ConfigValue.Dbl strikeDamage = skitter.health("strikeDamage", 2.0);
    /** When on, the Skitter hunts players too; off by default. */
    private final ConfigValue.Bool hunts = skitter.bool("huntsPlayers", false);
    /** Whether the Skitter chases players as targets — see {@link #hunts}. */
    boolean huntsPlayers() { return hunts.on(); }

    /**
     * This lives in the behaviour's top-level config, not in the skitter section.
     */
    public final ConfigValue.Int wiggleTicks = cfg.ticks("wiggleTicks", 30);

    public SkitterDart() {
        super(DartTypes.SKITTER);
        // Registers the entity's attribute set when the behaviour is built, so the type has
        // attributes before any Skitter is planted.
        FwipRegistry.INSTANCE.registerAttributes(ENTITY, SkitterDartEntity::createAttributes);
    }

    /**
     * Casts whatever is registered for SKITTER; a different behaviour there would throw
     * ClassCastException.
     */
    public static SkitterDart get() { return (SkitterDart) DartBehaviors.get(DartTypes.SKITTER); }

    /** The sprout animation length, in ticks. */
    public int sproutAnimationTicks() {
        return sproutTicks.i();
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // An entity hit only plays the crawl sound.
        hit.level().playSound(null, hit.pos().x, hit.pos().y, hit.pos().z,
                FwipSounds.SKITTER_CRAWL.get(), SoundSource.NEUTRAL, 0.5F, 1.8F);
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        DartEntity dart = hit.dart();
        // The dart's own stack, or a fresh default dart when there's no dart entity.
        ItemStack stack = dart != null ? dart.getPickupItemStackOrigin().copyWithCount(1) : new ItemStack(FwipItems.dart(type));
        if (stack.isEmpty()) { // nothing to carry over — fall back to a fresh dart
            stack = new ItemStack(FwipItems.dart(type));
        }
        // Copies the shot's barb onto the carried stack only if it isn't barbed yet, so an already
        // barbed stack is left as is.
        if (hit.barbed() && !DartItem.isBarbed(stack)) DartItem.barb(stack);
        // Without a dart entity, assume the item can be picked up again.
        boolean dropsItem = dart == null || dart.pickup == AbstractArrow.Pickup.ALLOWED;
        // Let the standing Skitter face the way the dart was travelling (dart momentum, else shot ray).
        Vec3 dir = dart != null && dart.getDeltaMovement().lengthSqr() > 1.0E-6
                ? dart.getDeltaMovement().normalize() : hit.dir();
        SkitterDartEntity e = SkitterDartEntity.plant(level, hit.location(), hit.face(), dir, stack, hit.shooter(), dropsItem);
        if (e == null) return BlockOutcome.STICK; // no Skitter planted — the dart just sticks
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, hit.state()),
                hit.location().x, hit.location().y, hit.location().z, 3, 0.05, 0.05, 0.05, 0.02);
        return BlockOutcome.CONSUMED; // the Skitter IS the dart now
    }

    /** Offset from a hit point that keeps a free-standing Skitter's box clear of the face it landed on. */
    static Vec3 freeOffset(Direction face, float halfWidth, float height) {
        // Every case except UP adds a 0.02 margin, so the box starts clear of the face instead of
        // touching it.
        return switch (face) {
            case UP -> Vec3.ZERO;                                                                   // on top: no offset
            // With height 0.2 this gives (0, -0.22, 0), so the box spans from 0.22 to 0.02 below
            // the hit point.
            case DOWN -> new Vec3(0, -height - 0.02, 0);                                           // underneath: hang the box below the face
            // For example, face EAST with halfWidth 0.175 and height 0.2 gives (0.195, -0.1, 0):
            // 0.195 out along +X and half the height down.
            default -> Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(halfWidth + 0.02).add(0, -height * 0.5, 0); // on a side: push out past the face, centred vertically
        };
    }

}
