/*
 * Draws the systems cluster each frame through render. render picks a motion mode, sizes and
 * places the board, and rebuilds the instrument mesh, readout plan, clearance shapes, pedestal and
 * flight dial only when their hashed keys change. It then draws meshes, text, the armour bank and
 * the centre hub, cross-faded by the fold and the mode blend. All state is static and carried
 * between frames, so plate, plateLeftAbove and omegaDrop only report what the last render
 * published. history, meters, trace and armourWorst fill shared arrays that each call overwrites,
 * and value strings are cached per value so steady readings allocate nothing.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The systems cluster, drawn on {@link OmegaMesh}: the console mesh and its
 * collapsed form, the info readout, the armour bank, the suit model on its
 * pedestal and the centre hub.
 */
final class SystemsCluster {

    /**
     * No instances; all state is static.
     */
    private SystemsCluster() {
    }

    /**
     * Hash of everything baked into mesh at its last build; MIN_VALUE together with the null check
     * on mesh forces the first build.
     */
    private static long meshHash = Long.MIN_VALUE;
    /**
     * Full instrument mesh, replaced together with compactMesh whenever meshHash changes.
     */
    private static HoloPanelMesh.Mesh mesh;
    /** The collapsed mesh, faded in as {@link OmegaMotion#fold()} rises. */
    private static HoloPanelMesh.Mesh compactMesh;

    // Readout state; the plan is rebuilt only when its key changes.
    private static final OmegaReadout.Datum READ = new OmegaReadout.Datum();
    /**
     * Reused between frames: OmegaReadout.plan refills it when readHash changes, and
     * OmegaReadout.live refreshes its live parts every frame.
     */
    private static final OmegaReadout.Plan PLAN = new OmegaReadout.Plan();
    /**
     * Nine readout colours indexed by PLAN.role: slots 0–6 hold the theme inks in the order
     * readout assigns them, and 7 and 8 hold the legible accents derived from warn and crit.
     */
    private static final int[] READ_COL = new int[9];
    /**
     * Reset to MIN_VALUE while the info panel is off, so the plan is rebuilt when the panel
     * returns.
     */
    private static long readHash = Long.MIN_VALUE;
    /**
     * Width function handed to OmegaReadout and the clearance shapes; it measures with the
     * client's font at call time.
     */
    private static final OmegaReadout.Measure MEASURE =
            s -> HudTypography.width(Minecraft.m_91087_().f_91062_, s);

    /** Game tick of the last status-effect count. */
    private static long fxTick = Long.MIN_VALUE;

    /** Pose matrices saved before the glyphs and restored after every glyph. */
    private static final org.joml.Matrix4f GLYPH_SAVE = new org.joml.Matrix4f();
    /**
     * Together with GLYPH_SAVE, lets readout undo each glyph's plane transform in place instead of
     * pushing a pose for every line.
     */
    private static final org.joml.Matrix3f GLYPH_SAVE_N = new org.joml.Matrix3f();
    /**
     * Filled by equipment in ARMOUR_SLOTS order, so index i matches ARMOUR_NAMES[i]; it keeps
     * older stacks while the armour panel is hidden, when nEq is 0 and nothing reads it.
     */
    private static final net.minecraft.world.item.ItemStack[] EQUIP =
            new net.minecraft.world.item.ItemStack[4];

    /**
     * Single motion state, advanced once per render; it supplies fold, rotation, mix and the
     * previous and current modes.
     */
    private static final OmegaMotion motion = new OmegaMotion();

    /** The pad the body stands on, rebuilt when theme, tint or spin phase changes. */
    private static HoloPanelMesh.Mesh pedMesh;
    /**
     * Hash of theme, ice colour and spin phase; the phase runs 0..63, so the pad has at most 64
     * shapes per theme and colour.
     */
    private static int pedKey = Integer.MIN_VALUE;

    /** Flight dial arc, rebuilt when the whole-degree heading changes. */
    private static HoloPanelMesh.Mesh flightMesh;
    /**
     * Combines theme, whole-degree heading and ice colour.
     */
    private static long flightKey = Long.MIN_VALUE;

    // ------------------------------------------------------------------
    // Readout text caches: a line is built once per value and reused.
    // ------------------------------------------------------------------

    /** Altitude lines in whole metres, offset by 2048. */
    private static final String[] ALT_TXT = new String[6145];

    /** Vertical speed lines in tenths, offset by 1000 since they are signed. */
    private static final String[] VS_TXT = new String[2001];

    /** 0.1m distance lines. */
    private static final String[] DIST_TXT = new String[2001];

    /** 0–100 attack-ready lines. */
    private static final String[] READY_TXT = new String[101];

    /** 0–100 percentage strings. */
    private static final String[] PCT_TXT = new String[101];

    /** Last stack's damage baked into {@link #armourTxt}. */
    private static int armourTxtDmg = Integer.MIN_VALUE;
    /** Last stack's max damage baked into {@link #armourTxt}. */
    private static int armourTxtMax = Integer.MIN_VALUE;
    /**
     * One cached entry only, so alternating between stacks rebuilds the string each time.
     */
    private static String armourTxt = "";

    /** Last biome key and its translated name, cached against the lookup they came from. */
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> biomeKeySeen;
    /**
     * Shown when the biome holder has no key.
     */
    private static String biomeNameCache = "—";

    /** Last biome entry; while it is the same instance the key lookup is skipped. */
    private static Object biomeEntrySeen;

    /** Scratch matrix reused by {@link #plane}. */
    private static final org.joml.Matrix4f SCRATCH = new org.joml.Matrix4f();

    /** Shared clearance shapes, reshaped when the text scale or theme changes. */
    private static final OmegaReadout.Clear CLEAR = new OmegaReadout.Clear();
    /**
     * NaN never equals a real scale, so setting clearK to NaN forces the next reshape.
     */
    private static float clearK = Float.NaN;
    /**
     * null forces the first radar clearance build.
     */
    private static String clearRadarKey = null;

    /** How far the body currently sits below the radar, eased over time; NaN until first computed. */
    private static float dropNow = Float.NaN;
    /**
     * nanoTime of the last radarDrop sample, used both for the easing step and for the 300 ms
     * snap.
     */
    private static long dropNanos;

    /** Gap kept between the body and the radar, in layout units. */
    private static final float RADAR_CLEAR = 2.0f;

    /**
     * Eased vertical drop of the body so it clears the radar when the radar is shown;
     * the target snaps in when the last sample is older than 300 ms.
     */
    private static float radarDrop(HudConfig cfg, boolean minimal, int sw, float hu,
                                   HudLayout.Frame lay, float ax, float ay, float us, float fold) {
        // The radar only counts when it is enabled in config, the HUD is not minimal, and the
        // theme shows it; otherwise the target is no drop.
        boolean shown = cfg.radar && !minimal && Theme.on("radar");
        // The radar centre is measured from the right edge as sw minus radarRight × hu, plus the
        // part's HudPlace offset; its radius and the RADAR_CLEAR gap are also scaled by hu.
        float target = shown
                ? CLEAR.drop(ax, ay, us,
                             sw - lay.radarRight() * hu + HudPlace.dx(HudLayout.Part.RADAR),
                             lay.radarTop() * hu + HudPlace.dy(HudLayout.Part.RADAR),
                             lay.radarR() * hu, RADAR_CLEAR * hu, fold)
                : 0f;
        long now = System.nanoTime();
        // Exponential approach: at a 16.7 ms frame the step is 1 − e^(−0.2) ≈ 0.18 of the
        // remaining gap, so about 95% of a change is closed within a quarter second. The first
        // call, or a gap over 300 ms, snaps straight to the target.
        if (Float.isNaN(dropNow) || now - dropNanos > 300_000_000L) dropNow = target;
        else dropNow += (target - dropNow) * (1.0f - (float) Math.exp(-(now - dropNanos) * 1.2e-8));
        dropNanos = now;
        return dropNow;
    }

