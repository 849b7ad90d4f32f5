package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Holds a placed trophy's {@link TrophyData}. The data comes from the item's {@code fwip:trophy}
 * component when the block is placed and goes back onto the item when it is broken.
 */
public class TrophyBlockEntity extends BlockEntity {
	private static final String KEY = "fwip_trophy";

	/** Null for a blank trophy. */
	private @Nullable TrophyData data;

	public TrophyBlockEntity(BlockPos pos, BlockState state) {
		super(BossKit.TROPHY_ENTITY.get(), pos, state);
	}

	public @Nullable TrophyData data() {
		return data;
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		if (data != null) output.store(KEY, TrophyData.CODEC, data);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		data = input.read(KEY, TrophyData.CODEC).orElse(null);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients need the mob and the name to draw the statue.
		return saveWithoutMetadata(registries);
	}

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void applyImplicitComponents(DataComponentGetter components) {
		super.applyImplicitComponents(components);
		TrophyData stored = components.get(BossKit.TROPHY_DATA.get());
		if (stored != null) data = stored;
	}

	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder components) {
		super.collectImplicitComponents(components);
		if (data != null) components.set(BossKit.TROPHY_DATA.get(), data);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		// The trophy travels as a component, so the tag's copy goes.
		output.discard(KEY);
	}
}
