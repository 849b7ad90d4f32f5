package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Everything a mini-boss is made of: the {@link ExplosiveEggEntity}, the {@code fwip:trophy}
 * component that carries a saved mob, and the trophy block and item that hold it.
 */
public final class BossKit {
	private BossKit() {}

	/**
	 * noSave keeps eggs out of chunk saves. The tracking range is in chunks and the update
	 * interval is in ticks.
	 */
	public static final RegistryEntry<EntityType<?>, EntityType<ExplosiveEggEntity>> EXPLOSIVE_EGG =
		Reg.keyed(
			Registries.ENTITY_TYPE, "explosive_egg",
			key -> EntityType.Builder.<ExplosiveEggEntity>of(ExplosiveEggEntity::new, MobCategory.MISC).noLootTable().noSave()
				.sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10).build(key)
		);

	// What a trophy holds: the mob's name and the saved mob itself.
	public static final RegistryEntry<DataComponentType<?>, DataComponentType<TrophyData>> TROPHY_DATA =
		Reg.of(
			Registries.DATA_COMPONENT_TYPE, "trophy",
			() -> DataComponentType.<TrophyData>builder()
				.persistent(TrophyData.CODEC).networkSynchronized(TrophyData.STREAM_CODEC).cacheEncoding().build()
		);

	/**
	 * BLOCK stops pistons from moving the trophy. noOcclusion keeps neighbouring faces
	 * rendered behind its partial shape.
	 */
	public static final RegistryEntry<Block, TrophyBlock> TROPHY = Reg.block(
		"trophy", TrophyBlock::new,
		() -> BlockBehaviour.Properties.of()
			.mapColor(MapColor.GOLD).strength(1.5F, 6.0F).sound(SoundType.WOOD)
			.noOcclusion().pushReaction(PushReaction.BLOCK)
	);

	/**
	 * TROPHY.get() runs inside the supplier, so the block must already be registered. This block
	 * entity type is only valid on the trophy block.
	 */
	public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<TrophyBlockEntity>> TROPHY_ENTITY =
		Reg.of(
			Registries.BLOCK_ENTITY_TYPE, "trophy",
			() -> new BlockEntityType<>(TrophyBlockEntity::new, Set.of(TROPHY.get()))
		);

	/**
	 * One per stack, since each stack carries a single mob in TROPHY_DATA. The item takes its name
	 * key from the block.
	 */
	public static final RegistryEntry<Item, TrophyItem> TROPHY_ITEM = Reg.item(
		"trophy", p -> new TrophyItem(TROPHY.get(), p),
		() -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).useBlockDescriptionPrefix()
	);

	/**
	 * Calling this loads the class and runs the static registrations above before BossAbilities
	 * sets up.
	 */
	public static void init() {
		BossAbilities.init();
	}
}