    /** The eased drop, 0 before it has been computed. */
    static float omegaDrop() {
        return Float.isNaN(dropNow) ? 0f : dropNow;
    }

    /**
     * Written by publishPlate every render and read by plate and plateLeftAbove; the alpha slot
     * doubles as the visibility test.
     */
    private static final float[] PLATE = new float[5];   // bx0, by0, bx1, by1, alpha
    /** When the plate was last published, for the 250 ms staleness check. */
    private static long plateNanos = Long.MIN_VALUE;
    /** View centre and scale at the last publish. */
    private static float plateCx, plateCy, plateUs;

    /** Clearance groups scanned by {@link #plateLeftAbove}. */
    private static final int[] PLATE_EDGES = {0, 3, 5, 2};

    /**
     * Leftmost screen x of the plate's clearance points lying above {@code yLimit};
     * +inf when the plate is stale or invisible.
     */
    static float plateLeftAbove(float yLimit) {
        // Returns +inf when nothing has been published for 250 ms or when alpha is zero or NaN;
        // !(x > 0) also catches NaN.
        if (System.nanoTime() - plateNanos > 250_000_000L || !(PLATE[4] > 0f)) return Float.POSITIVE_INFINITY;
        float best = Float.POSITIVE_INFINITY;
        for (int g : PLATE_EDGES) {
            int n = CLEAR.n[g];
            for (int i = 0; i < n; i++) {
                // Clearance offsets are in layout units, so they are scaled by the published us
                // and shifted by the published centre; e.g. plateCx 800, ox −40 and plateUs 2 give
                // 720.
                if (plateCy + CLEAR.oy[g][i] * plateUs < yLimit)
                    best = Math.min(best, plateCx + CLEAR.ox[g][i] * plateUs);
            }
        }
        return best;
    }

    /**
     * Copies the published plate ({@code bx0, by0, bx1, by1, alpha}) into {@code out};
     * false when it is stale, invisible or {@code out} is too small.
     */
    static boolean plate(float[] out) {
        // Same staleness and visibility test as plateLeftAbove, plus a length check so a short out
        // array is never written to.
        if (System.nanoTime() - plateNanos > 250_000_000L
                || !(PLATE[4] > 0f) || out == null || out.length < 5) return false;
        out[0] = PLATE[0]; out[1] = PLATE[1]; out[2] = PLATE[2]; out[3] = PLATE[3];
        out[4] = PLATE[4];
        return true;
    }

    /** Publishes the body's clearance box in screen space for the current frame. */
    private static void publishPlate(OmegaMesh.View v, float us, float alpha) {
        // The corners come from CLEAR in layout units, so they are republished on every render as
        // view and us move.
        PLATE[0] = v.cx + CLEAR.bx0 * us;
        PLATE[1] = v.cy + CLEAR.by0 * us;
        PLATE[2] = v.cx + CLEAR.bx1 * us;
        PLATE[3] = v.cy + CLEAR.by1 * us;
        PLATE[4] = alpha;
        plateCx = v.cx; plateCy = v.cy; plateUs = us;
        // This stamp drives the 250 ms expiry in both readers.
        plateNanos = System.nanoTime();
    }

    /** The cluster is drawn for every theme except the monocle. */
    static boolean active() {
        String k = Signature.key();
        // equals is called on the literal, so a null key counts as active.
        return !"monocle".equals(k);
    }

