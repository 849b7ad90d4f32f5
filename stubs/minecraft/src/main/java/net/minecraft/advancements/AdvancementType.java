// Stand-in for Minecraft's AdvancementType: only what this mod calls.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;

/** An advancement's frame, and how chat announces one made. */
public enum AdvancementType implements StringRepresentable {
    TASK("task"),
    CHALLENGE("challenge"),
    GOAL("goal");

    public static final Codec<AdvancementType> CODEC = StringRepresentable.fromEnum(AdvancementType::values);

    private final String name;

    AdvancementType(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** "Player has made the advancement [Title]" (reached the goal, completed the challenge). */
    public Component createAnnouncement(AdvancementHolder advancement, ServerPlayer player) {
        return Component.translatable("chat.type.advancement." + name, player.getDisplayName(),
                Advancement.name(advancement));
    }
}
