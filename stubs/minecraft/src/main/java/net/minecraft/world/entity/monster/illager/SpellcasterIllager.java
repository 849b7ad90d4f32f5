// Stand-in for Minecraft's SpellcasterIllager: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

public class SpellcasterIllager extends AbstractIllager {
    protected int spellCastingTickCount;
    private IllagerSpell currentSpell = IllagerSpell.NONE;

    public SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }

    /**
     * This reads the chosen spell, which stop() clears. Minecraft's server instead checks whether
     * spellCastingTickCount is above zero, so here that count never ends a cast.
     */
    public boolean isCastingSpell() {
        return currentSpell != IllagerSpell.NONE;
    }

    public void setIsCastingSpell(IllagerSpell spell) {
        this.currentSpell = spell;
    }

    @Override
    public void tick() {
        super.tick();
        if (spellCastingTickCount > 0) {
            spellCastingTickCount--;
        }
    }

    public enum IllagerSpell {
        NONE,
        SUMMON_VEX,
        FANGS,
        WOLOLO,
        DISAPPEAR,
        BLINDNESS
    }

    /** A goal that casts its spell after a warm-up; the caster shows the spell meanwhile. */
    public abstract class SpellcasterUseSpellGoal extends Goal {
        protected int attackWarmupDelay;
        protected int nextAttackTickCount;

        @Override
        public boolean canUse() {
            return getTarget() != null && !isCastingSpell() && tickCount >= nextAttackTickCount;
        }

        @Override
        public boolean canContinueToUse() {
            return getTarget() != null && attackWarmupDelay > 0;
        }

        @Override
        public void start() {
            attackWarmupDelay = getCastWarmupTime();
            spellCastingTickCount = getCastingTime();
            nextAttackTickCount = tickCount + getCastingInterval();
            setIsCastingSpell(getSpell());
        }

        @Override
        public void stop() {
            setIsCastingSpell(IllagerSpell.NONE);
        }

        @Override
        public void tick() {
            if (--attackWarmupDelay == 0) {
                performSpellCasting();
            }
        }

        protected abstract void performSpellCasting();

        protected int getCastWarmupTime() {
            return 20;
        }

        protected abstract int getCastingTime();

        protected abstract int getCastingInterval();

        protected abstract IllagerSpell getSpell();
    }
}
