/*
 * Adds a seam subcommand with four branches: make, open, close and where. Each handler reports
 * success or failure to the command source and returns 1 or 0. make asks WorldSeamDart to build a
 * seam from two points and a face name. open, close and where first find their seam with nearest,
 * which searches live, drawn seams within 8 blocks of the given position. open can force a
 * destination kind before pulling, close pulls only an open or warning seam, and where reports the
 * block under the destination frame's centre.
 */
package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.command.FwipCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * {@code seam} subcommands: make a seam between two points, open or close the seam nearest a position, and report
 * where it leads.
 */
public final class WorldSeamCommands {
	private WorldSeamCommands() {
	}

	/**
	 * These names are only suggestions: the face argument is a free word, and make fails on any
	 * name Direction.byName does not know.
	 */
	private static final List<String> FACES = List.of("north", "south", "east", "west", "up", "down");

	static void init() {
		final List<String> kinds = new ArrayList<>();
		// Kind ids are collected once, when the command is registered, and are offered as
		// suggestions for open.
		for (final SeamDestinations.Kind k : SeamDestinations.Kind.values()) kinds.add(k.id());
		FwipCommands.addSubcommand(ctx -> Commands.literal("seam")
				.then(Commands.literal("make")
						.then(Commands.argument("stopA", Vec3Argument.vec3(false))
								.then(Commands.argument("stopB", Vec3Argument.vec3(false))
										.then(Commands.argument("face", StringArgumentType.word())
												.suggests((c, b) -> SharedSuggestionProvider.suggest(FACES, b))
												.executes(WorldSeamCommands::make)))))
				.then(Commands.literal("open")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.executes(c -> open(c, null))
								.then(Commands.argument("kind", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(kinds, b))
										.executes(c -> open(c, StringArgumentType.getString(c, "kind"))))))
				.then(Commands.literal("close")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.executes(WorldSeamCommands::close)))
				.then(Commands.literal("where")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.executes(WorldSeamCommands::where))));
	}

	/** {@code seam make <stopA> <stopB> <face>} — makes a seam from stopA to stopB facing {@code face}. */
	private static int make(final CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		final ServerLevel level = c.getSource().getLevel();
		final Vec3 a = Vec3Argument.getVec3(c, "stopA");
		final Vec3 b = Vec3Argument.getVec3(c, "stopB");
		// An unknown face name gives null here. A null face then reaches the same bad_shape
		// failure as a seam that make rejects.
		final Direction face = Direction.byName(StringArgumentType.getString(c, "face").toLowerCase(Locale.ROOT));
		// The face's unit vector is passed as a Vec3; for example, up becomes (0, 1, 0).
		final WorldSeamEntity seam = face == null ? null : WorldSeamDart.get().make(level, a, b, Vec3.atLowerCornerOf(face.getUnitVec3i()));
		if (seam == null) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.bad_shape",
					WorldSeamDart.get().minLength(), WorldSeamDart.get().maxLength()));
			return 0;
		}
		c.getSource().sendSuccess(() -> Component.translatable("fwip.command.seam.made",
				String.format(Locale.ROOT, "%.2f", seam.geometry().length())), true);
		return 1;
	}

	/** {@code seam open <pos> [kind]} — starts opening the closed seam nearest {@code pos}, optionally to a kind. */
	private static int open(final CommandContext<CommandSourceStack> c, @Nullable final String kindName)
			throws CommandSyntaxException {
		final ServerLevel level = c.getSource().getLevel();
		final WorldSeamEntity seam = nearest(level, BlockPosArgument.getLoadedBlockPos(c, "pos"));
		if (seam == null) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.none"));
			return 0;
		}
		// With no kind given, nothing is forced. A name that byId cannot match is rejected before
		// the seam is touched.
		final SeamDestinations.Kind kind = kindName == null ? null : SeamDestinations.Kind.byId(kindName.toLowerCase(Locale.ROOT));
		if (kindName != null && kind == null) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.bad_kind", kindName));
			return 0;
		}
		// The phase is checked before forceDestination, so a seam that is not closed keeps its
		// destination unchanged.
		if (seam.phase() != WorldSeamEntity.Phase.CLOSED) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.cant_open"));
			return 0;
		}
		seam.forceDestination(kind, null);
		if (!seam.pull()) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.cant_open"));
			return 0;
		}
		c.getSource().sendSuccess(() -> Component.translatable("fwip.command.seam.opening"), true);
		return 1;
	}

	/** {@code seam close <pos>} — starts closing the open or warning seam nearest {@code pos}. */
	private static int close(final CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		final ServerLevel level = c.getSource().getLevel();
		final WorldSeamEntity seam = nearest(level, BlockPosArgument.getLoadedBlockPos(c, "pos"));
		if (seam == null) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.none"));
			return 0;
		}
		final WorldSeamEntity.Phase p = seam.phase();
		// Because || short-circuits, pull is only called when the phase is OPEN or WARNING. Any
		// other phase, or a pull that returns false, gives cant_close.
		if ((p != WorldSeamEntity.Phase.OPEN && p != WorldSeamEntity.Phase.WARNING) || !seam.pull()) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.cant_close"));
			return 0;
		}
		c.getSource().sendSuccess(() -> Component.translatable("fwip.command.seam.closing"), true);
		return 1;
	}

	/** {@code seam where <pos>} — where this cut comes out: its kind, a dimension and a block. */
	private static int where(final CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		final ServerLevel level = c.getSource().getLevel();
		final WorldSeamEntity seam = nearest(level, BlockPosArgument.getLoadedBlockPos(c, "pos"));
		// Both cases, no seam nearby and a seam with no destination, end in the nowhere failure.
		final SeamDestinations.Found f = seam == null ? null : seam.destination();
		if (f == null) {
			c.getSource().sendFailure(Component.translatable("fwip.command.seam.nowhere"));
			return 0;
		}
		final Vec3 d = f.frame().center();
		// Passing false means this reply is not broadcast to other operators, unlike the replies
		// from make, open and close.
		c.getSource().sendSuccess(() -> Component.translatable("fwip.command.seam.where",
				Component.translatable("fwip.seam.kind." + f.kind().id()),
				f.level().dimension().identifier().toString(),
				(int) Math.floor(d.x), (int) Math.floor(d.y), (int) Math.floor(d.z)), false);
		return 1;
	}

	/** @return the live, drawn seam whose bounds lie nearest {@code pos}, within 8 blocks; null if none. */
	public static @Nullable WorldSeamEntity nearest(final ServerLevel level, final BlockPos pos) {
		final Vec3 at = Vec3.atCenterOf(pos);
		WorldSeamEntity best = null;
		// Starting at 8² means only seams closer than 8 blocks can win, and comparing squared
		// distances avoids square roots.
		double bestD = 8.0 * 8.0;
		// The query box, the block inflated by 8, only pre-filters by each entity's own box. The
		// exact distance below is measured to seamBounds.
		for (final WorldSeamEntity s : level.getEntitiesOfClass(WorldSeamEntity.class,
				new AABB(pos).inflate(8), e -> e.isAlive() && e.drawn())) {
			final AABB box = s.seamBounds();
			// The distance along each axis is zero inside the box's span. For at.x=5.5, a box from
			// 2 to 4 gives 1.5, and a box from 5 to 6 gives 0.
			final double dx = Math.max(0, Math.max(box.minX - at.x, at.x - box.maxX));
			final double dy = Math.max(0, Math.max(box.minY - at.y, at.y - box.maxY));
			final double dz = Math.max(0, Math.max(box.minZ - at.z, at.z - box.maxZ));
			final double d = dx * dx + dy * dy + dz * dz;
			// The comparison is strict, so the first seam found wins a tie, and a seam exactly 8
			// blocks away never qualifies.
			if (d < bestD) {
				bestD = d;
				best = s;
			}
		}
		return best;
	}
}
