/*
 * Draws a timed alert panel for one of three triggers: an impact countdown from Impact, low health
 * on pl, or at least two monsters near pl. render picks the trigger each frame and latches the
 * alert into static fields when a trigger first appears. When the trigger ends, render decides
 * whether the player came through unhurt, and only an unhurt end keeps the panel up for a
 * cool-down, a CLEAR stamp and a fade. Progress is measured in frames of FR clock units. panel
 * then draws the frame, typed headline, readout and tube, the tube using capsule and disc for its
 * shapes. All state lives in static fields shared by every call.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Monster;

/** CAUTION Alert Stage */
public final class CautionStage {

    /** Ground Impact Present Threshold */
    private static final float SHOW_SECS = 3.4f;

    /** Readout URGENT Below This Time */
    private static final float URGENT_SECS = 1.2f;

    /** Ticks Per Animation Frame */
    static final float FR = 0.83333397f;

    /** Alert Appear Beat */
    static final float APPEAR_FR = 5f;

    /** Chromatic-Shift Peak */
    static final float SHIFT_PEAK_FR = 1.5f;

    /** Sequential Headline Typewriter Beat */
    static final float HEAD_FR = 8f;

    /** Tactical-Tube Redraw Start Beat */
    static final float TUBE_START_FR = 5f;

    /** Edge Red Snap Beat */
    static final float EDGE_SNAP_FR = 2f;

    /** Fill-Glow Lag Beat */
    static final float FILL_FOLLOW_FR = 5f;

    /** Red -> Amber Cool-Down Beat */
    static final float TO_AMBER_FR = 3f;

    /** "CLEAR" Stamp Arrives After Cool-Down */
    static final float WORD_AFTER_FR = 1f;

    /** Post-Clear Hold Beat */
    static final float HOLD_FR = 12f;

    /** Fade Beat */
    static final float FADE_FR = 24f;

    /** CAUTION: ACCENT RED-ORANGE */
    static final int RED_ORANGE = 0xFFE0603A;

    /** CAUTION Red */
    static final int RED = 0xFFE4243C;

    /** CAUTION Amber */
    static final int AMBER = 0xFFE39A45;

    /** CAUTION Readout Ice */
    static final int ICE = 0xFFEDFFFD;

    /** Chromatic-Shift Violet Channel */
    static final int SHIFT_VIOLET = 0xFF7B6CFF;

    /** Chromatic-Shift Cyan Channel */
    static final int SHIFT_CYAN = 0xFFAAEBFC;

    private CautionStage() {}

    /** Whether The CAUTION Panel Is Currently Live */
    private static boolean live = false;

    /** Tick The Alert Latched */
    private static float since = 0f;

    /** Threat-Gone Moment */
    private static float gone = -1f;

    /** Urgency Zone Entered */
    private static float urgentAt = -1f;

    /** Gone And Survived (So Cool-Down Amber -> Vanish) */
    private static boolean cleared = false;

    /** Health Last Frame, To Tell A Hit From A Dodge */
    private static float lastHp = 0f;

    /**
     * Headline of the current trigger. It is left unchanged when no trigger holds, so the clearing
     * panel still shows the last alert's text until CLEAR replaces it.
     */
    private static String head = "";

    private static String sub = "";

    /** Readout Value */
    private static float reading = 0f;

    /**
     * Full scale for the tube. It uses the fixed maximum for health and hostiles. For timers it is
     * the largest reading seen while live, and at least 0.5 on the latching frame.
     */
    private static float fullScale = 1f;

    /** Whether The Threat Is A Wall Strike */
    private static boolean wall = false;

    /**
     * Unit drawn beside the readout, set by the same branch that sets head.
     */
    private static String unit = "s";

    /** Vitals Alert At Or Below This Health */
    private static final float VITAL_HP = 6f;

    /**
     * Urgent Below This Fraction Of A Fixed Scale
     */
    private static final float URGENT_FRAC = 0.25f;

    /** Reaction Space Red-Line */
    private static final float HOSTILE_RANGE = 8f;

    /** Minimum Hostiles In Range To Alert */
    private static final int HOSTILE_MIN = 2;

