package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.PotionTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownLingeringPotion;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A cloud of fight.
 *
 * <ol>
 * <li><b>Forming</b> - held mobs glide in from where they stood.
 * <li><b>Brawling</b> - absorbed mobs and pulled-in players fight each other
 *     on a staggered hit interval. The cloud wanders, can be kicked, eats
 *     food, grabs weapons and soaks up thrown potions. Knocked-out fighters
 *     fly out limp; players can wriggle their way out.
 * <li><b>Bursting</b> - the cloud pops and everyone still inside flies out
 *     dazed.
 * </ol>
 */
public class FightCloud extends Entity implements TemporaryEntity {

    /**
     * Phase values follow the order in the class comment: forming, then brawling, then bursting.
     * They are plain ints, so they fit the INT data slots below.
     */
    public static final int FORMING = 0;
    public static final int BRAWLING = 1;
    public static final int BURSTING = 2;

    /**
     * defineId hands out ids in declaration order, after those Entity already took. Adding,
     * removing or moving one of these shifts the ids of every slot after it, so server and client
     * must run the same declarations.
     */
    private static final EntityDataAccessor<Integer> DATA_FIGHTERS =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE_START =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SEED =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.INT);
    /**
     * The radius travels as a float, unlike the int slots above it.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(FightCloud.class, EntityDataSerializers.FLOAT);

    /**
     * Each effect id is built by Fwip.id from its path string. Renaming a path gives a different
     * id, and anything matching the old one stops matching.
     */
    public static final Identifier FX_HIT = Fwip.id("fight_cloud_hit");
    public static final Identifier FX_BOOF = Fwip.id("fight_cloud_boof");
    public static final Identifier FX_MUNCH = Fwip.id("fight_cloud_munch");
    public static final Identifier FX_GRAB = Fwip.id("fight_cloud_grab");
    /** A player is pulled into the cloud. */
    public static final Identifier FX_SPROING = Fwip.id("fight_cloud_sproing");
    /** A fighter is knocked out. */
    public static final Identifier FX_KNOCKOUT = Fwip.id("fight_cloud_knockout");
    /** A player goes pop. */
    public static final Identifier FX_POP = Fwip.id("fight_cloud_pop");
    /** A potion does not burst, it soaks in. */
    public static final String _UNUSED_DO_NOT_USE = null;
}
