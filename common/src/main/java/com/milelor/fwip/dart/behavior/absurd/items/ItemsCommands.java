/*
 * Builds the Brigadier command trees for five dart features (knockback bank, food chain, pocket
 * critters, loot goblin and sound tax) and hands each tree to FwipCommands.addDartSubcommand when
 * init runs, so nothing is registered until init is called. Every executor follows the same path:
 * resolve its entity arguments, reject entities of the wrong type or outside a ServerLevel, then
 * hand off to the feature's singleton from get() or its static helpers. Outcomes are reported
 * through fail, which returns 0, or through ok, and each executor returns 1 or a count as the
 * command result. The deposit branch shares the deposit helper at the bottom.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.milelor.fwip.command.FwipCommands;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Subcommand trees for the five item darts.
 */
final class ItemsCommands {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private ItemsCommands() {
    }

    /**
     * Offers the given words only as tab-completion suggestions; the argument they attach to still
     * accepts any single word, so the executor must handle words outside the list itself.
     */
    private static SuggestionProvider<CommandSourceStack> names(String... values) {
        return (context, builder) -> SharedSuggestionProvider.suggest(Arrays.asList(values), builder);
    }

    /**
     * Sends the translated failure message and returns 0, so executors can write return fail(...)
     * and Brigadier records the command as producing no result.
     */
    private static int fail(CommandContext<CommandSourceStack> context, String key, Object... args) {
        context.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }

    /**
     * Sends translated success feedback; the supplier builds the component only when it is sent,
     * and true asks the source to also broadcast it to other operators. Unlike fail it returns
     * nothing, so callers return their own result after it.
     */
    private static void ok(CommandContext<CommandSourceStack> context, String key, Object... args) {
        context.getSource().sendSuccess(() -> Component.translatable(key, args), true);
    }