    /** Last Scan Tick */
    private static float hostileAt = -99f;

    /** Nearest Hostile Within Reaction Red-Line */
    private static float hostileD = -1f;

    /** Nearest Hostile Distance, Or -1 With Fewer Than HOSTILE_MIN In Range; Rescanned Every 4 Ticks */
    private static float nearestHostile(Minecraft mc, LocalPlayer pl, float clock) {
        // Rescans once 4 clock units have passed, or if clock has moved behind hostileAt, so a
        // lower clock cannot freeze the cache. The initial hostileAt of -99 forces a scan on the
        // first call.
        if (clock - hostileAt >= 4f || clock < hostileAt) {
            hostileAt = clock;
            // The filter repeats the HOSTILE_RANGE distance test on each candidate, so only
            // monsters within 8 count, whatever the query region returns.
            List<Monster> l =
                    mc.f_91073_.m_6443_(
                            Monster.class,
                            pl.m_20191_().m_82400_(HOSTILE_RANGE),
                            e -> e.m_6084_() && e.m_20270_(pl) <= HOSTILE_RANGE);
            // With an empty list best stays at MAX_VALUE, but the size check below then returns
            // -1, so that value never escapes.
            float best = Float.MAX_VALUE;
            for (Monster e : l) best = Math.min(best, e.m_20270_(pl));
            // Example: monsters at 3 and 6 give 3. A single monster at 2 gives -1, because
            // HOSTILE_MIN is 2.
            hostileD = l.size() >= HOSTILE_MIN ? best : -1f;
        }
        return hostileD;
    }

    /**
     * Enabled By The vectorhud.caution System Property
     */
    private static final boolean ENABLED = Boolean.getBoolean("vectorhud.caution");

