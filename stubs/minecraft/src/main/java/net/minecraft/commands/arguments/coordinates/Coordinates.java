// Stand-in for Minecraft's Coordinates: three parsed coordinates, each absolute or relative (~) to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class Coordinates {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(
            () -> "Incomplete (expected 3 coordinates)");
    private static final SimpleCommandExceptionType EXPECTED_INT = new SimpleCommandExceptionType(
            () -> "Expected integer");

    private final double[] values;
    private final boolean[] relative;

    private Coordinates(double[] values, boolean[] relative) {
        this.values = values;
        this.relative = relative;
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(relative[0] ? at.x + values[0] : values[0],
                relative[1] ? at.y + values[1] : values[1],
                relative[2] ? at.z + values[2] : values[2]);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 p = getPosition(source);
        return BlockPos.containing(p.x, p.y, p.z);
    }

    /**
     * Reads {@code x y z}; with {@code blocks} absolute values must be integers. With
     * {@code centerCorrect} an absolute x or z typed without a decimal point is moved to the block centre.
     */
    static Coordinates parse(StringReader reader, boolean blocks, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw INCOMPLETE.createWithContext(reader);
            }
            relative[i] = reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') continue;
                values[i] = reader.readDouble();
            } else if (blocks) {
                int at = reader.getCursor();
                values[i] = reader.readDouble();
                if (values[i] != Math.floor(values[i])) {
                    reader.setCursor(at);
                    throw EXPECTED_INT.createWithContext(reader);
                }
            } else {
                int at = reader.getCursor();
                values[i] = reader.readDouble();
                boolean whole = reader.getString().substring(at, reader.getCursor()).indexOf('.') < 0;
                if (centerCorrect && whole && i != 1) values[i] += 0.5;
            }
        }
        return new Coordinates(values, relative);
    }
}
