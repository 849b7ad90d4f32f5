/*
 * Builds the /fwip planet command tree through FwipCommands and implements its five branches.
 * Every handler fetches the PersonalPlanetDart singleton with get() and treats null as "no
 * planets". spawn, end and weather read an entity argument. end and weather accept either the
 * planet entity itself or a living host, which they map to its planet with dart.planetOf. ledger
 * check walks every server level and compares planet blocks that should be marked in the world
 * against their WorldChangeLedger entries. It also counts this owner's entries that no live planet
 * claims. Each handler's return value is the command's result count.
 */
package com.milelor.fwip.dart.behavior.absurd.planet;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;

/**
 * /fwip planet — spawn or end a planet on an entity, check the world-change
 * ledger entries of live planets, list planets, and force a planet's weather.
 */
final class PlanetCommands {
    private PlanetCommands() {
    }

    static void register() {
        // Each weather literal passes a fixed (weather, snow) pair. Snow is rain with the snow
        // flag set to 1, rain passes snow 0, and the other modes pass -1.
        FwipCommands.addSubcommand(ctx -> Commands.literal("planet")
                .then(Commands.literal("spawn").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(PlanetCommands::spawn)))
                .then(Commands.literal("end").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(PlanetCommands::end)))
                .then(Commands.literal("ledger").then(Commands.literal("check").executes(PlanetCommands::ledgerCheck)))
                .then(Commands.literal("list").executes(PlanetCommands::list))
                .then(Commands.literal("weather")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .then(Commands.literal("auto").executes(c -> weather(c, -1, -1)))
                                .then(Commands.literal("clear").executes(c -> weather(c, 0, -1)))
                                .then(Commands.literal("rain").executes(c -> weather(c, 1, 0)))
                                .then(Commands.literal("snow").executes(c -> weather(c, 1, 1)))
                                .then(Commands.literal("thunder").executes(c -> weather(c, 2, -1)))))
        );
    }

    /** /fwip planet weather — {@code weather} is -1 auto, 0 clear, 1 rain, 2 thunder;
     *  {@code snow} 1 turns rain into snow. */
    private static int weather(CommandContext<CommandSourceStack> c, int weather, int snow)
            throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "entity");
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        // A planet entity is used directly. A living entity is mapped to its planet only when the
        // dart exists, so any other entity leaves p null.
        PersonalPlanet p = e instanceof PersonalPlanet pp ? pp
                : e instanceof LivingEntity l && dart != null ? dart.planetOf(l) : null;
        if (p == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.planet.none", e.getDisplayName()));
            return 0;
        }
        p.forceWeather(weather, snow);
        // The label key is chosen in order. Any negative weather reads "auto" before snow is
        // looked at, then snow 1 reads "snow". For example, (1, 0) gives "rain" and (2, -1) gives
        // "thunder".
        FwipCommands.ok(c, Component.translatable("fwip.command.planet.weather", e.getDisplayName(),
                Component.translatable("fwip.command.planet.weather."
                        + (weather < 0 ? "auto" : snow == 1 ? "snow"
                        : weather == 0 ? "clear" : weather == 1 ? "rain" : "thunder"))));
        return 1;
    }

    private static int spawn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "entity");
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        // One failure message covers three cases: a non-living entity, a missing dart, and a level
        // that is not a ServerLevel.
        if (!(e instanceof LivingEntity l) || dart == null || !(e.level() instanceof ServerLevel level)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.planet.not_living"));
            return 0;
        }
        if (!PersonalPlanetDart.eligible(l)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.planet.immune", e.getDisplayName()));
            return 0;
        }
        // The source's entity is passed as the starter and may be null, for example from the
        // console. A null planet means the start fizzled, and the message quotes the dart's
        // minBlocks setting.
        PersonalPlanet p = dart.start(level, l, c.getSource().getEntity(), dart.defaultDuration());
        if (p == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.planet.fizzled", e.getDisplayName(),
                    dart.minBlocks.i()));
            return 0;
        }
        // The radius is shown twice: in cells as radius / cellSize with one decimal, and raw with
        // three decimals. The success result is the planet's block count.
        FwipCommands.ok(c, Component.translatable("fwip.command.planet.spawned", e.getDisplayName(),
                p.blocks.size(), String.format(Locale.ROOT, "%.1f", p.radius() / p.cellSize()),
                String.format(Locale.ROOT, "%.3f", p.radius())));
        return p.blocks.size();
    }

    private static int end(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "entity");
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        PersonalPlanet p = e instanceof PersonalPlanet pp ? pp
                : e instanceof LivingEntity l && dart != null ? dart.planetOf(l) : null;
        // end needs the planet in a ServerLevel, because beginHomecoming takes that level.
        if (p == null || !(p.level() instanceof ServerLevel level)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.planet.none", e.getDisplayName()));
            return 0;
        }
        p.beginHomecoming(level);
        LivingEntity host = p.host();
        // Once homecoming has started, the host loses the dart's effect. This step is skipped when
        // the planet has no host.
        if (host != null && dart != null) host.removeEffect(dart.holder());
        FwipCommands.ok(c, Component.translatable("fwip.command.planet.ended", e.getDisplayName()));
        return 1;
    }

    private static int ledgerCheck(CommandContext<CommandSourceStack> c) {
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        int ok = 0;
        int bad = 0;
        int orphans = 0;
        for (ServerLevel level : c.getSource().getServer().getAllLevels()) {
            // The handle set is rebuilt for each level, so the orphan count below only sees
            // handles from planets in that same level. When the dart is null, the set stays empty
            // and every entry of this owner counts as an orphan.
            Set<UUID> handles = new HashSet<>();
            if (dart != null) for (PersonalPlanet p : dart.planets(level)) {
                if (p.ledgerHandle() != null) handles.add(p.ledgerHandle());
                for (PlanetBlock b : p.blocks) {
                    // Only blocks taken from a world position that have peeled and not yet
                    // returned home are expected to hold a ledger entry.
                    if (b.origin == null || !b.peeled || b.home) continue;
                    WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, b.origin);
                    // An entry is good only if all of these hold: the owner matches, its handle
                    // equals the planet's handle, and its recorded original state equals the
                    // block's state. If the origin chunk is loaded, the world block there must
                    // also be HOLLOW. Unloaded origins pass without the world check.
                    boolean good = e != null && "fwip:personal_planet".equals(e.owner())
                            && e.handle().isPresent() && e.handle().get().equals(p.ledgerHandle())
                            && e.original().equals(b.state)
                            && (!level.isLoaded(b.origin)
                                    || level.getBlockState(b.origin).is((Block) PersonalPlanetDart.HOLLOW.get()));
                    if (good) ok++;
                    else {
                        bad++;
                        c.getSource().sendSuccess(() -> Component.translatable(
                                "fwip.command.planet.ledger.bad", b.origin.toShortString(),
                                b.state.getBlock().getName()), false);
                    }
                }
            }
            // ledger entries of this owner that no live planet claims
            for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(level)) {
                // An entry counts as an orphan if it belongs to this owner and either has no
                // handle or has a handle that no planet in this level holds.
                if ("fwip:personal_planet".equals(e.owner())
                        && (e.handle().isEmpty() || !handles.contains(e.handle().get()))) {
                    orphans++;
                }
            }
        }
        // Effectively final copies are needed because the message is built in a lambda.
        int fOk = ok;
        int fBad = bad;
        int fOrphans = orphans;
        c.getSource().sendSuccess(() -> Component.translatable(
                "fwip.command.planet.ledger.result", fOk, fBad, fOrphans), false);
        // Any bad entry makes the result 0. Otherwise the result is at least 1, so a clean check
        // with no entries still counts as success.
        return bad == 0 ? Math.max(1, ok) : 0;
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        int n = 0;
        if (dart != null) for (ServerLevel level : c.getSource().getServer().getAllLevels()) {
            for (PersonalPlanet p : dart.planets(level)) {
                n++;
                LivingEntity h = p.host();
                // A planet without a host is listed under "?".
                Component name = h == null ? Component.literal("?") : h.getDisplayName();
                // The phase name is turned into a translation key by appending p.phase() to the
                // phase prefix.
                c.getSource().sendSuccess(() -> Component.translatable("fwip.command.planet.entry",
                        name, p.blocks.size(), String.format("%.1f", p.radius()),
                        Component.translatable("fwip.command.planet.phase." + p.phase()),
                        p.blockPosition().toShortString()), false);
            }
        }
        int fn = n;
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.planet.count", fn), false);
        // The result is the total number of planets across all levels, which is 0 when the dart is
        // missing.
        return n;
    }
}