    /**
     * Draw The Stage, Centered On cx, Above cy
     */
    public static void render(
            GuiGraphics ctx, PoseStack ms, Font tr, Minecraft mc, LocalPlayer pl, float cx, float cy, float u) {
        // Nothing is drawn and no state changes unless the system property is "true", mc.f_91073_
        // exists and pl is non-null.
        if (!ENABLED || mc.f_91073_ == null || pl == null) return;

        // Every timestamp in this class is taken from this clock, so each age is a difference of
        // two clock values.
        float clock = mc.f_91073_.m_46467_() + mc.m_91296_();

        // 1) Pick The Trigger
        boolean ground = Impact.active() && Impact.seconds() < SHOW_SECS;
        // ground is an impact countdown under SHOW_SECS, and terrain is the terrain alert.
        boolean terrain = Impact.terrainAlert();
        boolean now = ground || terrain;
        float s = 0;
        float fixedMax = 0f;
        if (now) {
            // When both alerts fire, the smaller seconds value wins, and a tie goes to ground
            // because the test is strict. Example: ground 2.0 and terrain 1.5 keep terrain true and set
            // ground false.
            if (ground && terrain) {
                terrain = Impact.terrainSeconds() < Impact.seconds();
                ground = !terrain;
            }
            s = terrain ? Impact.terrainSeconds() : Impact.seconds();
            head = terrain ? "TERRAIN IMPACT" : "GROUND IMPACT";
            sub = terrain ? "HEADING" : "DESCENT";
            wall = terrain;
            unit = "s";
        } else if (pl.m_6084_() && pl.m_21223_() <= VITAL_HP) {
            // Health is checked only when no impact alert holds. s is raw health and fixedMax is
            // max health, at least 1. Example: 4 of 20 gives fill 1 - 4/20 = 0.8.
            now = true;
            s = pl.m_21223_();
            fixedMax = Math.max(1f, pl.m_21233_());
            head = "VITALS CRITICAL";
            sub = "INTEGRITY";
            unit = "hp";
        } else {
            // Hostiles are checked last, so the scan runs only when neither earlier trigger holds.
            float d = nearestHostile(mc, pl, clock);
            if (d >= 0) {
                now = true;
                s = d;
                // A hostile at 2 with scale 8 gives fill 0.75 and a readout of "002.0".
                fixedMax = HOSTILE_RANGE;
                head = "HOSTILES CLOSE";
                sub = "PROXIMITY";
                unit = "m";
            }
        }

        // 2) Latch On Rise, Decide Clear Or Hurt On Fall
        if (now && !live) {
            // A rising edge restarts the alert clock and clears the previous end state.
            live = true;
            since = clock;
            gone = -1;
            urgentAt = -1;
            cleared = false;
            // Fixed Scales Use Their Own Max; Timers Start From The First Reading
            fullScale = fixedMax > 0 ? fixedMax : Math.max(s, 0.5f);
            lastHp = pl.m_21223_();
        } else if (!now && live) {
            // A falling edge counts as hurt when pl.f_20916_ is positive, pl.m_6084_() is false,
            // or health fell by more than 0.01 since the last live frame. When hurt, gone stays -1
            // and the return below hides the panel at once.
            live = false;
            boolean hurt = pl.f_20916_ > 0 || !pl.m_6084_() || pl.m_21223_() < lastHp - 0.01f;
            cleared = !hurt;
            gone = hurt
                    ? -1
                    : clock;
        }
        // Switching triggers while live does not relatch, so text, unit and scale change in the
        // middle of the same alert.
        if (live) {
            // The baseline moves every live frame, so only a drop since the previous live frame
            // counts as hurt at the fall.
            lastHp = pl.m_21223_();
            reading = s;
            // A rising timer raises fullScale, which keeps 1 - reading/fullScale within 0..1 for timers.
            fullScale = fixedMax > 0 ? fixedMax : Math.max(fullScale, s);
            // urgentAt is set once per alert, on the first frame under the threshold. Timers use
            // 1.2. Fixed scales use a quarter of their max: 5 for 20 max health, 2 for hostiles.
            if (reading < (fixedMax > 0 ? fixedMax * URGENT_FRAC : URGENT_SECS) && urgentAt < 0) urgentAt = clock;
        }
        // After A Clear, Stay Up For The Hold Plus Fade (In Ticks)
        if (!live && (!cleared || gone < 0 || (clock - gone) > 33.33336f)) return;

        // Code reaches this point only while live, or while cleared within 40 frames (3+1+12+24) ×
        // FR ≈ 33.33 clock units of gone. The panel is 172×44 u, centred on cx, with its top 168 u
        // above cy.
        float w0 = 172 * u, h0 = 44 * u;
        float x = cx - w0 / 2, y1 = cy - 168 * u;

        // —— Ages In Animation Frames ——
        float age = (live ? clock - since : 0) / FR;
        // Frames since gone, or -1 while live. age is forced to 0 once not live.
        float endAge = live ? -1f : (clock - gone) / FR;
        float shift = 0, amber = 0, urgent = 0, follow = 0;
        boolean word = false;
        float a;
        if (live) {
            // Opacity ramps over APPEAR_FR frames. Example: age 2.5 gives 0.5.
            a = clamp01(age / APPEAR_FR);
            shift = shiftAt(age);
            // Edge Turns Red Over Two Frames, Fill And Readout Follow Over Five
            urgent = urgentAt < 0 ? 0f : clamp01((clock - urgentAt) / FR / EDGE_SNAP_FR);
            // Example: 3 frames after urgentAt, the edge (2-frame snap) is fully red and the fill
            // (5-frame lag) is at 0.6.
            follow = urgentAt < 0 ? 0f : clamp01((clock - urgentAt) / FR / FILL_FOLLOW_FR);
        } else {
            // After a clear, amber blends in over frames 0–3, CLEAR appears from frame 4, and the
            // fade runs from frame 16 to 40. urgent and follow are pinned at 1, so cooling always
            // starts from full red.
            amber = clamp01(endAge / TO_AMBER_FR);
            word = endAge >= TO_AMBER_FR + WORD_AFTER_FR;
            a = 1f - clamp01((endAge - (TO_AMBER_FR + WORD_AFTER_FR + HOLD_FR)) / FADE_FR);
            urgent = 1f;
            follow = 1f;
        }

        // age is passed as 0 when not live, so panel uses live to show full text instead of typing
        // it.
        panel(ctx, ms, tr, x, y1, w0, h0, u, a, age, live, shift, urgent, follow, amber, word);
    }

