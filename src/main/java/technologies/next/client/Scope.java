/*
 * Holds the client scope state in static fields. cycle() and off() pick one of five
 * magnifications, and tick() eases the rendered factor toward it once per client tick. tick() also
 * checks the measured FOV once a level settles, and refreshes the block and entity readings along
 * the look ray. Render-thread code reads only the results, through accessors such as fovDivisor,
 * sensitivityFactor and the range and target getters, so nothing touches the world while
 * rendering. The mark*HookLive methods record once that each injection ran, and proveFov reports
 * those flags when it logs a mismatch. tick() must run every client tick for the easing, the proof
 * delay and the readings to advance.
 */
package technologies.next.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.SuperiorHudMod;

/**
 * scope zoom state: stepped magnification levels, eased once per client tick, plus the
 * rangefinder and sighted-target readings the scope HUD draws. the readings are computed
 * in tick() and read from the render thread.
 */
public final class Scope {

    private Scope() {}

    /**
     * Magnifications indexed by level. Index 0 is 1x and means off, so levels 1..4 give 2x, 4x, 8x
     * and 16x.
     */
    private static final float[] LEVELS = {1f, 2f, 4f, 8f, 16f};
    private static int level = 0;
    private static float cur = 1f;       // eased magnification actually rendered this frame
    /**
     * Holds cur from the previous tick so fovDivisor can interpolate between two ticks.
     */
    private static float curPrev = 1f;

    /** one-time guard: a FOV setting left below 30 is reset to 70 on the first tick;
     *  any other value is the user's own choice and is left alone. */
    private static boolean fovRepaired = false;

    // optic readings for the HUD — refreshed every client tick so they're
    // safe to read during render without touching the world there
    private static volatile double rangeDist = -1.0;
    private static volatile String rangeName = "";
    private static volatile int blockX, blockY, blockZ; // position of the sighted block
    // sighted target — any living entity on the crosshair line
    private static volatile String tgtName = "";
    private static volatile int tgtKind = 0;      // 0 none, 1 entity, 2 monster, 3 player
    /**
     * A value of -1 in the distance and health fields means there is no reading, and tgtKind 0
     * says the same for the target.
     */
    private static volatile double tgtDist = -1;
    private static volatile float tgtHp = -1f, tgtHpMax = -1f;

