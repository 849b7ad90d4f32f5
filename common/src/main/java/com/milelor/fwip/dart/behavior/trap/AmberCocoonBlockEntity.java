package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holds the mob inside a placed {@link AmberCocoonBlock}, on the anchor cell of the structure.
 */
public final class AmberCocoonBlockEntity extends BlockEntity {
  /**
   * Null once the cocoon is emptied, or if it never held a mob.
   */
  private @Nullable AmberMob data;

  public AmberCocoonBlockEntity(BlockPos pos, BlockState state) {
    super(AmberDart.COCOON_ENTITY.get(), pos, state);
  }

  public @Nullable AmberMob data() {
    return this.data;
  }

  /** Set the captured mob and sync the block to clients. */
  public void setData(@Nullable AmberMob data) {
    this.data = data;
    this.setChanged();
    // Flag 3 updates neighbours and clients. Only the server sends it.
    if (this.level != null && !this.level.isClientSide()) {
      this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
    }
  }

  /** The footprint the captured mob sized the cocoon to. */
  public AmberMob.Size size() {
    BlockState state = this.getBlockState();
    // Falls back to SMALL if the state is not a cocoon cell.
    return state.hasProperty(AmberCocoonBlock.SIZE)
        ? state.getValue(AmberCocoonBlock.SIZE) : AmberMob.Size.SMALL;
  }

  /** World-space centre of the cocoon's floor — where the mob spawns when it cracks open. */
  public Vec3 floorCentre() {
    // worldPosition is the anchor corner. Example: width 2 at x 10 gives x 11.0.
    double width = size().width;
    return new Vec3(this.worldPosition.getX() + width / 2, this.worldPosition.getY(), this.worldPosition.getZ() + width / 2);
  }

  /**
   * Crack the cocoon open: spawn the captured mob at the floor and play the shatter. The data is consumed,
   * so a second call does nothing and returns null.
   */
  public @Nullable Entity crackOpen(ServerLevel level, @Nullable Player by) {
    AmberMob mob = this.data;
    if (mob == null) {
      return null;
    }
    // Cleared before spawning, so a later preRemoveSideEffects finds no mob and cannot spawn a
    // second copy.
    this.data = null;
    this.setChanged();
    Vec3 at = floorCentre();
    Entity spawned = spawnMob(level, mob, at);
    level.playSound(null, at.x, at.y + 0.5, at.z, FwipSounds.AMBER_CRACK.get(), SoundSource.BLOCKS,
        1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
    double width = size().width;
    double height = size().height;
    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, this.getBlockState()),
        at.x, at.y + height * 0.5, at.z, 24 * size().parts(), width * 0.35, height * 0.35, width * 0.35, 0.1);
    level.sendParticles(ParticleTypes.FALLING_HONEY, at.x, at.y + height * 0.6, at.z, 8, width * 0.3, height * 0.2, width * 0.3, 0.0);
    return spawned;
  }

  /** Reconstitute the captured mob into the world at {@code at}, keeping its pose. */
  static @Nullable Entity spawnMob(ServerLevel level, AmberMob mob, Vec3 at) {
    CompoundTag tag = Trap2Util.forRespawn(mob.mob().copyTagWithoutId());
    Entity entity;
    // Closing the collector reports any problems met while loading the mob.
    try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(() -> "amber_cocoon", Fwip.LOGGER)) {
      entity = EntityType.create(mob.mob().type(), TagValueInput.create(reporter, level.registryAccess(), tag),
          level, EntitySpawnReason.TRIGGERED).orElse(null);
    }
    if (entity == null) {
      return null;
    }
    // snapTo sets only body yaw and pitch, so head yaw and body rotation are restored separately.
    entity.snapTo(at.x, at.y, at.z, mob.pose().bodyYaw(), mob.pose().pitch());
    entity.setYHeadRot(mob.pose().headYaw());
    if (entity instanceof LivingEntity living) {
      living.yBodyRot = mob.pose().bodyYaw();
    }
    // Clears any motion stored with the mob, so it does not drift out of the cocoon.
    entity.setDeltaMovement(Vec3.ZERO);
    // Null when the level refuses the entity.
    return level.addFreshEntity(entity) ? entity : null;
  }

  /** Pickaxe-break recovery: drop the cocoon back as an item still carrying its mob. */
  public void dropAsItem(ServerLevel level) {
    AmberMob mob = this.data;
    if (mob == null) {
      return;
    }
    // Cleared first, so removing the block afterwards does not also release the mob.
    this.data = null;
    this.setChanged();
    Vec3 centre = floorCentre().add(0, 0.5, 0);
    net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
        level, centre.x, centre.y, centre.z, AmberDart.cocoonItem(mob));
    item.setDefaultPickUpDelay();
    level.addFreshEntity(item);
  }

  /** Crack the cocoon open if the block is removed while the mob is still inside. */
  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    // Catches removals that bypass use, break and explosion handling. After those paths the data
    // is already gone, so this does nothing.
    if (this.data != null && this.level instanceof ServerLevel serverLevel) {
      crackOpen(serverLevel, null);
    }
    super.preRemoveSideEffects(pos, state);
  }

  @Override
  protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
    super.loadAdditional(input);
    this.data = input.read("fwip_amber", AmberMob.CODEC).orElse(null);
  }

  @Override
  protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
    super.saveAdditional(output);
    if (this.data != null) {
      output.store("fwip_amber", AmberMob.CODEC, this.data);
    }
  }

  @Override
  public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
    // Includes the mob so clients have it when the chunk is sent.
    return this.saveWithoutMetadata(registries); // carries the mob to the client
  }

  @Override
  public net.minecraft.network.protocol.@Nullable Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
    return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter components) {
    super.applyImplicitComponents(components);
    // Only a component holding a mob overwrites the data; otherwise what was loaded stays.
    AmberMob stored = components.get(AmberDart.AMBER_MOB.get());
    if (stored != null) {
      this.data = stored;
    }
  }

  @Override
  protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {
    super.collectImplicitComponents(components);
    // Carry the mob onto the item as a component.
    if (this.data != null) {
      components.set(AmberDart.AMBER_MOB.get(), this.data);
    }
  }

  @Override
  public void removeComponentsFromTag(net.minecraft.world.level.storage.ValueOutput output) {
    // The mob travels as a component, so drop the copy in the tag.
    output.discard("fwip_amber");
  }
}
