// Stand-in for Minecraft's ItemStack: only what this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/** A count of one item, with its own components (data values), damage and enchantments. */
public final class ItemStack implements DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Components by their registered id, each written with its type's codec; unsaved types are skipped. */
    static final Codec<DataComponentMap> COMPONENTS_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentMap input) {
            Map<String, T> out = new java.util.LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : input) {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                Codec<Object> codec = (Codec<Object>) e.getKey().codec();
                if (id == null || codec == null) {
                    continue;
                }
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.isError()) {
                    return DataResult.error(() -> "Component " + id + ": " + value.errorMessage().orElse(""));
                }
                out.put(id.toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<DataComponentMap> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                DataComponentMap.Builder b = DataComponentMap.builder();
                for (Map.Entry<String, T> e : map.entrySet()) {
                    DataComponentType<Object> type =
                            (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(e.getKey()));
                    if (type == null || type.codec() == null) {
                        return DataResult.error(() -> "Unknown component " + e.getKey());
                    }
                    DataResult<Object> value = type.codec().parse(ops, e.getValue());
                    if (value.isError()) {
                        return DataResult.error(() -> "Component " + e.getKey() + ": " + value.errorMessage().orElse(""));
                    }
                    b.set(type, value.getOrThrow());
                }
                return DataResult.success(b.build());
            });
        }
    };

    /** Components by registry number, each with its type's stream codec; types without one are skipped. */
    @SuppressWarnings("unchecked")
    static final StreamCodec<RegistryFriendlyByteBuf, DataComponentMap> COMPONENTS_STREAM_CODEC = StreamCodec.of(
            (buf, map) -> {
                java.util.List<Map.Entry<DataComponentType<?>, Object>> sent = new java.util.ArrayList<>();
                for (Map.Entry<DataComponentType<?>, Object> e : map) {
                    if (e.getKey().streamCodec() != null) {
                        sent.add(e);
                    }
                }
                buf.writeVarInt(sent.size());
                for (Map.Entry<DataComponentType<?>, Object> e : sent) {
                    buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
                    ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) e.getKey().streamCodec()).encode(buf, e.getValue());
                }
            },
            buf -> {
                DataComponentMap.Builder b = DataComponentMap.builder();
                int n = buf.readVarInt();
                for (int k = 0; k < n; k++) {
                    DataComponentType<Object> type =
                            (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
                    b.set(type, type.streamCodec().decode(buf));
                }
                return b.build();
            });

    /** Enchantments as id to level; they are read back through the registries (RegistryOps). */
    static final Codec<Map<Holder<Enchantment>, Integer>> ENCHANTMENTS_CODEC = new Codec<>() {
        private final Codec<Map<Identifier, Integer>> byId = Codec.unboundedMap(Identifier.CODEC, Codec.INT);

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<Holder<Enchantment>, Integer> input) {
            Map<Identifier, Integer> out = new java.util.LinkedHashMap<>();
            input.forEach((e, level) -> e.unwrapKey().ifPresent(k -> out.put(k.identifier(), level)));
            return byId.encodeStart(ops, out);
        }

        @Override
        public <T> DataResult<Map<Holder<Enchantment>, Integer>> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof net.minecraft.resources.RegistryOps<T> registryOps)) return DataResult.error(() -> "Enchantments need the registries");
            var getter = registryOps.<Enchantment>getter(net.minecraft.core.registries.Registries.ENCHANTMENT);
            return byId.parse(ops, input).flatMap(ids -> {
                Map<Holder<Enchantment>, Integer> out = new java.util.LinkedHashMap<>();
                for (Map.Entry<Identifier, Integer> e : ids.entrySet()) {
                    var found = getter.flatMap(g -> g.get(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.ENCHANTMENT, e.getKey())));
                    if (found.isEmpty()) return DataResult.error(() -> "Unknown enchantment " + e.getKey());
                    out.put(found.get(), e.getValue());
                }
                return DataResult.success(out);
            });
        }
    };

    /**
     * This stub writes damage and enchantments as separate "damage" and "enchantments" fields
     * beside the components, whereas Minecraft keeps both as data components inside the component
     * patch.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            Codec.INT.optionalFieldOf("damage", 0).forGetter(ItemStack::getDamageValue),
            ItemStack.COMPONENTS_CODEC.optionalFieldOf("components", DataComponentMap.EMPTY).forGetter(ItemStack::getComponentsPatch),
            ItemStack.ENCHANTMENTS_CODEC.optionalFieldOf("enchantments", Map.of()).forGetter(ItemStack::getEnchantments)
    ).apply(i, (item, count, damage, components, enchantments) -> {
        ItemStack s = new ItemStack(item, count, components);
        s.setDamageValue(damage);
        s.enchantments.putAll(enchantments);
        return s;
    }));
    /** Like CODEC, but an empty stack is written as an empty value and anything unreadable reads as empty. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            return input.isEmpty() ? DataResult.success(ops.empty()) : CODEC.encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(CODEC.parse(ops, input).result().orElse(EMPTY));
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                // Enchantments are not written here, so a stack sent this way arrives without them
                // in this stub, while Minecraft sends them inside the component patch.
                buf.writeVarInt(s.isEmpty() ? 0 : s.count);
                if (!s.isEmpty()) {
                    buf.writeVarInt(BuiltInRegistries.ITEM.getId(s.item));
                    buf.writeVarInt(s.damage);
                    COMPONENTS_STREAM_CODEC.encode(buf, s.getComponentsPatch());
                }
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) {
                    return EMPTY;
                }
                Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
                int damage = buf.readVarInt();
                ItemStack s = new ItemStack(item, count, COMPONENTS_STREAM_CODEC.decode(buf));
                s.setDamageValue(damage);
                return s;
            });

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components;
    private final Map<Holder<Enchantment>, Integer> enchantments = new HashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
        this.components = new HashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new HashMap<>(this.item == null ? Map.of() : this.item.properties().components);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    /** A stack of the item with these components set over the item's own. */
    public ItemStack(Item item, int count, DataComponentMap components) {
        this(item, count);
        for (Map.Entry<DataComponentType<?>, Object> e : components) {
            this.components.put(e.getKey(), e.getValue());
        }
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Shrinks by {@code n} unless the player is in creative mode. */
    public void consume(int n, LivingEntity entity) {
        if (!(entity instanceof Player p) || !p.hasInfiniteMaterials()) {
            shrink(n);
        }
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, count);
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack c = new ItemStack(item, count);
        c.components.clear();
        c.components.putAll(components);
        c.damage = damage;
        c.enchantments.putAll(enchantments);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public int getMaxStackSize() {
        // This stub takes the item's default size and ignores a MAX_STACK_SIZE component on the
        // stack, which Minecraft reads.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public int getMaxDamage() {
        // This comes from the item's properties here; Minecraft reads the stack's MAX_DAMAGE
        // component.
        return getItem().properties().maxDamage;
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, damage);
    }

    /** Adds damage; the stack breaks (shrinks by one) at its max damage, unless the player is creative. */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        if (!isDamageableItem() || (owner instanceof Player p && p.hasInfiniteMaterials())) {
            return;
        }
        // This stub adds the full amount: it applies no Unbreaking or other enchantment effect on
        // durability, unlike Minecraft.
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public boolean isEnchantable() {
        return getItem().properties().enchantability > 0 && enchantments.isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public Map<Holder<Enchantment>, Integer> getEnchantments() {
        return enchantments;
    }

    public Rarity getRarity() {
        // This comes from the item's properties only; Minecraft reads the RARITY component and
        // raises it for an enchanted stack.
        return getItem().properties().rarity;
    }

    public Component getHoverName() {
        // A custom name set on the stack is ignored in this stub, unlike Minecraft, which shows it
        // in place of the item's name.
        return getItem().getName(this);
    }

    /** The name in square brackets, as chat shows a stack. */
    public Component getDisplayName() {
        return Component.translatable("chat.square_brackets", getHoverName());
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void mineBlock(ServerLevel level, BlockState state, BlockPos pos, ServerPlayer player) {
        if (isDamageableItem() && state.getDestroySpeed(level, pos) != 0.0F) {
            hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
    }

    /** The attribute modifiers the item gives in the slot: an armour piece worn where it goes, its armour and toughness. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // This stub builds modifiers only from the item's armour properties; Minecraft uses the
        // ATTRIBUTE_MODIFIERS component and adds enchantment modifiers.
        Item.Properties p = getItem().properties();
        if (isEmpty() || p.armorSlot != slot) {
            return;
        }
        Identifier id = Identifier.withDefaultNamespace("armor." + slot.getName());
        if (p.armor != 0.0) {
            action.accept(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR,
                    new AttributeModifier(id, p.armor, AttributeModifier.Operation.ADD_VALUE));
        }
        if (p.armorToughness != 0.0) {
            action.accept(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS,
                    new AttributeModifier(id, p.armorToughness, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    // --- using ---

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public boolean releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        return getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void inventoryTick(Level level, Entity entity, EquipmentSlot slot) {
        if (level instanceof ServerLevel server) {
            getItem().inventoryTick(this, server, entity, slot);
        }
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        // The stack is ignored: only the block's own requirement counts, whereas Minecraft checks
        // the stack's TOOL component rules.
        return !state.requiresCorrectToolForDrops();
    }

    public float getDestroySpeed(BlockState state) {
        // This stub gives 1 for every block and stack; Minecraft takes the speed from the TOOL
        // component's rules.
        return 1.0F;
    }

    /** How an arm swings with this stack: its SWING_ANIMATION component, or the default swing. */
    public SwingAnimation getAttackAnimation() {
        return getOrDefault(DataComponents.SWING_ANIMATION, SwingAnimation.DEFAULT);
    }

    public SwingAnimation getInteractAnimation() {
        return getOrDefault(DataComponents.SWING_ANIMATION, SwingAnimation.DEFAULT);
    }

    // --- components ---

    /** The components this stack sets differently from its item's own. */
    public DataComponentMap getComponentsPatch() {
        // This patch only lists components that were added or changed; unlike Minecraft's patch,
        // it cannot record that one of the item's own components was removed, so a removal is lost
        // when the stack is saved or sent.
        DataComponentMap.Builder b = DataComponentMap.builder();
        Map<DataComponentType<?>, Object> base = isEmpty() ? Map.of() : item.properties().components;
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (!java.util.Objects.equals(base.get(e.getKey()), e.getValue())) {
                b.set((DataComponentType<Object>) e.getKey(), e.getValue());
            }
        }
        return b.build();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @Override
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v == null ? fallback : v;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty()
                || a.components.equals(b.components) && a.damage == b.damage && a.enchantments.equals(b.enchantments));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
