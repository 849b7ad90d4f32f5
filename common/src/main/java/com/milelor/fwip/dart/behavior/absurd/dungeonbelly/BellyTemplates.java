package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.world.WorldChangeLedger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The belly layouts, and stamping them into cells of the belly dimension.
 */
public final class BellyTemplates {

    private BellyTemplates() {}

    /** The known template names; unknown names fall back to the first. */
    public static final List<String> NAMES =
            List.of("stomach", "ribcage", "heart", "gizzard");

    /** Owner tag of every block this class puts in the ledger. */
    static final String OWNER = "fwip:dungeon_belly_dart";

    /**
     * The resource manager is compared by identity. A new manager after a reload empties the
     * cache.
     */
    private static @Nullable Object cacheKey;
    private static final Map<String, BellyTemplate> CACHE = new HashMap<>();

    /** A parsed template, from the active data pack when it has one, else
     *  from the built-in copy in the mod's own jar. Cached per resource
     *  manager. */
    public static synchronized BellyTemplate get(MinecraftServer server, String name) {
        ResourceManager rm = server.getResourceManager();
        if (cacheKey != rm) {
            CACHE.clear();
            cacheKey = rm;
        }
        // An unknown name loads, and is cached as, the first name in the list.
        String n = NAMES.contains(name) ? name : NAMES.get(0);
        // If load throws, computeIfAbsent stores nothing, so the next call tries again.
        return CACHE.computeIfAbsent(n, k -> load(server, rm, k));
    }

    private static BellyTemplate load(MinecraftServer server, ResourceManager rm, String name) {
        HolderLookup<Block> blocks = server.registryAccess().lookupOrThrow(Registries.BLOCK);
        Identifier id = Fwip.id("fwip_belly/" + name + ".json");
        // a broken data-pack file falls back to the built-in one
        Optional<Resource> res = rm.getResource(id);
        if (res.isPresent()) {
            try (Reader r = res.get().openAsReader()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                return BellyTemplate.parse(name, json, blocks);
            } catch (Exception ex) {
                Fwip.LOGGER.warn(
                        "Fwip: the Dungeon Belly template {} from a data pack is broken ({}); using the built-in one",
                        id, ex.getMessage());
            }
        }
        // The in == null throw is caught below and wrapped again. Both failure kinds surface as an
        // IllegalStateException.
        try (InputStream in = BellyTemplates.class.getResourceAsStream(
                "/data/fwip/fwip_belly/" + name + ".json")) {
            if (in == null) {
                throw new IllegalStateException("missing built-in Dungeon Belly template " + name);
            }
            JsonObject json = JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return BellyTemplate.parse(name, json, blocks);
        } catch (Exception ex) {
            throw new IllegalStateException(
                    "Fwip: the built-in Dungeon Belly template " + name + " can't be read", ex);
        }
    }

    /** Loads every chunk of a cell. */
    static void loadChunks(ServerLevel belly, int cell, int sx, int sz) {
        for (ChunkPos c : BellyDimension.chunks(cell, sx, sz)) {
            belly.getChunk(c.x(), c.z());
        }
    }

    /** Stamps the template at {@code origin} through the ledger, tagged with
     *  {@code handle}. Template air over plain, unledgered air is skipped. */
    static void place(ServerLevel belly, BellyTemplate t, BlockPos origin, UUID handle) {
        // UPDATE_NEIGHBORS is not set and UPDATE_KNOWN_SHAPE is. Blocks go in exactly as given,
        // with no neighbour or shape updates reshaping them.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 0; y < t.sy; y++) {
            for (int z = 0; z < t.sz; z++) {
                for (int x = 0; x < t.sx; x++) {
                    BlockState s = t.state(x, y, z);
                    p.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // Only a no-op write is skipped: air onto air with no ledger entry. Every
                    // other write goes through the ledger so clear can undo it.
                    if (s.isAir() && belly.getBlockState(p).isAir()
                            && WorldChangeLedger.entry(belly, p) == null) {
                        continue;
                    }
                    // The mutable cursor is reused on each pass, so an immutable copy goes to the
                    // ledger.
                    WorldChangeLedger.place(belly, p.immutable(), s, OWNER, -1, handle, flags);
                }
            }
        }
    }

    /** Restores the ledgered writes tagged with {@code handle} (or, without a
     *  handle, every write owned here inside the cell), then sets any
     *  unledgered non-air block in the cell to air. Returns how many ledgered
     *  writes were undone. */
    static int clear(ServerLevel belly, int cell, int sx, int sy, int sz, @Nullable UUID handle) {
        // Chunks are loaded first so the restores and the sweep below read and write real chunk
        // data.
        loadChunks(belly, cell, sx, sz);
        int[] n = {0};
        for (WorldChangeLedger.Entry e
                : List.copyOf(WorldChangeLedger.entries(belly))) {
            // With a handle, entries match on the handle alone, whatever their owner or cell.
            // Without one, they must be owned here and lie inside the cell.
            boolean mine = handle != null
                    ? e.handle().map(handle::equals).orElse(false)
                    : OWNER.equals(e.owner()) && BellyDimension.inCell(e.pos(), cell, sx, sy, sz);
            if (!mine) {
                continue;
            }
            WorldChangeLedger.restore(belly, e.pos(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            n[0]++;
        }
        // The second pass turns unledgered non-air blocks to air. Blocks still in the ledger, such
        // as another owner's, are left alone.
        BlockPos o = BellyDimension.cellOrigin(cell);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    p.set(o.getX() + x, o.getY() + y, o.getZ() + z);
                    if (!belly.getBlockState(p).isAir() && WorldChangeLedger.entry(belly, p) == null) {
                        // This write bypasses the ledger and is not counted in the return value.
                        belly.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
        return n[0];
    }
}
