/*
 * Routes to a waypoint at 12 0, stands on its centre, then lingers in reach one more tick. Arrival
 * must be announced, ring once and leave fewer vertices drawn.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** Route arrival, played through the stand-in game. */
class RouteTest {
    @Test
    void reachingTheWaypointAnnouncesArrivalAndEndsTheRoute() throws Exception {
        String out = StandInGame.play("fill -30 63 -30 30 63 30 minecraft:stone", "key J", "/vectorhud map", "tick 2",
                "/vectorhud route 12 0", "tick 1", "frame", "player 12.5 64 0.5", "tick 1", "frame",
                "player 12 64 1", "tick 1");
        assertTrue(out.contains("ROUTE WAYPOINT — ARRIVED"), out);
        // Limit -1 keeps trailing pieces, so pieces minus one counts every bell, even one at the
        // very end.
        assertEquals(1, out.split("\\[sound] minecraft:block.note_block.bell", -1).length - 1, "arrives once: " + out);
        var v = StandInGame.frameVertices(out);
        assertTrue(v.get(0) > v.get(1), "the footprints are gone once arrived: " + v);
    }
}
