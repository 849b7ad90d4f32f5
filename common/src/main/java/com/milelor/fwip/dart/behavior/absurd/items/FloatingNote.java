/*
 * A floating note entity that carries a sound's id, volume, pitch and source mob type. The static
 * release method creates one just above a mob's eyes with a random shape and wobble phase. Each
 * tick moves it upward with a small sideways sway, and on the server it counts its life down and
 * pops at zero. A glass bottle turns it into a captured-sound item, and a hit replays its sound
 * before popping it. Only the shape is synced to clients; the other fields travel through save
 * data.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.util.FwipRandom;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One note lifting off a mob, holding the sound it was released with. It drifts
 * upward until its life runs out, can be caught in a glass bottle, and plays its
 * sound once when hit before popping.
 */
public class FloatingNote extends Entity implements TemporaryEntity, SoundTaxDart.SoundObject {
  /**
   * Synced byte holding the shape, 0 to 2: chosen at random on release and clamped to that range
   * when loaded.
   */
  private static final EntityDataAccessor<Byte> DATA_SHAPE =
      SynchedEntityData.defineId(FloatingNote.class, EntityDataSerializers.BYTE);

  /**
   * Ticks left before the note pops; 200 is kept only when the entity is built by type alone,
   * since release overwrites it.
   */
  private int life = 200;
  private Identifier sound = Identifier.withDefaultNamespace("entity.cow.ambient");
  private float volume = 1.0F;
  private float pitch = 1.0F;
  private @Nullable Identifier from;
  /**
   * Random offset in [0, 2π) that tick scales by 10, shifting the sway clocks by up to about 63
   * ticks so notes released together do not sway in step.
   */
  private float phase;

  public FloatingNote(EntityType<? extends FloatingNote> type, Level level) {
    super(type, level);
    this.noPhysics = true;
    this.setNoGravity(true);
  }

  /**
   * Release a note at {@code live}'s head, holding {@code sound} at the given
   * volume and pitch. Returns the note, or null if the level refused to add it.
   */
  public static @Nullable FloatingNote release(ServerLevel level, LivingEntity live,
      SoundEvent sound, float volume, float pitch, SoundTaxDart cfg) {
    FloatingNote note = new FloatingNote(AbsurdItems.FLOATING_NOTE.get(), level);
    // The floor of 1 means a zero or negative configured lifetime still gives a note that pops on
    // its first server tick.
    note.life = Math.max(1, cfg.objectLifetime.i());
    note.sound = sound.location();
    note.volume = volume;
    note.pitch = pitch;
    note.from = BuiltInRegistries.ENTITY_TYPE.getKey(live.getType());
    note.phase = FwipRandom.get(level).nextFloat() * (Mth.TWO_PI);
    note.entityData.set(DATA_SHAPE, (byte) FwipRandom.get(level).nextInt(3));
    Vec3 head = live.getEyePosition();
    note.snapTo(head.x, head.y + 0.25, head.z, 0.0F, 0.0F);
    // Returns before the release sound, so a refused note makes no noise.
    if (!level.addFreshEntity(note)) {
      return null;
    }
    ItemsUtil.sound(level, head, ItemsSounds.TAX_NOTE.get(), SoundSource.NEUTRAL, 0.6F,
        0.9F + FwipRandom.get(level).nextFloat() * 0.3F);
    return note;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    builder.define(DATA_SHAPE, (byte) 0);
  }

  /** Which of the three note shapes to draw. */
  public int shape() {
    return this.entityData.get(DATA_SHAPE);
  }

  public Identifier sound() {
    return this.sound;
  }

  public float volume() {
    return this.volume;
  }

  public float pitch() {
    return this.pitch;
  }

  public @Nullable Identifier from() {
    return this.from;
  }

  @Override
  public void tick() {
    super.tick();
    // Read from config on every tick, so a changed rise speed applies to notes already in the air.
    double rise = SoundTaxDart.get().noteRiseSpeed.d();
    // Two slow waves off out-of-phase clocks: notes wander, they do not fly.
    float t = this.tickCount + this.phase * 10.0F;
    this.setPos(
        this.getX() + Mth.cos(t * 0.11F) * 0.012,
        this.getY() + rise,
        this.getZ() + Mth.sin(t * 0.09F) * 0.012);
    // Life counts down only on the server; clients just replay the movement.
    if (this.level() instanceof ServerLevel) {
      if (--this.life <= 0) {
        this.pop();
      }
    }
  }

