/*
 * Runs one sensor pass per frame that decides which HUD cards the deck should show and fills in
 * their text and world anchors. update drops repeat calls within 1 ms and resets everything when
 * the world object changes. It then clears every card's want flag and runs each sensor in a fixed
 * order: hostiles, aim scan, players, self alerts, flight, periodic trackers, mass, ore and
 * inspect. Each sensor raises want and fills its card before reanchor, the deck update and layout,
 * policy and the icon levels run. All sensors share the per-card key arrays, the single projection
 * buffer PROJ, the string builder SB and the mutable position MPOS. A card string is rebuilt only
 * when its key differs, and shared buffers must be read before the next call overwrites them.
 */
package technologies.next.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sensor pass: projects world points, scans the aim point, watches the player and the
 * trackers, feeds the deck its candidate cards, and re-anchors the in-world ones every
 * frame. Every per-card string rebuilds only when its source value changes.
 */
final class NanoField {
    /**
     * Static-only holder; all state lives in the static fields below.
     */
    private NanoField() {}

    /**
     * Overwritten by every project call, so callers read it right after projecting; a failed
     * projection can leave an earlier point's values here.
     */
    private static final float[] PROJ = new float[3];  // x, y, depth — the one projection buffer
    /**
     * Shared by every formatter below; each one resets it first and returns a new String, so calls
     * must not nest.
     */
    private static final StringBuilder SB = new StringBuilder(32);

    // Last value each card's strings were built from, per card index.
    private static final int N = NanoDeck.CARDS.length;
    /**
     * Key for the card's main value, indexed by card index like K1 to K3; the value string is
     * rebuilt only when the freshly computed key differs from this.
     */
    private static final int[] KV = new int[N];
    /**
     * Key for the first detail line, k1/v1.
     */
    private static final int[] K1 = new int[N];
    /**
     * Key for the second detail line, k2/v2.
     */
    private static final int[] K2 = new int[N];
    /**
     * Key for the third detail line, v3, used by the flight card's z coordinate.
     */
    private static final int[] K3 = new int[N];
    /**
     * Marks "nothing built yet", so the first compare after a reset always rebuilds.
     */
    private static final int NONE = Integer.MIN_VALUE;

    static { clearKeys(); }

    /**
     * Sets all four key rows to NONE; runs at class load and again on every world change.
     */
    private static void clearKeys() {
        for (int i = 0; i < N; i++) { KV[i] = K1[i] = K2[i] = K3[i] = NONE; }
    }

    /**
     * Timestamp of the last accepted pass in System.nanoTime units; 0 means no pass has run yet.
     */
    private static long lastNanos;
    /**
     * Seconds since the previous pass, capped at 0.1 and zero under the m_91104_ condition; every
     * easing and timer in this class advances by it.
     */
    private static float dt;
    /**
     * Compared by identity, so any new world object, including null, counts as a change.
     */
    private static Object worldSeen;

    /**
     * Project a world point into screen pixels, using NanoView's projection while it is
     * fresh and the camera math only as a fallback. Writes x, y, dist into {@code out}.
     */
    private static boolean project(Minecraft mc, double wx, double wy, double wz, float sw, float sh, float[] out) {
        // While NanoView reports fresh, its projection is used as is and the camera math below is
        // skipped.
        if (NanoView.fresh()) return NanoView.project(wx, wy, wz, sw, sh, out);
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 cp = cam.m_90583_();
        // Offset from the camera; dist under 5 cm is rejected because the later division by zf
        // would blow up.
        double rx = wx - cp.f_82479_, ry = wy - cp.f_82480_, rz = wz - cp.f_82481_;
        double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (dist < 0.05) return false;
        float yaw = (float) Math.toRadians(cam.m_90590_());
        float pitch = (float) Math.toRadians(cam.m_90589_());
        float cy = Mth.m_14089_(yaw), sy = Mth.m_14031_(yaw), cpp = Mth.m_14089_(pitch), sp = Mth.m_14031_(pitch);
        // Forward component of the offset along the view direction built from yaw and pitch.
        double zf = rx * (-sy * cpp) + ry * (-sp) + rz * (cy * cpp);
        // Requiring zf of at least 5% of dist also rejects points far off to the side, where the
        // division would give huge screen offsets.
        if (zf < dist * 0.05) return false;            // behind
        double xr = -(rx * cy + rz * sy);              // viewer right
        double yu = rx * (-sy * sp) + ry * cpp + rz * (cy * sp);  // viewer up
        // Half the vertical field of view; both axes divide by it and scale by sh, so x and y
        // share one pixel scale.
        double tanV = Math.tan(Math.toRadians(Attitude.fovDeg() * 0.5));
        // Example: sw 1920, sh 1080 and fov 70 give tanV about 0.700; a point 10 forward and 2
        // right gives x = 960 + (2 / 7.0) * 540, about 1114.
        out[0] = (float) (sw * 0.5 + (xr / (zf * tanV)) * sh * 0.5);
        out[1] = (float) (sh * 0.5 - (yu / (zf * tanV)) * sh * 0.5);
        // Depth slot holds the straight-line distance, not zf.
        out[2] = (float) dist;
        // Accepts points up to a quarter screen beyond each edge so anchors can slide off
        // smoothly; callers that need strictly on-screen points check bounds again.
        return out[0] > -sw * 0.25f && out[0] < sw * 1.25f
                && out[1] > -sh * 0.25f && out[1] < sh * 1.25f;
    }

    /** 8-corner screen box of a block; returns 8 when every corner projected, else 0. */
    private static int projectBox(Minecraft mc, int bx, int by, int bz, float sw, float sh, float[] box) {
        // Bit 0 of i picks the x face, bit 1 the y face and bit 2 the z face; i = 5 is binary 101,
        // so it is the corner at x+1.004, y-0.004, z+1.004.
        for (int i = 0; i < 8; i++) {
            // The 0.004 outward pad puts the outline just outside the block faces.
            double x = bx + ((i & 1) == 0 ? -0.004 : 1.004);
            double y = by + ((i & 2) == 0 ? -0.004 : 1.004);
            double z = bz + ((i & 4) == 0 ? -0.004 : 1.004);
            // One failed corner aborts with 0, leaving box partly written; callers use the count,
            // not the contents.
            if (!project(mc, x, y, z, sw, sh, PROJ)) return 0;
            // Output is 16 floats, x then y for each corner in index order.
            box[i * 2] = PROJ[0];
            box[i * 2 + 1] = PROJ[1];
        }
        return 8;
    }

    /** Format tenths of a unit as "d.d<unit>". */
    private static String tenths(int t, String unit) {
        // Works in integer tenths to avoid float formatting: 123 gives "12.3", -37 gives "-3.7"
        // and 5 gives "0.5".
        SB.setLength(0);
        // The sign is split off first because t % 10 on a negative t would be negative.
        if (t < 0) { SB.append('-'); t = -t; }
        SB.append(t / 10).append('.').append(t % 10).append(unit);
        return SB.toString();
    }

    /**
     * Plain integer followed by its unit, for example 42 and "M" give "42M".
     */
    private static String ints(int v, String unit) {
        SB.setLength(0);
        SB.append(v).append(unit);
        return SB.toString();
    }

    /**
     * Compass points in 45-degree steps clockwise from north; bearing indexes them.
     */
    private static final String[] DIR8 = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    /**
     * Index is the clamped amplifier, so amplifier 0 adds nothing and amplifier 1 adds " II".
     */
    private static final String[] ROMAN = {"", " II", " III", " IV", " V", " VI", " VII", " VIII", " IX", " X"};

    private static String bearing(int deg) {
        // Normalises any angle into 0 to 359 before indexing.
        deg = Math.floorMod(deg, 360);
        SB.setLength(0);
        // Rounding to the nearest sector then masking with 7 wraps the top: 350 / 45 = 7.78 rounds
        // to 8, and 8 & 7 is 0, giving "N".
        SB.append(DIR8[Math.round(deg / 45f) & 7]).append(' ');
        // Pads to three digits, so 5 becomes "N 005" and 350 becomes "N 350".
        if (deg < 100) SB.append('0');
        if (deg < 10) SB.append('0');
        SB.append(deg);
        return SB.toString();
    }

    private static String clockStr(int h, int m) {
        SB.setLength(0);
        // Zero-pads both fields: 7 and 5 give "07:05".
        if (h < 10) SB.append('0');
        SB.append(h).append(':');
        if (m < 10) SB.append('0');
        SB.append(m);
        return SB.toString();
    }

