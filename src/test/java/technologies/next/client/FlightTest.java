package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import technologies.next.StandInGame;

/** Impact, Hazard, Radalt and DamageArc (and their world pass), played through the stand-in game. */
class FlightTest {
    /** Flat ground at y 63, a wall at z 60..62, the HUD online, the holo map off (it scans on its own thread). */
    static final List<String> GROUND = List.of("fill -30 63 -30 30 63 120 minecraft:stone",
            "fill -30 64 60 30 100 62 minecraft:stone", "key J", "/vectorhud map", "tick 2");
    static final List<String> FALL = List.of("player 0.5 100 0.5", "player 0.5 90 0.5", "motion 0 -1.5 0",
            "tick 2", "frame");
    static final List<String> GLIDE = List.of("player 0.5 80 0.5 0 10", "elytra on", "motion 0 -0.3 1.5",
            "tick 3", "frame");

    static String[] lines(List<String> a, List<String> b) {
        return Stream.concat(a.stream(), b.stream()).toArray(String[]::new);
    }

    /** The vertex count of the last frame printed. */
    static int vertices(String out) {
        List<Integer> v = StandInGame.frameVertices(out);
        return v.isEmpty() ? -1 : v.get(v.size() - 1);
    }

    /** The same lines played twice, once with Hazard's face paint switched off in the saved config. */
    private static int hazardVertices(Path dir, List<String> flight) throws Exception {
        String painted = StandInGame.play(lines(GROUND, flight));
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/vectorhud.json"), "{\"hazardPaint\": false}");
        return vertices(painted) - vertices(StandInGame.play(dir, lines(GROUND, flight)));
    }

    @Test
    void impactHazardAndRadaltMarkTheLandingOfAFall(@TempDir Path dir) throws Exception {
        String out = StandInGame.play(lines(GROUND, FALL));
        assertTrue(out.contains("IMPACT") && out.contains("0M  ·  0.7S  ·  DROP 26M"), out);
        assertTrue(out.contains("26M, 26M, ▼30 M/S   0.8S"), "Radalt reads the height above ground: " + out);
        assertTrue(hazardVertices(dir, FALL) > 0, "Hazard paints the ground it falls toward");
    }

    @Test
    void hazardPaintsTheWallAGlideHeadsFor(@TempDir Path dir) throws Exception {
        assertTrue(hazardVertices(dir, GLIDE) > 0, "Hazard paints the wall ahead");
    }

    @Test
    void damageArcPointsAtWhereAHitCameFrom() throws Exception {
        // knocked back along +x, the hit came from -x; too slow a push leaves no direction to show
        String knocked = StandInGame.play(lines(GROUND, List.of("tick 30", "motion 0.3 0 0", "hurt self 3", "tick 3", "frame")));
        String still = StandInGame.play(lines(GROUND, List.of("tick 30", "motion 0.05 0 0", "hurt self 3", "tick 3", "frame")));
        assertTrue(vertices(knocked) > vertices(still), knocked + "\n" + still);
        assertFalse(knocked.contains("[error]"), knocked);
    }
}
