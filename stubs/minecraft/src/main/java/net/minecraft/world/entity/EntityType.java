// Stand-in for Minecraft's EntityType: only what this mod calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    public static final Codec<EntityType<?>> CODEC = BuiltInRegistries.ENTITY_TYPE.byNameCodec();
    public static final StreamCodec<RegistryFriendlyByteBuf, EntityType<?>> STREAM_CODEC = StreamCodec.of(
        (buf, type) -> ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.ENTITY_TYPE.getId(type)),
        buf -> BuiltInRegistries.ENTITY_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf)));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();
    private final Optional<ResourceKey<LootTable>> lootTable;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval, ResourceKey<EntityType<?>> key,
                      Optional<ResourceKey<LootTable>> lootTable) {
        this.lootTable = lootTable;
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier name = Identifier.tryParse(id);
        return name == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(name);
    }

    public static Optional<EntityType<?>> by(ValueInput input) {
        return input.getString("id").flatMap(EntityType::byString);
    }

    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        return by(input).flatMap(type -> create(type, input, level, reason));
    }

    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnRequest request) {
        return create(input, level, request.reason());
    }

    /** The entity saved in the input with its riders (as saved under "Passengers"), each passed through the processor. */
    public static Entity loadEntityRecursive(ValueInput input, Level level, EntitySpawnReason reason, EntityProcessor processor) {
        Entity e = create(input, level, reason).map(processor::process).orElse(null);
        if (e == null) {
            return null;
        }
        for (ValueInput child : input.childrenListOrEmpty("Passengers")) {
            Entity p = loadEntityRecursive(child, level, reason, processor);
            if (p != null) {
                p.startRiding(e, true, false);
            }
        }
        return e;
    }

    public static Optional<Entity> create(EntityType<?> type, ValueInput input, Level level, EntitySpawnReason reason) {
        Entity e = type.create(level, reason);
        if (e == null) {
            return Optional.empty();
        }
        e.load(input);
        return Optional.of(e);
    }

    public T create(Level level, EntitySpawnReason reason) {
        // The spawn reason is ignored and no feature-flag check is made, unlike Minecraft, which
        // gives null when the type's required features are not enabled in the level, so this stub
        // builds entities that the game would refuse.
        return factory.create(this, level);
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override
    public T tryCast(Entity e) {
        // A null entity gives null here, unlike Minecraft, which reads the type straight off the
        // argument and so throws on null.
        return e != null && e.getType() == this ? (T) e : null;
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.getOrThrow(key);
    }

    public Optional<ResourceKey<LootTable>> getDefaultLootTable() {
        return lootTable;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return tags.contains(tag) || builtInRegistryHolder().is(tag);
    }

    public MobCategory getCategory() {
        return category;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean canSummon() {
        return summon;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public boolean isAllowedInPeaceful() {
        return category.isFriendly() || category == MobCategory.MISC;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public AABB getSpawnAABB(double x, double y, double z) {
        float half = getWidth() / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }

    public String getDescriptionId() {
        return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        return key.identifier().getPath();
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean hasLootTable = true;
        private float[] passengerHeights = new float[0];

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> passengerAttachments(float... heights) {
            // The heights are stored but build never reads them, so the built type has no
            // passenger attachment points, unlike Minecraft, where these heights become part of
            // the type's dimensions.
            this.passengerHeights = heights.clone();
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noLootTable() {
            this.hasLootTable = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            Optional<ResourceKey<LootTable>> loot = hasLootTable
                ? Optional.of(ResourceKey.create(Registries.LOOT_TABLE, key.identifier().withPrefix("entities/")))
                : Optional.empty();
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, clientTrackingRange, updateInterval, key, loot);
        }
    }
}
