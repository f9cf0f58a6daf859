/*
 * Collects screen rectangles in a fixed array of up to 12 per frame. claim() projects a box's four corners
 * through a matrix with a pinhole model and stores their bounds; its focal length comes from
 * Attitude.fovDeg(). dodge() tests a label box against those rectangles and adds up the cheapest
 * one-axis pushes over at most three passes. It then eases the result separately for each of four
 * label slots. The first claim also triggers Attitude.hook() once and registers the reset that
 * empties the array as each frame's world pass begins. dodge only sees rectangles claimed before it
 * runs in the same frame.
 */
package technologies.next.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * shared screen-space reservations for world labels. claim() projects a box to screen
 * space and records its rectangle; dodge() returns a smoothed offset that pushes a
 * label out of the recorded rectangles.
 */
public final class ScreenClaim {

    private ScreenClaim() {}

    private static final int MAX = 12;
    /**
     * Claim i occupies RECT[4i] to RECT[4i+3].
     */
    private static final float[] RECT = new float[MAX * 4]; // [x0,y0,x1,y1] per claim
    private static int count = 0;
    private static boolean hooked = false;

    // smoothed offset per label slot
    private static final int SLOTS = 4;
    private static final float[] SMOOTH = new float[SLOTS * 2]; // smoothed [dx,dy] per slot
    private static final float EASE = 0.18f;
    /**
     * The largest shift, in pixels, dodge accepts on either axis before giving up and using no
     * shift.
     */
    private static final float LIMIT = 150f;

    /**
     * The guard makes Attitude.hook() run at most once, from the first claim, and registers the
     * per-frame reset once: at the highest priority, the AFTER_ENTITIES stage clears the claims
     * before the world renderers claim or dodge.
     */
    private static void hook() {
        if (hooked) return;
        hooked = true;
        Attitude.hook();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderLevelStageEvent.class, e -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) count = 0;
        });
    }

    /** projects the box (±hw, ±hh at depth z) through m to screen space and reserves its bounds. */
    public static void claim(Matrix4f m, float hw, float hh, float z) {
        hook();
        final Minecraft mc = Minecraft.m_91087_();
        // Once MAX claims are stored in a frame, further boxes that frame are silently dropped.
        if (mc == null || mc.m_91268_() == null || count >= MAX) return;
        final float sh = mc.m_91268_().m_85446_(), sw = mc.m_91268_().m_85445_();
        // pixel focal length from the measured FOV
        final float focal = (sh / 2f) / (float) Math.tan(Math.toRadians(Attitude.fovDeg()) / 2.0);
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the x sign and bit 1 picks the y sign, so i = 0..3 visits all four
            // corners.
            final float lx = ((i & 1) == 0) ? -hw : hw, ly = ((i & 2) == 0) ? -hh : hh;
            final Vector3f v = new Vector3f(lx, ly, z);
            m.transformPosition(v);
            // Camera space looks down -z. If any corner has z above -0.05, the whole box is
            // dropped.
            if (v.z > -0.05f) return; // behind the camera — no reservation
            // sx = sw/2 + cam.x / -cam.z * focal ; sy = sh/2 - cam.y / -cam.z * focal
            final float px = sw / 2f + (v.x / -v.z) * focal;
            final float py = sh / 2f - (v.y / -v.z) * focal;
            x0 = Math.min(x0, px); y0 = Math.min(y0, py); x1 = Math.max(x1, px); y1 = Math.max(y1, py);
        }
        // The box is kept if any part of its bounds overlaps the screen.
        if (x1 < 0 || y1 < 0 || x0 > sw || y0 > sh) return; // off-screen — not worth reserving
        final int k = (count++) * 4;
        RECT[k] = x0; RECT[k + 1] = y0; RECT[k + 2] = x1; RECT[k + 3] = y1;
    }

    /** how many reservations are recorded */
    public static int claims() { return count; }

    /**
     * writes into out the offset that moves the label box out of the reserved rectangles
     * (padded by pad), smoothed per slot. each pass takes the overlap with the cheapest
     * push along one axis; an offset beyond the limit is dropped to zero.
     */
    public static void dodge(int slot, float x0, float y0, float x1, float y1, float pad, float[] out) {
        float dx = 0f, dy = 0f;
        if (count > 0) {
            for (int pass = 0; pass < 3; pass++) { // bounded relaxation (settles a small pile)
                int hit = -1; float best = Float.MAX_VALUE, bx = 0, by = 0;
                for (int i = 0; i < count; i++) {
                    final int k = i * 4;
                    final float ax0 = RECT[k] - pad, ay0 = RECT[k + 1] - pad, ax1 = RECT[k + 2] + pad, ay1 = RECT[k + 3] + pad;
                    // Skips rectangles the shifted label does not overlap on both axes.
                    if (x1 + dx <= ax0 || x0 + dx >= ax1 || y1 + dy <= ay0 || y0 + dy >= ay1) continue;
                    // px moves the label's right edge onto the rectangle's left edge, and pr moves
                    // its left edge onto the rectangle's right edge. Likewise py and pd work
                    // vertically. The smaller magnitude on each axis is the candidate push.
                    final float px = (ax0 - (x1 + dx)), pr = (ax1 - (x0 + dx));
                    final float py = (ay0 - (y1 + dy)), pd = (ay1 - (y0 + dy));
                    final float pushX = (Math.abs(px) < Math.abs(pr)) ? px : pr;
                    final float pushY = (Math.abs(py) < Math.abs(pd)) ? py : pd;
                    final float cost = Math.min(Math.abs(pushX), Math.abs(pushY));
                    // The overlapping rectangle with the cheapest push wins, and only the cheaper
                    // axis moves. A label overlapping by 4 px horizontally and 10 px vertically
                    // moves 4 px in x.
                    if (cost < best) { best = cost; hit = i; bx = (Math.abs(pushX) <= Math.abs(pushY)) ? pushX : 0; by = (Math.abs(pushX) <= Math.abs(pushY)) ? 0 : pushY; }
                }
                if (hit < 0) break;
                dx += bx; dy += by;
            }
            if (Math.abs(dx) > LIMIT || Math.abs(dy) > LIMIT) { dx = 0; dy = 0; } // runaway guard: bail to no shift
        }
        // The slot is clamped to 0..3, so out-of-range slots share slot 0 or slot 3.
        final int s = Mth.m_14045_(slot, 0, SLOTS - 1) * 2;
        // Each call moves 18% of the way to the new offset: from 0 toward 20 it gives 3.6, then
        // about 6.55.
        SMOOTH[s] += (dx - SMOOTH[s]) * EASE; SMOOTH[s + 1] += (dy - SMOOTH[s + 1]) * EASE;
        if (Math.abs(SMOOTH[s]) < 0.25f) SMOOTH[s] = 0f; // snap tiny residues to zero
        if (Math.abs(SMOOTH[s + 1]) < 0.25f) SMOOTH[s + 1] = 0f;
        out[0] = SMOOTH[s]; out[1] = SMOOTH[s + 1];
    }
}
