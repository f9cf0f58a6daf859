/*
 * Shared animation constants and a clamped smoothstep easing for the battle-style UI.
 */
package technologies.next.client;

public final class BattleStyle {

    private BattleStyle() {}

    public static final float RATE = 0.16f;
    public static final float SNAP = 0.004f;
    public static final float STAND_SLIDE = 16.0f;
    public static final float ENTER_RIGHT = 40.0f;
    public static final float ENTER_LEFT = 28.0f;

    /**
     * smoothstep (3-2x)x²。入力は [0,1] にクランプする。
     */
    public static float ease(float t) { 
		// For example, 0.25 maps to 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
		float x = t < 0 ? 0 : t > 1 ? 1 : t; return x * x * (3 - 2 * x); }
}