    /** steps to the next zoom level, wrapping back to off after the highest one */
    public static void cycle(Minecraft mc) {
        // The modulo wraps the steps around: from level 4 (16x) the next press returns to 0, which
        // is off. Click pitch is 1.35 + level * 0.15, giving 1.5, 1.65, 1.8 and 1.95 for levels
        // 1..4, and 1.1 when turning off.
        level = (level + 1) % LEVELS.length;
        HudVoice.cue((level == 0) ? "scope_off" : "scope_zoom");
        // each level gets a different click pitch so the steps are audibly distinct
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(),
                (level == 0) ? 1.1f : 1.35f + level * 0.15f, 0.5f));
    }

    /**
     * Only the level is reset here. cur eases back toward 1 on later ticks, so active() stays true
     * until cur falls to 1.05 or below.
     */
    public static void off(Minecraft mc) { level = 0; }

    /** all scope state, recomputed once per client tick from the eased factor */
    public static void tick(Minecraft mc) {
        // repair a FOV setting stuck below 30 once; anything else is left as is
        if (!fovRepaired) {
            // The flag is set before the option is read, so the check runs on the first tick only,
            // whatever the option holds.
            fovRepaired = true;
            OptionInstance<Integer> fovOpt = mc.f_91066_.m_231837_();
            if (fovOpt.m_231551_() < 30) fovOpt.m_231514_(70);
        }

        // ease the magnification toward the picked level, then snap dead-exact once close
        curPrev = cur;
        float target = LEVELS[level];
        // Each tick closes 30% of the remaining gap: easing from 1 toward 2 gives 1.3, 1.51, 1.657
        // and so on. The snap makes cur exactly equal to LEVELS[level], and proveFov relies on
        // that with its != test.
        cur += (target - cur) * 0.30f;
        if (Math.abs(cur - target) < 0.02f) cur = target;

        // once a newly picked level has settled, check the measured FOV against base / magnification
        proveFov();

        // When off, the readings clear at once, even while the magnification is still easing back
        // to 1x.
        if (level == 0 || mc.f_91074_ == null || mc.f_91073_ == null) {
            rangeDist = -1; rangeName = "";
            tgtKind = 0; tgtName = ""; tgtDist = -1; tgtHp = -1f; tgtHpMax = -1f;
            return;
        }

        // first block outline on the crosshair line — up to 256 blocks
        Vec3 eye = mc.f_91074_.m_20299_(1f);
        Vec3 look = mc.f_91074_.m_20252_(1f);
        // The ray end lies 256 blocks along the look vector from the eye position.
        Vec3 far = eye.m_82549_(look.m_82490_(256));
        BlockHitResult bhr = mc.f_91073_.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
        if (bhr.m_6662_() == HitResult.Type.BLOCK) {
            // The distance is measured from the eye to the exact hit point on the outline, not to
            // the block centre.
            rangeDist = Math.sqrt(bhr.m_82450_().m_82557_(eye));
            BlockPos bp = bhr.m_82425_();
            rangeName = mc.f_91073_.m_8055_(bp).m_60734_().m_49954_().getString();
            blockX = bp.m_123341_(); blockY = bp.m_123342_(); blockZ = bp.m_123343_();
        } else {
            rangeDist = -1; rangeName = "";
        }

        // sighted target — any living entity on the crosshair line, capped to the
        // block hit so walls still occlude
        Vec3 segEnd = (bhr.m_6662_() == HitResult.Type.BLOCK) ? bhr.m_82450_() : far;
        // The search runs from the eye to segEnd, inside the segment's bounding box grown by 1 on
        // every side. The filter keeps LivingEntity instances other than the player that pass
        // le.m_6084_().
        EntityHitResult ehr = ProjectileUtil.m_37304_(mc.f_91073_, mc.f_91074_, eye, segEnd,
                new AABB(eye, segEnd).m_82400_(1.0),
                e -> e instanceof LivingEntity le && le.m_6084_() && e != mc.f_91074_);
        if (ehr != null && ehr.m_82443_() instanceof LivingEntity le) {
            tgtName = SuperiorHud.entityName(le);
            tgtDist = Math.sqrt(ehr.m_82450_().m_82557_(eye));
            tgtHp = le.m_21223_(); tgtHpMax = le.m_21233_();
            // Monster is tested first, so kind 2 wins over 3. Any other living entity counts as 1.
            tgtKind = (le instanceof Monster) ? 2 : (le instanceof Player ? 3 : 1);
        } else {
            tgtKind = 0; tgtName = ""; tgtDist = -1; tgtHp = -1; tgtHpMax = -1;
        }
    }

    /** true while zoomed AND for the whole ease-out back to 1x */
    public static boolean active() { return level != 0 || cur > 1.05f; }

    // ── mixin presence ───────────────────────────────────────────────────────────────
    // set by the mixins the first time their injections run; each is logged once.
    private static volatile boolean fovHookLive = false;
    private static volatile boolean mouseHookLive = false;

    /**
     * Only the first call logs; later calls see the flag already set and do nothing.
     */
    public static void markFovHookLive() {
        if (!fovHookLive) {
            fovHookLive = true;
            SuperiorHudMod.LOGGER.info("[SCOPE] getFov injection live — GameRenderer#getFov RETURN hooked");
        }
    }
    public static void markMouseHookLive() {
        if (!mouseHookLive) {
            mouseHookLive = true;
            SuperiorHudMod.LOGGER.info("[SCOPE] updateMouse injection live — Mouse#updateMouse HEAD hooked");
        }
    }
    private static volatile boolean renderWorldHookLive = false;
    public static void markRenderWorldHookLive() {
        if (!renderWorldHookLive) {
            renderWorldHookLive = true;
            SuperiorHudMod.LOGGER.info("[SCOPE] renderWorld probe live — GameRenderer#renderWorld HEAD hooked");
        }
    }

    public static boolean fovHookLive() { return fovHookLive; }
    public static boolean mouseHookLive() { return mouseHookLive; }
    public static boolean renderWorldHookLive() { return renderWorldHookLive; }

    // ── measured magnification ───────────────────────────────────────────────────────
    // the baseline FOV is captured while unzoomed; once a zoom level has settled, the
    // measured FOV is compared with the expected base / magnification.

    private static volatile int fovProof = 0;   // 0 unknown · +1 verified · -1 divergent
    /**
     * The last FOV reading above 1 taken while fully unzoomed. It stays 0 until such a reading
     * arrives.
     */
    private static float baseFovDeg = 0f;
    /**
     * The level already judged. It resets to 0 only when fully back at 1x, so returning to a level
     * is judged again only after a full unzoom.
     */
    private static int provenLevel = -1;
    /**
     * Counts ticks since cur settled. It resets to 0 whenever cur is still easing.
     */
    private static int proofDelay = 0;

    /** +1 / -1 / 0 — did a settled zoom actually change the real FOV the way it should */
    public static int fovProof() { return fovProof; }

    private static void proveFov() {
        float measured = Attitude.fovDeg();
        // The FOV only counts as a baseline once the ease back has reached about 1x. Readings
        // taken mid-ease would be too narrow.
        if (level == 0 && cur <= 1.001f) {
            // idle, unzoomed — whatever it reads is the baseline; refresh it freely
            if (measured > 1f) baseFovDeg = measured;
            provenLevel = 0; proofDelay = 0; fovProof = 0; return;
        }
        if (level == provenLevel) return;               // this level is already judged
        // An exact comparison is valid here because tick() snaps cur to the level value once it is
        // close.
        if (cur != LEVELS[level]) { proofDelay = 0; return; } // still easing toward the target
        // settled — wait a few more ticks before reading
        if (proofDelay < 3) { proofDelay++; return; }
        // provenLevel is set before the baseline check. Without a baseline, the level is marked
        // judged while fovProof keeps the 0 from the idle branch.
        provenLevel = level;
        if (baseFovDeg <= 1f) return;                   // no baseline captured yet
        float expected = baseFovDeg / cur;              // the zoom divides the base FOV
        // The tolerance is 20% of the expected value, with a floor of 0.35°. With base 70 at 4x,
        // the expected value is 17.5 and anything from 14.0 to 21.0 passes. At 16x, the expected
        // value is 4.375 with a tolerance of 0.875.
        boolean ok = Math.abs(measured - expected) <= Math.max(0.35f, expected * 0.20f);
        fovProof = ok ? 1 : -1;
        String line = "[SCOPE] x" + String.format("%.0f", cur) + " settled — real FOV "
                + String.format("%.1f", baseFovDeg) + "° -> " + String.format("%.2f", measured) + "°";
        if (ok) {
            SuperiorHudMod.LOGGER.info(line + " (expected " + String.format("%.2f", expected) + "°) OK");
        } else {
            // real FOV did not change as expected
            SuperiorHudMod.LOGGER.error(line + " but expected " + String.format("%.2f", expected)
                    + "° : MISMATCH. getFov injection is not"
                    + " reaching the projection matrix (getFovHook=" + fovHookLive
                    + " renderWorldProbe=" + renderWorldHookLive + ")");
        }
    }

    // ── state read by the mixins + renderers (render thread) ─────────────────────────

    public static float magnification() { return cur; }

    /** the active lens level: 0 = off, 1..4 = zoomed. */
    public static int levelIndex() { return level; }

    /** the eased magnification interpolated over the partial tick, never below 1. */
    public static float fovDivisor(float tickDelta) { return Math.max(1f, Mth.m_14179_(tickDelta, curPrev, cur)); }

    /** look speed ∝ 1/zoom, like a real scope */
    public static float sensitivityFactor() { return 1f / Math.max(1f, cur); }

    /** 0 = no lens chrome, up to 1 = full, rising as the magnification eases past 1x. */
    public static float openness() { return Mth.m_14036_(cur - 1f, 0f, 1f); }

    /**
     * Returns -1 while the scope is off or no block lies within 256 blocks on the ray.
     */
    public static double rangeDist() { return rangeDist; }
    // sighted block name and position (X Y Z)
    public static String rangeName() { return rangeName; }
    public static int blockX() { return blockX; }
    public static int blockY() { return blockY; }
    public static int blockZ() { return blockZ; }
    public static int tgtKind() { return tgtKind; }
    public static String tgtName() { return tgtName; }
    public static double tgtDist() { return tgtDist; }
    public static float tgtHp() { return tgtHp; }
    public static float tgtHpMax() { return tgtHpMax; }
}
