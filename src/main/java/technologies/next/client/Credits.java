/*
 * Reads the bundled credits text once into an immutable list of Line records with section titles
 * marked, and returns that same list to every caller until invalidate clears it. A missing
 * resource yields a single "CREDITS LIST UNAVAILABLE" section line, and that result is cached as
 * well.
 */
package technologies.next.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Credits list loaded from "/assets/vectorhud/credits.txt". Line grammar:
 * "#" = comment, blank line = spacer, "==Section==" = section title, anything else = text.
 */
public final class Credits {
    private static final String PATH = "/assets/vectorhud/credits.txt";

    private Credits() {}

    /** One line: its text, and whether it is a section title. */
    public record Line(String text, boolean section) {}

    private static List<Line> cache;

    /** Loaded once and cached; falls back to an unavailable notice. */
    public static synchronized List<Line> lines() {
        if (cache != null) return cache;
        var out = new ArrayList<Line>();
        try (InputStream in = Credits.class.getResourceAsStream(PATH)) {
            if (in == null) {
                out.add(new Line("CREDITS LIST UNAVAILABLE", true));
            } else {
                try (BufferedReader r =
                        new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    for (String s; (s = r.readLine()) != null; ) {
                        // Lines are stripped first, so an indented "#" line is still a comment and
                        // a whitespace-only line becomes a spacer. A title needs "==" at both
                        // ends, and its inner text is stripped again.
                        s = s.strip();
                        if (s.startsWith("#")) continue;
                        if (s.isEmpty()) out.add(new Line("", false)); // Spacer
                        else if (s.length() >= 4 && s.startsWith("==") && s.endsWith("=="))
                            out.add(new Line(
                                s.substring(2, s.length() - 2).strip(), true));
                        else out.add(new Line(s, false));
                    }
                }
            }
        } catch (Exception e) {
            // out is not cleared here, so lines read before a failure stay in the list, followed
            // by the notice.
            out.add(new Line("CREDITS LIST UNAVAILABLE", true));
        }
        // The cached list is unmodifiable, so callers cannot change what later calls return.
        cache = List.copyOf(out);
        return cache;
    }

    /** Drops the cache so the next call reloads the file. */
    public static synchronized void invalidate() {
        cache = null;
    }
}
