package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import technologies.next.StandInGame;

/** The Fair play tab's held rows: locked OFF on a server while Server Fair Play is on, free otherwise. */
class FairPlayRowsTest {
    @Test
    void heldRowsLockOnlyWhileFairPlayIsActive(@TempDir Path dir) throws Exception {
        String out = StandInGame.play(dir, "key K", "tick", "click Fair play", "click Ore scan", "frame",
                "server on", "click Fair play", "click Ore scan", "frame",
                "click Server Fair Play", "frame");
        // Singleplayer: the row is free and the click turns it on.
        assertTrue(out.contains("| Ore scan: ON |"), out);
        assertTrue(out.contains("Singleplayer: Server Fair Play has nothing to hold back here."), out);
        // On a server it reads OFF, though stored ON, and takes no click; the master switch stays free.
        assertTrue(out.contains("| Server Fair Play: ON | Radar: OFF | See-through glow: OFF (inactive) | "
                + "Nearby players: OFF (inactive) | Ore scan: OFF (inactive) | Structure scan: OFF (inactive) | "
                + "Ballistics: OFF (inactive) |"), out);
        assertTrue(out.contains("Server Fair Play is active: the HUD shows only what you can see."), out);
        // Turning Fair Play off frees the rows, which show what is stored.
        assertTrue(out.contains("| Server Fair Play: OFF | Radar: OFF | See-through glow: OFF | Nearby players: OFF | "
                + "Ore scan: ON |"), out);
        assertTrue(out.contains("Server Fair Play is off. Check the server's rules before using these."), out);
        String cfg = Files.readString(dir.resolve("config/vectorhud.json"));
        assertTrue(cfg.contains("\"oreScan\": true") && cfg.contains("\"serverFairPlay\": false"), cfg);
    }
}
