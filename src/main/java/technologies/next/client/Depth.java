/*
 * Defines named layer depths and turns a depth into drawing parameters for HudDraw: a signed
 * fringe offset, a width factor, an alpha factor and a slight scale. in/out and enter/leave save
 * and restore HudDraw's static WIDTH, DEPTH_OFF and FRINGE_OFF on a fixed 16-slot stack. in/out
 * also push and pop the PoseStack and apply the scale. Every entry must be matched by its exit;
 * balanced reports whether the stack is back at zero.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;

public final class Depth {
    private Depth() {}

    public static final float DEEP = -2F;
    public static final float BASE = -1F;
    public static final float PLATE = 0F;
    public static final float LIVE = 1F;
    public static final float FOCUS = 2F;

    /**
     * The fringe sign flips at this plane, so PLATE at 0 gets a negative offset and LIVE a
     * positive one.
     */
    private static final float FOCAL = 0.5F;

    private static final float FRINGE_BASE = 0.55F;
    private static final float FRINGE_SPREAD = 0.42F;

    // signed fringe offset, growing with distance from the focal plane
    public static float fringe(float z) {
        float d = z - FOCAL;
        // For example, z = 2 gives d = 1.5 and 0.55 + 0.63 = 1.18, while z = 0 gives -(0.55 +
        // 0.21) = -0.76. Exactly at the focal plane, signum makes the result 0.
        return Math.signum(d) * (FRINGE_BASE + FRINGE_SPREAD * Math.abs(d));
    }

    public static float w(float z) {
        // For example, LIVE (z = 1) gives 1.17 and DEEP (z = -2) gives 0.66.
        return 1.0F + z * 0.17F;
    }

    public static float a(float z) {
        // DEEP gives 0.8, and any z above 0 gives more than 1 before Mth.m_14036_ is applied with
        // bounds 0.62 and 1.
        return Mth.m_14036_(1.0F + z * 0.10F, 0.62F, 1.0F);
    }

    private static float sizeGain(float z) {
        return 1.0F + z * 0.007F;
    }

    /**
     * Beyond 16 levels sp keeps counting but nothing is saved, so leaving those levels restores
     * nothing.
     */
    private static final int MAX = 16;
    private static final float[] SAVED_W = new float[MAX];
    private static final float[] SAVED_DEPTH = new float[MAX];
    private static final float[] SAVED_FRINGE = new float[MAX];
    private static int sp = 0;

    public static void in(PoseStack ms, float z) {
        ms.m_85836_();
        if (sp < MAX) {
            SAVED_W[sp] = HudDraw.WIDTH;
            SAVED_DEPTH[sp] = HudDraw.DEPTH_OFF;
            SAVED_FRINGE[sp] = HudDraw.FRINGE_OFF;
        }
        sp++;

        float f = fringe(z);
        HudDraw.DEPTH_OFF = f;
        HudDraw.FRINGE_OFF = Math.abs(f);
        // WIDTH is multiplied, so nested layers compound until each exit restores the saved value.
        HudDraw.WIDTH *= w(z);

        float s = sizeGain(z);
        // The scale is skipped when s is exactly 1, which happens at z = 0.
        if (s != 1.0F) ms.m_85841_(s, s, 1.0F);
    }

    public static void out(PoseStack ms) {
        sp--;
        if (sp >= 0 && sp < MAX) {
            HudDraw.WIDTH = SAVED_W[sp];
            HudDraw.DEPTH_OFF = SAVED_DEPTH[sp];
            HudDraw.FRINGE_OFF = SAVED_FRINGE[sp];
        }
        // sp is held at zero, so an unmatched exit cannot index below the stack.
        if (sp < 0) sp = 0;
        ms.m_85849_();
    }

    /**
     * Does the same as in but leaves the PoseStack and scale alone, so it pairs with leave, not
     * out.
     */
    public static void enter(float z) {
        if (sp < MAX) {
            SAVED_W[sp] = HudDraw.WIDTH;
            SAVED_DEPTH[sp] = HudDraw.DEPTH_OFF;
            SAVED_FRINGE[sp] = HudDraw.FRINGE_OFF;
        }
        sp++;
        float f = fringe(z);
        HudDraw.DEPTH_OFF = f;
        HudDraw.FRINGE_OFF = Math.abs(f);
        HudDraw.WIDTH *= w(z);
    }

    public static void leave() {
        sp--;
        if (sp >= 0 && sp < MAX) {
            HudDraw.WIDTH = SAVED_W[sp];
            HudDraw.DEPTH_OFF = SAVED_DEPTH[sp];
            HudDraw.FRINGE_OFF = SAVED_FRINGE[sp];
        }
        if (sp < 0) sp = 0;
    }

    public static boolean balanced() {
        return sp == 0;
    }

    /**
     * Sets the offsets directly without touching the stack or WIDTH.
     */
    public static void off() {
        HudDraw.DEPTH_OFF = 0F;
        HudDraw.FRINGE_OFF = 0.9F;
    }
}
