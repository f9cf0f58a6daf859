package technologies.next;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in game (net.minecraft.client.main.Main) with the mod, in a fresh JVM, on typed lines. */
public final class StandInGame {
    private StandInGame() {}

    /** Plays the lines in a new game folder and answers what the game printed. */
    public static String play(String... lines) throws IOException, InterruptedException {
        return play(Files.createTempDirectory("vectorhud-game"), lines);
    }

    /** Plays the lines in the given game folder (its config/ holds vectorhud.json) and answers the output. */
    public static String play(Path gameDir, String... lines) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", gameDir.toString())
                .redirectErrorStream(true).start();
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            w.write(String.join("\n", lines) + "\nquit\n");
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return out;
    }

    /** A new game folder whose config/vectorhud.json holds the given settings. */
    public static Path withConfig(String json) throws IOException {
        Path dir = Files.createTempDirectory("vectorhud-game");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/vectorhud.json"), json);
        return dir;
    }

    /** The [frame] lines printed, in order. */
    public static List<String> frames(String out) {
        return out.lines().filter(l -> l.startsWith("[frame]")).toList();
    }

    /** The vertex count of one [frame] line. */
    public static int vertices(String frame) {
        return Integer.parseInt(frame.replaceAll(".*vertices=(\\d+).*", "$1"));
    }

    /** The vertex count of each [frame] line printed, in order. */
    public static List<Integer> frameVertices(String out) {
        return frames(out).stream().map(StandInGame::vertices).toList();
    }
}
