// Stand-in for Minecraft's Coordinates: parsed coordinates, each absolute or relative (~) to the source, or all
// local (^) to where the source stands and looks.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class Coordinates {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(
            () -> "Incomplete (expected 3 coordinates)");
    private static final SimpleCommandExceptionType INCOMPLETE_ROTATION = new SimpleCommandExceptionType(
            () -> "Incomplete (expected 2 coordinates)");
    private static final SimpleCommandExceptionType EXPECTED_INT = new SimpleCommandExceptionType(
            () -> "Expected integer");
    private static final SimpleCommandExceptionType MIXED = new SimpleCommandExceptionType(
            () -> "Cannot mix world & local coordinates (everything must either use ^ or not)");

    private final double[] values;
    private final boolean[] relative;
    private final boolean local;

    private Coordinates(double[] values, boolean[] relative, boolean local) {
        this.values = values;
        this.relative = relative;
        this.local = local;
    }

    /**
     * The position: {@code ~} adds to the source's; {@code ^left ^up ^forward} go from the source's position along
     * the axes of its rotation.
     */
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        if (local) {
            Vec2 rot = source.getRotation();
            Vec3 forward = Vec3.directionFromRotation(rot.x, rot.y);
            Vec3 up = Vec3.directionFromRotation(rot.x - 90.0F, rot.y);
            Vec3 left = up.cross(forward);
            return at.add(left.scale(values[0])).add(up.scale(values[1])).add(forward.scale(values[2]));
        }
        return new Vec3(relative[0] ? at.x + values[0] : values[0],
                relative[1] ? at.y + values[1] : values[1],
                relative[2] ? at.z + values[2] : values[2]);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 p = getPosition(source);
        return BlockPos.containing(p.x, p.y, p.z);
    }

    /** A rotation read as {@code yaw pitch}: {@code ~} adds to {@code base} (x the pitch, y the yaw, as the result). */
    public Vec2 getRotation(Vec2 base) {
        return new Vec2(relative[1] ? base.x + (float) values[1] : (float) values[1],
                relative[0] ? base.y + (float) values[0] : (float) values[0]);
    }

    /**
     * Reads {@code x y z}; with {@code blocks} absolute values must be integers. With
     * {@code centerCorrect} an absolute x or z typed without a decimal point is moved to the block centre.
     */
    static Coordinates parse(StringReader reader, boolean blocks, boolean centerCorrect) throws CommandSyntaxException {
        return parse(reader, 3, blocks, centerCorrect);
    }

    /** Reads {@code yaw pitch}, each absolute or {@code ~}-relative. */
    static Coordinates parseRotation(StringReader reader) throws CommandSyntaxException {
        return parse(reader, 2, false, false);
    }

    private static Coordinates parse(StringReader reader, int count, boolean blocks, boolean centerCorrect)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[count];
        boolean[] relative = new boolean[count];
        boolean local = count == 3 && reader.canRead() && reader.peek() == '^';
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw (count == 3 ? INCOMPLETE : INCOMPLETE_ROTATION).createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw (count == 3 ? INCOMPLETE : INCOMPLETE_ROTATION).createWithContext(reader);
            }
            if ((reader.peek() == '^') != local) {
                throw MIXED.createWithContext(reader);
            }
            relative[i] = reader.peek() == '~';
            if (relative[i] || local) {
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
        return new Coordinates(values, relative, local);
    }
}