    private static String mmss(int ticks) {
        // Converts ticks to whole seconds and clamps negatives to zero; 1250 ticks give 62 s,
        // shown as "1:02".
        int s = Math.max(0, ticks / 20);
        SB.setLength(0);
        SB.append(s / 60).append(':');
        if (s % 60 < 10) SB.append('0');
        SB.append(s % 60);
        return SB.toString();
    }

    /** One sensor pass per frame — the 1ms guard drops repeat calls within the same frame. */
    static void update(Minecraft mc, LocalPlayer p, float sw, float sh, float u, boolean minimal) {
        // Called possibly more than once per frame; the 1 ms window keeps the timers and easing
        // from running twice.
        long now = System.nanoTime();
        if (lastNanos != 0L && now - lastNanos < 1_000_000L) return;
        // The first pass after start gets zero elapsed time rather than a huge gap.
        float raw = lastNanos == 0 ? 0f : (now - lastNanos) / 1e9f;
        lastNanos = now;
        NanoView.frame();  // refresh the projection basis once per real frame
        dt = mc.m_91104_() ? 0f : Math.min(0.1f, raw);
        // The reset runs before the null checks, so leaving a world also clears the deck, policy,
        // keys and trackers.
        if (mc.f_91073_ != worldSeen) {
            worldSeen = mc.f_91073_;
            NanoDeck.reset();
            NanoPolicy.reset();
            clearKeys();
            resetTrackers();
        }
        // Without a world or player no sensor runs, and the want flags from the last pass stay as
        // they were.
        if (mc.f_91073_ == null || p == null) return;

        // Every sensor re-raises want each frame; a card nobody claims this pass is left unwanted
        // for the deck to handle.
        for (NanoDeck.Card c : NanoDeck.CARDS) c.want = false;
        float delta = mc.m_91296_();
        // Must run before reanchor, which reads lockedSeen, and before policy, which takes its
        // rear flag.
        boolean rear = hostiles(mc, p, sw, sh, delta);
        // Must run before ore, which reads scanKey to avoid duplicating the aimed block.
        scan(mc, p, sw, sh, now);
        players(mc, p, sw, sh, delta, now, minimal);
        self(mc, p, now);
        flight(p);
        periodic(mc, p, now, minimal);
        mass(p);
        ore(mc, p, sw, sh);
        inspect();
        // Runs after all sensors so that cards wanted this frame, not just visible ones, get
        // anchors.
        reanchor(mc, sw, sh, delta);

        // The deck advances its own state only after every want and relevance value is final for
        // this frame.
        NanoDeck.update(dt);
        HudConfig cfg = HudConfig.get();
        // Bottom-band seats: the left seat yields to the holomap while it is shown.
        NanoDeck.seatLeft(cfg.vitalsBars, cfg.holoMap && Theme.on("holomap")
                ? NanoPolicy.alpha(NanoPolicy.HOLOMAP) : 0f, HoloMap.topFromBottomU());
        // The right seat's alpha comes from policy slot 15, just as the holomap's uses slot 11.
        NanoDeck.seatRight(NanoPolicy.alpha(NanoPolicy.RADAR));
        NanoDeck.layout(sw, sh, u, dt);
        // Policy runs after layout, so its result first affects the next frame's seating.
        policy(mc, p, now, rear);
        icons(p);
    }

    // ===== Hostiles =====

    private static final LivingEntity[] CAND = new LivingEntity[3];
    /**
     * Threat records parallel to CAND, same index.
     */
    private static final Tactician.Threat[] CAND_T = new Tactician.Threat[3];
    /**
     * Slot-claim scratch shared by hostiles (three slots) and players (two slots); each clears the
     * entries it uses first.
     */
    private static final boolean[] CLAIM = new boolean[3];
    /**
     * The targeted entity from this frame; reanchor unanchors any hostile card still keyed to it.
     */
    private static LivingEntity lockedSeen;

    /**
     * True when a visible hostile card is already keyed to this entity id, which NanoRules.hostile
     * uses to keep an existing card longer.
     */
    private static boolean holdsHostile(int id) {
        for (int s = 0; s < 3; s++) {
            NanoDeck.Card c = NanoDeck.card(NanoDeck.HOSTILE, s);
            if (c.visible() && c.key == id) return true;
        }
        return false;
    }

    /**
     * Select up to three on-screen, non-locked hostiles for the hostile cards, each mob
     * keeping its slot by id. Returns whether an off-screen threat is within 12 m.
     */
    private static boolean hostiles(Minecraft mc, LocalPlayer p, float sw, float sh, float delta) {
        // The locked target gets no hostile card, since it is excluded below.
        LivingEntity locked = Targeting.locked(mc);
        lockedSeen = locked;
        List<Tactician.Threat> th = Tactician.threats();
        int n = 0;
        boolean rear = false;
        // Candidates are taken in the threat list's order, so the first three that pass are the
        // ones shown, not necessarily the highest scored.
        for (int i = 0; i < th.size(); i++) {
            Tactician.Threat t = th.get(i);
            LivingEntity e = t.entity();
            if (e == null || !e.m_6084_()) continue;
            float d = e.m_20270_(p);
            // The anchor point is 0.25 above the entity's height at its position blended by the
            // frame's partial tick delta; on-screen here means strictly inside the screen, not
            // project's wider margin.
            boolean onScreen = project(mc, Mth.m_14139_(delta, e.f_19854_, e.m_20185_()),
                    Mth.m_14139_(delta, e.f_19855_, e.m_20186_()) + e.m_20206_() + 0.25,
                    Mth.m_14139_(delta, e.f_19856_, e.m_20189_()), sw, sh, PROJ) && PROJ[0] >= 0 && PROJ[0] <= sw
                    && PROJ[1] >= 0 && PROJ[1] <= sh;
            if (!onScreen) {
                // Any living threat off screen within 12 m raises rear, whether or not it could
                // have had a card.
                if (d <= 12f) rear = true;
                continue;
            }
            // Off-screen threats are still checked for rear even after three candidates are found.
            if (e == locked || n >= 3) continue;
            boolean creeper = e instanceof Creeper;
            if (!NanoRules.hostile(holdsHostile(e.m_19879_()), t.score(), t.los(), d, creeper)) continue;
            CAND[n] = e;
            CAND_T[n] = t;
            n++;
        }
        boolean[] claim = CLAIM;
        claim[0] = claim[1] = claim[2] = false;
        for (int k = 0; k < n; k++) {
            LivingEntity e = CAND[k];
            int slot = -1;
            // First pass keeps a mob in the slot its visible card already holds, so cards do not
            // swap places as ranking shifts.
            for (int s = 0; s < 3; s++) {   // same mob keeps its slot (hysteresis)
                NanoDeck.Card c = NanoDeck.card(NanoDeck.HOSTILE, s);
                if (!claim[s] && c.key == e.m_19879_() && c.visible()) { slot = s; break; }
            }
            // Second pass takes the first unclaimed slot whose card is not visible; a slot still
            // fading out is never reused.
            if (slot < 0) for (int s = 0; s < 3; s++) {   // first free slot
                if (!claim[s] && !NanoDeck.card(NanoDeck.HOSTILE, s).visible()) { slot = s; break; }
            }
            // With no free slot the candidate gets no card this frame.
            if (slot < 0) continue;
            claim[slot] = true;
            fillHostile(NanoDeck.card(NanoDeck.HOSTILE, slot), e, CAND_T[k], p, sw, sh, delta);
        }
        // Clears the scratch so no entity reference outlives the pass.
        for (int k = 0; k < 3; k++) { CAND[k] = null; CAND_T[k] = null; }
        return rear;
    }

