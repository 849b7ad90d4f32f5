// Stand-in for Minecraft's EntityInLevelCallback: only what this mod calls.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/** What an entity tells the level it is in when it moves or leaves; NULL when it is in none. */
public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = new EntityInLevelCallback() {
        @Override
        public void onMove() {
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
        }
    };

    void onMove();

    void onRemove(Entity.RemovalReason reason);
}
