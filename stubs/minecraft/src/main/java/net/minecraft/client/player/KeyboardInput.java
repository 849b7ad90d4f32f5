// Stand-in for Minecraft's KeyboardInput: only what this mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** Movement read from the option key mappings. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        boolean forward = this.options.keyUp.isDown();
        boolean backward = this.options.keyDown.isDown();
        boolean left = this.options.keyLeft.isDown();
        boolean right = this.options.keyRight.isDown();
        // Sprint is always false here; Minecraft reads the sprint key.
        this.keyPresses = new Input(forward, backward, left, right, this.options.keyJump.isDown(),
                this.options.keyShift.isDown(), false);
        float x = (left == right ? 0.0F : left ? 1.0F : -1.0F);
        float z = (forward == backward ? 0.0F : forward ? 1.0F : -1.0F);
        float len = (float) Math.sqrt(x * x + z * z);
        this.moveVector = len == 0.0F ? Vec2.ZERO : new Vec2(x / len, z / len);
    }
}