    /**
     * Order matters in here: motion is updated before fold is read, the mesh key is checked before
     * the clearance is shaped against the mesh, and the plate is published before anything is
     * drawn.
     */
    static void render(GuiGraphics ctx, Minecraft mc, LocalPlayer p,
                       float requestedU, float infoA, float armorA,
                       boolean minimal, float shiftX, float shiftY,
                       float yaw, float pitch) {
        // Nano has its own cluster.
        if ("nano".equals(Signature.key())) {
            // Delegates every argument unchanged; none of the state in this class is touched for
            // that theme.
            NanoCluster.render(ctx, mc, p, requestedU, infoA, armorA, minimal, shiftX, shiftY, yaw, pitch);
            return;
        }
        HudConfig cfg = HudConfig.get();
        boolean info = cfg.infoPanel;
        boolean armor = cfg.vitalsPanel && !minimal;
        // Returns before history is sampled, so the health and speed trace gets no samples while
        // both panels are off.
        if (!info && !armor) return;

        int sw = ctx.m_280182_();
        int sh = ctx.m_280206_();
        // u is capped so the board fits the screen; e.g. at sw 1920 and sh 1080 the caps are 2.18
        // and 1.93, so a requested 2.5 becomes 1.93.
        float u = Math.min(requestedU, Math.min(sw / 880f, sh / 560f));
        if ("nano".equals(Signature.key())) u *= 0.72f;

        // Keep the health/speed history current.
        history(mc, p);

        OmegaMesh.Style base = OmegaMesh.style(Signature.key());
        Signature.Mat m = Signature.material();
        String tkey = Signature.key();
        // Bespoke instruments drop the roll and the motion rotation.
        boolean bespoke;
        // Only the listed keys are bespoke; any other key, including an unknown one, keeps the
        // roll and the motion rotation.
        switch (tkey) {
            case "strata":
            case "trace":
            case "nano":
            case "scan":
            case "mini":
            case "raptor":
            case "relay":
                bespoke = true;
                break;
            default:
                bespoke = false;
                break;
        }
        // The style used for every mesh in the cluster: depth grows by bevel + gap, capped at 4,
        // and glass by fill × 0.12, capped at 0.14; e.g. glass 0.05 with fill 0.5 gives 0.11.
        OmegaMesh.Style style = new OmegaMesh.Style(
                base.yaw(), bespoke ? 0f : base.roll(),
                base.depth() + Math.min(4f, m.bevel() + m.gap()),
                base.rings(), base.sides(),
                Math.min(0.14f, base.glass() + m.fill() * 0.12f), base.open(), base.beads(), base.title());

        boolean flying = Tactician.flying(p);
        // Priority order: evade when flying with Warn.level(0) at least 2, then combat for a
        // battle or situation 2, then flight, else diagnostics.
        OmegaMotion.Mode omegaMode =
                flying && Warn.level(0) >= 2 ? OmegaMotion.Mode.EVADE
                        : (SuperiorHud.isBattle() || Tactician.situation() == Tactician.COMBAT)
                        ? OmegaMotion.Mode.COMBAT
                        : flying ? OmegaMotion.Mode.FLIGHT : OmegaMotion.Mode.DIAGNOSTICS;
        // Must run before fold, mix, rotation and the modes are read below, since all of them come
        // from this update.
        motion.update(p, omegaMode, flying, System.nanoTime());
        float fold = motion.fold();
        // The folded cluster shrinks a little.
        u *= 1f - 0.15f * fold;

        HudLayout.Frame lay = HudLayout.of(Signature.key());
        // ax counts from the right edge and the fold pulls it in by foldShift × fold layout units;
        // the HudPlace offsets are added in raw pixels after scaling.
        float ax = sw - (lay.omegaRight()
                - HudLayout.foldShift(Signature.key()) * fold) * u
                + HudPlace.dx(HudLayout.Part.OMEGA);
        // At fold 1 the anchor rises by 5.5% of the screen height.
        float ay = (sh * (lay.omegaY() - 0.055f * fold))
                + HudPlace.dy(HudLayout.Part.OMEGA);

        // us scales the board itself, while u still places the model.
        float us = u * lay.omegaScale();

        // Equipment is read only when the armour panel shows.
        int nEq = armor ? equipment(p) : 0;

        int ice = SuperiorHud.themeIce();
        int muted = SuperiorHud.themeInk3();
        int value = SuperiorHud.themeInk1();
        int unit = SuperiorHud.themeInk2();
        int rim = SuperiorHud.themeIceG();
        int warn = SuperiorHud.themeHot();
        int crit = SuperiorHud.themeRed();

        // Mesh key: theme, palette, style and every value baked into the mesh.
        long key = Signature.key().hashCode();
        // Every colour is folded in, so a palette change rebuilds the mesh even when the theme key
        // stays the same.
        key = key * 31 + ice; key = key * 31 + muted; key = key * 31 + value;
        key = key * 31 + unit; key = key * 31 + rim;
        key = key * 31 + warn; key = key * 31 + crit;
        key = key * 31 + Float.floatToIntBits(style.glass());
        key = key * 31 + Float.floatToIntBits(style.depth());
        key = key * 31 + (info ? 1 : 0);
        key = key * 31 + nEq;
        // 3 when flying, otherwise the Tactician situation if it is 2 or 1, else 0; the value is
        // baked into the mesh, so it is part of the key.
        int opsMode = flying ? 3
                : (Tactician.situation() == Tactician.COMBAT ? 2 : (Tactician.situation() == Tactician.CAVE ? 1 : 0));
        key = key * 31 + opsMode;
        // Values are quantised before hashing so small changes don't rebuild the mesh: durability
        // in 1/20 steps, meters in 1/16 and trace in 1/12. E.g. durability 0.86 and 0.87 both hash
        // as 17, while 0.89 hashes as 18 and triggers a rebuild.
        for (int i = 0; i < nEq; i++) key = key * 31 + Math.round(durability(EQUIP[i]) * 20f);
        for (float v : meters(mc, p)) key = key * 31 + Math.round(v * 16f);
        for (float v : trace()) key = key * 31 + Math.round(v * 12f);
        key = key * 31 + Tactician.threatLevel();
        // The speed term is clamped at 1 before quantising, so every speed at or above the clamp
        // hashes alike.
        key = key * 31 + Math.round(Math.min(1f, (float) Tactician.flightVelocity(p).m_165924_() * 72f / 60f) * 20f);
        // The mesh is built from exact values, but the key decides when to rebuild, so between
        // rebuilds the drawn values can trail the live ones by up to one quantisation step.
        if (mesh == null || meshHash != key) {
            meshHash = key;
            // A fresh array sized to the current piece count, read from EQUIP, which equipment has
            // just filled.
            float[] dur = new float[nEq];
            for (int i = 0; i < dur.length; i++) dur[i] = durability(EQUIP[i]);
            mesh = OmegaMesh.instrument(style, Signature.key(),
                    info ? -1 : 0,
                    dur, ice, muted, rim, warn, crit, meters(mc, p), trace(),
                    Math.max(0f, Math.min(1f, (float) Tactician.flightVelocity(p).m_165924_() * 72f / 60f)),
                    Tactician.threatLevel(),
                    opsMode);
            // The collapsed mesh: three stacked bands, a tick rail and a short mark.
            OmegaMesh.Builder cb = new OmegaMesh.Builder(style);
            // Each successive band steps its first two arguments by 3 and its range by 18, its
            // depth by a third of the style depth, and its alpha by −0.12, giving 0.6, 0.48 and
            // 0.36.
            for (int i = 0; i < 3; i++)
                cb.band(47 + i * 3, 47.6f + i * 3, -80 + i * 18, 240 + i * 18, (i * style.depth()) / 3f,
                        rim, 0.6f - i * 0.12f);
            cb.ticks(59f, 2f, -78f, 245f, 32, 0f, ice, 0.5f);
            cb.band(64f, 65f, -60f, 30f, style.depth(), ice, 0.42f);
            compactMesh = cb.build();
            clearK = Float.NaN;            // reshape the clearance against the new mesh
        }
        // Reshaped when the text scale changes or after a mesh rebuild; the hub position and width
        // are passed at fold 0 and fold 1, so the clearance covers both ends of the fold.
        float kText = HudTypography.textScale();
        if (kText != clearK) {
            clearK = kText;
            CLEAR.shape(style, mesh, compactMesh, style.title(), MEASURE, kText,
                    HudLayout.hubX(Signature.key(), 0f), HudLayout.hubWidth(Signature.key(), 0f),
                    HudLayout.hubX(Signature.key(), 1f), HudLayout.hubWidth(Signature.key(), 1f));
        }
        // With the info panel off, the kept readout shapes are dropped and readHash is cleared, so
        // turning the panel back on makes readout re-plan and call CLEAR.keep again.
        if (!info) {
            CLEAR.noKeep();
            readHash = Long.MIN_VALUE;
        }

        // Radar clearance meshes are rebuilt only when the theme changes.
        if (!Signature.key().equals(clearRadarKey)) {
            clearRadarKey = Signature.key();
            OmegaMesh.Style rs = OmegaMesh.style(Signature.key());
            // A face-on copy of the theme style, with yaw and roll zeroed.
            OmegaMesh.Style face = new OmegaMesh.Style(0f, 0f, rs.depth(), rs.rings(),
                    rs.sides(), rs.glass(), rs.open(), rs.beads(), rs.title());
            // Slot 0 is the radar body; slots 1–8 are its rose at 0°, 45° … 315°.
            HoloPanelMesh.Mesh[] rm = new HoloPanelMesh.Mesh[9];
            rm[0] = RadarMesh.body(Signature.key(), 0f, 0f, null, 0, ice, muted, rim, warn, crit);
            for (int i = 0; i < 8; i++)
                rm[i + 1] = RadarMesh.rose(Signature.key(), i * 45f, ice, muted, warn);
            CLEAR.radar(face, rm);
        }

        // Called after the clearance is shaped, so the drop uses this frame's shapes; the drop is
        // added to ay only for the view, not to the published anchor.
        float drop = radarDrop(cfg, minimal, sw, requestedU, lay, ax, ay, us, fold);

        // The board turns slightly with the camera, by −yaw × 0.016 and pitch × 0.012, plus the
        // motion rotation unless the theme is bespoke.
        OmegaMesh.View view = OmegaMesh.pilotView(ax + shiftX, ay + drop + shiftY, us, style,
                -yaw * 0.016f, pitch * 0.012f,
                bespoke ? 0f : motion.rotation());
        // The board fades with whichever of its panels is more visible.
        float a = Math.max(info ? infoA : 0f, armor ? armorA : 0f);
        // The published alpha already includes the fold, so a fully folded board reads as
        // invisible to plate and plateLeftAbove.
        publishPlate(view, us, a * (1f - fold));
        // Full and collapsed meshes cross-fade with the fold.
        HoloPanelRenderer.draw(ctx, mesh, a * (1f - fold), view);
        // At fold 0.25 the full mesh draws at 0.75a and the compact one at 0.25a.
        HoloPanelRenderer.draw(ctx, compactMesh, a * fold, view);
        float keepA = infoA;                 // kept readout lines ignore the fold
        infoA *= (1f - fold);
        armorA *= (1f - fold);
        // readout gets the folded infoA for ordinary lines and keepA for the lines the plan marks
        // as kept.
        if (info) readout(ctx, mc, p, view, style, minimal, infoA, keepA,
                ice, muted, value, unit, rim, warn, crit);
        // As fold goes from 0 to 1, the title slides from y −158 to −73 and its width narrows from
        // 156 to 130.
        text(ctx, mc.f_91062_, view, style.title(), 0, -158f + 85f * fold, 0, 0, 0.58f, rim, a,
                156f - 26f * fold);

        // Suit model on its pedestal.
        {
            // seat[2] also serves as the body scale factor.
            float[] seat = OmegaMesh.bodySeat(Signature.key());   // seat[2] == 0: no body
            if (seat[2] > 0f && mc.f_91074_ != null) {
                float bx = lay.modelX() * u + shiftX + HudPlace.dx(HudLayout.Part.MODEL);
                float by = sh * lay.modelY() + shiftY + HudPlace.dy(HudLayout.Part.MODEL);
                // Model placement uses u rather than us, with x measured from the left edge and y
                // as a fraction of sh.
                float bs = seat[2] * u * 1.24f * lay.modelScale();
                try {
                    float foot = SuitModel.footOffset(mc.f_91074_, 0.62f);
                    // The pad sits at the model's foot; when footOffset returns NaN, a foot half
                    // the body scale below centre is used.
                    float py = by + (Float.isNaN(foot) ? 0.5f : foot) * bs;
                    float pr = bs * 0.42f;
                    int pkey = Signature.key().hashCode() * 31 + ice;
                    int pph = (mc.f_91074_.f_19797_ / 3) % 64;     // spin phase
                    pkey = pkey * 31 + pph;
                    // The phase changes only every third count of f_19797_, so the pad mesh
                    // rebuilds at most that often and cycles through 64 shapes.
                    if (pedMesh == null || pedKey != pkey) {
                        pedKey = pkey;
                        pedMesh = PedestalMesh.build(Signature.key(), pph / 64f,
                                true, ice, muted, rim, warn, crit);
                    }
                    // Drawn before the model with its own flat view, so the pad does not take the
                    // board's tilt.
                    HoloPanelRenderer.draw(ctx, pedMesh, a * 0.85f,
                            new OmegaMesh.View(bx, py, pr / 100f * OmegaMesh.FLAT_FIX,
                                    new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, ""),
                                    0f, 0f));
                    ctx.m_280262_();
                    SuitModel.render(ctx, mc.f_91074_, bx, by, bs, ice,
                            a * 0.72f,
                            0.62f);
                }
                catch (Throwable e) { /* model and pedestal failures are ignored */ }
            }
        }

