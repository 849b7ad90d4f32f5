package com.milelor.fwip.gametest;

import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.trap.RicochetDart;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.BodyParts;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Darts against the ender dragon, and the client prediction of block hits.
 *
 * <ul>
 *   <li>A dart in flight sticks in a wing, the head, and the neck - the dragon's
 *       hitboxes are its separate part entities.</li>
 *   <li>Every part box of the dragon gives a dart in the matching body part, with
 *       the matching damage.</li>
 *   <li>Boss rules: a Ricochet dart bounces off the dragon to a mob, a Control dart
 *       is blocked because the dragon is a boss, and boss durations run at a quarter.</li>
 * </ul>
 */
final class DragonAuditTests {

    private DragonAuditTests() {
    }

    /** Height above the test origin at which the dragon is spawned. */
    private static final double SKY = 60.0;

    static void register() {
        FwipGameTests.test("core/dragon_dart_flight_sticks_in_wing", DragonAuditTests::wingDartSticks);
        FwipGameTests.test("core/dragon_dart_flight_sticks_in_head_and_neck",
                DragonAuditTests::headAndNeckDartsStick);
        FwipGameTests.test("core/dragon_every_part_hit", DragonAuditTests::everyPartHit);
        FwipGameTests.test("core/dragon_dart_on_mob_boss_rules", DragonAuditTests::mobBossRules);
        FwipGameTests.test("core/ricochet_client_prediction", DragonAuditTests::ricochetClientPrediction);
        FwipGameTests.test("core/phase_client_prediction", DragonAuditTests::phaseClientPrediction);
    }

    /** Ticks to wait after spawning before the dragon's parts are used. */
    private static final int PARTS_READY = 3;

    /**
     * A dart fired at a wing from outside it sticks in that wing, with vanilla's
     * part damage.
     */
    private static void wingDartSticks(GameTestHelper helper) {
        // A fixed seed keeps any random part of the dart handling the same on each run.
        DartTestKit.seed(4401L);
        EnderDragon dragon = dragon(helper);
        Player shooter = helper.makeMockPlayer(GameType.SURVIVAL);

        // The part boxes are read only after this delay, once the dragon has been ticking.
        helper.runAfterDelay(PARTS_READY, () -> {
            // The dragon must not fly off and move out from under the dart.
            dragon.setNoAi(true);

            EnderDragonPart wing = part(dragon, "wing", true);
            Vec3 target = wing.getBoundingBox().getCenter();

            // Aim from five blocks further out along the horizontal line from the dragon to the wing.
            Vec3 wingAxis = target.subtract(dragon.position()).multiply(1.0, 0.0, 1.0).normalize();
            Vec3 entry = target.add(wingAxis.scale(5.0));

            float healthBefore = dragon.getHealth();
            DartEntity dart = DartShots.fireAt(helper.getLevel(), entry, target,
                    shooter, stack(DartTypes.PLAIN), false, 1.5D);
            // The body part this wing box maps to.
            BodyPart expected = BodyParts.ofDragonPart(dragon, wing);

            helper.succeedWhen(() -> {
                // The dart being removed is the sign that it has hit; until then succeedWhen keeps
                // retrying.
                helper.assertTrue(dart.isRemoved(), "the dart has not hit the wing yet");
                List<StuckDart> stuck = StuckDarts.list(dragon);
                helper.assertTrue(stuck.size() == 1, "expected 1 dart stuck in the dragon, found " + stuck.size());
                // The stuck part must equal the mapped part and also be a wing, so a mapping that
                // returns some other part still fails.
                helper.assertTrue(stuck.get(0).part() == expected
                        && (expected == BodyPart.LEFT_WING || expected == BodyPart.RIGHT_WING),
                        "the dart is in the " + stuck.get(0).part() + ", not the wing it hit (" + expected + ")");
                // A wing box takes the reduced part damage.
                DartTestKit.assertNear(helper, healthBefore - dragon.getHealth(),
                        partDamage(2.0F, false), 1.0E-4D, "wing hit damage (vanilla part rule)");
                // Reached only once every assertion above has passed, so the dragon is removed
                // just once.
                dragon.discard();
            });
        });
    }

