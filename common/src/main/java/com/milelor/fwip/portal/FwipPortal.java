package com.milelor.fwip.portal;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.portal.ip.portal.Portal;
import com.milelor.fwip.registry.Reg;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The portal entity: one end of a {@link PortalLink}.
 *
 * <p>It is never saved with the world, and it only carries entities that pass {@link #traveller}.
 *
 * @see PortalEngine the feature facade
 */
public class FwipPortal extends Portal {

	/**
	 * Fixed-size, fire-immune, non-summonable type without loot. Creating the type starts the portal
	 * engine.
	 */
	public static final RegistryEntry<EntityType<?>, EntityType<FwipPortal>> TYPE = Reg.keyed(
			Registries.ENTITY_TYPE, "portal", key -> {
				// Runs inside the type factory, so the engine starts no later than the portal type
				// is built; initCommon returns early after its first run.
				PortalEngine.initCommon();
				return EntityType.Builder.of(FwipPortal::new, MobCategory.MISC)
						.sized(0f, 0f)
						.fireImmune()
						.noSummon()
						.noLootTable()
						.clientTrackingRange(6)
						.updateInterval(20)
						.build(key);
			});

	/** The link this portal is an end of, or null. */
	@Nullable PortalLink link;
	/** Which of {@link #link}'s two ends this portal is, or -1. */
	int end = -1;
	/** Entity id of this portal's owner, or -1. */
	int ownerEntityId = -1;
	/** Minimum outward speed given to whatever emerges from this portal. */
	double exitSpeed;
	/**
	 * Whether the far side may be drawn through this portal; false unless set or read from NBT.
	 */
	boolean viewable;
	/** If non-null, only the entity with this UUID may travel through. */
	@Nullable UUID onlyFor;

	public FwipPortal(final EntityType<?> type, final Level level) {
		super(type, level);
	}

	/// == accessors ================================================================================

	/** Which side of its link this portal is, or -1. */
	public int end() {
		return end;
	}

	/** Entity id of this portal's owner, or -1. */
	public int ownerEntityId() {
		return ownerEntityId;
	}

	/** The link, or null. */
	public @Nullable PortalLink link() {
		return link;
	}

	/** Whether the far side may be drawn through this portal. */
	public boolean viewable() {
		return viewable;
	}

	// Portals are never written to disk.
	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	/// == traveling ================================================================================

	/**
	 * What a portal is willing to carry: no portals, portal owners, markers or dragons, no spectators,
	 * and no temporary entities unless they are living.
	 */
	public static boolean traveller(final Entity e) {
		// Portals, their owners, markers and dragon parts are refused before any other rule
		// applies.
		if (e instanceof PortalOwner || e instanceof Portal || e instanceof Marker
				|| e instanceof EnderDragon || e instanceof EnderDragonPart) {
			return false;
		}
		if (e instanceof Player p) {
			return !p.isSpectator();
		}
		// A temporary entity travels only if it is also living.
		if (e instanceof TemporaryEntity) return e instanceof LivingEntity;
		return true;
	}

	@Override
	public boolean canTeleportEntity(final Entity entity) {
		// Order of gates: base check, then the traveller rules, then the UUID lock, then the link
		// listener.
		if (!super.canTeleportEntity(entity) || !traveller(entity)) return false;
		// A null lock lets anyone through who passed the checks above.
		if (onlyFor != null && !onlyFor.equals(entity.getUUID())) return false;
		// An opening drawn closed (its live shape empty on the client) lets no one in, as a closed end on the server.
		if (viewable && !isVisible()) return false;
		final PortalLink l = link;
		// The listener only gates non-players, and only on the server.
		return l == null || level().isClientSide() || entity instanceof Player
				|| l.listener.allow(l, end, entity);
	}

	/**
	 * Applies the base velocity transform, then raises the speed along the portal's content direction
	 * to at least {@link #exitSpeed}.
	 */
	@Override
	public Vec3 transformVelocityRelativeToPortal(final Vec3 velocity, final Entity entity,
			final Vec3 oldEntityPos) {
		// Adds (exitSpeed - along)·n only when the outward component is short. For a unit n with
		// exitSpeed 0.5 and along 0.2, 0.3·n is added, so along becomes 0.5 and sideways motion is
		// unchanged.
		final Vec3 o = super.transformVelocityRelativeToPortal(velocity, entity, oldEntityPos);
		if (exitSpeed > 0.0) {
			final Vec3 n = getContentDirection();
			final double along = o.dot(n);
			if (along < exitSpeed) return o.add(n.scale(exitSpeed - along));
		}
		return o;
	}

	@Override
	public void onEntityTeleportedOnServer(final Entity entity) {
		super.onEntityTeleportedOnServer(entity);
		// Crossing a portal never delivers fall damage.
		entity.resetFallDistance();
		final PortalLink l = link;
		// The listener hears only crossings on an open link. It gets the entity's position passed
		// through inverseTransformPoint.
		if (l != null && !l.closed) {
			l.listener.crossed(l, end, entity, inverseTransformPoint(entity.position()));
		}
	}

	/// == NBT ======================================================================================

	@Override
	protected void readAdditionalSaveData(final CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Missing keys fall back to the field defaults: -1 for end and owner, zero exit speed, not
		// viewable.
		end = tag.getIntOr("fwip_end", -1);
		ownerEntityId = tag.getIntOr("fwip_owner", -1);
		exitSpeed = tag.getDoubleOr("fwip_exit_speed", 0.0);
		viewable = tag.getBooleanOr("fwip_viewable", false);
		final String only = tag.getStringOr("fwip_only", "");
		// Cleared first, so a tag with no "fwip_only", or an unparsable one, leaves the portal
		// open to every traveller.
		onlyFor = null;
		if (!only.isEmpty()) {
			try { onlyFor = UUID.fromString(only); } catch (final IllegalArgumentException ignored) {}
		}
	}

	@Override
	protected void addAdditionalSaveData(final CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("fwip_end", end);
		tag.putInt("fwip_owner", ownerEntityId);
		tag.putDouble("fwip_exit_speed", exitSpeed);
		tag.putBoolean("fwip_viewable", viewable);
		// Written only when set; on read, an absent key restores null.
		if (onlyFor != null) tag.putString("fwip_only", onlyFor.toString());
	}
}
