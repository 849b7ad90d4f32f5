// Stand-in for Minecraft's GameRules: only what this mod calls.
package net.minecraft.world.level.gamerules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/** The values of a world's game rules; a rule never set has its default. */
public class GameRules {
    private static final List<GameRule<?>> RULES = new ArrayList<>();

    public static final GameRule<Boolean> KEEP_INVENTORY = register("keep_inventory", false);
    public static final GameRule<Boolean> MOB_DROPS = register("mob_drops", true);
    public static final GameRule<Boolean> MOB_EXPLOSION_DROP_DECAY = register("mob_explosion_drop_decay", true);
    public static final GameRule<Boolean> MOB_GRIEFING = register("mob_griefing", true);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER =
            register("fire_spread_radius_around_player", 128);
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = register("send_command_feedback", true);
    public static final GameRule<Boolean> ADVANCE_TIME = register("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = register("advance_weather", true);
    public static final GameRule<Boolean> SPAWN_MOBS = register("spawn_mobs", true);
    public static final GameRule<Boolean> SPAWN_MONSTERS = register("spawn_monsters", true);
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = register("show_advancement_messages", true);
    public static final GameRule<Boolean> DO_FIRE_TICK = register("do_fire_tick", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    private static <T> GameRule<T> register(String id, T defaultValue) {
        GameRule<T> rule = new GameRule<>(id, defaultValue);
        RULES.add(rule);
        return rule;
    }

    /** Every rule there is. */
    public static List<GameRule<?>> rules() {
        return Collections.unmodifiableList(RULES);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    /**
     * The server argument is ignored in this stub, so setting a rule only stores the value;
     * Minecraft also uses the server to react to the change.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }

    /** The rules set, by id (as level.dat keeps them). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        values.forEach((rule, value) -> {
            if (value instanceof Boolean b) tag.putBoolean(rule.id(), b);
            else tag.putInt(rule.id(), (Integer) value);
        });
        return tag;
    }

    /** Reads back what {@link #save} wrote. */
    public void load(CompoundTag tag) {
        for (GameRule<?> rule : RULES) {
            if (!tag.contains(rule.id())) continue;
            if (rule.defaultValue() instanceof Boolean) values.put(rule, tag.getBooleanOr(rule.id(), false));
            else values.put(rule, tag.getIntOr(rule.id(), 0));
        }
    }
}