  /**
   * Glass bottle in hand catches the note: the bottle becomes a captured-sound
   * item holding the note's sound, and the note is gone.
   */
  @Override
  public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
    ItemStack held = player.getItemInHand(hand);
    // PASS leaves non-bottle clicks, and clicks on an already removed note, for other handlers.
    if (!held.is(Items.GLASS_BOTTLE) || this.isRemoved()) {
      return InteractionResult.PASS;
    }
    if (!(this.level() instanceof ServerLevel level)) {
      // The client answers SUCCESS so the hand swings; the catch itself happens on the server.
      return InteractionResult.SUCCESS;
    }
    ItemStack caught = CapturedSoundItem.of(this.sound, this.volume, this.pitch,
        Optional.ofNullable(this.from));
    // The vanilla filled-bottle helper swaps the held bottle for the caught item, the way filling
    // a bottle does.
    player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, caught));
    ItemsUtil.sound(level, this.position(), ItemsSounds.TAX_BOTTLE.get(),
        SoundSource.PLAYERS, 1.0F, 1.0F);
    // With a count of 0, the x offset acts as the note particle's colour value: tickCount 30 gives
    // 6/24 = 0.25.
    level.sendParticles(ParticleTypes.NOTE, this.getX(), this.getY() + 0.2, this.getZ(), 0,
        (this.tickCount % 24) / 24.0, 0.0, 0.0, 1.0);
    this.discard();
    return InteractionResult.SUCCESS;
  }

  /**
   * A hit plays the held sound one last time and pops the note. The damage
   * itself is refused.
   */
  @Override
  public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
    // The removed check stops a second hit from replaying the sound after the note has already
    // popped.
    if (this.isRemoved()) {
      return false;
    }
    // Plays the stored id as a variable-range sound event. Returning false below means the hit
    // deals no damage.
    level.playSound(null, this.getX(), this.getY(), this.getZ(),
        Holder.direct(SoundEvent.createVariableRangeEvent(this.sound)),
        SoundSource.NEUTRAL, this.volume, this.pitch);
    this.pop();
    return false;
  }

  @Override
  public void pop() {
    // Effects play only on the server and only once; the discard below runs in every case.
    if (this.level() instanceof ServerLevel level && !this.isRemoved()) {
      ItemsUtil.sound(level, this.position(), ItemsSounds.TAX_POP.get(),
          SoundSource.NEUTRAL, 0.4F, 1.2F + FwipRandom.get(level).nextFloat() * 0.3F);
      level.sendParticles(ItemsParticles.TAX_WAVE.get(), this.getX(), this.getY() + 0.25,
          this.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
    }
    this.discard();
  }

  @Override
  public boolean isPickable() {
    // Stays targetable for clicks and hits only while it exists.
    return !this.isRemoved();
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  @Override
  public PushReaction getPistonPushReaction() {
    return PushReaction.IGNORE;
  }

  @Override
  public int lifetime() {
    return this.life;
  }

  @Override
  protected void readAdditionalSaveData(ValueInput input) {
    // These fallback values match the field defaults, so an old save missing a key loads like a
    // fresh note.
    this.life = input.getIntOr("life", 200);
    this.sound = input.read("sound", Identifier.CODEC).orElse(this.sound);
    this.volume = input.getFloatOr("volume", 1.0F);
    this.pitch = input.getFloatOr("pitch", 1.0F);
    this.from = input.read("from", Identifier.CODEC).orElse(null);
    this.phase = input.getFloatOr("phase", 0.0F);
    // The clamp keeps a corrupt saved shape inside the three drawable shapes.
    this.entityData.set(DATA_SHAPE, (byte) Mth.clamp(input.getIntOr("shape", 0), 0, 2));
  }

  @Override
  protected void addAdditionalSaveData(ValueOutput output) {
    output.putInt("life", this.life);
    output.store("sound", Identifier.CODEC, this.sound);
    output.putFloat("volume", this.volume);
    output.putFloat("pitch", this.pitch);
    // A null source is left out of the save and reads back as null.
    if (this.from != null) {
      output.store("from", Identifier.CODEC, this.from);
    }
    output.putFloat("phase", this.phase);
    output.putInt("shape", this.shape());
  }
}
