/*
 * Registers four dart subcommand trees, perspective, train, door and camera, each through
 * FwipCommands.addDartSubcommand. Every branch resolves its entity arguments through the helpers
 * at the bottom, which throw the standard "no entities found" error when the entity is the wrong
 * kind. It then calls into the matching dart or helper class and reports with a translatable
 * message through ok or sendFailure. Failures return 0; successes return 1 or a count (cars,
 * photos, places, prisoners) or the dash stage ordinal. Scale and factor values are read as single
 * words and parsed by positive.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.util.FwipRandom;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Test hooks for the motion darts, registered as dart subcommands.
 *
 * <pre>
 * perspective grab|release|resize|push|restore ...
 * train couple|derail|cars|marker ...
 * door places|pass|stage|&lt;mob&gt; [place]
 * camera photos|turn|tear|hang|wander ...
 * </pre>
 */
public final class MotionCommands {

    private MotionCommands() {}

    /**
     * Ids of every DoorPlaces.Place, in enum order, built once when the class loads. They serve
     * only as tab suggestions; door checks the typed word itself through Place.byId.
     */
    private static final List<String> PLACES = Arrays.stream(DoorPlaces.Place.values())
            .map(DoorPlaces.Place::id).toList();

    /**
     * Each factory lambda receives ctx but does not use it; it builds and returns one literal
     * tree.
     */
    static void init() {
        // Perspective
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("perspective")
                .then(Commands.literal("grab")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("mob", EntityArgument.entity())
                                        .executes(MotionCommands::grab))))
                .then(Commands.literal("release")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    // Success is reported whatever releasePlayer did, because it
                                    // returns nothing to check.
                                    PerspectiveGrabs.releasePlayer(EntityArgument.getPlayer(c, "player"));
                                    ok(c, Component.translatable("fwip.command.perspective.released"));
                                    return 1;
                                })))
                .then(Commands.literal("resize")
                        .then(Commands.argument("mob", EntityArgument.entity())
                                .then(Commands.argument("scale", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("0.5", "2", "1e-300", "1e300"), b))
                                        .executes(c -> {
                                            // living throws for a non-living entity before any
                                            // scale work happens; positive has already rejected
                                            // zero, negative and non-finite scales.
                                            LivingEntity e = living(c, "mob");
                                            // want is the wanted total scale after boundTotal.
                                            // Dividing by otherScale gives the part settle
                                            // applies: with otherScale 2 and want 4, settle
                                            // receives 2. The message shows want, not the raw
                                            // argument.
                                            double want = PerspectiveDart.boundTotal(e, positive(c, "scale"));
                                            PerspectiveDart.get().settle(e, want / PerspectiveDart.otherScale(e));
                                            ok(c, Component.translatable("fwip.command.perspective.resized",
                                                    PerspectiveDart.formatScale(want)));
                                            return 1;
                                        }))))
                .then(Commands.literal("push")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("factor", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("2", "0.5", "1e100", "1e-100"), b))
                                        .executes(c -> {
                                            // A false result from pushBy means the player holds
                                            // nothing to push, so the command fails with
                                            // not_holding.
                                            if (!PerspectiveGrabs.pushBy(EntityArgument.getPlayer(c, "player"),
                                                    positive(c, "factor"))) {
                                                c.getSource().sendFailure(Component.translatable(
                                                        "fwip.command.perspective.not_holding"));
                                                return 0;
                                            }
                                            ok(c, Component.translatable("fwip.command.perspective.pushed"));
                                            return 1;
                                        }))))
                .then(Commands.literal("restore")
                        .then(Commands.argument("mob", EntityArgument.entity())
                                .executes(c -> {
                                    LivingEntity e = living(c, "mob");
                                    // restore simply runs the dart's trigger on the entity.
                                    PerspectiveDart.get().trigger(e);
                                    ok(c, Component.translatable("fwip.command.perspective.restored"));
                                    return 1;
                                }))));

        // Train — cars, links, derailment, markers.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("train")
                .then(Commands.literal("couple")
                        .then(Commands.argument("loco", EntityArgument.entity())
                                .then(Commands.argument("mob", EntityArgument.entity())
                                        .executes(c -> {
                                            // Both entities must be Mobs; mob() throws before the
                                            // loco check if either is not.
                                            Mob loco = mob(c, "loco");
                                            Mob car = mob(c, "mob");
                                            if (!TrainDart.isLoco(loco)) {
                                                c.getSource().sendFailure(Component.translatable(
                                                        "fwip.command.train.not_loco"));
                                                return 0;
                                            }
                                            // couple returning false is reported as cant_couple;
                                            // the car count in the success message is read after
                                            // coupling.
                                            if (!TrainDart.get().couple(loco, car)) {
                                                c.getSource().sendFailure(Component.translatable(
                                                        "fwip.command.train.cant_couple"));
                                                return 0;
                                            }
                                            ok(c, Component.translatable("fwip.command.train.coupled",
                                                    TrainDart.cars(loco).size()));
                                            return 1;
                                        }))))
                .then(Commands.literal("derail")
                        .then(Commands.argument("loco", EntityArgument.entity())
                                .executes(c -> {
                                    // derail accepts any living entity, and a false trigger result
                                    // is reported as not_loco.
                                    LivingEntity e = living(c, "loco");
                                    if (!TrainDart.get().trigger(e)) {
                                        c.getSource().sendFailure(Component.translatable(
                                                "fwip.command.train.not_loco"));
                                        return 0;
                                    }
                                    ok(c, Component.translatable("fwip.command.train.derailed"));
                                    return 1;
                                })))
                .then(Commands.literal("cars")
                        .then(Commands.argument("loco", EntityArgument.entity())
                                .executes(c -> {
                                    LivingEntity e = living(c, "loco");
                                    // Names are joined with ", ", and the result is the car count.
                                    // With no cars the message shows 0 and an empty list, and the
                                    // command returns 0.
                                    List<Mob> cars = TrainDart.cars(e);
                                    StringBuilder sb = new StringBuilder();
                                    for (Mob m : cars) {
                                        if (!sb.isEmpty()) sb.append(", ");
                                        sb.append(m.getName().getString());
                                    }
                                    ok(c, Component.translatable("fwip.command.train.cars", cars.size(), sb.toString()));
                                    return cars.size();
                                })))
                .then(Commands.literal("marker")
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> marker(c, 0))
                                .then(Commands.argument("yaw", FloatArgumentType.floatArg(-360, 360))
                                        .executes(c -> marker(c, FloatArgumentType.getFloat(c, "yaw"))))))
        );

        // The literals places, pass and stage sit beside a bare mob argument. Brigadier prefers a
        // matching literal child, so "door pass" routes to pass rather than being read as an
        // entity selector.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("door")
                .then(Commands.literal("places")
                        .then(Commands.argument("mob", EntityArgument.entity())
                                .executes(MotionCommands::places)))
                .then(Commands.literal("pass")
                        .then(Commands.argument("mob", EntityArgument.entity())
                                .executes(c -> {
                                    LivingEntity e = living(c, "mob");
                                    // trigger returning false is reported as no_door.
                                    if (!WrongDoorDart.get().trigger(e)) {
                                        c.getSource().sendFailure(Component.translatable(
                                                "fwip.command.door.no_door"));
                                        return 0;
                                    }
                                    ok(c, Component.translatable("fwip.command.door.passed"));
                                    return 1;
                                })))
                // Which dash stage the runner is in; the result is the stage's ordinal.
                .then(Commands.literal("stage")
                        .then(Commands.argument("mob", EntityArgument.entity())
                                .executes(c -> {
                                    LivingEntity e = living(c, "mob");
                                    DashBeats.Stage s = DoorDash.stageOf(e);
                                    // NONE means the entity is not dashing, and is reported as a
                                    // failure.
                                    if (s == DashBeats.Stage.NONE) {
                                        c.getSource().sendFailure(Component.translatable(
                                                "fwip.command.door.no_dash"));
                                        return 0;
                                    }
                                    ok(c, Component.translatable("fwip.command.door.stage", e.getName(),
                                            s.name().toLowerCase(Locale.ROOT)));
                                    // The ordinal follows DashBeats.Stage's declaration order.
                                    return s.ordinal();
                                })))
                .then(Commands.argument("mob", EntityArgument.entity())
                        .executes(c -> door(c, null))
                        .then(Commands.argument("place", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(PLACES, b))
                                .executes(c -> door(c, StringArgumentType.getString(c, "place"))))));

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("camera")
                .then(Commands.literal("photos")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p =
                                            EntityArgument.getPlayer(c, "player");
                                    // Only vault entries owned by this player's UUID are listed.
                                    List<PhotoVault.Entry> mine =
                                            PhotoVault.get(c.getSource().getServer()).ownedBy(p.getUUID());
                                    // The remaining time is measured against the game time of the
                                    // command source's level.
                                    long now = c.getSource().getLevel().getGameTime();
                                    for (PhotoVault.Entry e : mine) {
                                        // The item flag picks the label "item" or "photo".
                                        String where = e.item() ? "item" : "photo";
                                        // One line per entry, with the position rounded to whole
                                        // numbers and the ticks left clamped at 0: releaseAt 1000
                                        // at game time 1200 shows 0. The false argument keeps
                                        // these lines from being broadcast to admins.
                                        c.getSource().sendSuccess(() -> Component.translatable(
                                                "fwip.command.camera.photo_line", where,
                                                String.format(Locale.ROOT, "%.0f %.0f %.0f",
                                                        e.pos().x, e.pos().y, e.pos().z),
                                                Math.max(0L, e.releaseAt() - now)), false);
                                    }
                                    // The summary pairs the player's count with the configured
                                    // CameraDart.maxPhotos limit.
                                    ok(c, Component.translatable("fwip.command.camera.photos",
                                            mine.size(), CameraDart.get().maxPhotos.i()));
                                    return mine.size();
                                })))
                .then(Commands.literal("turn")
                        .then(Commands.argument("photo", EntityArgument.entity())
                                .executes(c -> {
                                    // photo() throws unless the entity is a PhotographEntity.
                                    photo(c).turn(c.getSource().getLevel());
                                    ok(c, Component.translatable("fwip.command.camera.turned"));
                                    return 1;
                                })))
                .then(Commands.literal("tear")
                        .then(Commands.argument("photo", EntityArgument.entity())
                                .executes(c -> {
                                    photo(c).tearOpen(c.getSource().getLevel());
                                    ok(c, Component.translatable("fwip.command.camera.torn"));
                                    return 1;
                                })))
                .then(Commands.literal("hang")
                        .then(Commands.argument("photo", EntityArgument.entity())
                                .then(Commands.argument("wall", BlockPosArgument.blockPos())
                                        .then(Commands.argument("face", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        List.of("north", "south", "east", "west"), b))
                                                .executes(MotionCommands::hang)))))
                .then(Commands.literal("wander")
                        .then(Commands.argument("photo", EntityArgument.entity())
                                .executes(c -> {
                                    PhotographEntity p = photo(c);
                                    List<Photo.Prisoner> ps = p.prisoners();
                                    // Each prisoner is replaced by index with its nextWander(0L)
                                    // result; the command returns the prisoner count.
                                    for (int i = 0; i < ps.size(); i++) {
                                        p.setPrisoner(i, ps.get(i).nextWander(0L));
                                    }
                                    ok(c, Component.translatable("fwip.command.camera.wander", ps.size()));
                                    return ps.size();
                                }))));
    }

    // ---- Perspective -----------------------------------------------------------

    private static int grab(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        Mob m = mob(c, "mob");
        // The || short-circuits, so start is tried only once canGrab passes, and always with the
        // main hand.
        if (!PerspectiveDart.get().canGrab(p, m)
                || !PerspectiveGrabs.start(p, m, InteractionHand.MAIN_HAND)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.perspective.cant_grab"));
            return 0;
        }
        ok(c, Component.translatable("fwip.command.perspective.grabbed"));
        return 1;
    }

    // ---- Train -----------------------------------------------------------------

    private static int marker(CommandContext<CommandSourceStack> c, float yaw) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        Vec3 at = Vec3Argument.getVec3(c, "pos");
        // create may return null, in which case the command returns 0 without any message.
        TrackMarkerEntity marker = AbsurdMotion.TRACK_MARKER.get()
                .create(level, EntitySpawnReason.COMMAND);
        if (marker == null) return 0;
        // The yaw is 0 when omitted and is held to -360..360 by the argument type; pitch is always
        // 0.
        marker.snapTo(at.x, at.y, at.z, yaw, 0);
        // The dart stack is empty, and the owner is the source entity, which is null when the
        // command comes from the console.
        marker.setDart(ItemStack.EMPTY, c.getSource().getEntity());
        // The entity is added only after its position and dart are set.
        level.addFreshEntity(marker);
        ok(c, Component.translatable("fwip.command.train.marker"));
        return 1;
    }

    // ---- Wrong door ------------------------------------------------------------

    private static int door(CommandContext<CommandSourceStack> c, String placeId)
            throws CommandSyntaxException {
        // runner accepts a Mob or a Player and throws for anything else.
        LivingEntity m = runner(c, "mob");
        DoorPlaces.Place place = null;
        if (placeId != null) {
            // The id is lowercased before lookup, while the error message echoes the text as
            // typed.
            place = DoorPlaces.Place.byId(placeId.toLowerCase(Locale.ROOT));
            if (place == null) {
                c.getSource().sendFailure(Component.translatable(
                        "fwip.command.door.bad_place", placeId));
                return 0;
            }
        }
        // May be null for a non-entity source such as the console; it is passed to open as is.
        Entity shooter = c.getSource().getEntity();
        WrongDoorEntity door = WrongDoorDart.get().open(m, shooter, place,
                FwipRandom.get(c.getSource().getLevel()));
        // A null door means open found nowhere to put it.
        if (door == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.door.nowhere"));
            return 0;
        }
        DoorPlaces.Exit exit = door.plannedExit();
        // With no planned exit the message shows "?" in place of a place id.
        String where = exit == null ? "?" : exit.place().id();
        ok(c, Component.translatable(
                door.frame().kind().trapdoor() ? "fwip.command.door.opened_trapdoor" : "fwip.command.door.opened",
                where));
        return 1;
    }

    private static int places(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        LivingEntity m = runner(c, "mob");
        ServerLevel level = c.getSource().getLevel();
        // With no entrance for this entity the command stops with no_wall before testing any
        // place.
        DoorFrame entrance = WrongDoorDart.get().entranceFor(level, m);
        if (entrance == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.door.no_wall"));
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        // Every Place is tried against the same entrance, with the dart's exitRange setting and
        // the source entity. A place counts when find returns non-null, and the count is both
        // shown and returned.
        for (DoorPlaces.Place p : DoorPlaces.Place.values()) {
            if (DoorPlaces.find(level, p, entrance, c.getSource().getEntity(),
                    WrongDoorDart.get().exitRange.d(), FwipRandom.get(level)) != null) {
                if (!sb.isEmpty()) sb.append(", ");
                sb.append(p.id());
                n++;
            }
        }
        String list = sb.toString();
        ok(c, Component.translatable("fwip.command.door.places", n, list));
        return n;
    }

    // ---- Camera ----------------------------------------------------------------

    private static int hang(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        PhotographEntity p = photo(c);
        ServerLevel level = c.getSource().getLevel();
        // getLoadedBlockPos throws when the position is not loaded.
        BlockPos wall = BlockPosArgument.getLoadedBlockPos(c, "wall");
        // Direction.byName gives null for an unknown word; the axis check also rejects up and
        // down.
        Direction face = Direction.byName(StringArgumentType.getString(c, "face")
                .toLowerCase(Locale.ROOT));
        if (face == null || !face.getAxis().isHorizontal()) {
            c.getSource().sendFailure(Component.translatable("fwip.command.camera.bad_face"));
            return 0;
        }
        // The click point is the middle of the chosen face. For wall (10, 64, -3) facing north,
        // the centre (10.5, 64.5, -2.5) plus half of (0, 0, -1) gives (10.5, 64.5, -3.0).
        Vec3 click = Vec3.atCenterOf(wall)
                .add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // Room for a photo of the configured size is checked before the entity is touched, so a
        // failed check leaves the photograph in place.
        if (!PhotographItem.canHang(level,
                PhotographItem.hangSpot(click, face, CameraDart.get().photoSize.i()),
                face, CameraDart.get().photoSize.i())) {
            c.getSource().sendFailure(Component.translatable("fwip.camera.no_room"));
            return 0;
        }
        // The item is built from the entity at its own position, then the entity is removed before
        // the item is placed on the wall.
        ItemStack stack = p.toItem(level, p.position());
        p.discard();
        if (!PhotographItem.placeFor(level, stack, null, click, face)) {
            c.getSource().sendFailure(Component.translatable("fwip.camera.no_room"));
            return 0;
        }
        ok(c, Component.translatable("fwip.command.camera.hung"));
        return 1;
    }

    // ---- Argument plumbing -----------------------------------------------------

    private static PhotographEntity photo(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "photo");
        // Any other entity gets the same "no entities found" error as an empty selector.
        if (e instanceof PhotographEntity p) return p;
        throw EntityArgument.NO_ENTITIES_FOUND.create();
    }

    private static Mob mob(CommandContext<CommandSourceStack> c, String name)
            throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, name);
        // Non-mob entities, players included, are rejected with the standard no-entities error.
        if (e instanceof Mob m) return m;
        throw EntityArgument.NO_ENTITIES_FOUND.create();
    }

    /** A mob or a player — the wrong door takes both. */
    private static LivingEntity runner(CommandContext<CommandSourceStack> c, String name)
            throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, name);
        if (!(e instanceof Mob) && !(e instanceof Player)) {
            throw EntityArgument.NO_ENTITIES_FOUND.create();
        }
        // The cast holds because both Mob and Player extend LivingEntity.
        return (LivingEntity) e;
    }

    private static LivingEntity living(CommandContext<CommandSourceStack> c, String name)
            throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, name);
        // Unlike mob(), this also accepts players and any other living entity.
        if (e instanceof LivingEntity l) return l;
        throw EntityArgument.NO_ENTITIES_FOUND.create();
    }

    private static void ok(CommandContext<CommandSourceStack> c, Component msg) {
        // Shared success reporting, delegated to FwipCommands.
        FwipCommands.ok(c, msg);
    }

    /**
     * The error message echoes the raw argument text, not the cleaned-up form.
     */
    private static final DynamicCommandExceptionType NOT_A_SIZE =
            new DynamicCommandExceptionType(
                    v -> Component.translatable("fwip.command.perspective.not_a_size", String.valueOf(v)));

    /**
     * A strictly positive, finite double parsed by hand from a word argument; underscores are ignored.
     */
    private static double positive(CommandContext<CommandSourceStack> c, String name)
            throws CommandSyntaxException {
        String raw = StringArgumentType.getString(c, name);
        double v;
        try {
            // The text is stripped and its underscores removed before parsing, so "1_000" gives
            // 1000.0 and " 2 " gives 2.0.
            v = Double.parseDouble(raw.strip().replace("_", ""));
        } catch (NumberFormatException e) {
            throw NOT_A_SIZE.create(raw);
        }
        // The test rejects 0 and negatives, and NaN and Infinity through isFinite. "1e400"
        // overflows to Infinity and "1e-400" underflows to 0.0, so both fail here.
        if (v <= 0 || !Double.isFinite(v)) throw NOT_A_SIZE.create(raw);
        return v;
    }
}
