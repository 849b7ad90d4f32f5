// Stand-in for Forge's InputEvent: only what this mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Player input on the client. */
public final class InputEvent {
    private InputEvent() {}

    /** The mouse wheel scrolled in the game (no screen open); cancelling keeps vanilla from using it. */
    public static final class MouseScrollingEvent {
        public static final CancellableEventBus<MouseScrollingEvent> BUS = CancellableEventBus.create(MouseScrollingEvent.class);

        private final double deltaX;
        private final double deltaY;

        public MouseScrollingEvent(double deltaX, double deltaY) {
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }

        public double getDeltaX() {
            return deltaX;
        }

        public double getDeltaY() {
            return deltaY;
        }
    }
}