        // Every flight line is offset by the theme's flightSeat, so the whole block moves
        // together.
        if (info) {
            // Operations mode and flight metrics.
            float[] fs = OmegaMesh.flightSeat(Signature.key());
            float fdx = fs[0], fdy = fs[1];
            text(ctx, mc.f_91062_, view, "OPS MODE", -79 + fdx, 88f + fdy, 2, -23, 0.48f, rim, infoA, 63);
            // p.m_21255_() takes precedence over the ability flag, which takes precedence over
            // Tactician.flying; otherwise the situation name is shown.
            text(ctx, mc.f_91062_, view,
                    p.m_21255_() ? "GLIDE" : (p.m_150110_().f_35935_ ? "HOVER"
                            : (Tactician.flying(p) ? "FLIGHT" : Tactician.situationName())),
                    -78 + fdx, 96f + fdy, 2, 0, 0.59f, ice, infoA, 54);
            flightDial(ctx, view, style, p, ice, muted, infoA);
            // The m_165924_ length of the velocity, scaled by 72, goes to speedText; its f_82480_
            // component, scaled by 20, goes to vsText.
            text(ctx, mc.f_91062_, view, speedText(Tactician.flightVelocity(p).m_165924_() * 72.0),
                    -78 + fdx, 125f + fdy, 2, 0, 0.80f, value, infoA, 32);
            text(ctx, mc.f_91062_, view, "KM/H", -78 + fdx, 136f + fdy, 2, 0, 0.39f, unit, infoA, 28);
            text(ctx, mc.f_91062_, view, vsText(Tactician.flightVelocity(p).f_82480_ * 20.0),
                    -80 + fdx, 163f + fdy, 2, -5, 0.50f, value, infoA, 62);
        }

        // Armour bank; the focus is the first worn piece, then the most worn one.
        int focus = -1;
        // 2 is above any real durability, so the first non-empty stack always takes the focus.
        float lowestScore = 2f;
        for (int pi = 0; pi < nEq; pi++) {
            net.minecraft.world.item.ItemStack st = EQUIP[pi];
            float dur = durability(st);
            // E.g. an undamageable helm (−1) takes the focus with its score reset to 2, a chest at
            // 0.6 then replaces it, legs at 0.8 do not, and boots at 0.3 win.
            if (!st.m_41619_() && (focus < 0
                    || (dur >= 0 && dur < lowestScore))) { focus = pi; lowestScore = dur >= 0 ? dur : 2f; }
            // x, y and lean for each slot come from its index and the piece count.
            float[] seat = OmegaMesh.armourSeat(Signature.key(), pi, nEq);
            float sx = seat[0], sy = seat[1];
            float lean = seat[2];
            boolean compact = nEq > 4;
            int tint = tint(dur, ice, warn, crit);
            text(ctx, mc.f_91062_, view, ARMOUR_NAMES[pi], sx, sy, 0, lean, 0.48f, muted,
                    armorA, 58, 0f, compact ? -15f : -21f);
            model(ctx, mc.f_91062_, view, st, sx, sy, 0, lean,
                    -15f,
                    0, compact ? 22f : 29f, tint, armorA);
            // Empty and undamageable stacks both show a dash.
            String pct = st.m_41619_() ? "—"
                    : (dur < 0 ? "—" : pctText(Math.round(dur * 100f)));
            text(ctx, mc.f_91062_, view, pct, sx, sy, 0, lean, 0.92f, tint, armorA,
                    29f, 17f, -4f);
            String nm = st.m_41619_() ? "EMPTY" : st.m_41786_().getString();
            text(ctx, mc.f_91062_, view, nm, sx, sy, 0, lean, compact ? 0.45f : 0.52f, value,
                    armorA, 59, 0f, compact ? 11.8f : 21f);
        }