    /**
     * Darts fly into the head and the neck and stick there.
     */
    private static void headAndNeckDartsStick(GameTestHelper helper) {
        DartTestKit.seed(4404L);
        EnderDragon dragon = dragon(helper);
        Player shooter = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(PARTS_READY, () -> {
            dragon.setNoAi(true);

            // One dart at the head from a little ahead of and below it, along the
            // dragon's facing, and one straight up into the neck.
            double yaw = Math.toRadians(dragon.getYRot());
            // For yaw 0 this is (0, 0, -1), the side the head lies on, as checked along local -Z
            // in everyPartHit.
            Vec3 ahead = new Vec3(Math.sin(yaw), 0.0D, -Math.cos(yaw));
            Vec3 head = part(dragon, "head", false).getBoundingBox().getCenter();
            Vec3 neck = part(dragon, "neck", false).getBoundingBox().getCenter();

            // Starts 1.2 blocks along the facing and 0.9 below the head centre, so the dart comes
            // in from outside the box and slightly upward.
            DartEntity a = DartShots.fireAt(helper.getLevel(), head.add(ahead.scale(1.2D)).add(0.0D, -0.9D, 0.0D), head,
                    shooter, stack(DartTypes.PLAIN), false, 2.0D);
            // 2.5 blocks straight under the neck centre, flying up into it.
            DartEntity b = DartShots.fireAt(helper.getLevel(), neck.add(0.0D, -2.5D, 0.0D), neck,
                    shooter, stack(DartTypes.PLAIN), false, 2.0D);

            helper.succeedWhen(() -> {
                List<StuckDart> stuck = StuckDarts.list(dragon);
                // Built on every retry so that a timeout reports where both darts and both boxes
                // ended up.
                String where = "stuck " + stuck.stream().map(StuckDart::part).toList()
                        + ", head dart " + (a.isRemoved() ? "gone" : a.position() + " in ground " + a.isInGroundPublic())
                        + ", neck dart " + (b.isRemoved() ? "gone" : b.position() + " in ground " + b.isInGroundPublic())
                        + ", head box " + part(dragon, "head", false).getBoundingBox()
                        + ", neck box " + part(dragon, "neck", false).getBoundingBox();
                helper.assertTrue(a.isRemoved() && b.isRemoved(), "a dart has not hit: " + where);
                helper.assertTrue(stuck.size() == 2
                                && stuck.stream().anyMatch(d -> d.part() == BodyPart.HEAD)
                                && stuck.stream().anyMatch(d -> d.part() == BodyPart.NECK),
                        "expected a head and a neck dart: " + where);
                dragon.discard();
            });
        });
    }

