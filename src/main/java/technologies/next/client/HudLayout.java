/*
 * Supplies the fixed layout numbers for the HUD. These are theme-keyed Frame geometry, per-theme
 * fold shift and hub plate values, and per-scene seat offsets for each movable Part. Every method
 * is a pure lookup on its arguments, and a null theme is treated like any unlisted theme. HudPlace
 * turns these numbers into pixels: it eases each Part toward seatX and seatY for the detected
 * Scene and reads the active Frame to build hit-test boxes.
 */
package technologies.next.client;

/**
 * Per-theme HUD geometry, plus the movable parts and the scenes the adaptive layout
 * switches between.
 */
public final class HudLayout {

    private HudLayout() {}

    /** Per-theme geometry: where each display sits for that theme. */
    public record Frame(float omegaRight, float omegaY, float omegaScale,
                         float radarRight, float radarTop, float radarR,
                         float tapeX, float vitalsX, float vitalsY, float gaugesY,
                         float modelX, float modelY, float modelScale) {}

    /**
     * Shared by every theme of() does not list, null included. HudPlace.rect reads the right, top,
     * radius and x fields as HUD units, and omegaY, vitalsY and modelY as fractions of the screen
     * height.
     */
    private static final Frame DEFAULT =
            new Frame(165f, 0.485f, 1f, 74f, 78f, 48f, -132f, -14f, 0.44f, 0f, 118f, 0.265f, 1f);

    public static final float MAP_LEFT_U = 110f;
    public static final float MAP_BOTTOM_U = 165f;

    public static Frame of(String theme) {
        return switch (theme == null ? "" : theme) {
            case "relay" -> new Frame(212f, 0.485f, 0.88f, 74f, 78f, 48f, -132f, -14f, 0.44f, 0f, 118f, 0.265f, 1f);
            case "strata" -> new Frame(112f, 0.50f, 0.92f, 74f, 78f, 44f, -150f, -14f, 0.44f, 0f, 122f, 0.262f, 1f);
            case "raptor" -> new Frame(188f, 0.485f, 0.92f, 74f, 78f, 48f, -132f, -14f, 0.44f, 0f, 116f, 0.278f, 1f);
            case "nano" -> new Frame(172f, 0.50f, 0.94f, 70f, 70f, 44f, -176f, -22f, 0.46f, 0.03f, 124f, 0.258f, 1.06f);
            case "mini" -> new Frame(196f, 0.47f, 0.92f, 92f, 66f, 38f, -186f, -6f, 0.42f, 0.02f, 114f, 0.270f, 0.94f);
            // Trace differs from the default only in omegaRight and the three model fields.
            case "trace" -> new Frame(206f, 0.485f, 1f, 74f, 78f, 48f, -132f, -14f, 0.44f, 0f, 112f, 0.252f, 0.94f);
            default -> DEFAULT;
        };
    }

    /**
     * Relay is the only theme given 150; both listed groups and every other name, null included,
     * get the same 70.
     */
    public static float foldShift(String theme) {
        return switch (theme == null ? "" : theme) {
            case "plain", "clean", "draft", "monocle", "scan" -> 70f;
            case "nano", "mini", "trace", "ghost", "raptor", "strata",
                 "apex" -> 70f;
            case "relay" -> 150f;
            default -> 70f;
        };
    }

    /** Horizontal offset of the theme's hub plate as it folds out. */
    public static float hubX(String theme, float fold) {
        // For fold 0.5, Strata sits 2px out; fold is not clamped here, so values past 1 push the
        // plate the other way.
        return switch (theme == null ? "" : theme) {
            // Strata's plate starts 4px out and closes to 0 as the fold completes
            case "strata" -> 4f * (1f - fold);
            default -> 0f;
        };
    }

    /** Maximum hub plate width; only Strata's is bounded, growing with the fold. */
    public static float hubWidth(String theme, float fold) {
        return switch (theme == null ? "" : theme) {
            // The limit runs from 54 at fold 0 to 70 at fold 1, for example 62 at 0.5;
            // Float.MAX_VALUE leaves other themes unbounded.
            case "strata" -> 54f + 16f * fold;
            default -> Float.MAX_VALUE;
        };
    }

    /** A free-moveable display. {@code freeX}/{@code freeY} = whether the customize editor may
     *  drag it on that axis. */
    public enum Part {
        OMEGA("omega", "Omega", true, true),
        RADAR("radar", "Radar", true, true),
        TAPE("tape", "Altitude tape", true, false),   // slide the ladder horizontally only
        VITALS("vitals", "Vitals", true, true),
        MAP("map", "Holo-map", true, true),
        MODEL("model", "Suit model", true, true);

        public final String key, label;
        /**
         * An axis whose flag is false is pinned: HudPlace reads 0 for it and only ever stores 0
         * there.
         */
        public final boolean freeX, freeY;

        Part(String key, String label, boolean freeX, boolean freeY) {
            this.key = key;
            this.label = label;
            this.freeX = freeX;
            this.freeY = freeY;
        }
    }

    /** Situation the layout adapts to — drives the display's placement. */
    public enum Scene {
        GROUND("Ground"),
        FLIGHT("Flight"),
        COMBAT("Combat"),
        WATER("Underwater");

        public final String label;

        Scene(String label) {
            this.label = label;
        }
    }

    /** Seat offset of a part in a scene, as a fraction of the screen width. */
    public static float seatX(Scene s, Part p) {
        // Only two seats move sideways. MAP shifts left by 0.010 in combat, and VITALS shifts
        // right by 0.040 underwater, which is 76.8 px on a 1920 px wide screen.
        return switch (s) {
            case GROUND -> 0f;
            case FLIGHT -> 0f;
            case COMBAT -> p == Part.MAP ? -0.010f : 0f;
            case WATER -> p == Part.VITALS ? 0.040f : 0f;
        };
    }

    /** Seat offset of a part in a scene, as a fraction of the screen height. */
    public static float seatY(Scene s, Part p) {
        // Flight and combat move only MAP, down by 0.030 and 0.022 of the height. Underwater,
        // VITALS rises 0.030 while MAP drops 0.016, because a positive y moves a part down the
        // screen.
        return switch (s) {
            case GROUND -> 0f;
            case FLIGHT -> p == Part.MAP ? 0.030f : 0f;
            case COMBAT -> p == Part.MAP ? 0.022f : 0f;
            case WATER -> p == Part.VITALS ? -0.030f : (p == Part.MAP ? 0.016f : 0f);
        };
    }
}
