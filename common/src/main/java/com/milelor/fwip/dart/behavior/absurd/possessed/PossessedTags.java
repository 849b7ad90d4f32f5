/*
 * Block tag keys in the mod's namespace, built from Fwip.id; which blocks each tag holds is set by
 * data-pack tag files, not by this code.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.Fwip;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Shared block tags for Possessed Buildings. */
public final class PossessedTags {
    private PossessedTags() {}

    public static final TagKey<Block> POSSESSABLE = TagKey.create(Registries.BLOCK, Fwip.id("possessable"));
    public static final TagKey<Block> STOPS = TagKey.create(Registries.BLOCK, Fwip.id("possession_stops"));
    public static final TagKey<Block> CHIMNEYS = TagKey.create(Registries.BLOCK, Fwip.id("possessed_chimneys"));
}