    /**
     * A dart hitting each of the dragon's part boxes sticks in the matching body
     * part, with the matching damage: the head and neck full, the rest reduced.
     * The wing boxes must give both a left and a right wing.
     */
    private static void everyPartHit(GameTestHelper helper) {
        DartTestKit.seed(4402L);
        EnderDragon dragon = dragon(helper);
        Player shooter = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(PARTS_READY, () -> {
            dragon.setNoAi(true);
            ServerLevel level = helper.getLevel();

            Set<BodyPart> seen = EnumSet.noneOf(BodyPart.class);
            int n = 0;
            for (EnderDragonPart p : dragon.getSubEntities()) {
                // Reset the damage cooldown so every hit deals damage.
                dragon.damageCooldownTime = 0;
                float healthBefore = dragon.getHealth();
                // A dart above the box's centre, moving down, hits this box directly.
                Vec3 target = p.getBoundingBox().getCenter();
                Vec3 origin = target.add(0.0D, 4.0D, 0.0D);
                DartEntity dart = new DartEntity(level, shooter, stack(DartTypes.PLAIN), null);
                dart.setPos(origin);
                dart.setDeltaMovement(0.0D, -1.5D, 0.0D);
                // Where the dart enters the box on the way from its start to the centre. If the
                // segment never crosses the box edge, the centre itself is used.
                Vec3 impact = p.getBoundingBox().clip(origin, target).orElse(target);
                DartHits.onEntityHit(level, dart, new EntityHitResult(p, impact));
                n++;
                List<StuckDart> stuck = StuckDarts.list(dragon);
                // Darts pile up on the dragon across the loop, so after the n-th box exactly n
                // must be stuck.
                helper.assertTrue(stuck.size() == n,
                        "hit on the " + p.name + " box did not stick in the dragon (" + stuck.size() + " stuck)");
                // The newest stuck dart is taken to be the last entry of the list.
                BodyPart got = stuck.get(stuck.size() - 1).part();
                BodyPart want = switch (p.name) {
                    case "head" -> BodyPart.HEAD;
                    case "neck" -> BodyPart.NECK;
                    case "body" -> BodyPart.BODY;
                    case "tail" -> BodyPart.TAIL;
                    // Any wing box accepts either wing here, and the left/right split is checked
                    // after the loop. A non-wing result is compared against LEFT_WING so that the
                    // assertion below fails.
                    default -> got == BodyPart.LEFT_WING || got == BodyPart.RIGHT_WING
                            ? got : BodyPart.LEFT_WING;
                };
                helper.assertTrue(got == want, "the " + p.name + " box gave a dart in the " + got);
                seen.add(got);
                // The head and neck take full damage.
                boolean full = p.name.equals("head") || p.name.equals("neck");
                DartTestKit.assertNear(helper, healthBefore - dragon.getHealth(),
                        partDamage(2.0F, full), 1.0E-4D, p.name + " hit damage");
                // The hit uses up the dart.
                helper.assertTrue(dart.isRemoved(), "the dart entity was not used up by the hit");
            }
            helper.assertTrue(seen.contains(BodyPart.LEFT_WING) && seen.contains(BodyPart.RIGHT_WING),
                    "the two wing boxes must give a left and a right wing: " + seen);

            // The head lies ahead of the dragon along its local -Z.
            EnderDragonPart head = part(dragon, "head", false);
            helper.assertTrue(StuckDarts.toLocal(dragon, head.position()).z < 0.0,
                    "the dragon's head is not ahead along local -Z");
            dragon.discard();
            helper.succeed();
        });
    }

    /**
     * Boss rules: a Ricochet dart bounces off the dragon to a zombie below it, and
     * Control darts are blocked with boss durations at a quarter.
     */
    private static void mobBossRules(GameTestHelper helper) {
        DartTestKit.seed(4403L);
        EnderDragon dragon = dragon(helper);
        Player shooter = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(PARTS_READY, () -> {
            dragon.setNoAi(true);

            ServerLevel level = helper.getLevel();
            Vec3 centre = dragon.getBoundingBox().getCenter();
            // A zombie below the dragon for the bounce to find.
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            helper.assertTrue(zombie != null, "no zombie");
            // 7 blocks under the dragon's centre, its head clear of the 0.3 margin the bounce starts in. With no AI
            // and no gravity the zombie stays where the bounce expects it, and persistence keeps it from despawning.
            zombie.snapTo(centre.x, centre.y - 7.0D, centre.z, 0.0F, 0.0F);
            zombie.setNoAi(true);
            zombie.setNoGravity(true);
            zombie.setPersistenceRequired();
            level.addFreshEntity(zombie);

            EnderDragonPart body = part(dragon, "body", false);
            Vec3 target = body.getBoundingBox().getCenter();
            Vec3 origin = target.add(0.0D, 4.0D, 0.0D);
            DartEntity dart = new DartEntity(level, shooter, stack(DartTypes.RICOCHET), null);
            dart.setPos(origin);
            dart.setDeltaMovement(0.0D, -1.5D, 0.0D);
            // A Ricochet dart hitting the body box bounces and must not stick in the dragon.
            Vec3 impact = body.getBoundingBox().clip(origin, target).orElse(target);
            DartHits.onEntityHit(level, dart, new EntityHitResult(body, impact));
            helper.assertTrue(StuckDarts.list(dragon).isEmpty(),
                    "a Ricochet dart that bounced off the dragon must not stay in it");

            // The bounced dart must be heading for the zombie.
            List<DartEntity> bounces = level.getEntitiesOfClass(DartEntity.class,
                    dragon.getBoundingBox().inflate(4.0D),
                    d -> d.bounces == 1 && RicochetDart.bounceTarget(d) == zombie);
            helper.assertTrue(!bounces.isEmpty(),
                    "the Ricochet dart did not bounce from the dragon to the zombie (On mob not run on the dragon)");

            // Control darts are blocked, because the dragon is a boss.
            DartHit control = new DartHit(level, dart, dragon, shooter, DartTypes.SLEEPY, false,
                    false, target, new Vec3(0.0D, -1.0D, 0.0D), 2.0F);
            helper.assertTrue(DartHit.isBoss(dragon) && control.controlBlocked(),
                    "the dragon must be a boss that Control darts cannot affect");
            // Boss durations run at a quarter.
            helper.assertTrue(control.duration(400) == 100,
                    "boss durations are x0.25: got " + control.duration(400) + " of 400");

            // The bounce must reach the zombie and stick in it.
            helper.succeedWhen(() -> {
                // The bounced dart is still in flight, so this waits for it to land in the zombie.
                helper.assertTrue(StuckDarts.list(zombie).size() == 1,
                        "the bounce did not reach the zombie");
                zombie.discard();
                dragon.discard();
            });
        });
    }