    /** Chromatic-Shift Strength By Frame: Ramps Up To The Peak, Then Back To 0 */
    static float shiftAt(float ageFrames) {
        // Zero outside (0, APPEAR_FR). Examples: age 1.5 gives 1, and age 3.25 gives 1 - 1.75/3.5
        // = 0.5.
        if (ageFrames <= 0 || ageFrames >= APPEAR_FR) return 0f;
        return ageFrames < SHIFT_PEAK_FR
                ? (ageFrames / SHIFT_PEAK_FR)
                : 1f - (ageFrames - SHIFT_PEAK_FR) / (APPEAR_FR - SHIFT_PEAK_FR);
    }

    /** Fixed-Width Readout, Clamped To 0..999.9 */
    static String readout(float secs) {
        // %05.1f pads to five characters including the point: 3.4 becomes "003.4", and a negative
        // becomes "000.0". The 999.9 cap keeps the width fixed.
        return String.format(Locale.ROOT, "%05.1f", Math.max(0, Math.min(999.9f, secs)));
    }

    // ─── THE PANEL ──────────────────────────

    private static void panel(
            GuiGraphics ctx,
            PoseStack ms,
            Font tr,
            float x,
            float y,
            float w,
            float h,
            float u,
            float a,
            float age,
            boolean live,
            float shift,
            float urgent,
            float follow,
            float amber,
            boolean word) {
        // With amber at 0 this is plain RED_ORANGE, so the border only changes colour during the
        // cool-down.
        int edgeC = mix(RED_ORANGE, AMBER, amber); // Border Cools To Amber After Clear
        // The tube stays pale until urgency, then turns red-orange, then amber after a clear.
        int tubeC = mix(mix(0xFFB8D8E0, RED_ORANGE, urgent), AMBER, amber); // Tube Red Only At Urgency
        int edge = col(edgeC, a * 0.78f);
        float[] body = HudDraw.cutRect(x, y, w, h, 7 * u);

        // —— Chromatic Shift: Violet/Cyan Offset Outlines ————
        if (shift > 0f) {
            // The outlines are offset up to 3 u at the shift peak, violet to the left and cyan to
            // the right, and fade with shift.
            float d = 3f * u * shift;
            HudDraw.polyOutline(
                    ctx,
                    HudDraw.cutRect(x - d, y, w, h, 7 * u),
                    Math.max(1f, 0.9f * u),
                    col(SHIFT_VIOLET, 0.55f * shift));
            HudDraw.polyOutline(
                    ctx,
                    HudDraw.cutRect(x + d, y, w, h, 7 * u),
                    Math.max(1f, 0.9f * u),
                    col(SHIFT_CYAN, 0.45f * shift));
        }
        // Dark translucent body, scaled by a so it fades with the panel.
        HudDraw.poly(ctx, body, col(0xFF160504, 0.42f * a));
        float t = Math.max(1f, 0.9f * u);
        HudDraw.polyOutline(ctx, body, t, edge);
        // The inner border is inset 2.6 u on each side, with a smaller corner cut.
        float gp = 2.6f * u;
        HudDraw.polyOutline(
                ctx,
                HudDraw.cutRect(x + gp, y + gp, w - gp * 2, h - gp * 2, 5 * u),
                Math.max(1f, t * 0.8f),
                col(edgeC, a * 0.38f)); // Inner Border

        // —— "CAUTION" Tag (Label) ———————————————
        float tabW = 52 * u, tabH = 9 * u;
        // The tab sits above the top edge and overlaps it by 1 u.
        float[] tab = HudDraw.cutRect(x + 12 * u, y - tabH + 1 * u, tabW, tabH, 3 * u);
        HudDraw.polyOutline(ctx, tab, Math.max(1f, 0.8f * u), col(edgeC, a * 0.6f));
        SuperiorHud.txt(ctx, ms, tr, "CAUTION", x + 12 * u + 5 * u, y - tabH + 1.5f * u, col(edgeC, a * 0.9f), 0.62f * u);

        // —— Warning Triangle + Title + Sub ———————————————
        float tx = x + 10 * u, ty = y + 9 * u, ts = 22 * u;
        // Triangle vertices run apex (top centre), lower right, lower left. The base is at 0.88 of
        // ts.
        float[] tri = {tx + ts / 2, ty, tx + ts, ty + ts * 0.88f, tx, ty + ts * 0.88f};
        HudDraw.polyOutline(ctx, tri, Math.max(1f, 1.3f * u), edge);
        SuperiorHud.txt(ctx, ms, tr, "!", tx + ts / 2 - 2.4f * u * 1.15f, ty + ts * 0.4f, edge, 1.05f * u);

        float hx = x + 40 * u; // Text Left Edge
        String hd = word ? "CLEAR" : head;
        int n = hd.length();
        // Typewriter effect: the full headline shows after HEAD_FR frames. Example: "GROUND
        // IMPACT" (13 chars) at age 4 shows 6 characters.
        int shown = !live ? n : Mth.m_14045_((int) ((age / HEAD_FR) * n), 0, n);
        SuperiorHud.txt(ctx, ms, tr, hd.substring(0, shown), hx, y + 7 * u, edge, 0.92f * u);
        // The sub line is dropped once CLEAR is shown.
        if (!word) SuperiorHud.txt(ctx, ms, tr, sub, hx, y + 25 * u, col(edgeC, a * 0.62f), 0.58f * u);

        // —— Readout: Shown Once The Panel Has Appeared ———
        boolean running = !live || age >= APPEAR_FR;
        // Once not live the tube is full. While live, the fill grows as reading falls toward 0 within
        // fullScale.
        float fill = !live ? 1f : clamp01(1f - reading / fullScale);
        // Ice → Red On Urgency, → Amber After Clear
        int numC = mix(mix(ICE, RED_ORANGE, follow), AMBER, amber);
        if (!word && running) {
            String num = readout(reading);
            // The number is right-aligned 16 u from the right edge, with the unit just after it in
            // smaller, dimmer text.
            SuperiorHud.rtxt(ctx, ms, tr, num, x + w - 16 * u, y + 19 * u, col(numC, a), 1.3f * u);
            SuperiorHud.txt(ctx, ms, tr, unit, x + w - 14 * u, y + 24 * u, col(numC, a * 0.62f), 0.58f * u);
        }

        // —— Tactical Tube ———————————
        float bx = hx, bw = x + w - 9 * u - bx, bh = 4.6f * u;
        // The tube spans from the text edge to 9 u short of the right edge, just above the bottom
        // border.
        float by = y + h - 9.4f * u;
        // Fill Color Follows The Readout
        tube(
                ctx,
                bx,
                by,
                bw,
                bh,
                u,
                a,
                running ? fill : 0f,
                tubeC,
                mix(mix(ICE, RED_ORANGE, follow), AMBER, amber));
    }

