/*
 * Dart items of one DartType, with barbing stored as a valueless marker component. isBarbed checks
 * for the component and barb sets it. Both the displayed name and the tooltip react to it, so a
 * barbed stack reads differently without being a separate item.
 */
package com.milelor.fwip.item;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.registry.FwipComponents;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Dart ammunition of one {@link DartType}. A dart stack can be barbed, which adds the
 * {@code barbed} component.
 */
public class DartItem extends Item implements DartAmmoItem {

    /**
     * Fixed per item, which is why dartType ignores the stack it is given.
     */
    private final DartType type;

    public DartItem(final Properties properties, final DartType type) {
        super(properties);
        this.type = type;
    }

    public DartType type() {
        return type;
    }

    @Override
    public DartType dartType(final ItemStack stack) {
        return this.type;
    }

    /** True when the stack carries the barbed component. */
    public static boolean isBarbed(final ItemStack stack) {
        // Only presence matters, so barbed and unbarbed darts differ just by this component.
        return stack.has(FwipComponents.BARBED.get());
    }

    /** Marks a stack barbed and returns it. */
    public static ItemStack barb(final ItemStack stack) {
        // Setting the marker again is harmless, and the same stack is changed and returned, so
        // callers may ignore the result.
        stack.set(FwipComponents.BARBED.get(), Unit.INSTANCE);
        return stack;
    }

    @Override
    public Component getName(final ItemStack stack) {
        final Component base = super.getName(stack);
        // The barbed name is a translation that takes the plain name as its argument, so every
        // dart type reuses one key.
        return isBarbed(stack)
            ? Component.translatable("item.fwip.barbed_dart", base)
            : base;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay display,
                                final Consumer<Component> builder, final TooltipFlag flag) {
        // The key comes from the kind's enum name lowercased with Locale.ROOT, for example DAMAGE
        // gives "fwip.kind.damage".
        final MutableComponent component = Component.translatable("fwip.kind." + type.kind().name().toLowerCase(Locale.ROOT));
        // The switch covers every kind with no default, so a new kind must be given a color here.
        final ChatFormatting formatting = switch (type.kind()) {
            case DAMAGE -> ChatFormatting.RED;
            case CONTROL -> ChatFormatting.LIGHT_PURPLE;
            case UTILITY -> ChatFormatting.AQUA;
        };
        builder.accept(component.withStyle(formatting));
        // Lines come in a fixed order: kind, description, then the barbed and disabled notes when
        // they apply.
        builder.accept(Component.translatable("item.fwip." + type.path() + ".desc").withStyle(ChatFormatting.GRAY));
        if (isBarbed(stack)) {
            builder.accept(Component.translatable("fwip.tooltip.barbed").withStyle(ChatFormatting.DARK_GRAY));
        }
        // A disabled dart type says so in its tooltip.
        if (!DartBehaviors.isEnabled(type)) {
            builder.accept(Component.translatable("fwip.tooltip.disabled").withStyle(ChatFormatting.DARK_RED));
        }
    }
}
