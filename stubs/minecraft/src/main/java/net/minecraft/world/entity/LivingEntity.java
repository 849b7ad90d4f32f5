// Stand-in for Minecraft's LivingEntity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What was worn at the last tick, so that a change swaps the attribute modifiers it gives. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public int damageCooldownTime;
    protected boolean dead;
    protected boolean jumping;
    private float speed;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private EntityReference<Player> lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private float lastHurt;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private int useItemTicks;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private boolean fallFlying;
    private boolean sleeping;
    private int noJumpDelay;
    private int currentImpulseContextResetGraceTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.attributes.setOnUpdated(this::onAttributeUpdated);
        this.health = getMaxHealth();
        this.yRotO = getYRot();
    }

    @Override
    public void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof LivingEntity living) {
            this.health = living.health;
            this.absorptionAmount = living.absorptionAmount;
            this.yBodyRot = living.yBodyRot;
            this.yHeadRot = living.yHeadRot;
            for (MobEffectInstance inst : living.activeEffects.values()) {
                this.activeEffects.put(inst.getEffect(), new MobEffectInstance(inst));
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItemSlot(slot, living.getItemBySlot(slot).copy());
            }
        }
    }

    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();

    /** The memories this entity keeps. */
    public net.minecraft.world.entity.ai.Brain<?> getBrain() {
        return brain;
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
            .add(Attributes.MAX_HEALTH)
            .add(Attributes.KNOCKBACK_RESISTANCE)
            .add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR)
            .add(Attributes.ARMOR_TOUGHNESS)
            .add(Attributes.STEP_HEIGHT)
            .add(Attributes.SCALE)
            .add(Attributes.GRAVITY)
            .add(Attributes.SAFE_FALL_DISTANCE)
            .add(Attributes.FALL_DAMAGE_MULTIPLIER)
            .add(Attributes.JUMP_STRENGTH)
            .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
            .add(Attributes.WATER_MOVEMENT_EFFICIENCY)
            .add(Attributes.FRICTION_MODIFIER)
            .add(Attributes.AIR_DRAG_MODIFIER);
    }

    // --- attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    /** Called when an attribute's value changed; the scale changes the size. */
    protected void onAttributeUpdated(Holder<Attribute> attribute) {
        if (attribute == Attributes.SCALE) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public float getJumpBoostPower() {
        MobEffectInstance jump = getEffect(net.minecraft.world.effect.MobEffects.JUMP_BOOST);
        return jump == null ? 0.0F : 0.1F * (jump.getAmplifier() + 1.0F);
    }

    protected float getJumpPower() {
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    // --- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        // Only the floor of 0 is kept here; Minecraft also caps absorption at the entity's maximum
        // absorption.
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isBaby() {
        return false;
    }

    public boolean isAffectedByPotions() {
        return !isDeadOrDying();
    }

    public boolean canBreatheUnderwater() {
        // Always false here, unlike Minecraft, which answers by the entity type's
        // can_breathe_under_water tag.
        return false;
    }

    // --- effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) {
            return false;
        }
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.update(instance)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    /** The undead shrug off poison. */
    public boolean canBeAffected(MobEffectInstance instance) {
        // Only poison is refused here; Minecraft refuses regeneration too for this tag, and also
        // checks the infested and oozing immunity tags.
        if (getType().is(net.minecraft.tags.EntityTypeTags.IGNORES_POISON_AND_REGEN)
                && instance.getEffect().is(net.minecraft.world.effect.MobEffects.POISON)) {
            return false;
        }
        return isAffectedByPotions();
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed != null) {
            onEffectsRemoved(List.of(removed));
            return true;
        }
        return false;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) {
            return false;
        }
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        onEffectsRemoved(removed);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        if (instance.getEffect().is(net.minecraft.world.effect.MobEffects.INVISIBILITY)) {
            setInvisible(true);
        }
        if (level() instanceof ServerLevel) {
            instance.getEffect().value().addAttributeModifiers(getAttributes(), instance.getAmplifier());
            instance.getEffect().value().onEffectAdded(this, instance.getAmplifier());
            instance.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply && level() instanceof ServerLevel) {
            instance.getEffect().value().removeAttributeModifiers(getAttributes());
            instance.getEffect().value().addAttributeModifiers(getAttributes(), instance.getAmplifier());
        }
    }

    protected void onEffectsRemoved(Collection<MobEffectInstance> removed) {
        if (level() instanceof ServerLevel) {
            for (MobEffectInstance inst : removed) {
                inst.getEffect().value().removeAttributeModifiers(getAttributes());
            }
        }
        if (!hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY)
                && removed.stream().anyMatch(inst -> inst.getEffect().is(net.minecraft.world.effect.MobEffects.INVISIBILITY))) {
            setInvisible(false);
        }
    }

    protected void tickEffects() {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        List<MobEffectInstance> ended = new ArrayList<>();
        Iterator<MobEffectInstance> it = new ArrayList<>(activeEffects.values()).iterator();
        while (it.hasNext()) {
            MobEffectInstance inst = it.next();
            if (!inst.tickServer(sl, this)) {
                activeEffects.remove(inst.getEffect());
                ended.add(inst);
            }
        }
        if (!ended.isEmpty()) {
            onEffectsRemoved(ended);
        }
    }

    // --- damage and death

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike Minecraft's hurtServer, there is no shield blocking, no extra freezing damage and
        // no helmet cut against falling blocks.
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        amount = Math.max(0.0F, amount);
        if (isSleeping()) {
            stopSleeping();
        }
        if (damageCooldownTime > 10.0F && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            damageCooldownTime = 20;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
        }
        if (attacker != null && !source.is(net.minecraft.tags.DamageTypeTags.NO_KNOCKBACK)) {
            Vec3 from = source.getSourcePosition() != null ? source.getSourcePosition() : attacker.position();
            double dx = from.x - getX();
            double dz = from.z - getZ();
            knockback(0.4, dx, dz, source, amount);
            // The knockback reaches the client of a hurt player.
            syncVelocity = true;
        }
        if (attacker instanceof Player player) {
            setLastHurtByPlayer(player, 100);
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            inst.onMobHurt(level, this, source, amount);
        }
        // No totem of undying check here, unlike Minecraft, where a held totem cancels the death.
        if (isDeadOrDying()) {
            die(source);
        } else {
            playHurtSound(source);
        }
        return true;
    }

    /** The hurt wobble a client shows: the hurt timer restarts. */
    public void animateHurt(float yaw) {
        hurtDuration = 10;
        hurtTime = hurtDuration;
    }

    public final boolean hurt(DamageSource source, float amount) {
        return level() instanceof ServerLevel sl && hurtServer(sl, source, amount);
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) {
            return;
        }
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float left = amount - absorbed;
        if (left != 0.0F) {
            setHealth(getHealth() - left);
        }
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            return amount;
        }
        hurtArmor(source, amount);
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(armor / 5.0F, Math.min(armor - amount / f, 20.0F));
        return amount * (1.0F - g / 25.0F);
    }

    /** The worn armour takes the hit's wear (a player's does). */
    protected void hurtArmor(DamageSource source, float amount) {
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        // Returns the damage unchanged; Minecraft takes off 20% per Resistance level here and
        // applies the protection enchantments.
        return amount;
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    /** Killed as by /kill: generic_kill damage past any health, so that it dies (and drops what it drops). */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        setPose(Pose.DYING);
        if (level() instanceof ServerLevel sl) {
            dropAllDeathLoot(sl, source);
        }
        SoundEvent death = getDeathSound();
        if (death != null) {
            playSound(death, getSoundVolume(), getVoicePitch());
        }
    }

    /** The experience this body is worth when it dies. */
    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (shouldDropExperience() && getLastHurtByPlayer() != null) {
            int xp = getBaseExperienceReward(level);
            if (xp > 0) {
                net.minecraft.world.entity.ExperienceOrb.award(level, position(), xp);
            }
        }
        boolean playerKill = getLastHurtByPlayer() != null;
        if (shouldDropLoot(level) && this instanceof Mob mob) {
            mob.getLootTable().ifPresent(table -> dropFromLootTable(level, source, playerKill, table, stack -> spawnAtLocation(level, stack, 0.0F)));
        }
        dropEquipment(level);
        // Custom death loot drops here even when shouldDropLoot is false, and experience comes
        // first; Minecraft calls it only alongside the loot table and drops experience last.
        dropCustomDeathLoot(level, source, lastHurtByPlayer != null);
    }

    protected void dropEquipment(ServerLevel level) {
    }

    /** Rolls the loot table with this entity, its position and the damage as context, and hands each stack on. */
    public void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill,
                                  net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table,
                                  java.util.function.Consumer<ItemStack> out) {
        net.minecraft.world.level.storage.loot.LootTable loot = level.getServer().reloadableRegistries().getLootTable(table);
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source)
            .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ATTACKING_ENTITY, source.getEntity())
            .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity());
        loot.getRandomItems(params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY)).forEach(out);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return !isBaby();
    }

    public boolean shouldDropExperience() {
        return !isBaby();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        // Whole hearts' halves, rounded down (a hair over, so that an exact fall is not lost to rounding).
        int damage = (int) Math.floor((fallDistance + 1.0E-6 - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        // No fall_damage_immune type tag check and no landing sound here, unlike Minecraft.
        if (damage > 0 && level() instanceof ServerLevel sl) {
            hurtServer(sl, source, damage);
            return true;
        }
        return false;
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        knockback(strength, x, z, source, damage, true);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean fromAttack) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) {
            return;
        }
        needsSync = true;
        Vec3 d = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        // Here a zero direction also skips the upward push; Minecraft still lifts a grounded
        // entity with no horizontal push.
        if (len < 1.0E-5) {
            return;
        }
        double kx = x / len * strength;
        double kz = z / len * strength;
        setDeltaMovement(d.x / 2.0 - kx, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y, d.z / 2.0 - kz);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public Player getLastHurtByPlayer() {
        return lastHurtByPlayer == null ? null : lastHurtByPlayer.getEntity(level(), Player.class);
    }

    public void setLastHurtByPlayer(Player player, int memoryTime) {
        this.lastHurtByPlayer = EntityReference.of(player);
        this.lastHurtByPlayerMemoryTime = memoryTime;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        }
        this.lastHurtMobTimestamp = tickCount;
    }

    private int arrowCount;

    /** Vanilla arrows stuck in this body. */
    public int getArrowCount() {
        return arrowCount;
    }

    public void setArrowCount(int count) {
        this.arrowCount = count;
    }

    /** True when the box fits at (x, y, z) without any non-air block and with a non-air block under it. */
    public boolean canRandomlyTeleportTo(double x, double y, double z) {
        net.minecraft.world.phys.AABB box = getDimensions(getPose()).makeBoundingBox(x, y, z);
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX - 1.0E-7); bx++) {
            for (int by = (int) Math.floor(box.minY); by <= (int) Math.floor(box.maxY - 1.0E-7); by++) {
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ - 1.0E-7); bz++) {
                    if (!level().getBlockState(new net.minecraft.core.BlockPos(bx, by, bz)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return !level().getBlockState(net.minecraft.core.BlockPos.containing(x, y - 1.0, z)).isAir();
    }

    public boolean randomTeleport(double x, double y, double z, boolean broadcast) {
        return randomTeleport(x, y, z, broadcast, null);
    }

    /** Drops (x, y, z) onto the first non-air block below, then moves there if the box fits and the block is not forbidden. */
    public boolean randomTeleport(double x, double y, double z, boolean broadcast, net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> forbidden) {
        double ny = Math.floor(y);
        while (ny > level().getMinY() && level().getBlockState(net.minecraft.core.BlockPos.containing(x, ny - 1.0, z)).isAir()) {
            ny--;
        }
        net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(x, ny - 1.0, z);
        if (forbidden != null && level().getBlockState(below).is(forbidden)) {
            return false;
        }
        if (!canRandomlyTeleportTo(x, ny, z)) {
            return false;
        }
        teleportTo(x, ny, z);
        if (this instanceof PathfinderMob mob) {
            mob.getNavigation().stop();
        }
        return true;
    }

    public void setInvulnerableTime(int ticks) {
        this.damageCooldownTime = ticks;
    }

    public boolean canAttack(LivingEntity target) {
        // No peaceful-difficulty check here, unlike Minecraft, where no player can be attacked on
        // peaceful.
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    public void resetCurrentImpulseContext() {
        currentImpulseContextResetGraceTime = 0;
    }

    // --- sounds

    protected void playHurtSound(DamageSource source) {
        SoundEvent hurt = getHurtSound(source);
        if (hurt != null) {
            playSound(hurt, getSoundVolume(), getVoicePitch());
        }
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return voice("hurt");
    }

    protected SoundEvent getDeathSound() {
        return voice("death");
    }

    /** The entity type's own sound of that kind, registered as {@code <ns>:entity.<type>.<kind>}; null when it has none. */
    protected SoundEvent voice(String kind) {
        net.minecraft.resources.Identifier type = EntityType.getKey(getType());
        return net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.getValue(net.minecraft.resources.Identifier
                .fromNamespaceAndPath(type.getNamespace(), "entity." + type.getPath() + "." + kind));
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    protected void playAttackSound() {
    }

    // --- equipment and items

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** Once a tick, as Minecraft checks: a slot whose item changed takes away the old item's modifiers and adds the new one's. */
    private void updateEquipmentModifiers() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) {
                continue;
            }
            before.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public HumanoidArm getMainArm() {
        // Always right here; in Minecraft each subclass decides, and a left-handed mob answers
        // left.
        return HumanoidArm.RIGHT;
    }

    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected int swingTime;

    public void swing(InteractionHand hand) {
        swing(hand, null, false);
    }

    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation) {
        swing(hand, animation, false);
    }

    private net.minecraft.world.item.component.SwingAnimation currentSwing = net.minecraft.world.item.component.SwingAnimation.DEFAULT;

    /** Starts the arm swing a client would animate; it lasts the swing's duration. */
    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean updateSelf) {
        // Minecraft also restarts a swing already past half its duration; here only a finished or
        // never-started swing restarts.
        if (!swinging || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
            currentSwing = animation != null ? animation : net.minecraft.world.item.component.SwingAnimation.DEFAULT;
        }
    }

    /** The kind of swing going on (or last made). */
    public net.minecraft.world.item.component.SwingAnimation getCurrentSwing() {
        return currentSwing;
    }

    /** How far through its swing the arm is, 0 to 1. */
    public float getSwingAnimation(float partialTick) {
        if (!swinging) {
            return 0.0F;
        }
        return Math.min(1.0F, Math.max(0.0F, (swingTime + partialTick) / Math.max(1, currentSwing.duration())));
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty() && useItemRemaining > 0;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItemTicks : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedItemHand = hand;
            useItemRemaining = stack.getUseDuration(this);
            useItemTicks = 0;
        }
    }

    /** The use ran its full time: the item's result goes into the hand. */
    protected void completeUsingItem() {
        if (!useItem.isEmpty() && isUsingItem()) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            InteractionHand hand = usedItemHand;
            stopUsingItem();
            setItemInHand(hand, result);
        } else {
            stopUsingItem();
        }
    }

    /** Let go early: the item hears how long was left (a bow shoots). */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    // --- movement and state

    public boolean onClimbable() {
        // Always false here, unlike Minecraft, which checks the block at the feet against the
        // climbable tag (ladders, vines).
        return false;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    protected void setFallFlying(boolean flying) {
        this.fallFlying = flying;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void stopSleeping() {
        sleeping = false;
        setPose(Pose.STANDING);
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void jumpFromGround() {
        float power = getJumpPower() + getJumpBoostPower();
        if (power > 1.0E-5F) {
            Vec3 d = getDeltaMovement();
            // No sprint-jump boost here, unlike Minecraft, which adds 0.2 along the facing while
            // sprinting, and no block jump factor (honey).
            setDeltaMovement(d.x, Math.max(power, d.y), d.z);
            needsSync = true;
        }
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    /** Turns with the rider and walks by the rider's input, at getRiddenSpeed. */
    protected void tickRidden(Player controller, Vec3 riddenInput) {
        // Minecraft's LivingEntity does nothing here; this stub turns the mount to its rider.
        setYRot(controller.getYRot());
        setXRot(controller.getXRot() * 0.5F);
        yBodyRot = yHeadRot = getYRot();
    }

    protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
        // Minecraft's LivingEntity returns the entity's own input here; this stub halves the
        // rider's strafe and quarters backing up, as a horse does.
        return new Vec3(controller.xxa * 0.5, 0.0, controller.zza <= 0.0F ? controller.zza * 0.25 : controller.zza);
    }

    protected float getRiddenSpeed(Player controller) {
        return getSpeed();
    }

    protected void updateWalkAnimation(float distance) {
        walkAnimation.update(Math.min(distance * 4.0F, 1.0F), 0.4F);
    }

    protected boolean canGlide() {
        return !onGround() && !isPassenger() && !isInWater();
    }

    protected boolean shouldTravelInFluid(net.minecraft.world.level.material.FluidState fluid) {
        return (isInWater() || isInLava()) && isAffectedByFluids() && !fluid.isEmpty();
    }

    public boolean isAffectedByFluids() {
        return true;
    }

    /** Moves by the input; in a fluid more slowly and with drag. */
    public void travel(Vec3 input) {
        net.minecraft.world.level.material.FluidState fluid = level().getFluidState(blockPosition());
        if (shouldTravelInFluid(fluid)) {
            travelInFluid(input);
        } else {
            travelInAir(input);
        }
    }

    protected void travelInFluid(Vec3 input) {
        moveRelative(0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        // Lava gets the same 0.8 drag as water here; Minecraft slows movement to 0.5 in lava.
        setDeltaMovement(d.x * 0.8, d.y * 0.8 - getGravity() / 16.0, d.z * 0.8);
    }

    public void travelFlying(Vec3 input, float inWaterSpeed, float inLavaSpeed, float inAirSpeed) {
        float speed = isInWater() ? inWaterSpeed : isInLava() ? inLavaSpeed : inAirSpeed;
        moveRelative(speed, input);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(isInWater() ? 0.8 : isInLava() ? 0.5 : 0.91));
    }

    /** Turns the input by the body's yaw and adds it to the velocity at the given speed. */
    protected void moveRelative(float speed, Vec3 input) {
        Vec3 move = input.lengthSqr() < 1.0E-7 ? Vec3.ZERO : (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(move.x * cos - move.z * sin, move.y, move.z * cos + move.x * sin));
    }

    protected void travelInAir(Vec3 input) {
        // Walking pushes off the ground at the body's speed; in the air (unless it floats) the input
        // only steers, at the flying speed 0.02, so a body keeps its momentum.
        double speedValue = onGround() || isNoGravity() ? getSpeed() : 0.02;
        Vec3 move = input.lengthSqr() < 1.0E-7 ? Vec3.ZERO
                : (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(speedValue);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        Vec3 world = new Vec3(move.x * cos - move.z * sin, move.y, move.z * cos + move.x * sin);
        setDeltaMovement(getDeltaMovement().add(world));
        if (onClimbable()) {
            // On something climbable a body moves at most 0.15 a tick sideways and slides down no faster.
            resetFallDistance();
            Vec3 c = getDeltaMovement();
            setDeltaMovement(Math.clamp(c.x, -0.15, 0.15), Math.max(c.y, -0.15), Math.clamp(c.z, -0.15, 0.15));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        // Pressed against a wall (or jumping) while it can climb, it goes up.
        if ((horizontalCollision || jumping) && onClimbable()) {
            d = new Vec3(d.x, 0.2, d.z);
        }
        // The drag and friction modifiers scale what air (0.09 sideways, 0.02 down) and ground (0.4) take away.
        double drag = getAttributeValue(Attributes.AIR_DRAG_MODIFIER);
        double air = Math.max(0.0, 1.0 - 0.09 * drag);
        // With both modifiers at 1 this gives 0.546 on the ground, Minecraft's rate for ordinary
        // blocks; unlike Minecraft, it ignores the block underfoot, so ice or slime slide no
        // farther.
        double friction = onGround() ? Math.max(0.0, 1.0 - 0.4 * getAttributeValue(Attributes.FRICTION_MODIFIER)) * air : air;
        setDeltaMovement(d.x * friction, (d.y - getGravity()) * Math.max(0.0, 1.0 - 0.02 * drag), d.z * friction);
    }

    public void aiStep() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        if (getControllingPassenger() instanceof Player rider && isAlive()) {
            Vec3 ridden = getRiddenInput(rider, new Vec3(xxa, yya, zza));
            tickRidden(rider, ridden);
            setSpeed(getRiddenSpeed(rider));
            travel(ridden);
        } else if (!(this instanceof Mob mob && mob.isNoAi())
                && (this instanceof Player player ? player.isLocalInstanceAuthoritative() : !level().isClientSide())) {
            // A mob without AI does not move by itself: no walking, no falling. A client moves only its own player,
            // and the server every other entity and the players no client moves.
            travel(new Vec3(xxa, yya, zza));
        }
    }

    protected void pushEntities() {
        for (Entity e : level().getEntities(this, getBoundingBox(), Entity::isPushable)) {
            doPush(e);
        }
    }

    protected void doPush(Entity other) {
        other.push(this);
    }

    @Override
    public void tick() {
        super.tick();
        updateEquipmentModifiers();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (swinging && ++swingTime >= currentSwing.duration()) {
            swingTime = 0;
            swinging = false;
        }
        // A server player's cooldown runs down in its level's tick instead, whether or not its connection ticks it.
        if (damageCooldownTime > 0 && !(this instanceof net.minecraft.server.level.ServerPlayer)) {
            damageCooldownTime--;
        }
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) {
            lastHurtByPlayer = null;
        }
        if (isDeadOrDying() && level() instanceof ServerLevel) {
            tickDeath();
        }
        tickEffects();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (isUsingItem()) {
            useItemTicks++;
            // The last tick completes the use while the item still counts as in use.
            if (useItemRemaining <= 1) {
                completeUsingItem();
            } else {
                useItemRemaining--;
            }
        }
        aiStep();
        updateWalkAnimation((float) getDeltaMovement().horizontalDistance());
        if (!level().isClientSide()) {
            pushEntities();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
        attributes.save(output.childrenList("attributes"));
        ValueOutput.ValueOutputList effects = output.childrenList("active_effects");
        // Equipment, brain, fall-flying and the last attacker are not saved here, unlike
        // Minecraft.
        for (MobEffectInstance effect : activeEffects.values()) effect.save(effects.addChild());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        attributes.load(input.childrenListOrEmpty("attributes"));
        for (ValueInput effect : input.childrenListOrEmpty("active_effects")) {
            MobEffectInstance loaded = MobEffectInstance.load(effect);
            if (loaded != null) activeEffects.put(loaded.getEffect(), loaded);
        }
        health = input.getFloatOr("Health", getMaxHealth());
        absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
    }
}