    /**
     * Tactical Tubes: Housing Outline + Filling Luminous Column + Ruler Scales.
     */
    private static void tube(
            GuiGraphics ctx,
            float x,
            float y,
            float w,
            float h,
            float u,
            float a,
            float fill,
            int edgeC,
            int fillC) {
        // Outer capsule, then a fainter capsule inset 1.5 u.
        float lw = Math.max(1f, 0.8f * u);
        HudDraw.polyOutline(ctx, capsule(x, y, w, h), lw, col(edgeC, a * 0.9f));
        float in = 1.5f * u;
        HudDraw.polyOutline(
                ctx,
                capsule(x + in, y + in, w - in * 2, h - in * 2),
                Math.max(1f, lw * 0.8f),
                col(edgeC, a * 0.32f));

        // Filling: Column + Neon Leading Edge
        float fx0 = x + in, fx1 = x + in + (w - in * 2) * fill, fy0 = y + in, fy1 = y + h - in;
        // A column 1 pixel wide or less draws nothing, so a fill of 0 also omits the glow.
        if (fx1 - fx0 > 1f) {
            // Both rectangles take rounded integer corners. The second is a highlight strip at
            // least 1 pixel tall along the top.
            ctx.m_280509_(
                    Math.round(fx0),
                    Math.round(fy0),
                    Math.round(fx1),
                    Math.round(fy1),
                    col(edgeC, a * 0.30f));
            ctx.m_280509_(
                    Math.round(fx0),
                    Math.round(fy0),
                    Math.round(fx1),
                    Math.round(fy0 + Math.max(1f, 0.9f * u)),
                    col(fillC, a)); // Top Highlight
            float hr = h * 0.75f;
            // Glow discs are centred on the leading edge fx1, at 0.75 h radius and a brighter core
            // at 0.45 of that.
            HudDraw.poly(ctx, disc(fx1, y + h / 2, hr, 10), col(fillC, a * 0.22f));
            HudDraw.poly(ctx, disc(fx1, y + h / 2, hr * 0.45f, 8), col(fillC, a * 0.7f)); // Bright Core
        }

        // Ruler Ticks, Every Fourth Longer
        int ty0 = Math.round(y + h + 1.4f * u), ty1 = Math.round(y + h + 3f * u);
        // 17 ticks at i/16 of w, both ends included. Ticks 0, 4, 8, 12 and 16 are longer by
        // round(u).
        for (int i = 0; i <= 16; i++) {
            int tx = Math.round(x + w * i / 16f);
            ctx.m_280509_(tx, ty0, tx + 1, i % 4 == 0 ? ty1 + Math.round(u) : ty1, col(edgeC, a * 0.30f));
        }
    }

