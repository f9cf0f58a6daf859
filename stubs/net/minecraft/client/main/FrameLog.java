// Stand-in game's output (no Minecraft counterpart): the one place that prints what happens and keeps what a frame drew.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

public final class FrameLog {
    public static int vertices;
    public static final List<String> TEXT = new ArrayList<>();

    private FrameLog() {}

    public static void print(String tag, String text) {
        System.out.println("[" + tag + "] " + text);
    }

    public static void vertex(int n) {
        vertices += n;
    }

    public static void text(String s) {
        TEXT.add(s);
    }

    static void reset() {
        vertices = 0;
        TEXT.clear();
    }
}