    static void init() {
        // Bank tree: withdraw, balance and deposit each take an entity selector that must resolve
        // to exactly one entity.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("bank")
                // `/fwip dart bank withdraw <entity>`
                .then(Commands.literal("withdraw")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .executes(context -> {
                                    // Withdraw executor: needs a living entity on a server level
                                    // and an existing account, then reports the balance that was
                                    // held before the withdrawal.
                                    Entity entity = net.minecraft.commands.arguments.EntityArgument
                                            .getEntity(context, "entity");
                                    // Both pattern checks must pass; they bind living and level
                                    // for the later calls, and a non-living or client-side entity
                                    // gets the generic not_living message.
                                    if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)
                                            || !(entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
                                        return fail(context, "fwip.command.items.not_living", entity.getDisplayName());
                                    }
                                    // Checking the account first keeps a missing account
                                    // (bank.none) apart from an account that exists but cannot pay
                                    // out (bank.empty).
                                    if (KnockbackBankDart.account(living) == null) {
                                        return fail(context, "fwip.command.bank.none", entity.getDisplayName());
                                    }
                                    // The balance is read before withdraw runs, so the success
                                    // message reports the amount held at the time of the call,
                                    // whatever withdraw then does to the account.
                                    double blocks = KnockbackBankDart.get().balanceBlocks(living);
                                    // The source's entity is passed through as is; from a console
                                    // or command block getEntity returns null. A false result is
                                    // reported as an empty account.
                                    if (!KnockbackBankDart.get().withdraw(level, living, context.getSource().getEntity())) {
                                        return fail(context, "fwip.command.bank.empty", entity.getDisplayName());
                                    }
                                    // Locale.ROOT pins the decimal separator to a dot whatever the
                                    // server locale, and %.1f rounds to one place, so 12.345
                                    // blocks prints as 12.3.
                                    ok(context, "fwip.command.bank.withdrew", entity.getDisplayName(),
                                            String.format(java.util.Locale.ROOT, "%.1f", blocks));
                                    return 1;
                                })))
                // `/fwip dart bank balance <entity>`
                .then(Commands.literal("balance")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .executes(context -> {
                                    Entity entity = net.minecraft.commands.arguments.EntityArgument
                                            .getEntity(context, "entity");
                                    // Non-living entities and living ones without an account share
                                    // the bank.none message; the short-circuit means account is
                                    // only called with a LivingEntity. No ServerLevel check is
                                    // made on this path.
                                    if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)
                                            || KnockbackBankDart.account(living) == null) {
                                        return fail(context, "fwip.command.bank.none", entity.getDisplayName());
                                    }
                                    // Looked up a second time because the earlier lookup sat
                                    // inside the condition; the null case was already rejected
                                    // just above.
                                    BankAccount acc = KnockbackBankDart.account(living);
                                    // Message arguments in order: display name, balance rounded to
                                    // one decimal place, and the account's deposits value.
                                    ok(context, "fwip.command.bank.balance", entity.getDisplayName(),
                                            String.format(java.util.Locale.ROOT, "%.1f",
                                                    KnockbackBankDart.get().balanceBlocks(living)), acc.deposits());
                                    return 1;
                                })))
                // `/fwip dart bank deposit <entity> <blocks> [yaw]` — say how many blocks the launch
                // was worth and (optionally) which way it went.
                .then(Commands.literal("deposit")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .then(Commands.argument("blocks",
                                                com.mojang.brigadier.arguments.DoubleArgumentType
                                                        .doubleArg(0.0, 1000.0))
                                        .executes(context -> deposit(context, 0.0F))
                                        .then(Commands.argument("yaw",
                                                        com.mojang.brigadier.arguments.FloatArgumentType
                                                                .floatArg(-360.0F, 360.0F))
                                                .executes(context -> deposit(context,
                                                        com.mojang.brigadier.arguments.FloatArgumentType
                                                                .getFloat(context, "yaw"))))))));

        // Food-chain tree: belly lists what a living entity holds, burst empties it, and feed
        // stores one creature inside a host.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("foodchain")
                .then(Commands.literal("belly")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .executes(context -> {
                                    // Belly only reads, so unlike burst and feed it checks just
                                    // that the entity is living and does not require a
                                    // ServerLevel.
                                    Entity entity = net.minecraft.commands.arguments.EntityArgument
                                            .getEntity(context, "entity");
                                    if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)) {
                                        return fail(context, "fwip.command.items.not_living", entity.getDisplayName());
                                    }
                                    java.util.List<net.minecraft.world.entity.EntityType<?>> contents =
                                            FoodChainDart.contents(living);
                                    // An empty list counts as a failure, so an empty belly yields
                                    // result 0 instead of a success message.
                                    if (contents.isEmpty()) {
                                        return fail(context, "fwip.command.foodchain.empty", entity.getDisplayName());
                                    }
                                    // Each stored entity type contributes its translated name,
                                    // joined with commas; a list holding pig, cow, cow reads "Pig,
                                    // Cow, Cow".
                                    String list = contents.stream()
                                            .map(t -> t.getDescription().getString())
                                            .collect(java.util.stream.Collectors.joining(", "));
                                    ok(context, "fwip.command.foodchain.belly", entity.getDisplayName(),
                                            contents.size(), list);
                                    // The command result is the number of stored entries, the same
                                    // count shown in the message.
                                    return contents.size();
                                })))
                .then(Commands.literal("burst")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .executes(context -> {
                                    Entity entity = net.minecraft.commands.arguments.EntityArgument
                                            .getEntity(context, "entity");
                                    if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)
                                            || !(entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
                                        return fail(context, "fwip.command.items.not_living", entity.getDisplayName());
                                    }
                                    // burst returns a count that also becomes the command result;
                                    // zero or a negative value is reported as an empty belly.
                                    int n = FoodChainDart.get().burst(level, living);
                                    if (n <= 0) {
                                        return fail(context, "fwip.command.foodchain.empty", entity.getDisplayName());
                                    }
                                    ok(context, "fwip.command.foodchain.burst", entity.getDisplayName(), n);
                                    return n;
                                })))
                .then(Commands.literal("feed")
                        .then(Commands.argument("host", net.minecraft.commands.arguments.EntityArgument.entity())
                                .then(Commands.argument("creature",
                                        net.minecraft.commands.arguments.EntityArgument.entity())
                                        .executes(context -> {
                                            // Feed executor: resolves the host first, then the
                                            // creature to be stored inside it.
                                            Entity h = net.minecraft.commands.arguments.EntityArgument
                                                    .getEntity(context, "host");
                                            Entity creature = net.minecraft.commands.arguments.EntityArgument
                                                    .getEntity(context, "creature");
                                            // Rejects a non-living host or creature, a host not on
                                            // a server level, an entity fed to itself, and any
                                            // player as the creature; each of these rejections
                                            // reports the creature's display name.
                                            if (!(h instanceof net.minecraft.world.entity.LivingEntity host)
                                                    || !(creature instanceof net.minecraft.world.entity.LivingEntity food)
                                                    || !(h.level() instanceof net.minecraft.server.level.ServerLevel level)
                                                    || h == creature || creature instanceof net.minecraft.world.entity.player.Player) {
                                                return fail(context, "fwip.command.items.not_living",
                                                        creature.getDisplayName());
                                            }
                                            // A false result from store is reported as the host
                                            // being full, naming the host rather than the
                                            // creature.
                                            if (!FoodChainDart.get().store(level, host, food))
                                                return fail(context, "fwip.command.foodchain.full",
                                                        h.getDisplayName());
                                            ok(context, "fwip.command.foodchain.fed", h.getDisplayName(),
                                                    creature.getDisplayName());
                                            return 1;
                                        })))));

        // Critter tree: pocket turns a mob into an inventory item, hop triggers hops for pocketed
        // critters, and list prints each species's reactions.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("critter")
                // `/fwip dart critter pocket <mob> <player>` — shrink a mob into the player's inventory.
                .then(Commands.literal("pocket")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .then(Commands.argument("player",
                                                net.minecraft.commands.arguments.EntityArgument.player())
                                        .executes(context -> {
                                            Entity entity = net.minecraft.commands.arguments.EntityArgument
                                                    .getEntity(context, "entity");
                                            net.minecraft.server.level.ServerPlayer player =
                                                    net.minecraft.commands.arguments.EntityArgument
                                                            .getPlayer(context, "player");
                                            // Pocketing requires a Mob, which is narrower than the
                                            // LivingEntity checks elsewhere, so armor stands and
                                            // players are rejected here.
                                            if (!(entity instanceof net.minecraft.world.entity.Mob mob)
                                                    || !(entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
                                                return fail(context, "fwip.command.items.not_living",
                                                        entity.getDisplayName());
                                            }
                                            // refusal returns null when pocketing is allowed,
                                            // otherwise a key suffix; a suffix x becomes the
                                            // translation key fwip.inventory_ecosystem.x. It is
                                            // checked before pocket runs.
                                            String why = InventoryEcosystemDart.get().refusal(mob, player);
                                            if (why != null)
                                                return fail(context, "fwip.inventory_ecosystem." + why);
                                            // pocket returns the inventory slot shown in the
                                            // success message; any negative value is reported with
                                            // the no_room message.
                                            int slot = InventoryEcosystemDart.get().pocket(level, mob, player);
                                            if (slot < 0)
                                                return fail(context, "fwip.inventory_ecosystem.no_room");
                                            ok(context, "fwip.command.critter.pocketed", entity.getDisplayName(),
                                                    player.getDisplayName(), slot);
                                            return 1;
                                        }))))
                // `/fwip dart critter hop <player>` — force a hop on every critter in the main inventory
                // that isn't hissing and hasn't hopped this tick.
                .then(Commands.literal("hop")
                        .then(Commands.argument("player", net.minecraft.commands.arguments.EntityArgument.player())
                                .executes(context -> {
                                    // Hop executor: walks the player's main inventory, hops every
                                    // eligible critter stack and counts how many hopped.
                                    net.minecraft.server.level.ServerPlayer player =
                                            net.minecraft.commands.arguments.EntityArgument.getPlayer(context, "player");
                                    // For a ServerPlayer, level() already gives a ServerLevel, so
                                    // no instanceof check is needed here.
                                    net.minecraft.server.level.ServerLevel level = player.level();
                                    net.minecraft.world.entity.player.Inventory inv = player.getInventory();
                                    int n = 0;
                                    // Slots 0 to 35 are the vanilla hotbar (0 to 8) plus the 27
                                    // storage slots; armor and offhand slots lie beyond 35 and are
                                    // never visited.
                                    for (int i = 0; i < 36; i++) {
                                        net.minecraft.world.item.ItemStack stack = inv.getItem(i);
                                        // critter returns null for stacks that are not pocket
                                        // critters, and the null check below skips them.
                                        PocketCritterItem.Critter critter = PocketCritterItem.critter(stack);
                                        // A critter whose lastHop equals the current game time has
                                        // already hopped this tick and is skipped, as is one that
                                        // is hissing; at game time 1200 a critter with lastHop
                                        // 1200 is left alone while one with 1199 hops.
                                        if (critter != null && !critter.hissing()
                                                && critter.lastHop() != level.getGameTime()) {
                                            // The slot index and stack go along with the critter
                                            // data so hop acts on that exact slot.
                                            InventoryEcosystemDart.get().hop(level, player, i, stack, critter);
                                            n++;
                                        }
                                    }
                                    // With no eligible critters the command fails with result 0;
                                    // otherwise the result is the number hopped.
                                    if (n == 0) {
                                        return fail(context, "fwip.command.critter.none", player.getDisplayName());
                                    }
                                    ok(context, "fwip.command.critter.hopped", n, player.getDisplayName());
                                    return n;
                                })))
                // `/fwip dart critter list` — every resolved species's reactions.
                .then(Commands.literal("list")
                        .executes(context -> {
                            // Lists each species returned for this server, one feedback line per
                            // species.
                            java.util.List<CritterSpecies.Species> all =
                                    CritterSpecies.all(context.getSource().getServer());
                            for (CritterSpecies.Species species : all) {
                                // Mob types are printed through toString and joined with commas.
                                String mobs = species.types().stream().map(Object::toString)
                                        .collect(java.util.stream.Collectors.joining(", "));
                                // Each reaction prints as its action name in lower case, a space,
                                // and its items joined with "/", followed, only when it has tags,
                                // by " #" and the tag ids joined with "/#"; reactions are
                                // separated by "; ". An action FOO with items a and b and tags t
                                // and u prints "foo a/b #t/#u".
                                String reacts = species.reactions().stream()
                                        .map(reaction -> reaction.action().name().toLowerCase(java.util.Locale.ROOT) + " "
                                                + reaction.items().stream().map(Object::toString)
                                                .collect(java.util.stream.Collectors.joining("/"))
                                                + (reaction.tags().isEmpty() ? ""
                                                : " #" + reaction.tags().stream()
                                                .map(t -> t.location().toString())
                                                .collect(java.util.stream.Collectors.joining("/#"))))
                                        .collect(java.util.stream.Collectors.joining("; "));
                                // false keeps these lines out of the operator broadcast, unlike
                                // ok, so they go only to the command source.
                                context.getSource().sendSuccess(() -> Component.translatable(
                                        "fwip.command.critter.entry", species.id().toString(), mobs, reacts), false);
                            }
                            // The result is the number of species; with none, the loop sends
                            // nothing and the command returns 0 without a failure message.
                            return all.size();
                        })));

        // Goblin tree: sprout turns a dropped item entity into a goblin, and collapse ends an
        // existing goblin at once.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("goblin")
                .then(Commands.literal("sprout")
                        .then(Commands.argument("item", net.minecraft.commands.arguments.EntityArgument.entity())
                                .executes(context -> {
                                    Entity entity = net.minecraft.commands.arguments.EntityArgument
                                            .getEntity(context, "item");
                                    // The argument must be an ItemEntity on a server level;
                                    // anything else is rejected as not an item.
                                    if (!(entity instanceof net.minecraft.world.entity.item.ItemEntity item)
                                            || !(entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
                                        return fail(context, "fwip.command.goblin.not_item", entity.getDisplayName());
                                    }
                                    // animate may return null, which gets the same not_item
                                    // message as the type check; the source entity may be null
                                    // when the command runs from a console.
                                    LootGoblinEntity goblin = LootGoblinDart.get()
                                            .animate(level, item, context.getSource().getEntity());
                                    if (goblin == null)
                                        return fail(context, "fwip.command.goblin.not_item",
                                                entity.getDisplayName());
                                    // The message names the goblin's body item by its hover name,
                                    // not the goblin entity itself.
                                    ok(context, "fwip.command.goblin.sprouted", goblin.bodyItem().getHoverName());
                                    return 1;
                                })))
                .then(Commands.literal("collapse")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .executes(context -> {
                                    Entity entity = net.minecraft.commands.arguments.EntityArgument
                                            .getEntity(context, "entity");
                                    // Only an existing LootGoblinEntity can be collapsed, and no
                                    // level check is made on this path.
                                    if (!(entity instanceof LootGoblinEntity goblin)) {
                                        return fail(context, "fwip.command.goblin.not_goblin", entity.getDisplayName());
                                    }
                                    goblin.collapseNow();
                                    ok(context, "fwip.command.goblin.collapsed", entity.getDisplayName());
                                    return 1;
                                }))));

        // Sound-tax tree: make forces an already taxed mob to produce one of four kinds of noise.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("soundtax")
                .then(Commands.literal("make")
                        .then(Commands.argument("entity", net.minecraft.commands.arguments.EntityArgument.entity())
                                .then(Commands.argument("object", StringArgumentType.word())
                                        .suggests(names("step", "hurt", "ambient", "explosion"))
                                        .executes(context -> {
                                            Entity entity = net.minecraft.commands.arguments.EntityArgument
                                                    .getEntity(context, "entity");
                                            // Read as a single word; the suggestions from names
                                            // are only hints, so unlisted words reach the switch
                                            // below.
                                            String what = StringArgumentType.getString(context, "object");
                                            if (!(entity instanceof net.minecraft.world.entity.Mob mob)
                                                    || !(entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
                                                return fail(context, "fwip.command.items.not_living",
                                                        entity.getDisplayName());
                                            }
                                            // The tax check comes before the switch, so every
                                            // kind, explosion included, needs a mob that is
                                            // already taxed.
                                            if (!SoundTaxDart.isTaxed(mob))
                                                return fail(context, "fwip.command.soundtax.not_taxed",
                                                        entity.getDisplayName());
                                            // step, hurt and ambient map to SoundTaxDart.Kind
                                            // values passed to make, while explosion spawns a
                                            // RingingSphere at the mob's position instead; any
                                            // other word returns a failure naming it before the
                                            // success message is reached.
                                            switch (what) {
                                                case "step" -> SoundTaxDart.get().make(level, mob, SoundTaxDart.Kind.STEP);
                                                case "hurt" -> SoundTaxDart.get().make(level, mob, SoundTaxDart.Kind.HURT);
                                                case "ambient" -> SoundTaxDart.get().make(level, mob, SoundTaxDart.Kind.AMBIENT);
                                                case "explosion" -> RingingSphere.spawn(level, mob.position(), mob);
                                                default -> {
                                                    return fail(context, "fwip.command.soundtax.unknown", what);
                                                }
                                            }
                                            // The success message echoes the raw word that was
                                            // typed.
                                            ok(context, "fwip.command.soundtax.made", entity.getDisplayName(), what);
                                            return 1;
                                        })))));
    }

    /** Shared body of `/fwip dart bank deposit` — `yaw` in degrees picks the launch direction. */
    private static int deposit(CommandContext<CommandSourceStack> context, float yaw)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Both arguments are re-read by name from the context; yaw comes from the caller and is 0
        // when the optional argument was left out.
        Entity entity = net.minecraft.commands.arguments.EntityArgument.getEntity(context, "entity");
        double blocks = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(context, "blocks");
        if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)
                || !(entity.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return fail(context, "fwip.command.items.not_living", entity.getDisplayName());
        }
        // The account object itself is passed to deposit, so it has to exist before anything is
        // computed.
        BankAccount acc = KnockbackBankDart.account(living);
        if (acc == null) {
            return fail(context, "fwip.command.bank.none", entity.getDisplayName());
        }
        KnockbackBankDart d = KnockbackBankDart.get();
        // With pitch 0 the vector stays horizontal; by the vanilla formula yaw 0 gives (0, 0, 1)
        // and yaw 90 gives (-1, 0, 0). Its x and z components are negated before being passed to
        // deposit.
        net.minecraft.world.phys.Vec3 push = net.minecraft.world.phys.Vec3
                .directionFromRotation(0.0F, yaw);
        // Knockback strength is blocks / blocksPerKnockback, divided by the share the target's
        // knockback resistance lets through so the resistance doesn't shorten the launch.
        double strength = blocks / d.blocksPerKnockback.d();
        // resist is the share of knockback that gets through: a resistance of 0 gives 1.0 and a
        // resistance of 1 gives 0.
        double resist = 1.0 - living.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        // If blocksPerKnockback.d() returned 4, a deposit of 10 blocks gives strength 2.5, and a
        // resistance of 0.5 raises it to 2.5 / 0.5 = 5.0. At full resistance resist is at or near
        // zero, so the division is skipped and the raw strength is passed rather than dividing by
        // zero.
        d.deposit(level, living, acc,
                resist > 1.0e-6 ? strength / resist : strength, -push.x, -push.z);
        // The message reports the requested block count, not the adjusted strength.
        ok(context, "fwip.command.bank.deposited",
                String.format(java.util.Locale.ROOT, "%.1f", blocks), entity.getDisplayName());
        return 1;
    }
}