    private static void fillHostile(NanoDeck.Card c, LivingEntity e, Tactician.Threat t,
                                    LocalPlayer p, float sw, float sh, float delta) {
        int i = c.index;
        boolean creeper = e instanceof Creeper;
        float score = t.score();
        c.want = true;
        // Creepers get 10 extra relevance, capped at 100; a score of 95 gives 100.
        c.relevance = Math.min(100f, score + (creeper ? 10f : 0f));
        // A new occupant gets its label once and its value and detail keys reset so they rebuild
        // below.
        if (c.key != e.m_19879_()) {
            c.key = e.m_19879_();
            c.label = SuperiorHud.entityName(e);   // one entity-name helper
            KV[i] = K1[i] = NONE;
            c.k1 = "";
            c.v1 = "";
        }
        // Distance in tenths of a metre: 12.34 m becomes 123 and shows as "12.3M".
        int tn = Math.round(e.m_20270_(p) * 10f);
        if (tn != KV[i]) { KV[i] = tn; c.value = tenths(tn, "M"); }
        // Score 70 or more is tier 3, 45 or more tier 2, else tier 1.
        c.tier = score >= 70 ? 3 : score >= 45 ? 2 : 1;
        c.hot = creeper || c.tier >= 3;
        c.bar = Mth.m_14036_(score / 100f, 0f, 1f);
        // The creeper's fuse level for this partial tick delta; other mobs read zero.
        float fuse = creeper ? ((Creeper) e).m_32320_(delta) : 0f;
        c.hotV1 = fuse > 0.01f;
        if (fuse > 0.01f) {
            int pct = Math.round(fuse * 100f);
            // FUSE keys are offset by 100000 so they never match a CLOSING key, and switching
            // between the two lines always rebuilds.
            if (K1[i] != 100000 + pct) {
                K1[i] = 100000 + pct;
                c.k1 = "FUSE";
                c.v1 = ints(pct, "%");
            }
        } else if (t.closing() > 0.05f) {
            // Example: closing 0.1 m per tick times 200 is 20, shown as "2.0 M/S", which is 0.1 ×
            // 20 ticks.
            int cl = Math.round(t.closing() * 200f);  // m/tick -> tenths of m/s
            if (K1[i] != cl) { K1[i] = cl; c.k1 = "CLOSING"; c.v1 = tenths(cl, " M/S"); }
        } else if (K1[i] != NONE) {
            K1[i] = NONE;
            c.k1 = "";
            c.v1 = "";
        }
        c.anchored = true;
    }

    // ===== Aim scan =====

    private static Block seenBlock;
    /**
     * Cached classification of seenBlock; classify recomputes only when the aimed block type
     * changes.
     */
    private static boolean seenNotable;
    private static boolean seenOre;
    private static String seenName = "";

    /**
     * Notable means ore, spawners, budding amethyst or any "suspicious_" block, matched on the
     * registry path.
     */
    private static void classify(Block b) {
        if (b == seenBlock) return;
        seenBlock = b;
        String path = BuiltInRegistries.f_256975_.m_7981_(b).m_135815_();
        seenOre = path.endsWith("_ore") || path.equals("ancient_debris");
        seenNotable = seenOre || path.equals("spawner") || path.equals("trial_spawner")
                || path.equals("budding_amethyst") || path.startsWith("suspicious_");
        // Uppercasing with Locale.ROOT keeps the label independent of the user's locale.
        seenName = b.m_49954_().getString().toUpperCase(Locale.ROOT);
    }

    /**
     * Read outside this class; rises from 0 to 1 while the aim rests on one block.
     */
    static float settle;                           // aim dwell 0->1
    /**
     * Packed position of the block being scanned; Long.MIN_VALUE means none. ore compares against
     * it.
     */
    private static long scanKey = Long.MIN_VALUE;
    /**
     * Last time the scan card's text was rebuilt, in nanoseconds.
     */
    private static long scanRefresh;
    /**
     * Packed position the mining probe last judged; a new block resets the probe.
     */
    private static long mineKey = Long.MIN_VALUE;
    private static long mineNext;
    private static boolean mineWorth;
    /**
     * Filled by projectBox; scanBoxN says whether it holds a full outline.
     */
    static final float[] SCAN_BOX = new float[16]; // projected block corners
    /**
     * 8 when SCAN_BOX holds all corners, else 0.
     */
    static int scanBoxN;