    /** Capsule Outline From Two Half-Circle Arcs */
    private static float[] capsule(float x, float y, float w, float h) {
        // Two arcs of 9 points each give 36 floats. The right arc runs from top to bottom through
        // the right side, and the left arc from bottom to top, so the points go around in one
        // direction. The radius is h/2, which assumes w ≥ h.
        int seg = 8;
        float r = h / 2;
        float[] p = new float[(seg + 1) * 4];
        int k = 0;
        for (int i = 0; i <= seg; i++) { // Right Half Circle
            double an = -Math.PI / 2 + Math.PI * i / seg;
            p[k++] = x + w - r + (float) Math.cos(an) * r;
            p[k++] = y + r + (float) Math.sin(an) * r;
        }
        for (int i = 0; i <= seg; i++) { // Left Half Circle
            double an = Math.PI / 2 + Math.PI * i / seg;
            p[k++] = x + r + (float) Math.cos(an) * r;
            p[k++] = y + r + (float) Math.sin(an) * r;
        }
        return p;
    }

    private static float[] disc(float cx, float cy, float r, int seg) {
        // seg evenly spaced points around the circle, stored as x, y pairs starting at angle 0.
        float[] p = new float[seg * 2];
        for (int i = 0; i < seg; i++) {
            double an = 2 * Math.PI * i / seg;
            p[i * 2] = cx + (float) Math.cos(an) * r;
            p[i * 2 + 1] = cy + (float) Math.sin(an) * r;
        }
        return p;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(v, 1f);
    }

    /** Linear RGB Blend, Opaque Result */
    private static int mix(int c0, int c1, float t) {
        t = clamp01(t);
        // Blends only the RGB channels. The alphas of c0 and c1 are ignored and the result is
        // always 0xFF opaque.
        int r = Math.round((c0 >> 16 & 255) * (1 - t) + (c1 >> 16 & 255) * t);
        int g = Math.round((c0 >> 8 & 255) * (1 - t) + (c1 >> 8 & 255) * t);
        int b = Math.round((c0 & 255) * (1 - t) + (c1 & 255) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int col(int argb, float a) {
        // Scales the colour's own alpha byte by a. Example: 0xFF at a 0.5 gives 127.5, which
        // rounds to 128.
        int al = Math.round((argb >>> 24 & 255) * Mth.m_14036_(a, 0, 1));
        return (al << 24) | (argb & 0xFFFFFF);
    }

    /**
     * True only while a trigger holds. It is false during the clear animation, even though render
     * still draws then.
     */
    public static boolean showing() {
        return live;
    }
}
