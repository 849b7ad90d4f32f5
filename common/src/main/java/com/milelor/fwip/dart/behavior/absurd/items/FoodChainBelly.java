package com.milelor.fwip.dart.behavior.absurd.items;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.core.DartDataManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Food Chain's stomach — a ticking state riding the host through
 * {@link DartDataManager}, holding the meals it has eaten.
 */
public final class FoodChainBelly implements DartDataManager.TickingState {
  public static final String ID = "fwip:food_chain_belly";

  /**
   * Both fields are optional. A missing "meals" decodes as empty, and a missing "next_rumble" as
   * 0.
   */
  public static final MapCodec<FoodChainBelly> CODEC = RecordCodecBuilder.mapCodec(i ->
      i.group(
          Meal.CODEC.listOf().optionalFieldOf("meals", List.of()).forGetter(b -> b.meals),
          Codec.INT.optionalFieldOf("next_rumble", 0).forGetter(b -> b.nextRumble)
      ).apply(i, FoodChainBelly::new));

  final List<Meal> meals;
  int nextRumble;

  /** Fresh, empty belly. */
  public FoodChainBelly() {
    this(List.of(), 0);
  }

  private FoodChainBelly(List<Meal> meals, int nextRumble) {
    // Copied into an ArrayList because List.of(), and possibly the decoded list, cannot be
    // changed, while digestion adds and removes meals.
    this.meals = new ArrayList<>(meals);
    this.nextRumble = nextRumble;
  }

  @Override
  public String stateId() {
    return ID;
  }

  public List<Meal> meals() {
    // Returns the live list, not a copy, so changes go straight into the belly.
    return this.meals;
  }

  public int size() {
    return this.meals.size();
  }

  /** Digests through {@link FoodChainDart}; returns whether any meal is left. */
  @Override
  public boolean tick(ServerLevel level, LivingEntity host) {
    // An empty belly ends its state without calling FoodChainDart at all.
    if (this.meals.isEmpty()) {
      return false;
    }
    FoodChainDart.get().bellyTick(level, host, this);
    // An emptied belly ends its own state.
    return !this.meals.isEmpty();
  }

  /** One eaten meal: a {@code type} key and its serialized {@code data}. */
  public record Meal(String type, String data) {
    public static final Codec<Meal> CODEC = RecordCodecBuilder.create(i ->
        i.group(
            Codec.STRING.fieldOf("type").forGetter(Meal::type),
            Codec.STRING.fieldOf("data").forGetter(Meal::data)
        ).apply(i, Meal::new));
  }
}