    /** A server-side dart and a client-side copy of it for the same throw. */
    private static final class Twin {
        final DartEntity server;
        final DartEntity client;
        boolean predicted;

        Twin(DartEntity server, DartEntity client) {
            this.server = server;
            this.client = client;
        }

        /** Replay the same position and throw on both sides. */
        void aim(GameTestHelper helper, Vec3 relative, Vec3 motion) {
            Vec3 at = helper.absoluteVec(relative);
            // Both copies get the same position and motion, so any later difference comes from the
            // hit handling alone.
            for (DartEntity d : List.of(server, client)) {
                d.setPos(at);
                d.setDeltaMovement(motion);
            }
        }

        /** Runs the server block hit, recording what the client copy predicted for it. */
        BlockOutcome hit(GameTestHelper helper) {
            Vec3 from = server.position();
            // The ray covers four ticks of the dart's motion and ignores fluids, so it must reach
            // a solid block or the test fails at once.
            BlockHitResult hit = helper.getLevel().clip(new net.minecraft.world.level.ClipContext(
                    from, from.add(server.getDeltaMovement().scale(4.0D)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, server));
            helper.assertTrue(hit.getType() == HitResult.Type.BLOCK, "the test flight from " + from + " hits no block");
            // Both sides read the same hit result, worked out from the server dart before
            // onBlockHit can move it. The prediction is stored for the caller to compare with the
            // server outcome.
            predicted = client.predictBlockHit(hit);
            return DartHits.onBlockHit(helper.getLevel(), server, hit);
        }

        /** The copy must have done exactly what the server did. */
        void assertSame(GameTestHelper helper, String what) {
            // The copy must match the server to rounding error, not just roughly.
            helper.assertTrue(server.position().distanceTo(client.position()) < 1.0E-9D,
                    what + ": client at " + client.position() + ", server at " + server.position());
            helper.assertTrue(server.getDeltaMovement().distanceTo(client.getDeltaMovement()) < 1.0E-9D,
                    what + ": client motion " + client.getDeltaMovement() + ", server motion " + server.getDeltaMovement());
        }
    }

    private static Twin twin(GameTestHelper helper, DartType type, Vec3 relative, Vec3 motion) {
        Vec3 at = helper.absoluteVec(relative);
        DartEntity a = new DartEntity(helper.getLevel(), at.x, at.y, at.z, stack(type));
        DartEntity b = new DartEntity(helper.getLevel(), at.x, at.y, at.z, stack(type));
        a.setDeltaMovement(motion);
        b.setDeltaMovement(motion);
        return new Twin(a, b);
    }

