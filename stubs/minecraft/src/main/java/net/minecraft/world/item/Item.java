// Stand-in for Minecraft's Item: only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item that places each block, filled in by BlockItem. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The registry entry of this item (it must be registered). */
    public Holder.Reference<Item> builtInRegistryHolder() {
        // This stub looks the item up and throws if it is unregistered; Minecraft returns the
        // holder each item creates when it is constructed.
        if (BuiltInRegistries.ITEM.wrapAsHolder(this) instanceof Holder.Reference<Item> ref) {
            return ref;
        }
        throw new IllegalStateException("Item is not registered: " + this);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** What stays in the crafting grid when this item is used up in a recipe (null: nothing). */
    public Item getCraftingRemainder() {
        return properties.craftingRemainder;
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    public String getDescriptionId() {
        // Without an id this stub falls back to a fixed key; Minecraft's Item constructor throws
        // when the properties carry no id.
        if (properties.id == null) {
            return "item.unregistered";
        }
        return properties.id.identifier().toLanguageKey(properties.blockDescriptionPrefix ? "block" : "item");
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /** Food is eaten: the use starts when the player may eat it. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // This stub starts eating from the food component alone; Minecraft starts eating from the
        // consumable component, not from food.
        FoodProperties food = player.getItemInHand(hand).get(DataComponents.FOOD);
        if (food == null) {
            return InteractionResult.PASS;
        }
        if (!player.canEat(food.canAlwaysEat())) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Eaten food feeds a player and is used up (one of the stack). */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (entity instanceof Player player) {
                player.getFoodData().eat(food);
            }
            stack.consume(1, entity);
        }
        return stack;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    /** Food takes 32 ticks to eat. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Fixed at 32 ticks here; Minecraft reads the eating time from the consumable component.
        return stack.has(DataComponents.FOOD) ? 32 : 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? ItemUseAnimation.EAT : ItemUseAnimation.NONE;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        return false;
    }

    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action,
            Player player, SlotAccess access) {
        return false;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return properties.id == null ? "Item{?}" : properties.id.identifier().toString();
    }

    /** What a tooltip is being built for. */
    public interface TooltipContext {
    }

    /** The settings an item is built with. */
    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean blockDescriptionPrefix;
        int enchantability;
        Item repairMaterial;
        Item craftingRemainder;
        EquipmentSlot armorSlot;
        double armor;
        double armorToughness;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties craftRemainder(Item remainder) {
            this.craftingRemainder = remainder;
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        public Properties enchantable(int value) {
            this.enchantability = value;
            return this;
        }

        public Properties repairable(Item material) {
            this.repairMaterial = material;
            return this;
        }

        /** Armour worn in the slot: it adds its armour and toughness to the wearer's, and wears as the wearer is hurt. */
        public Properties armor(EquipmentSlot slot, double armor, double toughness) {
            this.armorSlot = slot;
            this.armor = armor;
            this.armorToughness = toughness;
            return this;
        }

        public Properties food(FoodProperties food) {
            components.put(DataComponents.FOOD, food);
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
