/*
 * Picks how many straight segments draw a HUD arc within a pixel tolerance at any screen density.
 */
package technologies.next.client;

/** Resolution-aware tessellation budget for synthetic curved instruments. */
final class HudResolution {

    private static final double MAX_CHORD_ERROR_PX = 0.55d;
    private static final double MAX_TURN_RADIANS = Math.toRadians(6.0d);
    private static final int MIN_ARC_STEPS = 1;
    private static final int MAX_ARC_STEPS = 2048;

    private HudResolution() {}

    /**
     * The segment count that keeps both the visible chord-sag error and the angular turn
     * per step bounded at the current screen density.
     *
     * @param unitRadius radius in HUD coordinates before the screen scale
     * @param sweepDegrees arc sweep in degrees
     * @param pixelsPerUnit current pixels per HUD unit
     */
    static int arcSteps(float unitRadius, float sweepDegrees, float pixelsPerUnit) {
        if (!(unitRadius > 0f && sweepDegrees > 0f && pixelsPerUnit > 0f)) return MIN_ARC_STEPS;
        double radius = Math.max(1f, unitRadius * pixelsPerUnit);
        // Each step angle is the smaller of 6° and 2·acos(1 − 0.55/r), the angle whose chord sags
        // 0.55 px. At r = 1000 px that is 0.066 rad, so a full circle takes 95 steps; at r = 96 px
        // the 6° cap wins, giving 60. Non-positive or NaN inputs give 1.
        double stepRadians = Math.min(
                MAX_TURN_RADIANS,
                2d * Math.acos(1d - MAX_CHORD_ERROR_PX / radius));
        double steps = Math.toRadians(sweepDegrees) / stepRadians;
        return Math.max(MIN_ARC_STEPS, Math.min(MAX_ARC_STEPS,
                (int) Math.ceil(steps)));
    }

}
