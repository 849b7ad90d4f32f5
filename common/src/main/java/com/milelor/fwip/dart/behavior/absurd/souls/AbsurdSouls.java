package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossKit;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.registry.Reg;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Content for the souls actions.
 * Holds their registries (entity types, the stolen-action data component, the
 * stolen action dart item, the mime block), wires their subsystems
 * ({@link Later} timers, {@link TheftGrants}, the boss kit,
 * {@link SoulsSounds} + {@link SoulsParticles}, the souls commands),
 * and registers their creative-tab entries — so the mod class sees
 * a single {@link #init() init()}.
 */
public final class AbsurdSouls {
    private AbsurdSouls() {
    }

    /**
     * Player-sized (0.6 by 1.8), never saved with the chunk, and its position is sent every tick.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<RunawaySoulEntity>> RUNAWAY_SOUL = Reg.keyed(Registries.ENTITY_TYPE,
            "runaway_soul", key -> EntityType.Builder.<RunawaySoulEntity>of(RunawaySoulEntity::new, MobCategory.MISC)
                    .noLootTable().noSave().fireImmune().sized(0.6F, 1.8F).clientTrackingRange(10).updateInterval(1)
                    .build(key));

    /**
     * A wide, flat entity (24.5 by 3) that is never saved. Its position is sent only once a second
     * (20 ticks).
     */
    public static final RegistryEntry<EntityType<?>, EntityType<SecondPhaseArena>> SECOND_PHASE_ARENA = Reg.keyed(Registries.ENTITY_TYPE,
            "second_phase_arena", key -> EntityType.Builder.<SecondPhaseArena>of(SecondPhaseArena::new, MobCategory.MISC)
                    .noLootTable().noSave().fireImmune().sized(24.5F, 3.0F).clientTrackingRange(10).updateInterval(20)
                    .build(key));

    /**
     * The persistent codec stores the stolen action with the item stack. The stream codec sends it
     * to clients.
     */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<StolenActionDartItem.Stolen>> STOLEN_ACTION =
            Reg.of(Registries.DATA_COMPONENT_TYPE, "stolen_action",
                    () -> DataComponentType.<StolenActionDartItem.Stolen>builder()
                            .persistent(StolenActionDartItem.Stolen.CODEC)
                            .networkSynchronized(StolenActionDartItem.Stolen.STREAM_CODEC)
                            .build());

    public static final RegistryEntry<Item, StolenActionDartItem> STOLEN_ACTION_DART =
            Reg.item("stolen_action_dart", StolenActionDartItem::new,
                    () -> new Item.Properties().stacksTo(16).rarity(Rarity.RARE));

    // Invisible solid block: never blocks view, never suffocates, conducts no redstone, pops when pushed.
    public static final RegistryEntry<Block, MimeBlock> MIME_BLOCK =
            Reg.block("mime_block", MimeBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.NONE).strength(0.3F, 0.3F).sound(SoundType.WOOL)
                            .noOcclusion().isViewBlocking((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false).isRedstoneConductor((s, l, p) -> false)
                            .pushReaction(PushReaction.DESTROY));
    /**
     * Shares the block's name and uses the block's translation key. MIME_BLOCK.get() is inside the
     * factory, so the block is read only when the item is created.
     */
    public static final RegistryEntry<Item, BlockItem> MIME_BLOCK_ITEM =
            Reg.item("mime_block", p -> new BlockItem(MIME_BLOCK.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());

    /** Initialises the souls subsystems and registers the creative-tab entries: a stolen action dart for every
     *  stolen action kind, the mime block, and the boss trophy. */
    public static void init() {
        SoulsSounds.init();
        SoulsParticles.init();
        Later.init();
        TheftGrants.init();
        BossKit.init();
        SoulsCommands.init();

        // One tab stack per StolenActionKind, in declaration order, each with no extra payload.
        // The supplier builds the stacks only when the tab is filled.
        FwipTabs.addExtraStacks(DartTypes.ANIMATION_THEFT, () -> Arrays.stream(StolenActionKind.values())
                .map(k -> StolenActionDartItem.of(k, Optional.empty())).toList());
        // Method references defer reading the items until the tab is populated.
        FwipTabs.addExtra(DartTypes.MIME, MIME_BLOCK_ITEM::get);
        FwipTabs.addExtra(DartTypes.SECOND_PHASE, BossKit.TROPHY_ITEM::get);
    }
}
