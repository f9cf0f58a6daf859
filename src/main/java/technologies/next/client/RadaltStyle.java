/*
 * Public constants for tuning values, tick counts, tape layout positions and colours. The private
 * constructor blocks instances, so callers read the values through the class name only.
 */
package technologies.next.client;

public final class RadaltStyle {

    private RadaltStyle() {}

    public static final float SAFE_FALL = 3.0f;
    public static final double GLIDE_PIN_VY = -0.5;
    public static final double FREEFALL_G = 0.08;
    public static final double FREEFALL_DRAG = 0.98;
    public static final int SCAN_MAX = 400;
    public static final double SCAN_BIAS = 0.02;
    public static final double SINK_MIN = 0.08;

    public static final double FLOOR_AGL = 6.0;
    public static final double ALWAYS_AGL = 60.0;
    public static final int BLEND_TICKS = 6;

    /**
     * GATE_STEP divides GATE_TOP evenly, giving twenty steps of 100 from 100 up to 2000.
     */
    public static final int GATE_STEP = 100;
    public static final int GATE_TOP = 2000;
    /**
     * Lower values kept in descending order, from 75 down to 10, all below GATE_STEP.
     */
    public static final int[] GATE_LOW = {75, 50, 25, 10};
    public static final int FLASH_TICKS = 26;
    public static final int GATE_REFRACTORY = 40;

    public static final float TAPE_X = -132f;
    public static final float TAPE_TOP = -76f;
    public static final float TAPE_BOT = 48f;
    public static final float TAPE_FULL = 1000f;
    public static final float CALLOUT_Y = -46f;

    public static final int AMBER = 0xFFFFD24A;
    public static final int ORANGE = 0xFFFF9A3C;
    public static final int RED = 0xFFFF6A5A;
    public static final int CYAN = 0xFF5AD8FF;
}