    /**
     * The client's prediction of a Ricochet block hit matches the server: a shallow
     * glance bounces once, a second glance sticks, a dart that already glanced
     * sticks, and a steep hit sticks.
     */
    private static void ricochetClientPrediction(GameTestHelper helper) {
        for (int x = 2; x <= 13; x++) {
            for (int y = 1; y <= 4; y++) {
                // A stone wall occupying z = 12, from x = 2 to 13 and y = 1 to 4.
                helper.setBlock(new BlockPos(x, y, 12), net.minecraft.world.level.block.Blocks.STONE);
            }
        }
        // 20 degrees to the wall - a shallow glance; 60 degrees - too steep.
        Vec3 shallow = new Vec3(Math.cos(Math.toRadians(20)), 0.0D, Math.sin(Math.toRadians(20))).scale(1.5D);
        Vec3 steep = new Vec3(Math.cos(Math.toRadians(60)), 0.0D, Math.sin(Math.toRadians(60))).scale(1.5D);

        // 0.6 in front of the wall face, so the four-tick ray (about 2.05 into the wall) reaches
        // it.
        Twin t = twin(helper, DartTypes.RICOCHET, new Vec3(4.5D, 2.5D, 11.4D), shallow);
        BlockOutcome first = t.hit(helper);
        helper.assertTrue(first == BlockOutcome.CONTINUE && t.predicted,
                "shallow hit: server " + first + ", client predicted " + t.predicted);
        t.assertSame(helper, "shallow glance");
        helper.assertTrue(t.server.blockPasses() == 1 && t.client.blockPasses() == 1,
                "the glance was not counted on both sides");

        // A second glance by the same dart sticks on both sides.
        t.aim(helper, new Vec3(8.5D, 2.5D, 11.4D), shallow);
        BlockOutcome second = t.hit(helper);
        helper.assertTrue(second == BlockOutcome.STICK && !t.predicted,
                "second glance: server " + second + ", client predicted " + t.predicted);

        // A dart that already glanced carries the tag on the server: both sides stick.
        Twin late = twin(helper, DartTypes.RICOCHET, new Vec3(10.5D, 2.5D, 11.4D), shallow);
        // The client copy knows the earlier glance only by its pass count, while the server side
        // gets both the tag and the count.
        late.client.setBlockPasses(1);
        late.server.addTag("fwip.ricochet_block_bounced");
        late.server.setBlockPasses(1);
        BlockOutcome third = late.hit(helper);
        helper.assertTrue(third == BlockOutcome.STICK && !late.predicted,
                "already glanced: server " + third + ", client predicted " + late.predicted);

        // 1.5 from the wall face; four ticks at about 1.30 per tick reach it.
        Twin hard = twin(helper, DartTypes.RICOCHET, new Vec3(6.5D, 2.5D, 10.5D), steep);
        BlockOutcome steepHit = hard.hit(helper);
        helper.assertTrue(steepHit == BlockOutcome.STICK && !hard.predicted,
                "steep hit: server " + steepHit + ", client predicted " + hard.predicted);
        helper.succeed();
    }