        // Centre hub: the previous mode fades out while the current one fades in.
        float blend = motion.mix();
        // Hub position and width are looked up at the current fold and cap the width of every hub
        // line.
        float hx = HudLayout.hubX(Signature.key(), fold);
        float hw = HudLayout.hubWidth(Signature.key(), fold);
        // At blend 1 only the current mode is drawn; below that, the previous mode fades out at 1
        // − blend.
        if (blend < 1f) {
            hub(ctx, mc, p, view, motion.previous(), focus, ice, muted, value, unit, warn, crit,
                    armorA * (1f - blend), a * (1f - blend), hx, hw);
        }
        hub(ctx, mc, p, view, motion.current(), focus, ice, muted, value, unit, warn, crit,
                armorA * blend, a * blend, hx, hw);
    }

    /**
     * The centre readout for one motion mode: flight data, combat targeting,
     * the focused armour piece, or an idle label.
     */
    private static void hub(GuiGraphics ctx, Minecraft mc, LocalPlayer p, OmegaMesh.View view,
                            OmegaMotion.Mode mode, int focus,
                            int ice, int muted, int value, int unit,
                            int warn, int crit, float armorA, float a,
                            float hx, float hw) {
        // focus −1 means no armour piece; the null stack then falls through to the SYSTEMS label.
        net.minecraft.world.item.ItemStack focusStack = focus < 0 ? null : EQUIP[focus];
        String focusLabel = focus < 0 ? "" : ARMOUR_NAMES[focus];
        // Skips all drawing when this side of the cross-fade is nearly invisible.
        if (a < 0.015f) return;
        if (mode == OmegaMotion.Mode.FLIGHT || mode == OmegaMotion.Mode.EVADE) {
            // Evade colours the label and the vertical speed with crit; flight colours them with
            // ice.
            int modeCol = mode == OmegaMotion.Mode.EVADE ? crit : ice;
            text(ctx, mc.f_91062_, view, mode == OmegaMotion.Mode.EVADE ? "TERRAIN" : "FLIGHT",
                    hx, -30, 0, 0, 0.57f, modeCol, a, Math.min(64f, hw));
            text(ctx, mc.f_91062_, view, speedText(Tactician.flightVelocity(p).m_165924_() * 72.0),
                    hx, -14, 0, 0, 1.30f, value, a, Math.min(66f, hw));
            text(ctx, mc.f_91062_, view, "KM/H", hx, 0, 0, 0, 0.43f, unit, a, Math.min(50f, hw));
            text(ctx, mc.f_91062_, view, altText(p.m_20186_()), hx, 14, 0, 0, 0.62f, value, a,
                    Math.min(69f, hw));
            text(ctx, mc.f_91062_, view, vsText(Tactician.flightVelocity(p).f_82480_ * 20.0),
                    hx, 27, 0, 0, 0.57f, modeCol, a, Math.min(64f, hw));
        } else if (mode == OmegaMotion.Mode.COMBAT) {
            LivingEntity target = Targeting.locked(mc);
            text(ctx, mc.f_91062_, view, "COMBAT", hx, -30, 0, 0, 0.60f,
                    ice, a, Math.min(65f, hw));
            // muted with no target, a fixed colour constant once the lock is confirmed, warn while
            // acquiring.
            int lockCol = target == null ? muted : Targeting.lockConfirmed(mc) ? Signature.ACQ : warn;
            text(ctx, mc.f_91062_, view, target == null ? "SEARCH"
                    : (Targeting.lockConfirmed(mc) ? "LOCK" : "ACQUIRE"),
                    hx, -12, 0, 0, 0.80f, lockCol, a, Math.min(65f, hw));
            text(ctx, mc.f_91062_, view, target == null ? "—" : target.m_7755_().getString(),
                    hx, 2, 0, 0, 0.48f, value, a, Math.min(68f, hw));
            text(ctx, mc.f_91062_, view, target == null ? "NO TARGET"
                    : distText(target.m_20270_(p)), hx, 14, 0, 0, 0.65f,
                    value, a, Math.min(66f, hw));
            // p.m_36403_(0f) scaled to a percentage; readyText clamps it to 0–100.
            text(ctx, mc.f_91062_, view, readyText(Math.round(p.m_36403_(0f) * 100f)),
                    hx, 28, 0, 0, 0.50f, unit, a, Math.min(64f, hw));
        } else if (focusStack != null) {
            float dur = durability(focusStack);
            int tint = tint(dur, ice, warn, crit);
            // Below 25% durability the header shows a warning instead of the slot name.
            text(ctx, mc.f_91062_, view, dur >= 0 && dur < 0.25f ? "DURABILITY LOW" : focusLabel,
                    hx, -31, 0, 0, 0.53f, tint, armorA, Math.min(68f, hw));
            model(ctx, mc.f_91062_, view, focusStack, hx, -3, 0, 0, 0f, 0, 43f, tint, armorA);
            text(ctx, mc.f_91062_, view, focusStack.m_41786_().getString(), hx, 23, 0, 0, 0.52f,
                    value, armorA, Math.min(69f, hw));
            // Undamageable pieces show EQUIPPED instead of a durability count.
            String v2 = dur < 0 ? "EQUIPPED" : armourText(focusStack);
            text(ctx, mc.f_91062_, view, v2, hx, 33, 0, 0, 0.52f, tint, armorA, Math.min(66f, hw));
        } else {
            // No armour piece to focus on.
            text(ctx, mc.f_91062_, view, "SYSTEMS", hx, -4, 0, 0, 0.78f, ice, a,
                    Math.min(70f, hw));
        }
    }

    /** Round half away from zero, so negative values round symmetrically. */
    private static long halfUp(double x) {
        // E.g. −2.5 becomes −3, where Math.round alone would give −2.
        return x < 0 ? -Math.round(-x) : Math.round(x);
    }

    private static String speedText(double kmh) {
        return OmegaReadout.kmh((float) kmh);
    }

    private static String altText(double blocks) {
        long t = halfUp(blocks);                 // whole blocks
        // The cache covers −2048..4096; e.g. 64.5 rounds to 65, index 2113, stored as "ALT 65 M".
        // Values outside that range build a fresh string on every call.
        int i = (int) (t + 2048);
        if (i < 0 || i >= ALT_TXT.length) return "ALT " + t + " M";
        String s = ALT_TXT[i];
        if (s == null) { s = "ALT " + t + " M"; ALT_TXT[i] = s; }
        return s;
    }

    /** Vertical speed as "V/S ±x.x"; the sign is taken before dividing so small falls keep it. */
    private static String vsText(double bps) {
        // E.g. −0.06 becomes −1 tenth, so mag is 1 and the text is "V/S -0.1"; dividing v first
        // would give 0 and lose the minus.
        long v = halfUp(bps * 10);
        // The cached range is −100.0..+100.0.
        int i = (int) (v + 1000);
        if (i >= 0 && i < VS_TXT.length && VS_TXT[i] != null) return VS_TXT[i];
        long mag = Math.abs(v);
        String s = "V/S " + (v < 0 ? "-" : "+") + (mag / 10) + "." + (mag % 10);
        if (i >= 0 && i < VS_TXT.length) VS_TXT[i] = s;
        return s;
    }

    private static String distText(double d) {
        long t = halfUp(d * 10);
        // Values out of range build fresh strings; e.g. −15 tenths gives "-1.5 M". Inside the
        // range, 3.14 becomes 31 and is cached as "3.1 M".
        if (t < 0 || t >= DIST_TXT.length) return (t / 10) + "." + Math.abs(t % 10) + " M";
        String s = DIST_TXT[(int) t];
        if (s == null) { s = (t / 10) + "." + (t % 10) + " M"; DIST_TXT[(int) t] = s; }   // t ≥ 0: plain digits
        return s;
    }

    private static String readyText(int pct) {
        // Clamped before indexing, so any int is accepted; e.g. 130 shows "READY 100%".
        int pctSafe = Math.max(0, Math.min(100, pct));
        String s = READY_TXT[pctSafe];
        if (s == null) { s = "READY " + pctSafe + "%"; READY_TXT[pctSafe] = s; }
        return s;
    }

    /** A 0–100 percentage string, clamped and cached. */
    private static String pctText(int v) {
        int pctSafe = Math.max(0, Math.min(100, v));
        String s = PCT_TXT[pctSafe];
        if (s == null) { s = pctSafe + "%"; PCT_TXT[pctSafe] = s; }
        return s;
    }

    /** Remaining durability over maximum, e.g. "240 / 240" for an undamaged piece. */
    private static String armourText(net.minecraft.world.item.ItemStack st) {
        int dmg = st.m_41773_(), max = st.m_41776_();
        // Rebuilt only when damage or max differs from the last call; e.g. damage 40 of 240 gives
        // "200 / 240".
        if (dmg != armourTxtDmg || max != armourTxtMax) {
            armourTxtDmg = dmg;
            armourTxtMax = max;
            armourTxt = Math.max(0, max - dmg) + " / " + max;
        }
        return armourTxt;
    }

    /** The flight dial: a heading marker and arc around the speed readout. */
    private static void flightDial(GuiGraphics ctx, OmegaMesh.View view, OmegaMesh.Style style, LocalPlayer p,
                                   int ice, int muted, float a) {
        // floorMod wraps the heading into 0..359; e.g. yaw −190.4 gives −10, then 350.
        int heading = Math.floorMod(Math.round(p.m_146908_() + 180f), 360);
        long key = (Signature.key().hashCode() * 31L + heading) * 31L + ice;
        if (flightMesh == null || key != flightKey) {
            flightKey = key;
            OmegaMesh.Builder b = new OmegaMesh.Builder(style);
            b.origin(-78f, 133f);
            // A radial marker and a 14° band, both centred 90° back from the heading, so they turn
            // with it.
            b.radial(17f, 22f, heading - 90, 1f, 1.1f, ice, 0.9f);
            b.band(28f, 29f, heading - 97, heading - 83, style.depth() * 0.4f, ice, 0.6f);
            flightMesh = b.build();
        }
        HoloPanelRenderer.draw(ctx, flightMesh, a, view);
    }

    /** Critical below 25%, warning below 50%; unknown durability stays ice. */
    private static int tint(float r, int ice, int warn, int crit) {
        // E.g. 0.2 is crit, 0.4 is warn, and 0.7 or −1 stay ice.
        return r >= 0 && r < 0.25f ? crit : r >= 0 && r < 0.5f ? warn : ice;
    }

    private static float polarX(float r, float d) {
        return r * (float) Math.cos(Math.toRadians(d));
    }

    private static float polarY(float r, float d) {
        return r * (float) Math.sin(Math.toRadians(d));
    }

    /** Multiplies the pose by the view-projected plane at (x, y, z), rotated by {@code angle}. */
    static void plane(GuiGraphics ctx, OmegaMesh.View v, float x, float y, float z, float angle) {
        // Builds an affine matrix from the view's projection of two unit steps. Column 0 is where
        // a step along the rotated x lands, column 1 is where a step along the rotated y lands,
        // and the translation is the projected point, so flat drawing after it follows the view
        // locally.
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float px = v.x(x, y, z);
        float py = v.y(x, y, z);
        // SCRATCH is shared, so this matrix is valid only until the next plane call; it is
        // consumed straight away below.
        Matrix4f m = SCRATCH.identity();
        m.m00(v.x(x + c, y + s, z) - px).m01(v.y(x + c, y + s, z) - py);
        m.m10(v.x(x - s, y + c, z) - px).m11(v.y(x - s, y + c, z) - py);
        m.m30(px).m31(py);
        ctx.m_280168_().m_252931_(m);
    }

    static void text(GuiGraphics ctx, Font tr, OmegaMesh.View v, String text, float x, float y, float z,
                     float angle, float size, int color, float a, float width) {
        // No extra offset.
        text(ctx, tr, v, text, x, y, z, angle, size, color, a, width, 0f, 0f);
    }

    /**
     * Centred text on the view plane, shrunk to fit {@code width} down to 72% of
     * {@code size} and trimmed with an ellipsis beyond that.
     */
    static void text(GuiGraphics ctx, Font tr, OmegaMesh.View v, String text, float x, float y, float z,
                     float angle, float size, int color, float a, float width, float dx, float dy) {
        if (a < 0.02f) return;
        // E.g. size 0.58, width 156, text width 300: 156/300 = 0.52 lies between 0.58 and the
        // floor 0.4176, so 0.52 is used and the text fits. At text width 400 the fit scale 0.39 is
        // raised to 0.4176, giving 373 pixels, so the text is trimmed to 373 minus the ellipsis
        // width.
        size = Math.max(size * 0.72f, Math.min(size, width / Math.max(1, HudTypography.width(tr, text))));
        // Available width in unscaled font pixels, at least 1.
        int pixels = Math.max(1, (int) (width / size));
        if (HudTypography.width(tr, text) > pixels) {
            text = HudTypography.trim(tr, text, Math.max(0, pixels - HudTypography.width(tr, "…"))) + "…";
        }
        // The push and the pop in finally bracket the transform, so each call leaves the pose as
        // it found it even if drawing throws.
        PoseStack ms = ctx.m_280168_();
        ms.m_85836_();
        try {
            plane(ctx, v, x, y, z, angle);
            // Centres by half the scaled width; dx and dy are applied before the scale, in
            // view-plane units.
            ms.m_252880_(dx - HudTypography.width(tr, text) * size / 2f, dy, 0f);
            ms.m_85841_(size, size, 1f);
            Grit.text(ms, 9f);
            HudTypography.draw(ctx, tr, text, 0, 0, SuperiorHud.withAlpha(color, a), false);
        } finally {
            ms.m_85849_();
        }
    }

    /** Item hologram on the view plane, with a text note when it is unavailable or a fallback. */
    private static void model(GuiGraphics ctx, Font tr, OmegaMesh.View v, ItemStack stack, float x, float y,
                              float z, float angle, float dx, float dy, float size, int color, float alpha) {
        // Empty stacks and near-invisible alpha draw nothing, not even a note.
        if (stack.m_41619_() || alpha < 0.02f) return;
        PoseStack ms = ctx.m_280168_();
        ms.m_85836_();
        boolean shown;
        try {
            plane(ctx, v, x, y, z, angle);
            // ItemHologram.render reports whether it drew; the pose is popped before any note, so
            // the note builds its own plane.
            shown = ItemHologram.render(ctx, stack, dx, dy, size, color, alpha);
        } finally {
            ms.m_85849_();
        }
        if (!shown) {
            text(ctx, tr, v, "MODEL N/A", x, y, z, angle, 0.35f, color, alpha, 32f, dx, dy);
        } else if (ItemHologram.lastRepresentation().contains("FALLBACK")) {
            text(ctx, tr, v, "ITEM VIEW", x, y, z, angle, 0.29f, color, alpha, 30f, dx, dy + size * 0.4f);
        }
    }

    private static int equipment(LocalPlayer p) {
        // Always fills four slots and overwrites EQUIP on every call.
        for (int i = 0; i < ARMOUR_SLOTS.length; i++) EQUIP[i] = p.m_6844_(ARMOUR_SLOTS[i]);
        return ARMOUR_SLOTS.length;
    }

    /** Remaining durability 0..1, or -1 for empty or undamageable stacks. */
    static float durability(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41763_()) return -1f;
        // Damage over max, with max at least 1, clamped to 0..1; e.g. 60 of 240 gives 0.75.
        return Mth.m_14036_(1f - (float) stack.m_41773_() / Math.max(1, stack.m_41776_()), 0f, 1f);
    }

    /** The info readout: static plan rebuilt on key change, live values and glyphs each frame. */
    private static void readout(GuiGraphics ctx, Minecraft mc, LocalPlayer p, OmegaMesh.View view,
                                OmegaMesh.Style style, boolean minimal, float infoA, float keepA,
                                int ice, int muted, int value, int unit, int rim, int warn, int crit) {
        // Without a level there is nothing to read, so nothing is drawn this frame.
        if (mc.f_91073_ == null) return;
        // READ is filled first because both the plan key and the live values depend on it.
        fillReadout(mc, p, minimal);
        READ_COL[0] = ice;
        READ_COL[1] = muted;
        READ_COL[2] = value;
        READ_COL[3] = unit;
        READ_COL[4] = rim;
        READ_COL[5] = warn;
        READ_COL[6] = crit;
        READ_COL[7] = TargetCalloutMesh.legibleAccent(warn);
        READ_COL[8] = TargetCalloutMesh.legibleAccent(crit);
        float k = HudTypography.textScale();
        String theme = Signature.key();
        // The key covers theme, datum, text scale, colours, and the style's yaw, roll and depth;
        // any change re-plans and re-registers the kept shapes with CLEAR.
        long h = OmegaReadout.key(theme, READ, k, READ_COL);
        h = h * 31 + Float.floatToIntBits(style.yaw());
        h = h * 31 + Float.floatToIntBits(style.roll());
        h = h * 31 + Float.floatToIntBits(style.depth());
        if (h != readHash) {
            readHash = h;
            OmegaReadout.plan(theme, style, READ, k, MEASURE, READ_COL, PLAN);
            CLEAR.keep(PLAN, READ, MEASURE, k);
        }
        // Live values refresh every frame, even when the plan is reused.
        OmegaReadout.live(PLAN, READ, READ_COL);
        HoloPanelRenderer.draw(ctx, PLAN.mesh, infoA, view);
        HoloPanelRenderer.draw(ctx, PLAN.liveMesh, infoA, view);
        // Kept parts use keepA, which ignores the fold.
        HoloPanelRenderer.draw(ctx, PLAN.keepMesh, keepA, view);
        Font tr = mc.f_91062_;
        PoseStack ms = ctx.m_280168_();
        ms.m_85836_();
        try {
            Matrix4f pm = ms.m_85850_().m_252922_();
            Matrix3f nm = ms.m_85850_().m_252943_();
            // The matrices are snapshotted once; each glyph multiplies them by its plane, and the
            // inner finally writes the snapshot back so the next glyph starts from the same pose.
            GLYPH_SAVE.set(pm);
            GLYPH_SAVE_N.set(nm);
            for (int i = 0; i < PLAN.n; i++) {
                // Line alpha times panel alpha; lines under 0.02 are skipped before their text is
                // formatted.
                float ga = (PLAN.keep[i] ? keepA : infoA) * PLAN.alpha[i];
                if (ga < 0.02f) continue;
                String s = OmegaReadout.text(PLAN, i, READ);
                try {
                    glyph(ctx, tr, view, s, PLAN.x[i], PLAN.y[i], PLAN.z, PLAN.ang[i], PLAN.size[i],
                            READ_COL[PLAN.role[i]], ga);
                } finally {
                    pm.set(GLYPH_SAVE);
                    nm.set(GLYPH_SAVE_N);
                }
            }
        } finally {
            ms.m_85849_();
        }
    }

    /** One readout line with a drop shadow; the caller restores the pose. */
    private static void glyph(GuiGraphics ctx, Font tr, OmegaMesh.View v, String s, float x, float y, float z,
                              float angle, float size, int color, float a) {
        // Null or empty text draws nothing and leaves the pose untouched.
        if (s == null || s.isEmpty()) return;
        PoseStack ms = ctx.m_280168_();
        plane(ctx, v, x, y, z, angle);
        float w = HudTypography.width(tr, s);
        // Centred on x; the y shift is multiplied by size, so it stays proportional to the text.
        ms.m_252880_(-w * size / 2f, -3.787f * size, 0f);
        ms.m_85841_(size, size, 1f);
        Grit.text(ms, 9f);
        int c = SuperiorHud.withAlpha(color, a);
        // The shadow is drawn first at a one-unit offset, then the text over it.
        HudTypography.draw(ctx, tr, s, 1, 1, TargetCalloutMesh.shadowOf(c), false);
        HudTypography.draw(ctx, tr, s, 0, 0, c, false);
    }

    /**
     * Fills the shared READ datum in place; fields not set on a call, such as the death distance
     * and the effect counts, keep their earlier values.
     */
    private static void fillReadout(Minecraft mc, LocalPlayer p, boolean minimal) {
        ClientLevel w = mc.f_91073_;
        OmegaReadout.Datum d = READ;
        DimensionType dim = w.m_6042_();
        d.minimal = minimal;
        d.x = Mth.m_14107_(p.m_20185_());
        d.y = Mth.m_14107_(p.m_20186_());
        d.z = Mth.m_14107_(p.m_20189_());
        // The final % 360 folds a rounded 360 back to 0; e.g. 179.7 + 180 rounds to 360, giving 0.
        d.bearing = Math.round((Mth.m_14177_(p.m_146908_()) + 180f) % 360f) % 360;
        d.bottomY = w.m_141937_();
        d.topY = w.m_151558_();
        d.seaLevel = w.m_5736_();
        d.timeOfDay = w.m_46468_();
        d.fixedTime = dim.m_63967_();
        BlockPos bp = p.m_20183_();
        // Holders and keys are compared by identity, so the translation runs only when the key
        // instance changes, not on every frame or for every new holder.
        Holder<Biome> biomeEntry = w.m_204166_(bp);
        if (biomeEntry != biomeEntrySeen) {
            biomeEntrySeen = biomeEntry;
            ResourceKey<Biome> biomeKey = biomeEntry.m_203543_().orElse(null);
            if (biomeKey != biomeKeySeen) {
                biomeKeySeen = biomeKey;
                // The translation key is built from the two parts of the key's location.
                biomeNameCache = biomeKey == null ? "—"
                        : Component.m_237115_("biome." + biomeKey.m_135782_().m_135827_() + "."
                                + biomeKey.m_135782_().m_135815_()).getString();
            }
        }
        d.biome = biomeNameCache;
        ResourceKey<Level> rk = w.m_46472_();
        // 0 and 1 for the two named levels, 2 for any other dimension.
        d.dim = rk == Level.f_46428_ ? 0 : rk == Level.f_46429_ ? 1 : 2;
        // Nether shows overworld coordinates, everywhere else nether coordinates.
        d.ox = d.dim == 1 ? Mth.m_14107_(p.m_20185_() * 8.0) : Mth.m_14107_(p.m_20185_() / 8.0);
        d.oz = d.dim == 1 ? Mth.m_14107_(p.m_20189_() * 8.0) : Mth.m_14107_(p.m_20189_() / 8.0);
        BlockPos dead = Awareness.deathPos(w);
        d.death = dead != null;
        // Distance and bearing are recomputed only when a death position exists; otherwise the old
        // values stay in READ with death false.
        if (dead != null) {
            double dx = dead.m_123341_() + 0.5 - p.m_20185_();
            double dz = dead.m_123343_() + 0.5 - p.m_20189_();
            // Horizontal distance to the centre of the death block, rounded to whole blocks.
            d.deathDist = (int) Math.round(Math.hypot(dx, dz));
            // atan2(−dx, dz) in degrees; e.g. dx 0 with dz 10 gives 0°, and dx −10 with dz 0 gives
            // 90°. Subtracting the yaw makes it relative to facing.
            float to = (float) Math.toDegrees(Math.atan2(-dx, dz));
            d.deathRel = Mth.m_14177_(to - p.m_146908_());
        }
        d.blk = w.m_45517_(LightLayer.BLOCK, bp);
        d.sky = w.m_45517_(LightLayer.SKY, bp);
        d.spawnLimit = dim.m_223570_();
        d.dark = d.blk <= d.spawnLimit && w.m_46803_(bp) <= dim.m_223569_().m_142737_();
        d.weatherHere = dim.f_223549_() && !dim.f_63856_();
        // 2 when the first check holds, else 1 when the second does, else 0.
        d.weather = w.m_46470_() ? 2 : w.m_46471_() ? 1 : 0;
        d.rain = w.m_46722_(1f);
        d.thunder = w.m_46661_(1f);
        d.contacts = Tactician.threats().size();
        d.threat = Tactician.threatLevel();
        d.hp = p.m_21223_();
        d.maxHp = p.m_21233_();
        d.food = p.m_36324_().m_38702_();
        d.level = p.f_36078_;
        d.prog = p.f_36080_;
        // Status effects are counted once per game tick.
        long t = w.m_46467_();
        // Several frames can fall within one tick; in between, the counts already stored in READ
        // are reused.
        if (t != fxTick) {
            fxTick = t;
            int n = 0;
            int bad = 0;
            for (MobEffectInstance e : p.m_21220_()) {
                n++;
                // Only harmful effects count towards fxBad.
                if (e.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) bad++;
            }
            d.fx = n;
            d.fxBad = bad;
        }
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST);
        d.elytra = chest.m_150930_(Items.f_42741_) && chest.m_41763_();
        // Remaining fraction while d.elytra holds, else 0; e.g. 108 damage of 432 gives 0.75.
        d.elytraPct = d.elytra ? 1f - (float) chest.m_41773_() / Math.max(1, chest.m_41776_()) : 0f;
        d.submerged = p.m_5842_();
        // Negative air is floored at 0 and the divisor at 1.
        d.air = (float) Math.max(0, p.m_20146_()) / Math.max(1, p.m_6062_());
        d.speed = (float) Tactician.flightVelocity(p).m_165924_() * 72f;
        // Points at the shared TRACE array, which each trace call refills in place.
        d.trace = trace();
    }

    // Health and speed history, sampled every second game tick into a ring.
    private static final float[] HIST_HP = new float[24];
    /**
     * Both rings share histAt, so index i holds the health and speed from the same sample.
     */
    private static final float[] HIST_SPD = new float[24];
    /**
     * Next slot to write, which is also the oldest sample once the ring has filled.
     */
    private static int histAt;
    /**
     * Last game tick seen, so several frames within one tick record at most one sample.
     */
    private static long histTick = Long.MIN_VALUE;
    /**
     * Health then speed, oldest first, rebuilt by each trace call.
     */
    private static final float[] TRACE = new float[48];
    /**
     * Light, food, progress and worst armour, in that order.
     */
    private static final float[] METERS = new float[4];

    private static void history(Minecraft mc, LocalPlayer p) {
        long t = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        // Reached once per tick; odd ticks only update histTick, so the 24 samples span 48 ticks.
        if (t == histTick) return;
        histTick = t;
        if (t % 2L != 0L) return;
        float mx = Math.max(1f, p.m_21233_());
        // Health over max, with max at least 1, clamped to 0..1.
        HIST_HP[histAt] = Math.max(0f, Math.min(1f, p.m_21223_() / mx));
        // Speed scaled by 72/60 and clamped to 0..1, the same term the mesh key uses.
        HIST_SPD[histAt] = Math.max(0f,
                Math.min(1f, (float) Tactician.flightVelocity(p).m_165924_() * 72f / 60f));
        histAt = (histAt + 1) % HIST_HP.length;
    }

    /** History oldest first: 24 health samples followed by 24 speed samples. */
    private static float[] trace() {
        // Reading from histAt runs oldest to newest; e.g. with histAt 5, TRACE[0] is slot 5 and
        // TRACE[23] is slot 4.
        for (int i = 0; i < 24; i++) {
            TRACE[i] = HIST_HP[(histAt + i) % 24];
            TRACE[24 + i] = HIST_SPD[(histAt + i) % 24];
        }
        return TRACE;
    }

    /** Light, food, experience progress and worst armour durability, each 0..1. */
    private static float[] meters(Minecraft mc, LocalPlayer p) {
        BlockPos bp = p.m_20183_();
        // The brighter of the two light layers, over 15.
        METERS[0] = Math.max(mc.f_91073_.m_45517_(LightLayer.BLOCK, bp), mc.f_91073_.m_45517_(LightLayer.SKY, bp))
                / 15f;
        // Food level over 20, with no clamp.
        METERS[1] = p.m_36324_().m_38702_() / 20f;
        METERS[2] = Math.max(0f, Math.min(1f, p.f_36080_));
        // Reads slot 0 of armourWorst's shared array, which is 1 when no damageable armour is
        // worn.
        METERS[3] = armourWorst(p)[0];
        return METERS;
    }

    /**
     * This order fixes the EQUIP indices and matches ARMOUR_NAMES.
     */
    static final EquipmentSlot[] ARMOUR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final String[] ARMOUR_NAMES = {"HELM", "CHEST", "LEGS", "BOOTS"};
    /**
     * Reused result of armourWorst; a caller that needs it after the next call must copy it.
     */
    private static final float[] ARMOUR = new float[2];

    /** Lowest remaining durability among worn damageable armour and its slot; {1, -1} when none. */
    static float[] armourWorst(LocalPlayer p) {
        // Starting at 1 with slot −1 means the first damageable piece always wins.
        ARMOUR[0] = 1f;
        ARMOUR[1] = -1f;
        for (int i = 0; i < ARMOUR_SLOTS.length; i++) {
            ItemStack st = p.m_6844_(ARMOUR_SLOTS[i]);
            if (!st.m_41619_() && st.m_41763_()) {
                // E.g. damage 100 of max 400 gives 0.75.
                float f = 1f - (float) st.m_41773_() / st.m_41776_();
                if (ARMOUR[1] < 0f || f < ARMOUR[0]) {
                    ARMOUR[0] = f;
                    ARMOUR[1] = i;
                }
            }
        }
        return ARMOUR;
    }

    static String armourName(int slot) {
        // Out-of-range slots, including the −1 from armourWorst, give an empty string.
        return slot >= 0 && slot < ARMOUR_NAMES.length ? ARMOUR_NAMES[slot] : "";
    }
}