    /**
     * Scan card for the block under the crosshair: notable blocks always, other blocks
     * only while mining them is worth showing. The card appears once the aim has settled
     * on the block; mining settles it at once.
     */
    static boolean scanHint;       // set while the aim is still settling and no scan card shows
    private static void scan(Minecraft mc, LocalPlayer p, float sw, float sh, long now) {
        NanoDeck.Card c = NanoDeck.card(NanoDeck.SCAN, 0);
        HitResult hit = mc.f_91077_;
        // Only block hits count; a miss or an entity hit leaves bp and st null.
        BlockPos bp = hit != null && hit.m_6662_() == HitResult.Type.BLOCK && hit instanceof BlockHitResult bh
                ? bh.m_82425_() : null;
        BlockState st = bp == null ? null : mc.f_91073_.m_8055_(bp);
        boolean mining = bp != null && mc.f_91072_ != null && mc.f_91072_.m_105296_();
        boolean interesting = false;
        if (st != null && !st.m_60795_()) {
            classify(st.m_60734_());
            // A non-notable block is only interesting while being mined, and only if
            // NanoRules.mineWorth approves its break time.
            if (mining && !seenNotable) {
                long mk = bp.m_121878_();
                // A new block starts unjudged and is probed on this same frame.
                if (mk != mineKey) { mineKey = mk; mineWorth = false; mineNext = 0; }
                // Once a block is judged worth showing, that verdict sticks until the aim moves to
                // another block.
                if (!mineWorth && now >= mineNext) {
                    mineNext = now + 250_000_000L;  // probe every 250ms, not per frame
                    float perStart = st.m_60625_(p, mc.f_91073_, bp);
                    // A wrong tool or a break that never progresses counts as endless.
                    boolean wrongTool = st.m_60834_() && !p.m_21205_().m_41735_(st);
                    // Break time in seconds: per-tick progress 0.05 needs ceil(1 / 0.05) = 20
                    // ticks, which is 1.0 s; progress of 0 or less counts as endless.
                    float total = perStart <= 0f ? Float.MAX_VALUE
                            : (float) Math.ceil(1f / Math.min(1f, perStart)) / 20f;
                    mineWorth = NanoRules.mineWorth(wrongTool, total);
                }
                interesting = mineWorth;
            } else {
                interesting = seenNotable;
            }
        }
        scanHint = false;
        // Losing interest resets the key and settle, so coming back starts the dwell over.
        if (!interesting) { scanKey = Long.MIN_VALUE; settle = 0f; return; }
        long key = bp.m_121878_();
        boolean fresh = key != scanKey;
        if (fresh) { scanKey = key; settle = 0f; }
        // At 60 fps dt is about 0.0167, so settling takes about 27 frames (0.45 s); mining jumps
        // straight to 1.
        settle = mining ? 1f : Math.min(1f, settle + dt / 0.45f);
        // The outline is projected even while settling so the hint can draw it.
        scanBoxN = projectBox(mc, bp.m_123341_(), bp.m_123342_(), bp.m_123343_(), sw, sh, SCAN_BOX);
        // Until settled the card is not wanted; the hint shows only when no scan card is visible.
        if (settle < 1f) { scanHint = !c.visible(); return; }  // a live or held card needs no hint

        int i = c.index;
        c.scanReady = !mining;
        c.want = true;
        c.relevance = 60f;
        // A different block clears every key row, so all lines rebuild now.
        if (c.key != key) { c.key = key; KV[i] = K1[i] = K2[i] = K3[i] = NONE; fresh = true; }
        c.anchored = true;
        // Text refreshes at most every 250 ms unless the block is new.
        if (!fresh && now - scanRefresh < 250_000_000L) return;
        scanRefresh = now;

        c.label = seenName;
        c.unit = "BREAK";
        float per = st.m_60625_(p, mc.f_91073_, bp);  // per-tick progress from this state, right now
        // Seconds remaining: the full break time less the share the crack stage has paid.
        int stage = mining && mc.f_91072_ != null ? mc.f_91072_.m_287167_() : -1;
        // Crack stage 0 to 9 maps to one-tenth steps; stage 4 gives 0.5 progress.
        float prog = stage >= 0 ? Mth.m_14036_((stage + 1) / 10f, 0f, 1f) : 0f;
        c.bar = stage >= 0 ? prog : -1f;
        // Example: 20 ticks to break at stage 4 is 20 × 0.5 / 20 = 0.5 s, stored as 5 and shown
        // "0.5S"; -1 shows "--".
        int tn = per <= 0f ? -1
                : Math.round((float) Math.ceil(1f / Math.min(1f, per)) * (1f - prog) / 20f * 10f);
        if (tn != KV[i]) { KV[i] = tn; c.value = tn < 0 ? "--" : tenths(tn, "S"); }
        float hard = st.m_60800_(mc.f_91073_, bp);
        // Hardness in tenths; 1.5 becomes 15 and shows "1.5", and a negative hardness shows "--".
        int hk = hard < 0f ? -1 : Math.round(hard * 10f);
        if (hk != K1[i]) { K1[i] = hk; c.k1 = "HARD"; c.v1 = hk < 0 ? "--" : tenths(hk, ""); }
        if (seenOre) {
            // The count runs once per block or after a reset, never on the throttled refreshes.
            if (fresh || K2[i] == NONE) {   // one ±2 neighbourhood count per block, never per frame
                int vein = 0;
                Block b = st.m_60734_();
                // Counts same-type blocks in the 5×5×5 cube around the hit, 125 cells including
                // the hit itself, so the result is at least 1.
                for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
                    MPOS.m_122178_(bp.m_123341_() + dx, bp.m_123342_() + dy, bp.m_123343_() + dz);
                    if (mc.f_91073_.m_8055_(MPOS).m_60734_() == b) vein++;
                }
                K2[i] = vein; c.k2 = "VEIN"; c.v2 = ints(vein, "");
            }
        } else {
            // Block light is read on the face the crosshair hit, in the neighbouring cell, not
            // inside the solid block.
            int light = mc.f_91073_.m_45517_(LightLayer.BLOCK,
                    bp.m_121945_(((BlockHitResult) hit).m_82434_()));
            if (light != K2[i]) { K2[i] = light; c.k2 = "LIGHT"; c.v2 = ints(light, ""); }
        }
        // Same wrong-tool test as the mining probe, re-evaluated on every refresh.
        boolean wrong = st.m_60834_() && !p.m_21205_().m_41735_(st);
        c.flag = wrong ? "WRONG TOOL" : "";
    }

    /**
     * Shared mutable position for scan, periodic and reanchor; it is valid only until the next set
     * call.
     */
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();

    // ===== Contacts =====

    private static final NanoRules.Contacts CONTACTS = new NanoRules.Contacts();
    /**
     * The two nearest accepted players this pass; PD holds their distances.
     */
    private static final AbstractClientPlayer[] PC = new AbstractClientPlayer[2];
    private static final float[] PD = new float[2];

    /** Two nearest gate-passing players (dwell + cooldown governed by NanoRules.Contacts). */
    private static void players(Minecraft mc, LocalPlayer p, float sw, float sh, float delta, long now, boolean minimal) {
        // Starting at MAX_VALUE lets any accepted player take a slot.
        PC[0] = PC[1] = null;
        PD[0] = PD[1] = Float.MAX_VALUE;
        Entity aimed = mc.f_91077_ instanceof EntityHitResult eh ? eh.m_82443_() : null;
        List<AbstractClientPlayer> list = mc.f_91073_.m_6907_();
        for (int i = 0; i < list.size(); i++) {
            AbstractClientPlayer o = list.get(i);
            if (o == p || o.m_5833_() || o.m_20145_() || !o.m_6084_()) continue;
            float d = o.m_20270_(p);
            if (d > 64f || !FairPlay.seen(o)) continue;
            // The contact gate sees every in-range player, not just the top two, so its dwell and
            // cooldown state advances for all.
            if (!CONTACTS.see(o.m_19879_(), d, aimed == o, now)) continue;
            // Insertion into a two-place ranking: a new nearest pushes the old first into second
            // place.
            if (d < PD[0]) { PC[1] = PC[0]; PD[1] = PD[0]; PC[0] = o; PD[0] = d; }
            else if (d < PD[1]) { PC[1] = o; PD[1] = d; }
        }
        boolean[] claim = CLAIM;
        claim[0] = claim[1] = false;
        for (int k = 0; k < 2; k++) {
            AbstractClientPlayer o = PC[k];
            // In minimal mode the gate still runs, but no contact card is filled.
            if (o == null || minimal) continue;
            float d = PD[k];
            int slot = -1;
            // Slot assignment mirrors hostiles: keep a visible card's slot by id, else take the
            // first non-visible unclaimed slot.
            for (int s = 0; s < 2; s++) {
                NanoDeck.Card c = NanoDeck.card(NanoDeck.PLAYER, s);
                if (!claim[s] && c.key == o.m_19879_() && c.visible()) { slot = s; break; }
            }
            if (slot < 0) for (int s = 0; s < 2; s++) {
                if (!claim[s] && !NanoDeck.card(NanoDeck.PLAYER, s).visible()) { slot = s; break; }
            }
            if (slot < 0) continue;
            claim[slot] = true;
            NanoDeck.Card c = NanoDeck.card(NanoDeck.PLAYER, slot);
            int i = c.index;
            c.want = true;
            c.relevance = 55f;
            if (c.key != o.m_19879_()) {
                c.key = o.m_19879_();
                c.label = o.m_7755_().getString().toUpperCase(Locale.ROOT);
                KV[i] = K1[i] = NONE;
            }
            // Distance is shown in whole metres, not tenths.
            int dm = Math.round(d);
            if (dm != KV[i]) { KV[i] = dm; c.value = ints(dm, "M"); }
            double dx = o.m_20185_() - p.m_20185_(), dz = o.m_20189_() - p.m_20189_();
            // atan2(dx, -dz) puts north at 0 and east at 90: a player at dx 10, dz 0 gives 90.
            int brg = Math.round((float) Math.toDegrees(Math.atan2(dx, -dz)));  // 0 = north = -Z
            brg = Math.floorMod(brg, 360);
            if (brg != K1[i]) { K1[i] = brg; c.v1 = bearing(brg); }
            // Bar fills as the player nears: 16 m gives 0.75 and 64 m gives 0.
            c.bar = Mth.m_14036_(1f - d / 64f, 0f, 1f);
        }
        // Drop the references.
        PC[0] = PC[1] = null;
    }

    // ===== Self alerts =====

    private static float prevHp = -1f;
    /**
     * Summed HP lost over hits less than 1.5 s apart.
     */
    private static float burst;               // damage taken in the current burst of hits
    /**
     * Last source object seen, compared by identity so its name is resolved once per change.
     */
    private static DamageSource srcSeen;
    /**
     * Time of the last detected hit, in nanoseconds.
     */
    private static long lastHit;
    /**
     * Latched states for the hysteresis checks below.
     */
    private static boolean hungerOn, armourOn, toolOn;

    /** Health, drowning, hunger, armour and tool wear. */
    private static void self(Minecraft mc, LocalPlayer p, long now) {
        float hp = p.m_21223_();
        float max = Math.max(1f, p.m_21233_());
        // A hit is any drop over 0.01 HP that leaves the player alive; the first pass only records
        // prevHp.
        if (prevHp >= 0 && hp < prevHp - 0.01f && hp > 0f) {
            // Example: 20 to 17, then 17 to 15 about 0.8 s later adds up to a burst of 5.
            if (now - lastHit > 1_500_000_000L) burst = 0f;  // a new burst, not the previous one's tail
            burst += prevHp - hp;
            lastHit = now;
            // Each hit re-keys the impact card and names its source line.
            NanoDeck.Card c = NanoDeck.card(NanoDeck.DAMAGE, 0);
            // Keying the impact card by the hit time makes each hit a new card to the deck.
            c.key = lastHit;
            c.k1 = "SOURCE";
        }
        // The source is looked up only during the 500 ms after a hit.
        if (now - lastHit < 500_000_000L) {        // resolve the source once per hit, not per frame
            DamageSource src = p.m_21225_();
            if (src != srcSeen) {
                srcSeen = src;
                Entity by = src == null ? null : src.m_7639_();
                // Falls back from the causing entity's name to the source's own uppercased id,
                // then to "UNKNOWN".
                NanoDeck.card(NanoDeck.DAMAGE, 0).v1 = by != null ? SuperiorHud.entityName(by)
                        : src != null ? src.m_19385_().toUpperCase(Locale.ROOT) : "UNKNOWN";
            }
        }
        // Death, or a heal of more than 4 HP after 4 s without hits, ends the burst.
        if (hp <= 0f || prevHp >= 0f && hp > prevHp + 4f && now - lastHit > 4_000_000_000L) burst = 0f;
        prevHp = hp;
        NanoDeck.Card d = NanoDeck.card(NanoDeck.DAMAGE, 0);
        // The impact card stays for 4 s after the latest hit.
        if (burst > 0f && now - lastHit < 4_000_000_000L) {
            int i = d.index;
            d.want = true;
            d.relevance = 85f;
            d.label = "IMPACT";
            d.unit = "HP";
            d.hot = true;
            int t = Math.round(burst * 10f);
            // Shown negative in tenths: a burst of 5 is stored as 50 and shows "-5.0".
            if (t != KV[i]) { KV[i] = t; d.value = tenths(-t, ""); }
            // The bar is the burst as a share of max health: 5 of 20 gives 0.25.
            d.bar = Mth.m_14036_(burst / max, 0f, 1f);
        }
        int air = p.m_20146_();
        int maxAir = Math.max(1, p.m_6062_());
        NanoDeck.Card a = NanoDeck.card(NanoDeck.AIR, 0);
        // Shown when air is below max and either the m_5842_ check holds or more than 20 ticks of
        // air are gone.
        if (air < maxAir && (p.m_5842_() || air < maxAir - 20)) {
            int i = a.index;
            a.want = true;
            a.hot = air < 100;   // ~5s left
            a.relevance = a.hot ? 90f : 80f;
            a.label = "O2";
            a.unit = "";
            // Rounded up: 95 ticks show as 5 s.
            int s = Math.max(0, (int) Math.ceil(air / 20.0));
            if (s != KV[i]) { KV[i] = s; a.value = ints(s, "S"); }  // ticks / 20 = seconds
            a.bar = Mth.m_14036_(air / (float) maxAir, 0f, 1f);
            a.dots = 10;
            // Ten dots each worth a tenth of max air: with 300 max, 95 ticks light ceil(95 / 30) =
            // 4.
            a.dotsLit = Mth.m_14045_((int) Math.ceil(air / (maxAir / 10.0)), 0, 10);
        }
        int food = p.m_36324_().m_38702_();
        // Turns on at 6 or below and off only at 8 or above, so the card does not flicker at 7.
        hungerOn = hungerOn ? food < 8 : food <= 6;  // hysteresis
        if (hungerOn) {
            NanoDeck.Card h = NanoDeck.card(NanoDeck.HUNGER, 0);
            int i = h.index;
            h.want = true;
            h.relevance = 40f;
            h.label = "NUTRITION";
            h.unit = "/ 20";
            h.hot = food <= 6;
            h.flag = food <= 6 ? "SPRINT OFF" : "";
            if (food != KV[i]) { KV[i] = food; h.value = ints(food, ""); }
            // Saturation in tenths, shown like "4.5".
            int sat = Math.round(p.m_36324_().m_38722_() * 10f);
            if (sat != K1[i]) { K1[i] = sat; h.k1 = "SAT"; h.v1 = tenths(sat, ""); }
            h.bar = food / 20f;
        }
        float[] ar = armourWorst(p);
        // Needs at least one damageable piece; turns on below 20% remaining and off at 25% or
        // more.
        armourOn = ar[1] >= 0 && (armourOn ? ar[0] < 0.25f : ar[0] < 0.2f);  // hysteresis
        if (armourOn) {
            NanoDeck.Card r = NanoDeck.card(NanoDeck.ARMOUR, 0);
            int i = r.index;
            r.want = true;
            r.relevance = 50f;
            r.label = "ARMOUR";
            r.unit = "";
            r.hot = ar[0] < 0.1f;
            int pct = Math.round(ar[0] * 100f);
            if (pct != KV[i]) { KV[i] = pct; r.value = ints(pct, "%"); }
            // ar[1] is a slot index stored as a float, cast back to index the names.
            r.k1 = ARMOUR_NAMES[(int) ar[1]];
            r.bar = ar[0];
        }
        ItemStack held = p.m_21205_();
        // Remaining fraction of the held item; an empty hand or undamageable item counts as full.
        float tf = !held.m_41619_() && held.m_41763_()
                ? 1f - (float) held.m_41773_() / Math.max(1, held.m_41776_()) : 1f;
        // Turns on below 10% and off at 14% or more; hot below 5%.
        toolOn = held.m_41763_() && (toolOn ? tf < 0.14f : tf < 0.1f);
        if (toolOn) {
            NanoDeck.Card t = NanoDeck.card(NanoDeck.TOOL, 0);
            int i = t.index;
            t.want = true;
            t.relevance = 50f;
            t.label = "TOOL WEAR";
            t.hot = tf < 0.05f;
            int pct = Math.round(tf * 100f);
            if (pct != KV[i]) { KV[i] = pct; t.value = ints(pct, "%"); }
            // Uses left is max damage minus current damage.
            int uses = held.m_41776_() - held.m_41773_();
            if (uses != K1[i]) { K1[i] = uses; t.k1 = "USES"; t.v1 = ints(uses, ""); }
            t.bar = tf;
        }
    }

    /**
     * Slot order matches ARMOUR_NAMES index for index.
     */
    private static final EquipmentSlot[] ARMOUR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final String[] ARMOUR_NAMES = {"HELM", "CHEST", "LEGS", "BOOTS"};
    /**
     * Returned by armourWorst and overwritten on each call.
     */
    private static final float[] ARMOUR = new float[2];  // worst remaining, part index

    /** Worst remaining-durability piece over damageable equipment; [0] = remaining 0..1,
     *  [1] = part index (-1 if armour-free). */
    private static float[] armourWorst(LocalPlayer p) {
        // Defaults mean no damageable piece: full, with index -1.
        ARMOUR[0] = 1f;
        ARMOUR[1] = -1f;
        for (int i = 0; i < ARMOUR_SLOTS.length; i++) {
            ItemStack st = p.m_6844_(ARMOUR_SLOTS[i]);
            if (st.m_41619_() || !st.m_41763_()) continue;
            float f = 1f - (float) st.m_41773_() / Math.max(1, st.m_41776_());
            // The first damageable piece is taken unconditionally, later ones only if strictly
            // worse, so ties keep the earlier slot; helm 0.5 and boots 0.15 give [0.15, 3].
            if (ARMOUR[1] < 0 || f < ARMOUR[0]) { ARMOUR[0] = f; ARMOUR[1] = i; }
        }
        return ARMOUR;
    }

    // ===== Flight =====

    private static void flight(LocalPlayer p) {
        // The card is wanted only while Tactician reports flight.
        if (!Tactician.flying(p)) return;
        NanoDeck.Card f = NanoDeck.card(NanoDeck.FLIGHT, 0);
        int i = f.index;
        f.want = true;
        f.relevance = 100f;
        f.label = Tactician.aircraft() ? "AIRCRAFT" : "FLIGHT";
        f.unit = "M/S";
        Vec3 v = Tactician.flightVelocity(p);
        // Per-tick speed times 20 is metres per second; the bar is full at 60 m/s.
        float sp = (float) v.m_82553_() * 20f;
        int s = Math.round(sp);
        if (s != KV[i]) { KV[i] = s; f.value = ints(s, ""); }
        f.bar = Mth.m_14036_(sp / 60f, 0f, 1f);
        // Floored block coordinates, each with its own key row so only changed axes rebuild.
        int x = Mth.m_14107_(p.m_20185_());
        int y = Mth.m_14107_(p.m_20186_());
        int z = Mth.m_14107_(p.m_20189_());
        if (x != K1[i]) { K1[i] = x; f.v1 = ints(x, ""); }
        if (y != K2[i]) { K2[i] = y; f.v2 = ints(y, ""); }
        if (z != K3[i]) { K3[i] = z; f.v3 = ints(z, ""); }
        // Wrapped yaw plus 180, per the code's own south-is-180 comment.
        int hdg = Math.floorMod(Math.round(Mth.m_14177_(p.m_146908_()) + 180f), 360);  // +Z = south = 180
        // aux doubles as the heading key; the empty-k1 test forces a first build after the card is
        // reset.
        if (hdg != (int) f.aux || f.k1.isEmpty()) { f.aux = hdg; f.k1 = "HDG"; f.k2 = bearing(hdg); }
    }

    // ===== Periodic trackers =====

    private static final Object[] KNOWN = new Object[24];
    /**
     * Number of effect types in KNOWN, the set seen on the previous 250 ms pass.
     */
    private static int knownN;
    /**
     * Scratch set of this pass's effect types, capped at 24 entries.
     */
    private static final Object[] NOW_T = new Object[24];
    /**
     * The effect card is wanted until this nanosecond time.
     */
    private static long effectUntil;
    private static Object effectType;
    /**
     * Duration at adoption, the denominator for the bar.
     */
    private static int effectMax = 1;
    /**
     * Next time the effect pass runs.
     */
    private static long nextEffect;

    private static final NanoRules.Pulse LIGHT_PULSE = new NanoRules.Pulse(6f, 3f, 30f);
    /**
     * Follows LIGHT_PULSE each frame, not the raw light condition.
     */
    private static boolean lightOn;
    private static boolean caveDark;
    /**
     * Starts true so coveredFor, not this flag, decides whether the first uncovered pass shows the
     * clock.
     */
    private static boolean wasCovered = true;
    /**
     * -1 means no time of day has been seen yet, so the night-start check cannot fire on the first
     * pass.
     */
    private static int prevTod = -1;
    private static long clockUntil;
    /**
     * Seconds spent under cover, counted in 0.5 s steps.
     */
    private static float coveredFor;
    /**
     * clockValid is false in fixed-time dimensions, which also disables the held-item request.
     */
    private static boolean clockOn, clockValid;
    private static long nextSlow;

    /** Effects, light and clock — the self-updating trackers on staggered cadences. */
    private static void periodic(Minecraft mc, LocalPlayer p, long now, boolean minimal) {
        if (now >= nextEffect) {
            nextEffect = now + 250_000_000L;
            int m = 0;
            MobEffectInstance best = null;
            boolean gained = false;
            // Collects this pass's types and picks the effect to show.
            for (MobEffectInstance in : p.m_21220_()) {   // iterator, no snapshot list
                if (m < NOW_T.length) NOW_T[m++] = in.m_19544_();
                boolean known = false;
                for (int k = 0; k < knownN; k++) if (KNOWN[k] == in.m_19544_()) { known = true; break; }
                // A type not seen last pass and failing m_19571_ is a new gain and always wins; if
                // several are new, the last one in iteration wins.
                if (!known && !in.m_19571_()) { best = in; gained = true; }
                else if (best == null && !in.m_267577_() && !in.m_19571_() && in.m_19557_() < 200) best = in;
            }
            // This pass's set becomes the known set, the stale tail is nulled and the scratch is
            // cleared, so no references linger.
            System.arraycopy(NOW_T, 0, KNOWN, 0, m);
            for (int k = m; k < knownN; k++) KNOWN[k] = null;
            knownN = m;
            for (int k = 0; k < m; k++) NOW_T[k] = null;
            if (best != null) {
                // A gain or a different type restarts the card: label, hot state, key and value
                // key.
                if (gained || best.m_19544_() != effectType) {
                    effectType = best.m_19544_();
                    // The duration at adoption counts as the full bar.
                    effectMax = Math.max(1, best.m_19557_());
                    NanoDeck.Card e = NanoDeck.card(NanoDeck.EFFECT, 0);
                    int lv = Mth.m_14045_(best.m_19564_(), 0, ROMAN.length - 1);
                    e.label = best.m_19544_().m_19482_().getString()
                            .toUpperCase(Locale.ROOT) + ROMAN[lv];
                    e.hot = best.m_19544_().m_19483_() == MobEffectCategory.HARMFUL;
                    // A new key makes the deck treat the card as freshly acquired.
                    e.key = now;   // fresh acquisition
                    KV[e.index] = NONE;
                }
                // A gain shows for 4 s; an expiring effect shows 0.6 s per pass, renewed every 250
                // ms while it stays picked.
                effectUntil = now + (gained ? 4_000_000_000L : 600_000_000L);
            }
            NanoDeck.Card e = NanoDeck.card(NanoDeck.EFFECT, 0);
            if (effectType != null && now < effectUntil) {
                MobEffectInstance cur = null;
                for (MobEffectInstance in : p.m_21220_())
                    if (in.m_19544_() == effectType) { cur = in; break; }
                if (cur != null) {
                    // Keyed on whole seconds, with -1 for the "INF" case, so the text rebuilds at
                    // most once a second.
                    int d = cur.m_267577_() ? -1 : cur.m_19557_() / 20;  // displayed seconds, set-compare
                    if (d != KV[e.index]) {
                        KV[e.index] = d;
                        e.value = cur.m_267577_() ? "INF" : mmss(cur.m_19557_());
                    }
                    e.bar = cur.m_267577_() ? 1f : Mth.m_14036_(cur.m_19557_() / (float) effectMax, 0f, 1f);
                } else effectUntil = 0;
            }
        }
        // Visibility comes from the alive window every frame — the 250ms pass may not have
        // run since it lapsed.
        NanoDeck.Card e = NanoDeck.card(NanoDeck.EFFECT, 0);
        if (effectType != null && now < effectUntil && !minimal) {
            e.want = true;
            e.relevance = e.hot ? 55f : 45f;
            e.unit = "";
            e.k1 = "";
            e.v1 = "";
        }

        boolean slow = now >= nextSlow;
        // The slow trackers advance by their nominal 0.5 s, not the real elapsed time.
        float slowDt = 0.5f;  // the 500ms trackers' OWN interval — the delta they advance by
        if (slow) {
            nextSlow = now + 500_000_000L;
            BlockPos feet = p.m_20183_();
            int block = mc.f_91073_.m_45517_(LightLayer.BLOCK, feet);
            int combined = mc.f_91073_.m_46803_(feet);
            boolean cave = Tactician.situation() == Tactician.CAVE;
            float risk = Tactician.spawnRisk();
            MPOS.m_122178_(feet.m_123341_(), feet.m_123342_() + 1, feet.m_123343_());
            boolean covered = !mc.f_91073_.m_45527_(MPOS);
            DimensionType dim = mc.f_91073_.m_6042_();
            boolean skyDim = dim.f_223549_();
            // Spawnable needs block light within the dimension's limit and combined light of 7 or
            // less.
            boolean spawnable = block <= dim.m_223570_() && combined <= 7;  // mob spawn rule

            // NanoRules.caveDark gets the previous state, so the flag can hold across passes.
            caveDark = NanoRules.caveDark(caveDark, risk);
            LIGHT_PULSE.update(NanoRules.lightCond(skyDim, covered, cave, Tactician.flying(p), spawnable, caveDark),
                    now, slowDt);
            NanoDeck.Card l = NanoDeck.card(NanoDeck.LIGHT, 0);
            int i = l.index;
            if (combined != KV[i]) { KV[i] = combined; l.value = ints(combined, ""); }
            // The spawn risk percentage shows only in situation 1; elsewhere the key is -1 and the
            // line is blank.
            int rk = cave ? Math.round(risk * 100f) : -1;
            if (rk != K1[i]) { K1[i] = rk; l.k1 = rk >= 0 ? "DARK FLOOR" : ""; l.v1 = rk >= 0 ? ints(rk, "%") : ""; }
            if (block != K2[i]) { K2[i] = block; l.k2 = "BLOCK"; l.v2 = ints(block, ""); }
            l.flag = spawnable ? "SPAWNABLE" : "";
            l.hot = !l.flag.isEmpty();
            // In situation 1 the bar is the risk; elsewhere it is darkness, so combined light 3
            // gives 0.8.
            l.bar = cave ? risk : 1f - combined / 15f;

            if (!dim.m_63967_()) {
                // Fixed-time dimensions get no clock.
                long time = mc.f_91073_.m_46468_();
                // floorMod keeps the day phase within 0 to 23999.
                int tod = (int) Math.floorMod(time, 24000L);
                boolean night = tod >= 13400 && tod < 22200;
                // Crossing into the 13400 to 14399 band from before 13400 shows the clock for 8 s.
                if (prevTod >= 0 && prevTod < 13400 && tod >= 13400 && tod < 14400) clockUntil = now + 8_000_000_000L;
                if (covered) coveredFor += slowDt;
                else {
                    // Coming out at night after at least 10s under cover shows the clock.
                    if (wasCovered && coveredFor >= 10f && night) clockUntil = now + 8_000_000_000L;
                    coveredFor = 0f;
                }
                wasCovered = covered;
                prevTod = tod;

                NanoDeck.Card k = NanoDeck.card(NanoDeck.CLOCK, 0);
                int ci = k.index;
                boolean dusk = tod >= 11800 && tod < 13400;
                boolean dawn = tod >= 22200 && tod < 23600;
                k.label = dusk ? "DUSK" : dawn ? "DAWN" : night ? "NIGHT" : "DAY";
                // tod 0 is 06:00 and 18000 wraps to 00:00; tod 13400 gives 19 h and 400 × 60 /
                // 1000 = 24 min, so "19:24".
                int hh = (tod / 1000 + 6) % 24, mm = (tod % 1000) * 60 / 1000;
                if (hh * 60 + mm != KV[ci]) { KV[ci] = hh * 60 + mm; k.value = clockStr(hh, mm); }
                // Day count starts at 1.
                int day = (int) (time / 24000L) + 1;
                if (day != K1[ci]) { K1[ci] = day; k.k1 = "DAY " + day; }
                // 19:24 gives (19 + 0.4) / 24, about 0.808.
                k.aux = (hh + mm / 60f) / 24f;   // fraction of the day
                // The clock is automatic only when uncovered and at dusk, at dawn or inside the
                // window.
                clockOn = !minimal && !covered && (dusk || dawn || now < clockUntil);
                clockValid = true;
            } else {
                // Fixed-time dimension: no clock.
                clockOn = false;
                clockValid = false;
            }
        }
        // Holding the f_42524_ item in either hand asks for the clock, except in fixed-time
        // dimensions.
        boolean asked = clockValid
                && (p.m_21205_().m_150930_(Items.f_42524_)
                || p.m_21206_().m_150930_(Items.f_42524_));
        // Read every frame, so the light card holds and releases between the 500 ms updates.
        lightOn = LIGHT_PULSE.on(now);   // the hold reads the pulse, not the raw predicate
        if (lightOn && !minimal) {
            NanoDeck.Card l = NanoDeck.card(NanoDeck.LIGHT, 0);
            l.want = true;
            l.relevance = 35f;
            l.label = "LIGHT";
            l.unit = "/ 15";
        }
        if (clockOn || asked) {          // asked = holding a clock
            NanoDeck.Card k = NanoDeck.card(NanoDeck.CLOCK, 0);
            k.want = true;
            // An explicit request outranks the automatic clock, 70 against 20.
            k.relevance = asked ? 70f : 20f;
        }
    }

    // ===== Mass =====

    private static boolean massOn;

    /**
     * Counts nearby threats for the mass contact card.
     */
    private static void mass(LocalPlayer p) {
        List<Tactician.Threat> th = Tactician.threats();
        int n = 0, raiders = 0, strong = 0;
        for (int i = 0; i < th.size(); i++) {
            Tactician.Threat t = th.get(i);
            LivingEntity e = t.entity();
            // NanoRules.massCounts decides from line of sight and distance whether a threat counts
            // at all.
            if (e == null || !NanoRules.massCounts(t.los(), e.m_20270_(p))) continue;
            n++;
            if (t.los() && e instanceof Raider) raiders++;   // only raiders in sight count
            if (t.score() >= 45f) strong++;
        }
        // The previous state goes in, so NanoRules.mass can apply hysteresis.
        massOn = NanoRules.mass(massOn, n, raiders);
        if (!massOn) return;
        NanoDeck.Card m = NanoDeck.card(NanoDeck.MASS, 0);
        int i = m.index;
        m.want = true;
        m.relevance = 90f;
        // Three or more raiders in sight relabel the card.
        m.label = raiders >= 3 ? "RAIDERS" : "MASS CONTACT";
        m.count = n;
        m.dotsLit = strong;
        if (n != KV[i]) { KV[i] = n; m.value = ints(n, ""); }
    }

    // ===== Ore =====

    private static void ore(Minecraft mc, LocalPlayer p, float sw, float sh) {
        // Needs a nearest result, permission for the configured scan, a situation other than 2 and
        // a distance of 24 m or less.
        int[] o = OreScan.nearest();
        if (o == null || !FairPlay.allow(HudConfig.get().oreScan) || Tactician.situation() == Tactician.COMBAT
                || OreScan.nearestDist() > 24) return;
        long key = BlockPos.m_121882_(o[0], o[1], o[2]);
        // Relies on scan having run first this frame; scanKey is set while settling too, so the
        // aimed block never gets both cards.
        if (key == scanKey) return;   // the same block already shows as the scan card
        NanoDeck.Card c = NanoDeck.card(NanoDeck.ORE, 0);
        int i = c.index;
        // The block centre must be strictly on screen, not just within project's margin.
        if (!project(mc, o[0] + 0.5, o[1] + 0.5, o[2] + 0.5, sw, sh, PROJ)
                || PROJ[0] < 0 || PROJ[0] > sw || PROJ[1] < 0 || PROJ[1] > sh) return;
        c.want = true;
        c.relevance = 30f;
        c.anchored = true;
        if (c.key != key) { c.key = key; KV[i] = K1[i] = NONE; }
        String nm = OreScan.nearestName();
        // Compared by reference, so the label is rebuilt only when a different string object
        // arrives.
        if (nm != oreNameSeen) {        // label rebuilds once per name, not per frame
            oreNameSeen = nm;
            c.label = nm == null ? "RESOURCE" : nm.toUpperCase(Locale.ROOT);
        }
        c.unit = "RANGE";
        int dm = (int) Math.round(OreScan.nearestDist());
        if (dm != KV[i]) { KV[i] = dm; c.value = ints(dm, "M"); }
        // Offset from the player's floored y: ore at -58 with the player at -50 gives "-58 (-8)";
        // a positive offset gets a plus sign.
        int dy = o[1] - Mth.m_14107_(p.m_20186_());
        if (dy != K1[i]) {
            K1[i] = dy;
            c.k1 = "Y";
            SB.setLength(0);
            SB.append(o[1]).append(" (").append(dy >= 0 ? "+" : "").append(dy).append(')');
            c.v1 = SB.toString();  // y leads; the relative offset is its detail
        }
    }

    /**
     * Last name string used for the ore label, compared by reference.
     */
    private static String oreNameSeen;
    /**
     * Last inspect title string used, compared by reference.
     */
    private static String inspSeen;

    private static void inspect() {
        String t = Awareness.inspectTitle();
        // With no title the card is simply not wanted this frame.
        if (t == null) return;
        NanoDeck.Card c = NanoDeck.card(NanoDeck.INSPECT, 0);
        c.want = true;
        c.relevance = 65f;   // an explicit request outranks the scan card
        if (t != inspSeen) {
            inspSeen = t;
            c.label = "INSPECT";
            // Titles over 22 characters keep 21 plus an ellipsis, so they stay at 22.
            c.value = t.length() > 22 ? t.substring(0, 21) + "\u2026" : t;
            String s = Awareness.inspectSub();
            // Subtitles over 34 characters are cut to 33 plus an ellipsis.
            c.v1 = s == null ? "" : s.length() > 34 ? s.substring(0, 33) + "\u2026" : s;
            c.k1 = "";        // clear any k1 left by a prior occupant
            c.unit = "";
        }
    }

    // ===== World anchors =====

    private static void reanchor(Minecraft mc, float sw, float sh, float delta) {
        // Anchors every card that is visible or wanted, so fading cards keep tracking their
        // targets.
        for (NanoDeck.Card c : NanoDeck.CARDS) {
            if (!c.visible() && !c.want) continue;
            switch (c.kind) {
                case NanoDeck.HOSTILE -> {
                    // The key holds the entity id; Long.MIN_VALUE means no occupant.
                    Entity e = c.key == Long.MIN_VALUE ? null : mc.f_91073_.m_6815_((int) c.key);
                    // A vanished or failing entity, or the now-locked target, is unanchored
                    // instead of projected.
                    if (e == null || !e.m_6084_() || e == lockedSeen) {
                        NanoDeck.anchor(c, false, false, 0, 0, false);
                        continue;
                    }
                    boolean pr = project(mc, Mth.m_14139_(delta, e.f_19854_, e.m_20185_()),
                            Mth.m_14139_(delta, e.f_19855_, e.m_20186_()) + e.m_20206_() + 0.25,
                            Mth.m_14139_(delta, e.f_19856_, e.m_20189_()), sw, sh, PROJ);
                    // The final flag uses the strict screen bounds from the PROJ values just
                    // written.
                    NanoDeck.anchor(c, true, pr, PROJ[0], PROJ[1], pr && onScreen(sw, sh));
                }
                // Scan and ore cards share the block anchoring: the key is a packed position,
                // unpacked here.
                case NanoDeck.SCAN, NanoDeck.ORE -> {
                    // An unkeyed block card also drops its outline.
                    if (c.key == Long.MIN_VALUE) { NanoDeck.anchor(c, false, false, 0, 0, false); c.boxN = 0; break; }
                    int bx = BlockPos.m_121983_(c.key), by = BlockPos.m_122008_(c.key), bz = BlockPos.m_122015_(c.key);
                    MPOS.m_122178_(bx, by, bz);
                    // Uses the same state check scan uses to skip empty aims; a block broken since
                    // it was picked unanchors the card.
                    boolean exists = !mc.f_91073_.m_8055_(MPOS).m_60795_();
                    boolean pr = exists && project(mc, bx + 0.5, by + 0.5, bz + 0.5, sw, sh, PROJ);
                    NanoDeck.anchor(c, exists, pr, PROJ[0], PROJ[1], pr && onScreen(sw, sh));
                    // The outline is projected only when the centre projected.
                    c.boxN = pr ? projectBox(mc, bx, by, bz, sw, sh, c.box) : 0;
                }
                case NanoDeck.PLAYER -> {
                    // Contact cards stay in the layout; this only sets a second marker point, 0.2
                    // above the player's height.
                    Entity o = c.key == Long.MIN_VALUE ? null : mc.f_91073_.m_6815_((int) c.key);
                    c.second = o != null && o.m_6084_()
                            && project(mc, Mth.m_14139_(delta, o.f_19854_, o.m_20185_()),
                            Mth.m_14139_(delta, o.f_19855_, o.m_20186_()) + o.m_20206_() + 0.2,
                            Mth.m_14139_(delta, o.f_19856_, o.m_20189_()), sw, sh, PROJ)
                            && onScreen(sw, sh);
                    // sx and sy are written only on success, so they keep the last good point
                    // otherwise.
                    if (c.second) { c.sx = PROJ[0]; c.sy = PROJ[1]; }
                }
                default -> {}
            }
        }
    }

    /**
     * Strict bounds check on PROJ, valid only right after a project call.
     */
    private static boolean onScreen(float sw, float sh) {
        return PROJ[0] >= 0 && PROJ[0] <= sw && PROJ[1] >= 0 && PROJ[1] <= sh;
    }

    // ===== Policy + icons =====

    private static void policy(Minecraft mc, LocalPlayer p, long now, boolean rear) {
        // Fills the shared policy input in place; every field is rewritten each frame.
        NanoPolicy.Input in = NanoPolicy.IN;
        int sit = Tactician.situation();
        in.flying = Tactician.flying(p);
        // Underground holds through combat; any other non-cave situation clears it.
        if (sit == Tactician.CAVE) cave = true;
        else if (sit != Tactician.COMBAT) cave = false;
        in.cave = cave;
        in.mass = massOn;
        in.combat = sit == Tactician.COMBAT || SuperiorHud.isBattle();
        in.riding = p.m_20159_();
        in.routeActive = Route.active();
        in.horizonAlways = HudConfig.get().horizonAlways;
        in.feedActive = !Awareness.feed().isEmpty();
        in.flightTiles = Glide.active() || Impact.terrainActive();
        in.rearHostile = rear;
        ItemStack hand = p.m_21205_();          // one slot read serves both checks below
        // The watcher gets the selected hotbar index and held item to age how long both stay
        // unchanged.
        in.slotAge = SLOT.age(p.m_150109_().f_35977_, hand.m_41720_(), now);
        // Stock is recounted every 250 ms, not every frame.
        if (now >= nextStock) {
            nextStock = now + 250_000_000L;
            // Cleared before recounting, so an empty hand always reads as not low.
            stockLow = false;
            if (!hand.m_41619_()) {
                boolean shooter = hand.m_41720_() instanceof ProjectileWeaponItem;
                int total = 0;
                Inventory inv = p.m_150109_();
                for (int i = 0; i < inv.m_6643_(); i++) {
                    ItemStack s = inv.m_8020_(i);
                    // Weapons count ArrowItem stacks; anything else counts stacks that match the
                    // held stack under m_150942_.
                    if (shooter ? s.m_41720_() instanceof ArrowItem
                            : ItemStack.m_150942_(s, hand)) total += s.m_41613_();
                }
                // The f_35937_ ability or the Infinity enchantment counts as unlimited ammunition.
                boolean infinite = shooter && (p.m_150110_().f_35937_ || infinity(p, hand));
                stockLow = NanoRules.stockLow(false, shooter, infinite, total, hand.m_41763_());
            }
        }
        in.stockLow = stockLow;
        // True while a projectile weapon is in use, or while the held crossbow passes m_40932_.
        in.rangedDrawn = p.m_6117_() && p.m_21211_().m_41720_() instanceof ProjectileWeaponItem
                || hand.m_41720_() instanceof CrossbowItem
                    && CrossbowItem.m_40932_(hand);
        NanoPolicy.update(in, dt);
    }

    /**
     * cave is the latch set in policy; stockLow holds the last 250 ms count result.
     */
    private static boolean cave, stockLow;
    /**
     * Next time the ammunition count runs.
     */
    private static long nextStock;

    /** Whether the bow carries Infinity; any failure counts as none. */
    private static boolean infinity(LocalPlayer p, ItemStack bow) {
        try {
            // Any throwable from the lookup is swallowed as no Infinity.
            return EnchantmentHelper.m_44843_(Enchantments.f_44952_, bow) > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Ease each activity level toward whether its kind of card is showing. */
    private static void icons(LocalPlayer p) {
        // Frame-rate-independent easing: at dt 1/60, k is about 0.095, so a level reaches about
        // 95% within 0.5 s; dt 0 freezes all four.
        float k = 1f - (float) Math.exp(-dt * 6f);
        boolean hostile = false, scan = scanHint, contact = false;
        for (NanoDeck.Card c : NanoDeck.CARDS) {
            if (!c.visible()) continue;
            // The mass card counts as hostile activity and the ore card as scan activity.
            hostile |= c.kind == NanoDeck.HOSTILE || c.kind == NanoDeck.MASS;
            // scanHint starts the scan level rising while the aim is still settling.
            scan |= c.kind == NanoDeck.SCAN || c.kind == NanoDeck.ORE;
            contact |= c.kind == NanoDeck.PLAYER;
        }
        // Situation 2 lights the hostile icon even with no hostile card showing.
        hostile |= Tactician.situation() == Tactician.COMBAT;
        boolean fly = Tactician.flying(p);
        ACT[0] += ((hostile ? 1f : 0f) - ACT[0]) * k;
        ACT[1] += ((scan ? 1f : 0f) - ACT[1]) * k;
        ACT[2] += ((contact ? 1f : 0f) - ACT[2]) * k;
        ACT[3] += ((fly ? 1f : 0f) - ACT[3]) * k;
    }

    /** Slots 0=HOSTILE 1=SCAN 2=CONTACT 3=FLIGHT. */
    static final float[] ACT = new float[4];

    private static void resetTrackers() {
        // Returns every latch, window and cache to its starting state so nothing from the previous
        // world carries over.
        scanKey = Long.MIN_VALUE;
        settle = 0f;
        scanHint = false;
        // -1 makes the next health reading a baseline instead of a hit.
        prevHp = -1f;
        burst = 0f;
        srcSeen = null;
        cave = stockLow = caveDark = clockValid = clockOn = massOn = lightOn = toolOn = armourOn = hungerOn = false;
        effectType = null;
        effectUntil = 0L;
        knownN = 0;
        // Nulls the known effect set so every effect in the new world counts as newly gained.
        for (int k = 0; k < KNOWN.length; k++) KNOWN[k] = null;
        CONTACTS.reset();
        LIGHT_PULSE.reset();
        SLOT.reset();
        mineKey = Long.MIN_VALUE;
        mineWorth = false;
        nextStock = 0L;
        lockedSeen = null;
        prevTod = -1;
        clockUntil = 0L;
        coveredFor = 0f;
        wasCovered = true;
        oreNameSeen = null;
        inspSeen = null;
        // The icon levels start dark and ease up again from zero.
        for (int k = 0; k < 4; k++) ACT[k] = 0f;
    }

    /** Tracks how long the selected hotbar slot and its item have stayed the same. */
    private static final NanoRules.SlotWatch SLOT = new NanoRules.SlotWatch();

}
