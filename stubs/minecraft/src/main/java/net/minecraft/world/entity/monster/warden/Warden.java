// Stand-in for Minecraft's Warden: only what this mod calls.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster implements net.minecraft.world.level.gameevent.vibrations.VibrationSystem {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    private final AngerManagement angerManagement = new AngerManagement();
    private final net.minecraft.world.level.gameevent.DynamicGameEventListener<net.minecraft.world.level.gameevent.vibrations.VibrationSystem.Listener> dynamicGameEventListener =
        new net.minecraft.world.level.gameevent.DynamicGameEventListener<>(new net.minecraft.world.level.gameevent.vibrations.VibrationSystem.Listener(this));
    private final VibrationUser vibrationUser = new VibrationUser();
    private final net.minecraft.world.level.gameevent.vibrations.VibrationSystem.Data vibrationData = new net.minecraft.world.level.gameevent.vibrations.VibrationSystem.Data();

    @Override
    public net.minecraft.world.level.gameevent.vibrations.VibrationSystem.Data getVibrationData() {
        return vibrationData;
    }

    @Override
    public net.minecraft.world.level.gameevent.vibrations.VibrationSystem.User getVibrationUser() {
        return vibrationUser;
    }

    /** Runs the action on the listener the warden carries, in its server level. */
    public void updateDynamicGameEventListener(java.util.function.BiConsumer<net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, net.minecraft.server.level.ServerLevel> action) {
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            action.accept(dynamicGameEventListener, sl);
        }
    }

    /** Hears within 16 blocks while it has a mind; what it hears makes it angrier at the cause. */
    private final class VibrationUser implements net.minecraft.world.level.gameevent.vibrations.VibrationSystem.User {
        private final net.minecraft.world.level.gameevent.PositionSource source = new net.minecraft.world.level.gameevent.EntityPositionSource(Warden.this, getEyeHeight());

        @Override
        public int getListenerRadius() {
            return 16;
        }

        @Override
        public net.minecraft.world.level.gameevent.PositionSource getPositionSource() {
            return source;
        }

        @Override
        public boolean canReceiveVibration(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                                           net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event,
                                           net.minecraft.world.level.gameevent.GameEvent.Context context) {
            // Minecraft's warden also refuses vibrations while its vibration cooldown memory is
            // set or while it is digging or emerging; this stub checks neither.
            return !isNoAi() && !isDeadOrDying() && level.getWorldBorder().isWithinBounds(pos);
        }

        @Override
        public void onReceiveVibration(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                                       net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event,
                                       net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity projectileOwner, float distance) {
            if (isDeadOrDying()) {
                return;
            }
            net.minecraft.world.entity.Entity cause = projectileOwner != null ? projectileOwner : source;
            if (cause != null) {
                increaseAngerAt(cause, 35, true);
            }
        }
    }

    public AngerManagement getAngerManagement() {
        return angerManagement;
    }

    /** Raises the anger at the entity; at 80 or more the warden takes it as its attack target. */
    public void increaseAngerAt(net.minecraft.world.entity.Entity entity, int amount, boolean playListeningSound) {
        // The playListeningSound flag is ignored here, while Minecraft plays the listening sound;
        // Minecraft also skips entities the warden may not target, such as creative players.
        if (!isNoAi() && entity != null && entity != this) {
            int now = angerManagement.increaseAnger(entity, amount);
            // Minecraft does not set the target here; its brain starts attacking the entity the
            // warden is angriest at.
            if (now >= 80 && entity instanceof net.minecraft.world.entity.LivingEntity living) {
                setAttackTarget(living);
            }
        }
    }

    public void setAttackTarget(net.minecraft.world.entity.LivingEntity target) {
        getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET, target);
        setTarget(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            dynamicGameEventListener.add(sl);
            angerManagement.tick();
        }
    }

    @Override
    public void onRemoval(RemovalReason reason) {
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            dynamicGameEventListener.remove(sl);
        }
        super.onRemoval(reason);
    }
}
