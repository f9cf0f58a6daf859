// Stand-in game's list of the client registration events Forge posts at start-up (no Forge counterpart of its own).
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

final class ClientEvents {
    private ClientEvents() {}

    /** Mod-bus events posted before client setup. */
    static List<Event> registration() {
        return List.of();
    }

    /** Forge-bus events posted once setup has run. */
    static List<Event> afterSetup() {
        return List.of();
    }
}
