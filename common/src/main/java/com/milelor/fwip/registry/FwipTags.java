/*
 * Defines tag keys for entity types, blocks and items that other code tests against. Each key only
 * names a tag; its members come from tag data loaded at runtime. Mod-namespaced keys go through
 * one of three helpers that pair a registry with a Fwip id. The common-convention keys are built
 * inline with the c namespace.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.Fwip;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Tag keys, in the {@code fwip:} namespace unless noted otherwise. */
public final class FwipTags {
    private FwipTags() {}

    // ---- entity tags ----
    public static final TagKey<EntityType<?>> DART_BOSS = entity("dart_boss");
    public static final TagKey<EntityType<?>> PULLS_DARTS = entity("pulls_darts");
    public static final TagKey<EntityType<?>> DART_CONTROL_IMMUNE = entity("dart_control_immune");
    public static final TagKey<EntityType<?>> DART_NEVER_TARGET = entity("dart_never_target");
    public static final TagKey<EntityType<?>> AMBER_CAPTURABLE = entity("amber_capturable");
    public static final TagKey<EntityType<?>> MEAT_EATERS = entity("meat_eaters");
    /**
     * The path is flying_mobs, not flying, so the tag data must use that name.
     */
    public static final TagKey<EntityType<?>> FLYING = entity("flying_mobs");

    // ---- block tags ----
    public static final TagKey<Block> DART_PHASE_BLOCKED = block("dart_phase_blocked");
    public static final TagKey<Block> PLANET_EXCLUDED = block("planet_excluded");
    public static final TagKey<Block> SEAM_EXCLUDED = block("seam_excluded");
    public static final TagKey<Block> MOONWALK_EXCLUDED = block("moonwalk_excluded");
    /**
     * The path is static_copper_nodes; the field name drops the static prefix.
     */
    public static final TagKey<Block> COPPER_NODES = block("static_copper_nodes");

    // ---- item tags ----
    public static final TagKey<Item> DARTS = item("darts");
    public static final TagKey<Item> BLOWGUNS = item("blowguns");
    /**
     * The slash is part of the path, so this tag is read from an enchantable subfolder of the item
     * tag data.
     */
    public static final TagKey<Item> ENCHANTABLE_BLOWGUN = item("enchantable/blowgun");
    /** Common-convention ({@code c:}) tags shared with other mods. */
    public static final TagKey<Item> RANGED_WEAPONS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "tools/ranged_weapon"));
    /**
     * Built directly rather than through item(), because item() always applies the mod namespace
     * and these keys need c.
     */
    public static final TagKey<Item> MELEE_WEAPONS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "tools/melee_weapon"));
    public static final TagKey<Item> RAW_MEAT =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "foods/raw_meat"));
    public static final TagKey<Item> COOKED_MEAT =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "foods/cooked_meat"));

    /**
     * TagKey.create only pairs the registry key with the id. It does not check that a matching tag
     * exists, and a tag with no data simply has no members.
     */
    private static TagKey<EntityType<?>> entity(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, Fwip.id(path));
    }
    private static TagKey<Block> block(String path) {
        return TagKey.create(Registries.BLOCK, Fwip.id(path));
    }
    private static TagKey<Item> item(String path) {
        return TagKey.create(Registries.ITEM, Fwip.id(path));
    }
}
