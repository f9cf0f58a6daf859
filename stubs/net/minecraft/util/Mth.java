// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth: only the members VECTOR HUD calls.
package net.minecraft.util;

/**
 * sin and cos call Math directly, so they give exact values where the game reads its lookup table.
 */
public final class Mth {
    private Mth() {}

    /** sin */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    /** cos */
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    /** sqrt */
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    /** floor(double) */
    public static int m_14107_(double v) { return (int) Math.floor(v); }

    /** clamp(int, int, int) */
    public static int m_14045_(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }
    /** clamp(float, float, float) */
    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    /** clamp(double, double, double) */
    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return m_14008_(v, lo, hi); }

    /** positiveModulo(float, float) */
    public static float m_14091_(float a, float b) { return (a % b + b) % b; }

    /** wrapDegrees(float) */
    public static float m_14177_(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** wrapDegrees(double) */
    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    public static double wrapDegrees(double deg) { return m_14175_(deg); }

    /** lerp(float, float, float) */
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    /** lerp(double, double, double) */
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
}
