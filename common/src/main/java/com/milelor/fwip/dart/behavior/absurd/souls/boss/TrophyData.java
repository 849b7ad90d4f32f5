package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * A trophy block's contents: the mob it holds and the name it wears. The mob is a {@link TypedEntityData},
 * which keeps the nbt and the {@link EntityType} together.
 */
public record TrophyData(Component name, TypedEntityData<EntityType<?>> mob) {
	/**
	 * CODEC persists the component and STREAM_CODEC syncs it to clients.
	 */
	public static final Codec<TrophyData> CODEC = RecordCodecBuilder.create(i -> i.group(
		ComponentSerialization.CODEC.fieldOf("name").forGetter(TrophyData::name),
		TypedEntityData.codec(EntityType.CODEC).fieldOf("mob").forGetter(TrophyData::mob)
	).apply(i, TrophyData::new));

	public static final StreamCodec<RegistryFriendlyByteBuf, TrophyData> STREAM_CODEC = StreamCodec.composite(
		ComponentSerialization.STREAM_CODEC, TrophyData::name,
		TypedEntityData.streamCodec(EntityType.STREAM_CODEC), TrophyData::mob,
		TrophyData::new
	);

	/**
	 * Snapshot {@code mob} into a trophy labelled {@code name}. The mob is saved through its own
	 * {@code saveWithoutId} into a throwaway value output, then stripped of its per-world state.
	 */
	public static TrophyData of(Component name, LivingEntity mob) {
		CompoundTag tag;
		try (
			ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
				() -> "fwip_trophy", Fwip.LOGGER
			)) {
			// Registry access lets registry-bound fields encode. The collector reports problems
			// through Fwip.LOGGER when it closes.
			TagValueOutput out = TagValueOutput.createWithContext(reporter, mob.registryAccess());
			mob.saveWithoutId(out);
			tag = out.buildResult();
		}
		// What is shed rather than altered: these belong to the mob IN the world, and every one of them
		// is wrong copied anywhere else. A slime keeps its size.
		for (String k : new String[] {
			"UUID", "Pos", "Motion", "Rotation", "Passengers", "Leash", "Brain", "ActiveEffects",
			"active_effects", "attributes", "Attributes", "Health", "fwip_data",
			"HurtTime", "DeathTime", "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown", "Tags",
			"CustomName", "leash", "last_hurt_by_player", "last_hurt_by_mob"
		})
			tag.remove(k);
		// The type travels beside the tag because saveWithoutId omits the entity id.
		return new TrophyData(name, TypedEntityData.of(mob.getType(), tag));
	}
}
