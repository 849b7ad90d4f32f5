// Stand-in for Minecraft's VibrationSystem: only what this mod calls.
package net.minecraft.world.level.gameevent.vibrations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

/** Something that senses vibrations (a sculk sensor, a warden) through its user. */
public interface VibrationSystem {
    User getVibrationUser();

    /** What the system last heard (null when it keeps no record). */
    default Data getVibrationData() {
        return null;
    }

    /** A heard vibration: the event, how far it came from, where, and who made it. */
    record VibrationInfo(Holder<GameEvent> gameEvent, float distance, Vec3 pos, java.util.UUID uuid, Entity entity) {
    }

    /** The vibration a system is handling now. */
    class Data {
        private VibrationInfo currentVibration;

        public VibrationInfo getCurrentVibration() {
            return currentVibration;
        }

        public void setCurrentVibration(VibrationInfo info) {
            this.currentVibration = info;
        }
    }

    /** What the sensing thing decides and does. */
    interface User {
        int getListenerRadius();

        PositionSource getPositionSource();

        boolean canReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, GameEvent.Context context);

        void onReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, Entity source,
                Entity projectileOwner, float distance);
    }

    /** Passes heard events to the user, at once. */
    class Listener implements GameEventListener {
        private final VibrationSystem system;

        public Listener(VibrationSystem system) {
            this.system = system;
        }

        @Override
        public PositionSource getListenerSource() {
            return system.getVibrationUser().getPositionSource();
        }

        @Override
        public int getListenerRadius() {
            return system.getVibrationUser().getListenerRadius();
        }

        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 pos) {
            User user = system.getVibrationUser();
            BlockPos at = BlockPos.containing(pos);
            if (!user.canReceiveVibration(level, at, event, context)) {
                return false;
            }
            float distance = getListenerSource().getPosition(level).map(p -> (float) p.distanceTo(pos)).orElse(0.0F);
            Entity source = context.sourceEntity();
            Data data = system.getVibrationData();
            if (data != null) {
                data.setCurrentVibration(new VibrationInfo(event, distance, pos, source == null ? null : source.getUUID(), source));
            }
            user.onReceiveVibration(level, at, event, source, null, distance);
            return true;
        }
    }
}
