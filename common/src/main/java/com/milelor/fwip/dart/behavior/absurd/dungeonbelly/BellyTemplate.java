package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One belly layout, loaded from a {@code fwip_belly/<name>.json} data file:
 *
 * - {@code size}: {@code [x, y, z]} of the cell it builds into
 * - {@code air}: the block string {@code .}, {@code ' '} and {@code "air"}
 *   palette entries mean (a level 7 light block when missing)
 * - {@code palette}: a character to block-state map
 * - {@code layers}: y from the floor up, each a list of z rows of x
 *   characters
 * - {@code entry}: the entry's {@code center} (in blocks from the cell's
 *   origin corner) and its horizontal {@code facing}
 * - {@code arrival}: a position relative to the cell's origin corner
 *
 * {@code fwip:belly_exit} lower halves, {@code fwip:belly_heart} blocks,
 * {@code fwip:belly_lever} blocks, {@code fwip:belly_pore} blocks and
 * {@code fwip:belly_throat} blocks are picked out of the layout.
 */
public final class BellyTemplate {

    /**
     * Size of the cell in blocks; parse keeps x and z in 3..48 and y in 3..32, so the state array
     * holds at most 48 * 32 * 48 = 73728 entries.
     */
    public final String name;
    public final int sx;
    public final int sy;
    public final int sz;
    /** {@code [(y * sz + z) * sx + x]}. */
    private final BlockState[] states;

    /**
     * Entry centre and arrival are offsets from the cell's origin corner, not block positions.
     */
    public final Vec3 entryCenter;
    public final Direction entryFacing;
    public final Vec3 arrival;

    /**
     * Null when the layout has no heart block. With several heart blocks, the last one in y, z, x
     * scan order wins.
     */
    public final @Nullable BlockPos heart;
    /**
     * All marker lists are in y, then z, then x scan order, and cannot be modified.
     */
    public final List<BlockPos> levers;
    public final List<BlockPos> pores;
    /** Lower halves only — one per exit portal. */
    public final List<BlockPos> exits;
    /** Every throat block. */
    public final List<BlockPos> throats;

