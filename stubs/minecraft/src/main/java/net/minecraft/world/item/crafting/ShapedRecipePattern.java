// Stand-in for Minecraft's ShapedRecipePattern: only what this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * A grid of ingredients (empty cells allowed), read from a "key" of one-character symbols and a "pattern" of rows
 * (a space is an empty cell). It matches a trimmed crafting input of the same size, as drawn or mirrored.
 */
public final class ShapedRecipePattern {
    private static final Codec<Map<String, Ingredient>> KEY_CODEC = Codec.unboundedMap(Codec.STRING, Ingredient.CODEC);

    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapedRecipePattern> decode(DynamicOps<T> ops, Map<String, T> input) {
            if (!input.containsKey("key") || !input.containsKey("pattern")) {
                return DataResult.error(() -> "A shaped pattern needs \"key\" and \"pattern\"");
            }
            return KEY_CODEC.parse(ops, input.get("key")).flatMap(key ->
                    Codec.STRING.listOf().parse(ops, input.get("pattern")).flatMap(rows -> of(key, rows)));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(ShapedRecipePattern p, DynamicOps<T> ops, Map<String, T> prefix) {
            // The game writes back the key and rows it read, and fails for a pattern built from
            // cells alone. This stub instead makes up symbols A, B and so on, one per distinct
            // ingredient instance.
            Map<String, Ingredient> key = new LinkedHashMap<>();
            List<String> rows = new ArrayList<>();
            for (int y = 0; y < p.height; y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < p.width; x++) {
                    Optional<Ingredient> cell = p.ingredients.get(x + y * p.width);
                    if (cell.isEmpty()) {
                        row.append(' ');
                        continue;
                    }
                    String symbol = null;
                    for (Map.Entry<String, Ingredient> e : key.entrySet()) {
                        if (e.getValue() == cell.get()) {
                            symbol = e.getKey();
                        }
                    }
                    if (symbol == null) {
                        symbol = String.valueOf((char) ('A' + key.size()));
                        key.put(symbol, cell.get());
                    }
                    row.append(symbol);
                }
                rows.add(row.toString());
            }
            return KEY_CODEC.encodeStart(ops, key).flatMap(k -> Codec.STRING.listOf().encodeStart(ops, rows).map(r -> {
                prefix.put("key", k);
                prefix.put("pattern", r);
                return prefix;
            }));
        }
    };

    public static final StreamCodec<ByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ShapedRecipePattern::width,
            ByteBufCodecs.VAR_INT, ShapedRecipePattern::height,
            ByteBufCodecs.optional(Ingredient.CONTENTS_STREAM_CODEC).apply(ByteBufCodecs.list()),
            ShapedRecipePattern::ingredients,
            ShapedRecipePattern::new);

    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;

    public ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
    }

    /** Builds the grid from the symbol key and the rows; every row must be as long as the first. */
    public static DataResult<ShapedRecipePattern> of(Map<String, Ingredient> key, List<String> rows) {
        if (rows.isEmpty()) {
            return DataResult.error(() -> "Empty pattern");
        }
        int w = rows.get(0).length();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : rows) {
            if (row.length() != w) {
                return DataResult.error(() -> "Pattern rows must be the same width");
            }
            for (char c : row.toCharArray()) {
                if (c == ' ') {
                    cells.add(Optional.empty());
                    continue;
                }
                Ingredient ing = key.get(String.valueOf(c));
                if (ing == null) {
                    return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                }
                cells.add(Optional.of(ing));
            }
        }
        // Unlike the game, this stub accepts more than three rows or columns and key symbols the
        // rows never use. It also does not trim blank outer rows and columns, so such a grid
        // matches only an input of its full size.
        return DataResult.success(new ShapedRecipePattern(w, rows.size(), cells));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Optional<Ingredient>> ingredients() {
        return ingredients;
    }

    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(x, y);
                if (cell.isEmpty() ? !stack.isEmpty() : !cell.get().test(stack)) {
                    return false;
                }
            }
        }
        return true;
    }
}
