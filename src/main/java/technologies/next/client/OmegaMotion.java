/*
 * Smooths transitions between four modes for one owner object. update turns nanosecond timestamps
 * into a clamped frame step. It advances a 0.38 s blend between previous and current, eases
 * rotation toward a per-mode target and eases fold toward 0 or 1. A change of owner, compared by
 * identity, snaps all state to the new mode with no animation.
 */
package technologies.next.client;

/** Mode blending plus damped rotation and fold state. */
public final class OmegaMotion {
    public enum Mode { DIAGNOSTICS, FLIGHT, COMBAT, EVADE }

    private Mode current = Mode.DIAGNOSTICS;
    private Mode previous = Mode.DIAGNOSTICS;
    private float progress = 1F;
    private float rotation;
    private float fold;
    private long last;
    private Object owner;

    public void update(Object ship, Mode mode, long now) {
        update(ship, mode, mode == Mode.FLIGHT || mode == Mode.EVADE, now);
    }

    public void update(Object ship, Mode mode, boolean flying, long now) {
        if (owner != ship) {
            owner = ship;
            current = mode;
            previous = mode;
            progress = 1F;
            rotation = target(mode);
            fold = flying ? 1F : 0F;
            last = now;
            return;
        }
        // The first update after a reset gives dt 0. Gaps are clamped to 0.1 s, so a stall never
        // jumps the easing.
        float dt = last == 0L
                ? 0F
                : Math.max(0F, Math.min(.1F, (now - last) / 1_000_000_000F));
        last = now;
        if (mode != current) {
            // A mode change before the blend is halfway keeps the older previous mode instead of
            // the one barely shown.
            previous = progress < .5F ? previous : current;
            current = mode;
            progress = 0F;
        }
        // At 60 fps, dt ≈ 0.0167, so progress needs about 23 frames to reach 1.
        progress = Math.min(1F, progress + dt / .38F);
        // Frame-rate-independent easing. Example: dt = 0.05 closes 1 − e^−0.4 ≈ 33% of the gap to
        // the target.
        rotation += (target(current) - rotation) * (1F - (float) Math.exp(-dt * 8F));
        fold += ((flying ? 1F : 0F) - fold) * (1F - (float) Math.exp(-dt * 7F));
        // Exponential easing only approaches its endpoint; snap once close.
        if (Math.abs(fold - (flying ? 1F : 0F)) < .001F)
            fold = flying ? 1F : 0F;
    }

    private static float target(Mode mode) {
        return switch (mode) {
            case FLIGHT -> -.045F;
            case COMBAT -> .055F;
            case EVADE -> -.070F;
            default -> 0F;
        };
    }

    public Mode current() { return current; }
    public Mode previous() { return previous; }
    /** Smooth cubic blend factor between the previous and current mode. */
    public float mix() { return progress * progress * (3F - 2F * progress); }
    /** Rotation eased toward the current mode's target. */
    public float rotation() { return rotation; }
    /** 0 = not flying, 1 = flying. */
    public float fold() { return fold; }
}
