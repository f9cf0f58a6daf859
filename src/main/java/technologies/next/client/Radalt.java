/*
 * Each client tick, tick stands the altimeter down for the player-state, sink and config checks;
 * otherwise it raycasts straight down from the flight body, classifies what it hits, and stores
 * height above ground, sink, time to ground, a damage estimate and a severity tier in shared
 * static fields. render reads only those fields each frame. It draws a square-root tape, gate
 * notches, the reading and the warning lines, or hands the same values to FriendlyHud when that is
 * active. present and stand ease blend up or down by a sixth per tick, so the display fades in and
 * out, and render draws nothing while blend is near zero. gates flashes the lowest altitude gate
 * crossed while descending.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

// Radio altimeter: height above the terrain actually below, taken from a
// downward raycast each tick while airborne, with fall-damage estimates.
public final class Radalt {
    /**
     * Surface codes; the surface field holds these values as plain ints.
     */
    public static final int SURF_SOLID = 0;
    public static final int SURF_WATER = 1;
    public static final int SURF_LAVA = 2;
    public static final int SURF_VOID = 3;
    public static final int SURF_NODATA = 4;

    private Radalt() {}

    /**
     * True only on ticks where present ran; blend trails it so drawing continues while fading out.
     */
    private static boolean live = false;
    private static float blend = 0f;
    private static double agl = 0;
    private static double sink = 0;    // downward speed, blocks per tick
    /**
     * Seconds to ground, or -1 when unknown: no sink in steady flight, or no impact within 600
     * simulated ticks.
     */
    private static float ttg = -1f;
    private static int surface = 0;    // 0 solid 1 water 2 lava 3 none 4 no data
    private static int groundY = 0;
    private static int tier = 0;
    private static int dmg = 0;
    private static String note = null;
    private static boolean gliding = false;

    /**
     * NaN means there is no previous sample, so the next call to gates seeds it instead of
     * comparing across a gap.
     */
    private static double prevAgl = Double.NaN;
    /**
     * gate is the last gate flashed, flash counts down from 26 ticks, and gateAge counts ticks
     * since that flash, stopping at the 9999 sentinel.
     */
    private static int gate = 0;
    private static int flash = 0;
    private static int gateAge = 9999;

    // Height left before a fall starts to hurt, and before the warn and lethal
    // tiers. Zero when the fall is cushioned or the player is in a vehicle.
    private static double hurtAgl = 0;
    private static double warnAgl = 0;
    private static double lethalAgl = 0;

    // Vehicle sink rate (blocks per tick) at which the descent alarm arms.
    private static final double VEH_SINK_ALARM = 0.35;
    // Vehicle time-to-ground thresholds in seconds: pull-up, then advisory.
    private static final float VEH_PULLUP_S = 3f, VEH_READ_S = 6f;

    // Presence eases so the tape never pops.
    private static final float BLEND_RATE = 1f / RadaltStyle.BLEND_TICKS;

    public static boolean active() { return live; }
    public static double agl() { return agl; }
    static boolean lavaBelow() { return live && surface == SURF_LAVA; }

    // 0 stands down; 1 caution, 2 warning, 3 imminent impact.
    public static int alarmTier() {
        // Tier 1 never alarms. Tier 2 gives caution, and tier 3 gives imminent impact only while
        // ttg is known and under 1.5 s; for example, tier 3 with ttg 2.0 returns 2.
        if (!live || tier < 2) return 0;
        if (tier >= 3) return (ttg >= 0 && ttg < 1.5f) ? 3 : 2;
        return 1;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_;
        ClientLevel w = mc.f_91073_;
        // Timers advance before any early return, so a gate flash runs out even while the
        // altimeter is standing down.
        if (flash > 0) flash--;
        if (gateAge < 9999) gateAge++;

        if (pl == null || w == null || !SuperiorHud.isOnline()
                || !HudConfig.get().groundProximity) {
            stand();
            return;
        }

        boolean veh = Tactician.vehicleFlight();
        // Any of these player-state checks stands the display down. So does riding something that
        // Tactician does not report as vehicle flight.
        if (pl.m_20096_() || (pl.m_20159_() && !veh) || pl.m_20069_()
                || pl.m_20077_() || pl.m_6147_()) {
            stand();
            return;
        }

        // Subject and velocity follow the vehicle while seated in one.
        Entity body = Tactician.flightBody(pl);
        Vec3 v = Tactician.flightVelocity(pl);
        double sinkNow = -v.f_82480_;

        boolean flying = pl.m_150110_().f_35935_;
        gliding = pl.m_21255_() || Tactician.modFlight() || veh;
        // Fallen distance comes from the player field when m_21255_ is true, otherwise from
        // Tactician.fallDistance.
        double fallen = pl.m_21255_() ? pl.f_19789_ : Tactician.fallDistance(pl);

        // Below 0.08 blocks per tick (1.6 per second) nothing shows; climbing gives a negative
        // sinkNow, which also lands here.
        if (sinkNow < RadaltStyle.SINK_MIN) { stand(); return; }
        // The body's block x and z are shifted right by 4 to get chunk coordinates. When w.m_7232_
        // is false, the display shows NO TERRAIN DATA with surface 4 instead of casting a ray.
        if (!w.m_7232_((int) Math.floor(body.m_20185_()) >> 4, (int) Math.floor(body.m_20189_()) >> 4)) {
            blind(SURF_NODATA, "NO TERRAIN DATA");
            return;
        }

        // One raycast from the body down to at most 400 blocks or the world floor;
        // any fluid counts as a surface.
        double y0 = body.m_20186_() - RadaltStyle.SCAN_BIAS;
        // The cast is capped at 400 blocks but never goes below the world floor; for example, a
        // body at y 150 with floor -64 casts down to -64.
        double yEnd = Math.max(w.m_141937_(), y0 - RadaltStyle.SCAN_MAX);
        Vec3 from = new Vec3(body.m_20185_(), y0, body.m_20189_());
        Vec3 to = new Vec3(body.m_20185_(), yEnd, body.m_20189_());
        BlockHitResult rc = w.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, pl));
        // A miss within that range shows NO SURFACE BELOW with surface 3, not a reading.
        if (rc == null || rc.m_6662_() != HitResult.Type.BLOCK) {
            blind(SURF_VOID, "NO SURFACE BELOW");
            return;
        }
        double gy = rc.m_82450_().f_82480_;

        // Height is measured from the body's y to the hit point, so a fluid surface counts rather
        // than the bed under it.
        agl = Math.max(0, body.m_20186_() - gy);
        groundY = (int) Math.floor(gy);
        FluidState fs = w.m_6425_(rc.m_82425_());
        // Lava is tested before water; any other fluid state at the hit block counts as solid (0).
        surface = fs.m_205070_(FluidTags.f_13132_) ? SURF_LAVA : fs.m_205070_(FluidTags.f_13131_) ? SURF_WATER : SURF_SOLID;

        sink = sinkNow;
        // Flying or gliding uses the constant-sink estimate; otherwise gravity and drag are
        // simulated.
        ttg = timeToGround(agl, v.f_82480_, gliding || flying);

        float hp = pl.m_21223_() + pl.m_6103_();
        boolean noFall = pl.m_21023_(MobEffects.f_19591_) || pl.m_21023_(MobEffects.f_19620_);
        // Pinned means gliding with a vertical velocity above -0.5 blocks per tick.
        boolean pinned = gliding && v.f_82480_ > RadaltStyle.GLIDE_PIN_VY;

        // Name whatever suppresses the fall-damage estimate.
        note = null;
        // Only the first matching cause is named: vehicle, then creative flight, slow fall, water,
        // then pinned glide.
        if (veh) note = Tactician.aircraft() ? "AIRCRAFT" : "MOUNT";
        else if (flying) note = "CREATIVE FLIGHT";
        else if (noFall) note = "SLOW FALL";
        else if (surface == SURF_WATER) note = "WATER \u2014 FALL NULLED";
        else if (pinned) note = "GLIDE \u2014 FALL PINNED";

        // The first 3 blocks of a fall are free. Example: fallen 2 and agl 10.4 give total 12.4
        // and dmg ceil(9.4) = 10. With hp 20 that is tier 2 (at least half), and dmg 20 would be
        // tier 3.
        double total = (note != null) ? 0 : (fallen + agl);
        dmg = (int) Math.max(0, Math.ceil(total - RadaltStyle.SAFE_FALL));

        // Tiers are relative to the player's current health.
        if (dmg <= 0) tier = 0;
        else if (dmg >= hp) tier = 3;
        else if (dmg >= hp / 2f) tier = 2;
        else tier = 1;

        // Vehicles have no visible health budget; the tier follows time to ground instead.
        if (veh) {
            // The vehicle tier replaces the health tier. Example: sink 0.5 with ttg 2.5 gives tier
            // 3, ttg 4 gives tier 1, and ttg 7 or sink under 0.35 gives tier 0.
            boolean sinking = sinkNow >= VEH_SINK_ALARM && ttg >= 0;
            tier = (sinking && ttg < VEH_PULLUP_S) ? 3
                    : (sinking && ttg < VEH_READ_S) ? 1 : 0;
        }

        // Lava overrides everything above, including the vehicle tier and any earlier note.
        if (surface == SURF_LAVA) { tier = 3; note = "LAVA"; }

        // The three heights are the remaining drops to total falls of 3, hp/2+3 and hp+3, matching
        // the tier boundaries. Example: hp 20 and fallen 5 give hurt 0, warn 8 and lethal 18.
        double spent = (note != null) ? 0 : fallen;
        hurtAgl = Math.max(0, RadaltStyle.SAFE_FALL - spent);
        warnAgl = Math.max(0, (hp / 2f + 3f) - spent);
        lethalAgl = Math.max(0, (hp + 3f) - spent);
        if (veh) { hurtAgl = 0; warnAgl = 0; lethalAgl = 0; }
        // Shown only at least 6 blocks up, and only when harm is predicted, the height is 60 or
        // more, or lava is below; anything else fades out.
        boolean worth = agl >= RadaltStyle.FLOOR_AGL && (tier > 0 || agl >= RadaltStyle.ALWAYS_AGL || surface == SURF_LAVA);
        if (!worth) { stand(); return; }

        present();
        // gates runs only on shown ticks, and stand resets prevAgl, so crossing detection restarts
        // after any hidden tick.
        gates();
    }

    private static void present() {
        live = true;
        // At a rate of 1/6, a full fade-in takes six ticks.
        blend = Math.min(1f, blend + BLEND_RATE);
    }

    private static void blind(int kind, String why) {
        surface = kind;
        // Readings are zeroed but present still runs, so the surface word shows. Clearing prevAgl
        // makes the next real reading seed gates afresh.
        agl = 0; sink = 0; ttg = -1; tier = 0; dmg = 0;
        note = why; gate = 0; flash = 0; prevAgl = Double.NaN;
        hurtAgl = 0; warnAgl = 0; lethalAgl = 0;
        present();
    }

    private static void stand() {
        live = false;
        blend = Math.max(0f, blend - BLEND_RATE);
        // Readings are kept while blend fades, so the tape fades out on its last values; they are
        // cleared only once blend reaches zero.
        if (blend <= 0f) {
            agl = 0; sink = 0; ttg = -1; tier = 0; dmg = 0;
            note = null; gate = 0; flash = 0; gateAge = 9999;
        }
        prevAgl = Double.NaN;
    }

    // Gate crossings: every gate passed since last tick is checked and the
    // lowest one is flashed.
    private static void gates() {
        double now = agl;
        if (Double.isNaN(prevAgl)) { prevAgl = now; return; }
        // Only descent below a gate calls it out; climbing through one is not news.
        if (now >= prevAgl) { prevAgl = now; return; }

        // Every gate between the two samples is crossed in one step. Example: prevAgl 230 and now
        // 95 crosses 200 and 100, and hit becomes 100, the lowest.
        int hit = 0;
        for (int g = RadaltStyle.GATE_STEP; g <= RadaltStyle.GATE_TOP; g += RadaltStyle.GATE_STEP)
            if (prevAgl > g && now <= g) hit = (hit == 0) ? g : Math.min(hit, g);
        for (int g : RadaltStyle.GATE_LOW)
            if (prevAgl > g && now <= g) hit = (hit == 0) ? g : Math.min(hit, g);
        prevAgl = now;
        if (hit == 0) return;
        // The same gate does not re-flash within 40 ticks.
        if (hit == gate && gateAge < RadaltStyle.GATE_REFRACTORY) return;
        gate = hit;
        gateAge = 0;
        flash = RadaltStyle.FLASH_TICKS;
    }

    // Seconds to ground. A steady glide uses constant sink; otherwise vanilla
    // gravity and drag are stepped tick by tick for up to 600 ticks.
    private static float timeToGround(double h, double vy, boolean steady) {
        if (h <= 0) return 0f;
        if (steady) {
            double s = -vy;
            // Blocks divided by blocks per tick gives ticks, and dividing by 20 gives seconds.
            // Example: h 40 with s 0.5 gives 80 ticks, 4.0 s.
            return s < 0.001 ? -1f : (float) (h / s / 20.0);
        }
        double v = vy, fallen = 0; // vanilla fall speed is negative
        for (int t = 1; t <= 600; t++) {
            // Gravity is subtracted before drag each tick. Example: from vy 0, tick 1 gives v
            // -0.0784 and fallen 0.0784.
            v = (v - RadaltStyle.FREEFALL_G) * RadaltStyle.FREEFALL_DRAG;
            fallen -= v;
            if (fallen >= h) return t / 20f;
        }
        // -1 when the ground is not reached within 600 ticks (30 s).
        return -1f;
    }

    // ── Draw ───────────────────────────────────────────────────────────────

    public static void render(GuiGraphics ctx, PoseStack ms, Font tr, Minecraft mc,
                              float cx, float cy, float u) {
        // Cleared every frame; only a drawn surface label sets it again.
        GROUND_BOX[0] = Float.NaN;
        // GROUND_BOX stays NaN on these early returns, as it does on the FriendlyHud path.
        if (blend <= 0.01f || !Theme.on("radalt")) return;
        // Overall alpha tops out at 0.95 even at full blend.
        float a = blend * 0.95f;

        if (FriendlyHud.active()) {
            // The boolean tells FriendlyHud whether a real surface was hit, meaning surface is
            // neither 3 nor 4.
            FriendlyHud.radalt(ctx, ms, tr, cx, cy, u, a, agl, tier,
                    surface != SURF_VOID && surface != SURF_NODATA, surfaceWord(),
                    hurtAgl, warnAgl, lethalAgl);
            return;
        }
        // Set each frame so label's coverage test pads in the current unit size.
        yieldPad = 1.5f * u;
        // World time plus partial tick drives the pulse; without a level the clock stays at 0.
        float clock = mc.f_91073_ == null ? 0f : mc.f_91073_.m_46467_() + mc.m_91296_();
        int ink2 = argb(SuperiorHud.themeInk2());
        int ink3 = ink3();
        int ice = argb(SuperiorHud.themeIce());
        int col = tierColor(ice);
        // At tier 3 the alpha factor swings quickly between 0.1 and 1.0, at tier 2 more slowly
        // between 0.44 and 1.0; lower tiers stay steady.
        float pulse = tier >= 3 ? (0.55f + 0.45f * Mth.m_14031_(clock * 0.62f))
                : tier == 2 ? (0.72f + 0.28f * Mth.m_14031_(clock * 0.34f)) : 1f;

        float x = cx + HudLayout.of(Signature.key()).tapeX() * u + HudPlace.dx(HudLayout.Part.TAPE);
        float yTop = cy + RadaltStyle.TAPE_TOP * u;
        float yBot = cy + RadaltStyle.TAPE_BOT * u;

        label(ctx, ms, tr, "RADALT \u00b7 AGL", x + 8 * u, yTop - 10 * u,
                SuperiorHud.withAlpha(ice, a), 0.55f * u);

        // The gate is passed only while flashing, so the mesh highlights it; otherwise it gets 0.
        HoloPanelMesh.Mesh tape = RadaltMesh.build(Signature.key(), agl, tier, pulse,
                surface != SURF_VOID && surface != SURF_NODATA, surface == SURF_WATER, surface == SURF_LAVA,
                hurtAgl, warnAgl, lethalAgl, flash > 0 ? gate : 0,
                ice, ink3, ink2, RadaltStyle.AMBER, RadaltStyle.RED);
        OmegaMesh.Style tflat = new OmegaMesh.Style(0, 0, 0, 1, 0, 0f, false, false, "");
        HoloPanelRenderer.draw(ctx, tape, a,
                new OmegaMesh.View(x, cy, u * OmegaMesh.FLAT_FIX, tflat, 0f, 0f));

        if (surface == SURF_VOID || surface == SURF_NODATA) {
            // No surface or no data: the word and a dashed reading instead of a number.
            float gx = label(ctx, ms, tr, surfaceWord(), x + 8 * u, yBot + 3 * u,
                    SuperiorHud.withAlpha(surface == SURF_VOID ? RadaltStyle.AMBER : ink3, a * 0.9f), 0.55f * u);
            // Both rows are the same single line here, because no Y row is drawn.
            groundBox(x + 8 * u, gx, yBot + 3 * u, yBot + 3 * u, 0.55f * u);
            rtxt(ctx, ms, tr, "\u2014 \u2014", x - 8 * u, yTop + 4 * u,
                    SuperiorHud.withAlpha(ink3, a * 0.8f), 0.95f * u);
            return;
        }

        // Notch labels: a flashing gate reserves its spot first.
        notchN = 0;
        notchGap = (3.5f * HudTypography.textScale() + 1.5f) * u;
        // The flashing gate's position is reserved first, so unlit labels too close to it are
        // skipped. Gates above 1000 are left out because the tape ends there.
        if (flash > 0 && gate > 0 && gate <= RadaltStyle.TAPE_FULL)
            NOTCH_Y[notchN++] = pos(gate, yTop, yBot);
        for (int g = RadaltStyle.GATE_STEP; g <= RadaltStyle.GATE_TOP; g += RadaltStyle.GATE_STEP)
            notch(ctx, ms, tr, x, yTop, yBot, g, true, ink2, ink3, a, u);
        for (int g : RadaltStyle.GATE_LOW)
            notch(ctx, ms, tr, x, yTop, yBot, g, false, ink2, ink3, a, u);

        int gcol = surface == SURF_LAVA ? RadaltStyle.RED : (surface == SURF_WATER ? RadaltStyle.CYAN : ink2);
        float gx = label(ctx, ms, tr, surfaceWord(), x + 8 * u, yBot + 3 * u,
                SuperiorHud.withAlpha(gcol, a * 0.9f), 0.52f * u);
        float gyBot = yBot + 3 * u;
        if (surface == SURF_SOLID || surface == SURF_WATER || surface == SURF_LAVA) {
            gx = Math.max(gx, label(ctx, ms, tr, "Y" + groundY, x + 8 * u, yBot + 10 * u,
                    SuperiorHud.withAlpha(ink3, a * 0.8f), 0.50f * u));
            gyBot = yBot + 10 * u;
        }
        groundBox(x + 8 * u, gx, yBot + 3 * u, gyBot, 0.52f * u);

        // The reading rides beside its own tape position.
        float my = pos(agl, yTop, yBot);
        String rd = ((int) Math.round(agl)) + "M";
        // With enlarged text on boxed layouts, the reading shrinks to fit its box.
        float rs = 0.95f;
        float kT = HudTypography.textScale();
        // fit is the smaller of the height and width fits, but at least 1, and the reading shrinks
        // only when the text scale exceeds it. Example: fit 1.2 and kT 1.5 give rs 0.76.
        if (kT > 1f && readingBoxed(Signature.key())) {
            float mid = -0.27499986f;
            float fitH = (4.3500004f + mid) / 3.325f;
            float fitW = (2 * 11.8f / Math.max(1f, tr.m_92895_(rd) * 0.95f));
            float fit = Math.max(1f, Math.min(fitH, fitW));
            if (kT > fit) rs = 0.95f * fit / kT;
        }
        // The baseline moves down in proportion to the shrink and stays put while rs is 0.95.
        rtxt(ctx, ms, tr, rd, x + -8f * u,
                my + -3.6f * u + 0.95f * u * 3.5f * (1f - rs / 0.95f),
                SuperiorHud.withAlpha(col, a * pulse), rs * u);

        // sink is multiplied by 20 to convert blocks per tick into per second; the time part is
        // added only when ttg is known.
        String s2 = String.format("\u25bc%.0f M/S", sink * 20.0);
        if (ttg >= 0) s2 += "   " + String.format("%.1fS", ttg);
        // Lower lines move down as the text scale grows.
        float grow = Math.max(0f, HudTypography.textScale() - 1f) * 3.5f;
        float line2 = my + 7 * u + grow * 1.5699999f * u;
        float line3 = my + 15 * u + grow * 2.81f * u;
        rtxt(ctx, ms, tr, s2, x - 8 * u, line2,
                SuperiorHud.withAlpha(ink2, a * 0.9f), 0.62f * u);
        // A note wins over the damage text, and lethal is shown from tier 3, including vehicle and
        // lava tiers.
        String s3 = note != null ? note
                : tier >= 3 ? ("LETHAL \u2212" + dmg)
                : dmg > 0 ? ("\u2212" + dmg + " HP")
                : "NO DAMAGE";
        rtxt(ctx, ms, tr, s3, x - 8 * u, line3,
                SuperiorHud.withAlpha(note != null ? ink3 : col, a * pulse), 0.62f * u);

        if (flash > 0 && gate > 0) {
            // f falls from 1 to 0 over 26 ticks. Alpha stays full until f drops below 1/1.4, while
            // the side lines grow from 14 to 44 units.
            float f = flash / (float) RadaltStyle.FLASH_TICKS;
            float fa = a * Mth.m_14036_(f * 1.4f, 0f, 1f);
            // Gates at 25 and below and at 100 and below get their own colours; higher gates use
            // the warning colour only at tier 2 or more.
            int fc = gate <= 25 ? RadaltStyle.RED : gate <= 100 ? RadaltStyle.ORANGE
                    : (tier >= 2 ? RadaltStyle.AMBER : ice);
            String s = gate + " M";
            float sc = 1.35f * u;
            float wpx = HudTypography.widthPlain(tr, s) * sc;
            float fy = cy + RadaltStyle.CALLOUT_Y * u;
            txt(ctx, ms, tr, s, cx - wpx / 2f, fy, SuperiorHud.withAlpha(fc, fa), sc);
            float run = (14f + 30f * (1f - f)) * u;
            HudDraw.fillLine(ctx, (int) (cx - wpx / 2f - 6 * u - run), (int) (fy + 5 * u),
                    (int) (cx - wpx / 2f - 6 * u), (int) (fy + 5 * u) + 1,
                    SuperiorHud.withAlpha(fc, fa * 0.8f));
            HudDraw.fillLine(ctx, (int) (cx + wpx / 2f + 6 * u), (int) (fy + 5 * u),
                    (int) (cx + wpx / 2f + 6 * u + run), (int) (fy + 5 * u) + 1,
                    SuperiorHud.withAlpha(fc, fa * 0.8f));
        }
    }

    // ── Tape geometry ─────────────────────────────────────────────────────

    // Square-root scale from 0 to 1000 m.
    private static float pos(double a, float yTop, float yBot) {
        // Example: 250 m gives t 0.5, halfway up, and 10 m gives t 0.1. Values above 1000 pin to
        // the top, and negative values pin to the bottom.
        float t = (float) Math.sqrt(Mth.m_14008_(a, 0.0, RadaltStyle.TAPE_FULL) / RadaltStyle.TAPE_FULL);
        return yBot - (yBot - yTop) * t;
    }

    private static void rail(GuiGraphics ctx, float x, float yTop, float yBot,
                             double lo, double hi, int col) {
        if (hi <= lo) return;
        float y0 = pos(hi, yTop, yBot), y1 = pos(lo, yTop, yBot);
        if (y1 - y0 < 1f) return;
        HudDraw.fillLine(ctx, (int) x, (int) y0, (int) x + 1, (int) y1, col);
    }

    // Label positions already used this frame, so labels closer than notchGap are skipped.
    private static final float[] NOTCH_Y = new float[32];
    private static int notchN = 0;
    private static float notchGap = 0f;

    private static void notch(GuiGraphics ctx, PoseStack ms, Font tr, float x, float yTop, float yBot,
                              int g, boolean major, int ink2, int ink3, float a, float u) {
        // Gates above 1000 are off the tape.
        if (g > RadaltStyle.TAPE_FULL) return;
        float y = pos(g, yTop, yBot);
        if (y < yTop - 0.5f || y > yBot + 0.5f) return;
        boolean lit = flash > 0 && gate == g;
        float ta = a * (lit ? 1f : (major ? 0.7f : 0.45f));
        int col = lit ? RadaltStyle.AMBER : (major ? ink2 : ink3);
        // Minor gates draw a label only while they are the flashing gate.
        if (!major && !lit) return; // minor notches carry no label unless flashing
        if (!lit) {
            // A lit label skips the spacing test and reserves no slot, since its slot was reserved
            // before the loops.
            for (int i = 0; i < notchN; i++)
                if (Math.abs(NOTCH_Y[i] - y) < notchGap) return;
            // After 32 entries, positions stop being recorded, so later labels are tested only
            // against the first 32.
            if (notchN < NOTCH_Y.length) NOTCH_Y[notchN++] = y;
        }
        label(ctx, ms, tr, String.valueOf(g), x + RadaltMesh.labelX(Signature.key(), major, lit) * u,
                y - 2f * u, SuperiorHud.withAlpha(col, ta), 0.5f * u);
    }

    static final float HEAD_DY = 10f;
    static final float HEAD_SCALE = 0.55f;

    private static final float READ_BOX_L = -36f;
    private static final float READ_BOX_H = 5.4f;
    /**
     * Only these four layout keys box the reading; any other key, listed or not, returns false.
     */
    private static boolean readingBoxed(String key) {
        switch (key) {
            case "strata": case "raptor": case "relay": case "draft":
                return true;
            case "plain": case "clean": case "apex": case "trace":
            case "scan": case "mini": case "nano": case "ghost": case "monocle":
                return false;
        }
        return false;
    }

    /**
     * A suppressing note overrides the tier colour unless the surface is lava, whose note always
     * leaves the tier colour.
     */
    private static int tierColor(int ice) { return (note != null && surface != SURF_LAVA) ? (surface == SURF_WATER ? RadaltStyle.CYAN : ice)
            : tier >= 3 ? RadaltStyle.RED : tier == 2 ? RadaltStyle.ORANGE : tier == 1 ? RadaltStyle.AMBER : ice; }

    private static String surfaceWord() { return switch (surface) { case SURF_WATER -> "WATER"; case SURF_LAVA -> "LAVA";
            case SURF_VOID -> "NO SURFACE"; case SURF_NODATA -> "NO DATA"; default -> "GROUND"; }; }

    // Scaled text with a 1px offset dark silhouette under it.
    private static void txt(GuiGraphics ctx, PoseStack ms, Font tr, String s,
                            float x, float y, int c, float scale) {
        // Alpha under 4 of 255 skips drawing entirely.
        if ((c >>> 24) < 4) return;
        ms.m_85836_();
        ms.m_252880_(x, y, 0f);
        ms.m_85841_(scale, scale, 1f);
        // The shadow offset is applied after scaling, so it grows with the text.
        HudTypography.drawPlain(ctx, tr, s, 1, 1, SuperiorHud.withAlpha(0, 0.6f * (c >>> 24) / 255f), false);
        HudTypography.drawPlain(ctx, tr, s, 0, 0, c, false);
        ms.m_85849_();
    }

    // Right-aligned at xRight.
    private static void rtxt(GuiGraphics ctx, PoseStack ms, Font tr, String s,
                             float xRight, float y, int color, float scale) {
        txt(ctx, ms, tr, s, xRight - HudTypography.widthPlain(tr, s) * scale, y, color, scale);
    }

    // Letter-spaced label that fades where it overlaps status tiles; returns its right edge.
    private static float label(GuiGraphics ctx, PoseStack ms, Font tr, String s, float x, float y,
                               int color, float scale) {
        // Returns x unchanged when the label is too faint to draw.
        if ((color >>> 24) < 4) return x;
        ms.m_85836_();
        try {
            ms.m_252880_(x, y, 0f);
            ms.m_85841_(scale, scale, 1f);
            int c = color;
            // The first pass measures each glyph's box in local space and keeps the lowest yield
            // factor. That factor scales the whole label's alpha, so one covered glyph dims all of
            // them.
            if (StatusTiles.anyDrawn()) {
                float k = HudTypography.textScale();
                // The glyph band follows the text scale: at k 1 it spans 0 to 8, and larger k
                // raises its top.
                float gTop = 3.5f * (1f - k);
                float gBot = gTop + 8f * k;
                float f = 1f, adv = 0f;
                for (int i = 0; i < s.length(); i++) {
                    int w = HudTypography.widthPlain(tr, chStr(s.charAt(i)));
                    f = Math.min(f, yieldTo(ms, (int) adv, gTop, (int) adv + w, gBot));
                    adv += w + 2.2f;
                }
                if (f < 1f) c = ((int) ((c >>> 24 & 0xFF) * f) << 24) | (c & 0xFFFFFF);
            }
            boolean ink = (c >>> 24) >= 4;
            float adv = 0f;
            for (int i = 0; i < s.length(); i++) {
                String ch = chStr(s.charAt(i));
                int w = HudTypography.widthPlain(tr, ch);
                if (ink) HudTypography.drawPlain(ctx, tr, ch, (int) adv, 0, c, false);
                adv += w + 2.2f;
            }
            // Return in screen px.
            return x + Math.max(0, adv - 2.2f) * scale;
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            ms.m_85849_();
        }
    }

    // Cached one-character strings for ASCII.
    private static final String[] CHAR_STR = new String[128];
    private static String chStr(char ch) {
        if (ch < 128) {
            String s = CHAR_STR[ch];
            // Filled lazily on first use; characters at 128 and above get a new string each call.
            if (s == null) CHAR_STR[ch] = s = String.valueOf(ch);
            return s;
        }
        return String.valueOf(ch);
    }

    static final float YIELD_FLOOR = 0.15f;

    // Screen box of the surface labels: x0, top, x1, bottom; NaN when not drawn.
    private static void groundBox(float x0, float x1, float yTopRow, float yBotRow, float scale) {
        float k = HudTypography.textScale();
        GROUND_BOX[0] = x0;
        // Uses the same vertical extent formula as label's glyph band, scaled to screen units.
        GROUND_BOX[1] = yTopRow + 3.5f * (1f - k) * scale;
        GROUND_BOX[2] = x1;
        GROUND_BOX[3] = yBotRow + (3.5f * (1f - k) + 8f * k) * scale;
    }

    /**
     * Package-visible and reset to NaN in element 0 every frame; only element 0 signals whether a
     * box was drawn.
     */
    static final float[] GROUND_BOX = { Float.NaN, 0, 0, 0 };
    private static float yieldPad = 0f;
    private static final float YIELD_FULL = 0.5f; // coverage at which the text is fully faded
    private static final float YIELD_PAD = 1.5f;

    // Alpha factor for a glyph box: transformed to screen space, then eased down
    // by status-tile coverage to a floor of 0.15.
    private static float yieldTo(PoseStack ms, float x0, float y0, float x1, float y1) {
        Matrix4f m = ms.m_85850_().m_252922_();
        // Only the x and y rows of the matrix are applied; z is ignored.
        float ax = m.m00() * x0 + m.m10() * y0 + m.m30(), ay = m.m01() * x0 + m.m11() * y0 + m.m31();
        float bx = m.m00() * x1 + m.m10() * y1 + m.m30(), by = m.m01() * x1 + m.m11() * y1 + m.m31();
        float cov = StatusTiles.coverage(Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by), yieldPad);
        float t = Math.min(1f, cov / YIELD_FULL);
        // A smoothstep on coverage: 0 keeps 1, half coverage or more gives 0.15, and 0.25 gives t
        // 0.5 and a factor of 0.575.
        return 1f - 0.85f * t * t * (3f - 2f * t);
    }

    /**
     * Forces full alpha whatever the top byte of the input.
     */
    private static int argb(int rgb) { return 0xFF000000 | (rgb & 0xFFFFFF); }

    private static int ink3() {
        float[] f = SuperiorHud.ink3F();
        // Each float channel is scaled by 255 and truncated, then packed into opaque ARGB.
        return 0xFF000000 | ((int) (f[0] * 255) << 16) | ((int) (f[1] * 255) << 8) | (int) (f[2] * 255);
    }
}