    /**
     * The states array is used without being copied and must already hold sx * sy * sz entries in
     * index order.
     */
    private BellyTemplate(String name, int sx, int sy, int sz, BlockState[] states,
            Vec3 entryCenter, Direction entryFacing, Vec3 arrival) {
        this.name = name;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.states = states;
        this.entryCenter = entryCenter;
        this.entryFacing = entryFacing;
        this.arrival = arrival;
        BlockPos hh = null;
        List<BlockPos> lv = new ArrayList<>();
        List<BlockPos> po = new ArrayList<>();
        List<BlockPos> ex = new ArrayList<>();
        List<BlockPos> th = new ArrayList<>();
        // A single scan sorts each marker block into its list. The else-if chain means each
        // position lands in at most one list.
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    BlockState s = states[index(x, y, z)];
                    BlockPos p = new BlockPos(x, y, z);
                    if (s.is(BellyContent.HEART.get())) {
                        hh = p;
                    } else if (s.is(BellyContent.LEVER.get())) {
                        lv.add(p);
                    } else if (s.is(BellyContent.PORE.get())) {
                        po.add(p);
                    } else if (s.is(BellyContent.EXIT.get())
                            && s.getValue(BellyExitBlock.HALF) == DoubleBlockHalf.LOWER) {
                        ex.add(p);
                    } else if (s.is(BellyContent.THROAT.get())) {
                        th.add(p);
                    }
                }
            }
        }
        this.heart = hh;
        this.levers = Collections.unmodifiableList(lv);
        this.pores = Collections.unmodifiableList(po);
        this.exits = Collections.unmodifiableList(ex);
        this.throats = Collections.unmodifiableList(th);
    }

    /**
     * x, y and z must be in range, since nothing here checks them. For sx = 5 and sz = 4, (1, 2,
     * 3) gives (2 * 4 + 3) * 5 + 1 = 56.
     */
    private int index(int x, int y, int z) {
        return (y * sz + z) * sx + x;
    }

    public BlockState state(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    /** The entry in the live cell as a frame. */
    public BellyFrame entryFrame(BlockPos origin, double halfW, double halfH) {
        // The entry centre is added to the origin's lower corner, so a centre of (2.5, 1, 0) lies
        // in the middle of block column x = 2.
        Vec3 c = Vec3.atLowerCornerOf(origin).add(this.entryCenter);
        return BellyFrame.vertical(c, this.entryFacing, halfW, halfH);
    }

    /** An exit portal (by its lower-half position), as a frame facing the
     *  portal's {@code FACING}. */
    public BellyFrame exitFrame(BlockPos origin, BlockPos lower) {
        BlockState s = state(lower.getX(), lower.getY(), lower.getZ());
        Direction f = s.getValue(BellyExitBlock.FACING);
        // Adding (0.5, 1.0, 0.5) to the lower half puts the centre on the seam between the two
        // halves. A half-height of 1.0 then spans both blocks.
        Vec3 c = Vec3.atLowerCornerOf(origin.offset(lower)).add(0.5, 1.0, 0.5);
        return BellyFrame.vertical(c, f, 0.5, 1.0);
    }

    /** The throat as a frame, from the bounding box of its throat blocks,
     *  facing the way the first throat block faces. */
    public @Nullable BellyFrame throatFrame(BlockPos origin) {
        if (this.throats.isEmpty()) {
            return null;
        }
        // The facing comes from the first throat block in scan order, which has the lowest y, then
        // z, then x.
        Direction f = state(this.throats.get(0).getX(), this.throats.get(0).getY(), this.throats.get(0).getZ())
                .getValue(BellyThroatBlock.FACING);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : this.throats) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
        }
        // This is the middle of the bounding box in block units. For min 2 and max 4 the blocks
        // span 2 to 5, giving a centre of 3.5.
        double cx = (minX + maxX + 1) / 2.0;
        double cy = (minY + maxY + 1) / 2.0;
        double cz = (minZ + maxZ + 1) / 2.0;
        // move the frame just past the throat blocks on the facing side
        cx += f.getStepX() * (((maxX - minX + 1) / 2.0) + 0.002);
        cz += f.getStepZ() * (((maxZ - minZ + 1) / 2.0) + 0.002);
        // The width is measured across the facing. A north or south frame uses the x extent, and
        // any other facing uses the z extent.
        double halfW = (f.getAxis() == Direction.Axis.Z ? (maxX - minX + 1) : (maxZ - minZ + 1)) / 2.0;
        double halfH = (maxY - minY + 1) / 2.0;
        return BellyFrame.vertical(Vec3.atLowerCornerOf(origin).add(cx, cy, cz), f, halfW, halfH);
    }

    // ---- parsing the json ----

    static BellyTemplate parse(String name, JsonObject json, HolderLookup<Block> blocks) {
        JsonArray size = json.getAsJsonArray("size");
        int sx = size.get(0).getAsInt();
        int sy = size.get(1).getAsInt();
        int sz = size.get(2).getAsInt();
        // The size is checked before the array is allocated, so an oversized or degenerate size
        // fails early.
        if (sx < 3 || sz < 3 || sy < 3 || sx > BellyDimension.MAX_SIZE_XZ || sz > BellyDimension.MAX_SIZE_XZ
                || sy > BellyDimension.MAX_SIZE_Y) {
            throw new IllegalArgumentException(
                    "size " + sx + "x" + sy + "x" + sz + " out of range");
        }
        // '.' and ' ' always mean the air state
        BlockState air = json.has("air")
                ? parseState(json.get("air").getAsString(), blocks)
                : Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 7);
        Map<Character, BlockState> palette = new HashMap<>();
        palette.put('.', air);
        palette.put(' ', air);
        for (Map.Entry<String, JsonElement> e
                : json.getAsJsonObject("palette").entrySet()) {
            // Each key must be exactly one character, because rows are read one character per
            // block.
            if (e.getKey().length() != 1) {
                throw new IllegalArgumentException("palette key '" + e.getKey() + "' is not one character");
            }
            String v = e.getValue().getAsString();
            // The value "air" maps to this template's air state, not to plain air.
            palette.put(e.getKey().charAt(0),
                    v.equals("air") ? air : parseState(v, blocks));
        }
        JsonArray layers = json.getAsJsonArray("layers");
        // The layer count must match sy, the rows per layer must match sz, and each row's length
        // must match sx. Any mismatch throws with the layer and row named.
        if (layers.size() != sy) {
            throw new IllegalArgumentException(layers.size() + " layers, size says " + sy);
        }
        BlockState[] states = new BlockState[sx * sy * sz];
        for (int y = 0; y < sy; y++) {
            JsonArray rows = layers.get(y).getAsJsonArray();
            if (rows.size() != sz) {
                throw new IllegalArgumentException(
                        "layer " + y + " has " + rows.size() + " rows, size says " + sz);
            }
            for (int z = 0; z < sz; z++) {
                String row = rows.get(z).getAsString();
                if (row.length() != sx) {
                    throw new IllegalArgumentException("layer " + y + " row " + z + " is "
                            + row.length() + " wide, size says " + sx);
                }
                for (int x = 0; x < sx; x++) {
                    BlockState s = palette.get(row.charAt(x));
                    if (s == null) {
                        throw new IllegalArgumentException("layer " + y + " row " + z + ": '"
                                + row.charAt(x) + "' is not in the palette");
                    }
                    states[(y * sz + z) * sx + x] = s;
                }
            }
        }
        JsonObject entry = json.getAsJsonObject("entry");
        JsonArray ec = entry.getAsJsonArray("center");
        Vec3 entryCenter = new Vec3(ec.get(0).getAsDouble(), ec.get(1).getAsDouble(), ec.get(2).getAsDouble());
        // Direction.byName gives null for an unknown name. Both null and up/down are rejected.
        Direction facing = Direction.byName(entry.get("facing").getAsString());
        if (facing == null || !facing.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("entry facing must be north/south/east/west");
        }
        JsonArray ar = json.getAsJsonArray("arrival");
        Vec3 arrival = new Vec3(ar.get(0).getAsDouble(), ar.get(1).getAsDouble(), ar.get(2).getAsDouble());

        // The template is built before the exit check so the constructor's scan fills the exit
        // list. A layout with no lower exit half is rejected.
        BellyTemplate t = new BellyTemplate(name, sx, sy, sz, states, entryCenter, facing, arrival);
        if (t.exits.isEmpty()) {
            throw new IllegalArgumentException("no exit portal (fwip:belly_exit, lower half)");
        }
        return t;
    }

    private static BlockState parseState(String s, HolderLookup<Block> blocks) {
        try {
            // The false argument rejects block-entity data in the string. Any parse failure is
            // rethrown with the offending string in the message.
            return BlockStateParser.parseForBlock(blocks, s, false).blockState();
        } catch (Exception ex) {
            throw new IllegalArgumentException("bad block state '" + s + "': " + ex.getMessage());
        }
    }

    static Block block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
    }
}