    /**
     * The client's prediction of a Phase block hit matches the server: a thin wall
     * is passed once, while a second wall, a two-thick wall and obsidian stop the dart.
     */
    private static void phaseClientPrediction(GameTestHelper helper) {
        for (int y = 1; y <= 4; y++) {
            for (int z = 2; z <= 13; z++) {
                // One plank wall at x = 6, with its z = 11 to 13 end made of obsidian.
                helper.setBlock(new BlockPos(6, y, z), z >= 11
                        ? net.minecraft.world.level.block.Blocks.OBSIDIAN
                        : net.minecraft.world.level.block.Blocks.OAK_PLANKS);
            }
            // The same wall, two planks thick: the dart in it must stick.
            for (int z = 2; z <= 4; z++) {
                helper.setBlock(new BlockPos(7, y, z), net.minecraft.world.level.block.Blocks.OAK_PLANKS);
            }
            // A second wall behind the thin part of the first.
            for (int z = 6; z <= 9; z++) {
                helper.setBlock(new BlockPos(10, y, z), net.minecraft.world.level.block.Blocks.OAK_PLANKS);
            }
        }
        // Almost straight along +X. The small Y and Z drift is too little to carry any throw out
        // of the wall section it starts in front of.
        Vec3 v = new Vec3(1.2D, 0.05D, 0.1D);
        // In front of the single-plank section; the four-tick ray reaches about x = 8.8, past the
        // wall at x = 6.
        Twin t = twin(helper, DartTypes.PHASE, new Vec3(4.0D, 2.5D, 7.5D), v);
        BlockOutcome first = t.hit(helper);
        helper.assertTrue(first == BlockOutcome.CONTINUE && t.predicted,
                "thin wall: server " + first + ", client predicted " + t.predicted);
        t.assertSame(helper, "phase pass");
        // Block x = 6 spans 6 to 7, so a position beyond 7 means the dart came out the far side.
        helper.assertTrue(helper.relativeVec(t.server.position()).x > 7.0D,
                "the dart did not come out behind the wall: " + helper.relativeVec(t.server.position()));

        // Restarted between the walls with the pass already used, aimed at the second wall at x =
        // 10.
        t.aim(helper, new Vec3(8.5D, 2.5D, 7.5D), v);
        BlockOutcome second = t.hit(helper);
        helper.assertTrue(second == BlockOutcome.STICK && !t.predicted,
                "second wall: server " + second + ", client predicted " + t.predicted);

        // Two planks thick: the dart cannot pass and must stick.
        Twin thick = twin(helper, DartTypes.PHASE, new Vec3(4.0D, 2.5D, 3.5D), v);
        BlockOutcome two = thick.hit(helper);
        helper.assertTrue(two == BlockOutcome.STICK && !thick.predicted,
                "2-thick wall: server " + two + ", client predicted " + thick.predicted);

        // z = 12.0 lies in the obsidian end; by the time it reaches x = 6 the Z drift has only
        // moved it to about 12.2.
        Twin obsidian = twin(helper, DartTypes.PHASE, new Vec3(4.0D, 2.5D, 12.0D), v);
        BlockOutcome blocked = obsidian.hit(helper);
        helper.assertTrue(blocked == BlockOutcome.STICK && !obsidian.predicted,
                "obsidian: server " + blocked + ", client predicted " + obsidian.predicted);
        helper.succeed();
    }

    /** Full damage for the head and neck; elsewhere a quarter of it plus up to one more. */
    private static float partDamage(float damage, boolean headOrNeck) {
        // Example with the 2.0 used by these tests: the head and neck take 2.0, every other box
        // 2.0 / 4 + min(2.0, 1.0) = 0.5 + 1.0 = 1.5.
        return headOrNeck ? damage : damage / 4.0F + Math.min(damage, 1.0F);
    }

    /**
     * Spawns a silent ender dragon high above the test structure.
     */
    private static EnderDragon dragon(GameTestHelper helper) {
        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(helper.getLevel(), EntitySpawnReason.COMMAND);
        // create can return null, so the test fails with a clear message instead of a null
        // pointer.
        if (dragon == null) {
            throw new IllegalStateException("no ender dragon");
        }
        // Placed 60 blocks up and over the middle of the structure, so the dragon and its part
        // boxes are clear of the blocks below.
        Vec3 at = helper.absoluteVec(new Vec3(8.5D, SKY, 8.5D));
        dragon.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        // Silent only; its AI is turned off separately once the parts are ready.
        dragon.setSilent(true);
        helper.getLevel().addFreshEntity(dragon);
        return dragon;
    }

    /**
     * The dragon's part with the given box name; for the wings, the one on the
     * dragon-local +X side if {@code right}, else the other.
     */
    private static EnderDragonPart part(EnderDragon dragon, String name, boolean right) {
        for (EnderDragonPart p : dragon.getSubEntities()) {
            // Only the wing boxes are told apart by side, using the sign of their dragon-local X;
            // any other name takes the first part with that name.
            if (p.name.equals(name) && (!name.equals("wing")
                    || (StuckDarts.toLocal(dragon, p.position()).x > 0.0) == right)) {
                return p;
            }
        }
        throw new IllegalStateException("the dragon has no " + name + " part");
    }

    private static ItemStack stack(DartType type) {
        return new ItemStack(FwipItems.dart(type));
    }
}
