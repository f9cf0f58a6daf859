// Stand-in for Forge 47's net.minecraftforge.event.TickEvent: only the members VECTOR HUD calls. The stand-in game
// posts ClientTickEvent on the Forge bus at START and END of each client tick.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START, END
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
