// Stand-in for Minecraft's BlockBehaviour: only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does; each hook has a plain default a block class may override. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** A full block; air has no shape (the aim passes through it). */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir() ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision() ? state.getShape(level, pos, context) : Shapes.empty();
    }

    /** The shape whose faces hold what stands on or hangs from them: the collision shape, unless the block says otherwise. */
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getOcclusionShape(BlockState state) {
        return properties.canOcclude() ? Shapes.block() : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean propagatesSkylightDown(BlockState state) {
        return !properties.canOcclude();
    }

    protected int getLightDampening(BlockState state) {
        // Minecraft gives 15 only when the state renders solid, meaning it occludes and fills the
        // cube. Here occluding alone is enough, so an occluding block that is not a full cube also
        // dampens by 15.
        return properties.canOcclude() ? 15 : (propagatesSkylightDown(state) ? 0 : 1);
    }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Minecraft picks 0.2 when the collision shape is a full block; here canOcclude decides
        // instead.
        return properties.canOcclude() ? 0.2F : 1.0F;
    }

    protected boolean skipRendering(BlockState state, BlockState neighbour, Direction face) {
        return false;
    }

    protected boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return state;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
            BiConsumer<ItemStack, BlockPos> dropConsumer) {
        // Unlike Minecraft, this calls neither spawnAfterBreak nor the block's wasExploded hook
        // after clearing it, and it gathers drops for every block without first asking whether it
        // drops from explosions.
        if (!state.isAir() && explosion.getBlockInteraction() != Explosion.BlockInteraction.TRIGGER_BLOCK) {
            Float radius = explosion.getBlockInteraction() == Explosion.BlockInteraction.DESTROY_WITH_DECAY
                    ? explosion.radius() : null;
            for (ItemStack drop : Block.getDrops(state, level, pos, level.getBlockEntity(pos),
                    explosion.getDirectSourceEntity(), ItemStack.EMPTY, radius)) {
                dropConsumer.accept(drop, pos);
            }
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(((Block) this).asItem());
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean intersects) {
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    /** A neighbour of {@code pos} changed. */
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    /** The settings a block is built with. */
    public static class Properties implements Cloneable {
        private ResourceKey<Block> id;
        private MapColor mapColor = MapColor.NONE;
        private SoundType soundType = SoundType.STONE;
        private float destroyTime;
        private float explosionResistance;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean isAir;
        private boolean replaceable;
        private boolean ignitedByLava;
        private boolean forceSolid;
        private boolean requiresCorrectToolForDrops;
        private boolean dynamicShape;
        private boolean noLootTable;
        private boolean terrainParticles = true;
        private PushReaction pushReaction = PushReaction.NORMAL;
        private NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        private float friction = 0.6F;
        private float speedFactor = 1.0F;
        private float jumpFactor = 1.0F;
        private float bounceRestitution;
        private float fallDistanceReduction;
        private ToIntFunction<BlockState> lightEmission = s -> 0;
        /**
         * Minecraft's default suffocation and view-blocking tests ask whether the state blocks
         * motion and has a full-block collision shape; here isSolid decides both.
         */
        private StatePredicate isSuffocating = (s, l, p) -> s.isSolid();
        /**
         * Minecraft's default counts a state as a conductor when its collision shape is a full
         * block; here isSolid decides.
         */
        private StatePredicate isRedstoneConductor = (s, l, p) -> s.isSolid();
        private StatePredicate isViewBlocking = (s, l, p) -> s.isSolid();
        private java.util.function.Predicate<BlockState> emissiveRendering = s -> false;
        /**
         * Minecraft's default spawn test needs a sturdy top face and a light emission below 14;
         * here isSolid decides alone.
         */
        private StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.isSolid();

        public static Properties of() {
            return new Properties();
        }

        /** An independent copy of these settings. */
        public Properties copy() {
            try {
                return (Properties) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolid = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties dynamicShape() {
            this.dynamicShape = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties noTerrainParticles() {
            this.terrainParticles = false;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        public Properties isSuffocating(StatePredicate p) {
            this.isSuffocating = p;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate p) {
            this.isRedstoneConductor = p;
            return this;
        }

        /** The four-argument form: the stand-in has no value for the fourth argument and passes null. */
        public <A> Properties isViewBlocking(StateArgumentPredicate<A> p) {
            return isViewBlocking((s, l, pos) -> p.test(s, l, pos, null));
        }

        public Properties isViewBlocking(StatePredicate p) {
            this.isViewBlocking = p;
            return this;
        }

        public Properties emissiveRendering(java.util.function.Predicate<BlockState> p) {
            this.emissiveRendering = p;
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) {
            this.isValidSpawn = p;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties speedFactor(float speedFactor) {
            this.speedFactor = speedFactor;
            return this;
        }

        public Properties jumpFactor(float jumpFactor) {
            this.jumpFactor = jumpFactor;
            return this;
        }

        /** How much of the landing speed a falling entity keeps, bounced back up (0: none). */
        public Properties bounceRestitution(float bounceRestitution) {
            this.bounceRestitution = bounceRestitution;
            return this;
        }

        /** How much of a fall onto this block is forgiven (1: all of it). */
        public Properties fallDistanceReduction(float fallDistanceReduction) {
            this.fallDistanceReduction = fallDistanceReduction;
            return this;
        }

        public float bounceRestitution() {
            return bounceRestitution;
        }

        public float fallDistanceReduction() {
            return fallDistanceReduction;
        }

        public NoteBlockInstrument instrument() {
            return instrument;
        }

        public float friction() {
            return friction;
        }

        public float speedFactor() {
            return speedFactor;
        }

        public float jumpFactor() {
            return jumpFactor;
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public SoundType soundType() {
            return soundType;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public float explosionResistance() {
            return explosionResistance;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean canOcclude() {
            return canOcclude;
        }

        public boolean isAir() {
            return isAir;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean isIgnitedByLava() {
            return ignitedByLava;
        }

        public boolean forceSolid() {
            return forceSolid;
        }

        public boolean needsCorrectToolForDrops() {
            return requiresCorrectToolForDrops;
        }

        public boolean hasDynamicShape() {
            return dynamicShape;
        }

        public boolean hasLootTable() {
            return !noLootTable;
        }

        public boolean hasTerrainParticles() {
            return terrainParticles;
        }

        public PushReaction pushReaction() {
            return pushReaction;
        }

        public int lightEmission(BlockState state) {
            return lightEmission.applyAsInt(state);
        }

        public boolean isSuffocating(BlockState s, BlockGetter l, BlockPos p) {
            return isSuffocating.test(s, l, p);
        }

        public boolean isRedstoneConductor(BlockState s, BlockGetter l, BlockPos p) {
            return isRedstoneConductor.test(s, l, p);
        }

        public boolean isViewBlocking(BlockState s, BlockGetter l, BlockPos p) {
            return isViewBlocking.test(s, l, p);
        }

        public boolean emissiveRendering(BlockState s) {
            return emissiveRendering.test(s);
        }

        public boolean isValidSpawn(BlockState s, BlockGetter l, BlockPos p, EntityType<?> type) {
            return isValidSpawn.test(s, l, p, type);
        }
    }
}
