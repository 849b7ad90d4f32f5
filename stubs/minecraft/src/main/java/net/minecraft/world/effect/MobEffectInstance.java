// Stand-in for Minecraft's MobEffectInstance: only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private int tickCount;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public boolean is(Holder<MobEffect> effect) {
        return this.effect.equals(effect);
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    /** Writes the effect as an entity saves it: its id, duration, amplifier and how it shows. */
    public void save(net.minecraft.world.level.storage.ValueOutput output) {
        output.putString("id", effect.getRegisteredName());
        output.putInt("duration", duration);
        output.putByte("amplifier", (byte) amplifier);
        output.putBoolean("ambient", ambient);
        output.putBoolean("show_particles", visible);
        output.putBoolean("show_icon", showIcon);
    }

    /** Reads what {@link #save} wrote; null when the effect is not registered. */
    public static MobEffectInstance load(net.minecraft.world.level.storage.ValueInput input) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(input.getStringOr("id", ""));
        Holder<MobEffect> effect = id == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.get(id).orElse(null);
        if (effect == null) return null;
        boolean visible = input.getBooleanOr("show_particles", true);
        return new MobEffectInstance(effect, input.getIntOr("duration", 0), input.getByteOr("amplifier", (byte) 0) & 0xFF,
                input.getBooleanOr("ambient", false), visible, input.getBooleanOr("show_icon", visible));
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    /** Takes over the stronger or longer of the two; true when something changed. */
    public boolean update(MobEffectInstance other) {
        // Unlike Minecraft's, this update keeps no hidden weaker effect: a longer effect with a
        // lower amplifier is simply dropped, not saved to take over later. It also copies ambient
        // whenever it differs, while Minecraft changes it only when something else changed or the
        // new effect is not ambient.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One server tick: applies the effect when due and counts down; false once it has run out. */
    public boolean tickServer(ServerLevel level, LivingEntity entity) {
        if (!hasRemainingDuration()) {
            return false;
        }
        // For an infinite effect this counts the instance's own ticks, while Minecraft passes the
        // entity's tick count.
        int left = isInfiniteDuration() ? tickCount : duration;
        if (effect.value().shouldApplyEffectTickThisTick(left, amplifier) && !effect.value().applyEffectTick(level, entity, amplifier)) {
            return false;
        }
        tickCount++;
        if (!isInfiniteDuration()) {
            duration--;
        }
        return hasRemainingDuration();
    }

    private boolean hasRemainingDuration() {
        return isInfiniteDuration() || duration > 0;
    }

    public void onEffectStarted(LivingEntity entity) {
        effect.value().onEffectStarted(entity, amplifier);
    }

    public void onMobHurt(ServerLevel level, LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, float amount) {
        effect.value().onMobHurt(level, entity, amplifier, source, amount);
    }

    @Override
    public int compareTo(MobEffectInstance o) {
        // Orders by duration alone, so an infinite effect sorts before every finite one;
        // Minecraft's order also weighs ambience, infinity and color, and puts infinite effects
        // after finite ones.
        return Integer.compare(duration, o.duration);
    }

    @Override
    public String toString() {
        return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
