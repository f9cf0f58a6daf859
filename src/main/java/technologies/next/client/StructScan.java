/*
 * Detects nearby structures from marker blocks and draws a rotating translucent model of the
 * surrounding solid blocks on the HUD. tick runs every client tick: it eases blend, sends probe to
 * HoloMap's pool every 50 ticks, and while active sends scan there at most once per 60 game-time
 * ticks, guarded by scanning. probe sets active and kind; scan refills the shared face arrays, the
 * POI list and the base origin. render reads those statics every frame, so it draws nothing until
 * a scan has stored faces and blend has risen.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

import technologies.next.SuperiorHudMod;

/**
 * Structure scanner. Probes the blocks around the player for structure markers (spawners,
 * end portal frames, bells, chests/barrels); once a structure is detected it plays an alert
 * and renders a rotating holographic 3D model of the surrounding solid blocks. It re-scans
 * while active so the model follows the player.
 *
 * The model is a surface mesh built from a 3D solidity grid (positions stored as bytes
 * relative to the scan origin), drawn around a manually rotated origin.
 */
public final class StructScan {

    private StructScan() {}

    // local grid
    private static final int RX = 40, RY = 22, NX = RX * 2 + 1, NY = RY * 2 + 1;
    /**
     * The parallel arrays are sized once; emission stops when this count is reached, so they never
     * grow.
     */
    private static final int MAX_F = 14000;          // face cap
    // topology surface — parallel arrays (byte coords relative to base)
    private static final byte[] fx = new byte[MAX_F], fy = new byte[MAX_F], fz = new byte[MAX_F];
    /**
     * Direction code 0..5, equal to the fourth entry of the matching row in emit's D table and
     * used as the index into CORNERS.
     */
    private static final byte[] fd = new byte[MAX_F];
    /**
     * Four entries per face at n*4+k, each the horizontal distance of corner k from the grid
     * centre in blocks; render multiplies it by K to fade the rim.
     */
    private static final float[] fw = new float[MAX_F * 4];   // face corner distances (radial fade)
    /**
     * Copies of the face arrays that render reads; scan fills them and sets faceCount while
     * holding FACE_LOCK, and render holds it while drawing the faces.
     */
    private static final Object FACE_LOCK = new Object();
    private static final byte[] dfx = new byte[MAX_F], dfy = new byte[MAX_F], dfz = new byte[MAX_F], dfd = new byte[MAX_F];
    private static final float[] dfw = new float[MAX_F * 4];
    /**
     * Only entries 0..faceCount-1 of the face arrays are valid; scan sets it after emitting.
     */
    private static volatile int faceCount = 0;
    // POI blocks: x, y, z, type
    private static volatile List<int[]> pois = new ArrayList<>();
    private static volatile String kind = "";
    private static int baseX, baseY, baseZ;
    /**
     * True from the moment a scan is queued until its task ends, so tick never queues a second
     * scan.
     */
    private static volatile boolean scanning = false;
    private static boolean active = false;
    /**
     * Runs from 0 to 1, moving 10% of the remaining gap each tick, and multiplies render's alpha.
     */
    private static float blend = 0f;
    /**
     * probeCd counts ticks until the next probe; misses counts consecutive probes that found
     * nothing.
     */
    private static int probeCd = 0, misses = 0;
    /**
     * −99 is far enough in the past that tick's 60-tick test passes at once.
     */
    private static long lastScan = -99L;
    /**
     * Counted in ticks by tick, so 1200 is about 60 seconds at 20 ticks per second.
     */
    private static int voiceCd = 0;
    // view state
    private static float viewYawDeg = 0f;
    private static boolean yawInit = false;
    private static float zoomCur = 1f;

    /**
     * Maps a block's registry path to a marker type: 1 spawner, 2 end portal frame, 3 bell, 0
     * chest or barrel, −1 anything else. Tests run in this order, and the chest test is a
     * substring match, so trapped_chest and ender_chest both count as type 0.
     */
    private static int poiType(String id) {
        if (id.contains("spawner")) return 1;
        if (id.contains("end_portal_frame")) return 2;
        if (id.equals("bell")) return 3;
        if (id.contains("chest") || id.equals("barrel")) return 0;
        return -1;
    }

    /* ---- structure detection ---- */
    public static void tick(Minecraft mc) {
        if (voiceCd > 0) voiceCd--;
        // Battle mode appears only here, not in the early return below, so a battle fades the
        // model out without clearing active.
        boolean want = active && SuperiorHud.isOnline()
                && FairPlay.allow(HudConfig.get().structScan) && !SuperiorHud.isBattle();
        // From 0 with want true, blend reaches 0.1, 0.19 and 0.271 after three ticks; with want
        // false it decays toward 0 the same way.
        blend += ((want ? 1.0f : 0f) - blend) * 0.10f;

        // blend is eased before this return, so the fade-out still runs while the feature is off
        // or the player or level is missing.
        if (!SuperiorHud.isOnline() || !FairPlay.allow(HudConfig.get().structScan)
                || mc.f_91074_ == null || mc.f_91073_ == null) {
            active = false;
            return;
        }
        // probeCd starts at 0, so the first tick probes at once; after that 50 ticks pass between
        // probes.
        if (--probeCd <= 0) {
            probeCd = 50;
            HoloMap.pool().execute(() -> probe(mc));
        }
        long t = mc.f_91073_.m_46467_();
        if (active && !scanning && t - lastScan >= 60) {   // re-scan every ~3s while active
            lastScan = t;
            // Set on the client thread before queueing so the next tick already sees it; the
            // finally clears it even when scan throws.
            scanning = true;
            HoloMap.pool().execute(() -> {
                try { scan(mc); } catch (Throwable ignored) {} finally { scanning = false; }
            });
        }
    }

    /**
     * Samples a 41×25×41 box around the player's block position. A spawner, end portal frame or
     * bell marks a definite structure and names it; otherwise three or more chests or barrels
     * count as a generic structure.
     */
    private static void probe(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (pl == null || level == null) return;
        BlockPos o = pl.m_20183_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int chests = 0;
        boolean hard = false;
        String k = "";
        // A definite find breaks only the dz loop; the !hard test in this loop's condition keeps
        // further dy layers from being walked.
        for (int dy = -12; dy <= 12 && !hard; dy++)
            for (int dx = -20; dx <= 20; dx++)
                for (int dz = -20; dz <= 20; dz++) {
                    m.m_122178_(o.m_123341_() + dx, o.m_123342_() + dy, o.m_123343_() + dz);
                    BlockState b = level.m_8055_(m);
                    if (b.m_60795_()) continue;
                    int t = poiType(BuiltInRegistries.f_256975_.m_7981_(b.m_60734_()).m_135815_());
                    if (t == 1) { hard = true; k = "DUNGEON"; break; }
                    if (t == 2) { hard = true; k = "STRONGHOLD"; break; }
                    if (t == 3) { hard = true; k = "VILLAGE"; break; }
                    if (t == 0) chests++;
                }
        // Example: two chests and no other marker give found = false; three chests give found =
        // true.
        boolean found = hard || chests >= 3;
        if (found) {
            misses = 0;
            // A definite find always overwrites kind; a chest-only find keeps an earlier label and
            // falls back to STRUCTURE only when none is set.
            if (!k.isEmpty()) kind = k; else if (kind.isEmpty()) kind = "STRUCTURE";
            // Entering the active state resets lastScan so tick queues a scan on its next run; the
            // sound and speech play only when voiceCd has reached 0.
            if (!active) {
                active = true;
                lastScan = -99L;
                if (voiceCd == 0 && HudConfig.get().alertSound) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SuperiorHudMod.SUPERIOR_SCANNING, 1.0f, 1.0f));
                    Tts.say("Structure detected. Commencing scan.");
                    HudVoice.cue("structure_detected");
                    voiceCd = 1200;   // 60s only at the start — not spammed while you wander
                }
            }
        } else if (active) {
            // Three empty probes in a row, about 150 ticks at 50 ticks apart, end the scan and
            // clear the label; any find resets the count.
            if (++misses >= 3) { active = false; misses = 0; kind = ""; }
        }
    }

    /* ---- shape + POI scan ---- */
    private static void scan(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (pl == null || level == null) return;
        int bx = (int) Math.floor(pl.m_20185_()), by = (int) Math.floor(pl.m_20186_()), bz = (int) Math.floor(pl.m_20189_());
        // The grid is indexed (y*NX+z)*NX+x and holds 81*45*81 = 295245 cells.
        boolean[] s = new boolean[NX * NY * NX];
        List<int[]> ps = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Circular footprint (a cylinder) sampled on the square grid, so the reconstructed
        // space reads like a room rather than a box.
        for (int y = 0; y < NY; y++)
            for (int z = 0; z < NX; z++)
                for (int x = 0; x < NX; x++) {
                    int dx = x - RX, dz = z - RX;
                    // Example: dx = 30, dz = 30 gives 1800 > 1600, so that grid corner is skipped.
                    if (dx * dx + dz * dz > RX * RX) continue;   // outside the round footprint
                    m.m_122178_(bx + dx, by + y - RY, bz + dz);
                    BlockState b = level.m_8055_(m);
                    if (b.m_60795_()) continue;
                    // a block only counts as solid if it has collision and renders solid —
                    // tall grass and other foliage have no collision, so they don't render as walls.
                    if (!b.m_60812_(level, m).m_83281_() && b.m_60838_(level, m))
                        s[(y * NX + z) * NX + x] = true;
                    int t = poiType(BuiltInRegistries.f_256975_.m_7981_(b.m_60734_()).m_135815_());
                    // Markers are recorded whether or not the block counted as solid, keeping the
                    // first 96 in loop order.
                    if (t >= 0 && ps.size() < 96) ps.add(new int[]{dx, y - RY, dz, t});
                }
        // Exposed faces are emitted ring-by-ring outward (and bottom to top within a ring),
        // so keeping the first MAX_F keeps the faces nearest the player.
        int n = 0;
        // ring is max(|dx|, |dz|), so each pass handles one square shell around the centre column;
        // the whole grid is walked once per ring, 41 passes in all.
        for (int ring = 0; ring <= RX && n < MAX_F; ring++)
            for (int y = 0; y < NY && n < MAX_F; y++)
                for (int z = 0; z < NX; z++)
                    for (int x = 0; x < NX; x++) {
                        int dx = x - RX, dz = z - RX;
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;  // this ring only
                        if (dx * dx + dz * dz > RX * RX) continue;  // round footprint
                        if (!s[(y * NX + z) * NX + x]) continue;
                        n = emit(s, x, y, z, n);
                        // This break leaves only the x loop; the ring and y conditions stop the
                        // rest, and the remaining z rows each break at their first solid cell
                        // because emit adds nothing at the cap.
                        if (n >= MAX_F) break;
                    }
        // The face arrays are copied for render together with this count, which tells render how
        // many of them are valid.
        synchronized (FACE_LOCK) {
            System.arraycopy(fx, 0, dfx, 0, n);
            System.arraycopy(fy, 0, dfy, 0, n);
            System.arraycopy(fz, 0, dfz, 0, n);
            System.arraycopy(fd, 0, dfd, 0, n);
            System.arraycopy(fw, 0, dfw, 0, n * 4);
            faceCount = n;
        }
        pois = ps;
        baseX = bx;
        baseY = by;
        baseZ = bz;
    }

    /**
     * Adds one face for each of the six directions whose neighbour is empty or outside the grid,
     * so cells cut by the grid or the round footprint still get outer faces. Returns the new count
     * and never passes MAX_F. Example: a lone solid cell adds six faces; a cell enclosed on all
     * six sides adds none.
     */
    private static int emit(boolean[] s, int x, int y, int z, int n) {
        // Each row is a neighbour offset {dx, dy, dz} followed by the direction code: 0 is −Y, 1
        // +Y, 2 −Z, 3 +Z, 4 −X, 5 +X.
        final int[][] D = {{0, -1, 0, 0}, {0, 1, 0, 1}, {0, 0, -1, 2}, {0, 0, 1, 3}, {-1, 0, 0, 4}, {1, 0, 0, 5}};
        for (int[] d : D) {
            if (n >= MAX_F) return n;
            int ax = x + d[0], ay = y + d[1], az = z + d[2];
            boolean solid = ax >= 0 && ax < NX && ay >= 0 && ay < NY && az >= 0 && az < NX && s[(ay * NX + az) * NX + ax];
            if (solid) continue;
            fx[n] = (byte) (x - RX);
            fy[n] = (byte) (y - RY);
            fz[n] = (byte) (z - RX);
            fd[n] = (byte) d[3];
            // s[] is indexed [(y*NX+z)*NX+x], so x is the COLUMN (east, +X) and z the ROW
            // (south, +Z). Top-down distance = hypot(x, z) — NOT hypot(x, y).
            float cx0 = x - RX, cz0 = z - RX;
            float[][] c = CORNERS[d[3]];
            for (int k = 0; k < 4; k++) {
                float fcx = cx0 + c[k][0], fcz = cz0 + c[k][2];
                // Example: a cell at dx = 3, dz = 4 gives 5.0 for corner {0,0,0} and hypot(4, 5) ≈
                // 6.40 for corner {1,0,1}.
                fw[n * 4 + k] = (float) Math.sqrt(fcx * fcx + fcz * fcz);
            }
            n++;
        }
        return n;
    }

    /**
     * Four unit-cube corners per direction code, listed in drawing order so each face becomes one
     * quad: rows 0 and 1 are the y = 0 and y = 1 squares, rows 2 and 3 the z squares, rows 4 and 5
     * the x squares.
     */
    private static final float[][][] CORNERS = {
            {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}},
            {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}},
            {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}},
            {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}},
            {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}},
            {{1, 0, 0}, {1, 0, 1}, {1, 1, 1}, {1, 1, 0}}
    };

    /* ---- hologram render beside the cassette ---- */
    public static void render(GuiGraphics ctx, Minecraft mc, float s, float alpha) {
        alpha *= blend;   // fades with the detection blend
        if (alpha < 0.05f) return;
        if (faceCount == 0) return;
        LocalPlayer pl = mc.f_91074_;
        if (pl == null) return;
        int sw = ctx.m_280182_(), sh = ctx.m_280206_();
        float pt = mc.m_91296_();
        float t = pl.f_19797_ + pt;
        // uni grows with screen width: at 512 GUI px wide it is 2, making BASE 80 px.
        float uni = sw / 256.0f;
        float BASE = 40.0f * uni;                       // hologram radius (GUI px)
        // cx is offset by BASE so the model's left edge sits at 248*s.
        float cx = BASE + 248.0f * s, cy = sh - 165.0f * s;   // right, above the cassette

        PoseStack pm = ctx.m_280168_();
        pm.m_85836_();
        pm.m_252880_(cx, cy, 0f);
        pm.m_252781_(Axis.f_252529_.m_252977_(20f));      // near top-down
        // The first drawn frame starts at the player's yaw so the view does not swing in from 0.
        if (!yawInit) { viewYawDeg = pl.m_146908_(); yawInit = true; }
        // Moves 2% of the remaining yaw difference per frame, so the model trails the player's
        // turn slowly.
        viewYawDeg += Mth.m_14177_(pl.m_146908_() - viewYawDeg) * 0.02f;   // slow camera turn
        float yaw = viewYawDeg + 6.0f * Mth.m_14031_(t * 0.012f);           // slow sway
        float rad = (float) Math.toRadians(yaw);
        float cosR = Mth.m_14089_(rad), sinR = Mth.m_14031_(rad);   // manual yaw, independent of timer

        // sneaking zooms in
        float wantZoom = pl.m_6144_() ? 2.1f : 1.0f;
        // Example: zooming from 1.0 toward 2.1 gives 1.11 after one frame and 1.209 after two.
        zoomCur += (wantZoom - zoomCur) * 0.10f;
        // With uni = 2 and zoom 1, a block 40 away maps to 80 px, exactly BASE, so the footprint
        // edge meets the hologram radius.
        float K = uni * zoomCur;                        // world-block → hologram gui-px
        final Matrix4f M = pm.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // ---- filled translucent world shell — ICE ----
        BufferBuilder b = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float[] shellRgb = SuperiorHud.iceScaledF(1.61f, 1.08f, 1.01f);
        synchronized (FACE_LOCK) { for (int i = 0, n = faceCount; i < n; i++) {
            int f = dfd[i];
            // Up faces get 0.20, down faces 0.05 and side faces 0.10, so floors and tops read
            // brightest.
            float fa = (f == 1) ? 0.20f : (f == 0 ? 0.050f : 0.10f);
            float[][] cs = CORNERS[f];
            for (int k = 0; k < 4; k++) {
                float X = dfx[i] + cs[k][0], Y = dfy[i] + cs[k][1], Z = dfz[i] + cs[k][2];
                // yaw about axis, then scale BOTH horizontal axes by K around the fixed origin
                float rx = -(X * cosR + Z * sinR) * K;
                float rz = (-X * sinR + Z * cosR) * K;
                float cd = dfw[i * 4 + k] * K;
                // Example with BASE = 80 and K = 2: a corner 36 blocks out maps to 72 px, past the
                // 64 px start, giving fade = 1 − 8/20.8 ≈ 0.615; fade reaches 0 at 84.8 px.
                float fade = cd > BASE * 0.80f ? Math.max(0f, 1f - (cd - BASE * 0.80f) / (BASE * 0.26f)) : 1f;
                // nearer the camera = brighter
                float proxB = Mth.m_14036_(1.05f - (rz / (BASE)) * 0.30f, 0.60f, 1.15f);
                b.m_252986_(M, rx, -Y * K, rz)
                        .m_85950_(shellRgb[0], shellRgb[1], shellRgb[2], Math.min(1f, alpha * fa * fade * proxB)).m_5752_();
            }
        } }
        Draw.flush(b);

        // ---- POIs + player as signal beams ----
        RenderSystem.disableDepthTest();
        b = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float H = 24.0f * uni;
        float beam = H;
        // Oscillates between 0.30 and 1.00 over time.
        float blink = 0.65f + 0.35f * Mth.m_14031_(t * 0.25f);
        List<int[]> poiSnap = pois;                     // volatile snapshot, read once
        float psx = (float) (pl.m_20185_() - baseX - 0.5);    // offset to the block centre
        float psz = (float) (pl.m_20189_() - baseZ - 0.5);
        for (int[] p : poiSnap) {
            float oprx = (p[0] + 0.5f) * cosR + (p[2] + 0.5f) * sinR;   // hologram-rotated origin
            float optz = -(p[0] + 0.5f) * sinR + (p[2] + 0.5f) * cosR;
            float hx = -oprx * K, hz = optz * K;
            float hy = -(p[1] + 0.5f) * K;
            // The limit is about 1.05 × BASE, so with BASE = 80 markers beyond about 83.9 px are
            // skipped.
            if (hx * hx + hz * hz > BASE * BASE * 1.1f) continue;   // landmark outside the footprint
            // Spawners and portal frames draw 1.6 times larger than other markers.
            float sz = (p[3] == 1 || p[3] == 2 ? 1.6f : 1.0f) * s;
            float ba = alpha * blink * (p[3] == 0 ? 0.75f : 0.95f);
            // block marker
            b.m_252986_(M, hx - sz, hy - sz, hz).m_85950_(1.0f, 0.30f, 0.24f, ba).m_5752_();
            b.m_252986_(M, hx + sz, hy - sz, hz).m_85950_(1.0f, 0.30f, 0.24f, ba).m_5752_();
            b.m_252986_(M, hx + sz, hy + sz, hz).m_85950_(1.0f, 0.30f, 0.24f, ba).m_5752_();
            b.m_252986_(M, hx - sz, hy + sz, hz).m_85950_(1.0f, 0.30f, 0.24f, ba).m_5752_();
            // signal beam (fades to nothing at its end)
            b.m_252986_(M, hx - 0.30f * s, hy, hz).m_85950_(1.0f, 0.30f, 0.24f, ba * 0.5f).m_5752_();
            b.m_252986_(M, hx + 0.30f * s, hy, hz).m_85950_(1.0f, 0.30f, 0.24f, ba * 0.5f).m_5752_();
            b.m_252986_(M, hx + 0.30f * s, beam, hz).m_85950_(1.0f, 0.30f, 0.24f, 0f).m_5752_();
            b.m_252986_(M, hx - 0.30f * s, beam, hz).m_85950_(1.0f, 0.30f, 0.24f, 0f).m_5752_();
        }
        // player position — gold signal pillar
        {
            float mpx = -(psx * cosR + psz * sinR) * K;  // player halo on the same column axis
            float mpz = (psz * cosR - psx * sinR) * K;
            // Height is measured from baseY, the layer the scan was centred on.
            float py0 = -(float) (pl.m_20186_() - baseY) * K;
            float pr = 1.5f * s * (1.0f + 0.15f * Mth.m_14031_(t * 0.3f));
            // pulsing halo + pillar
            b.m_252986_(M, mpx, py0 - 2 * pr, mpz).m_85950_(1.0f, 0.85f, 0.35f, alpha).m_5752_();
            b.m_252986_(M, mpx + pr, py0 - pr, mpz).m_85950_(1.0f, 0.85f, 0.35f, alpha).m_5752_();
            b.m_252986_(M, mpx, py0, mpz).m_85950_(1.0f, 0.85f, 0.35f, alpha * 0.9f).m_5752_();
            b.m_252986_(M, mpx - pr, py0 - pr, mpz).m_85950_(1.0f, 0.85f, 0.35f, alpha).m_5752_();
            b.m_252986_(M, mpx - 0.28f * s, py0, mpz).m_85950_(1.0f, 0.85f, 0.35f, alpha * 0.5f).m_5752_();
            b.m_252986_(M, mpx + 0.28f * s, py0, mpz).m_85950_(1.0f, 0.85f, 0.35f, alpha * 0.5f).m_5752_();
            b.m_252986_(M, mpx + 0.28f * s, beam, mpz).m_85950_(1.0f, 0.85f, 0.35f, 0f).m_5752_();
            b.m_252986_(M, mpx - 0.28f * s, beam, mpz).m_85950_(1.0f, 0.85f, 0.35f, 0f).m_5752_();
        }
        Draw.flush(b);
        RenderSystem.enableDepthTest();
        pm.m_85849_();

        // ---- group counter + corner brackets ----
        int ch = 0, sp = 0, portals = 0;
        // Only types 0, 1 and 2 are counted; bells appear as markers but not in the summary.
        for (int[] p : poiSnap) { if (p[3] == 0) ch++; else if (p[3] == 1) sp++; else if (p[3] == 2) portals++; }
        StringBuilder tag = new StringBuilder("◌ STRUCTURE SCAN — " + kind
                + (zoomCur > 1.3f ? "  · FOCUS" : ""));
        if (ch > 0) tag.append("  · CHEST ").append(ch);
        if (sp > 0) tag.append("  · SPAWNER ").append(sp);
        if (portals > 0) tag.append("  · PORTAL ").append(portals);
        // bracket outline around the hologram
        {
            // Bracket alpha reaches at most 150 of 255.
            int ea = (int) (Mth.m_14036_(alpha, 0f, 1f) * 150f);
            int ebox = (ea << 24) | SuperiorHud.themeIce();
            // The bracket box reaches H above and below cy plus a 6*s margin, with arms 9*s long.
            float lx = cx - BASE - 6 * s, rx = cx + BASE + 6 * s, ty = cy - H - 6 * s, by = cy + H + 6 * s, arm = 9 * s;
            // Each corner is two 1 px bars, one horizontal and one vertical.
            HudDraw.fillLine(ctx, (int) lx, (int) ty, (int) (lx + arm), (int) ty + 1, ebox);
            HudDraw.fillLine(ctx, (int) lx, (int) ty, (int) lx + 1, (int) (ty + arm), ebox);
            HudDraw.fillLine(ctx, (int) (rx - arm), (int) ty, (int) rx, (int) ty + 1, ebox);
            HudDraw.fillLine(ctx, (int) rx - 1, (int) ty, (int) rx, (int) (ty + arm), ebox);
            HudDraw.fillLine(ctx, (int) lx, (int) by - 1, (int) (lx + arm), (int) by, ebox);
            HudDraw.fillLine(ctx, (int) lx, (int) (by - arm), (int) lx + 1, (int) by, ebox);
            HudDraw.fillLine(ctx, (int) (rx - arm), (int) by - 1, (int) rx, (int) by, ebox);
            HudDraw.fillLine(ctx, (int) rx - 1, (int) (by - arm), (int) rx, (int) by, ebox);
        }
        pm.m_85836_();
        // The label sits above the top brackets at 0.58 of the HUD scale.
        pm.m_252880_(cx - BASE * 0.7f, cy - H - 14 * s, 0f);
        pm.m_85841_(0.58f * s, 0.58f * s, 1f);
        HudTypography.drawPlain(ctx, mc.f_91062_, tag.toString(), 0, 0,
                ((int) (Mth.m_14036_(alpha, 0f, 1f) * 255) << 24) | SuperiorHud.themeIce(), false);
        pm.m_85849_();
    }

    private static void ring(BufferBuilder b, Matrix4f M, float y, float r, float hw,
                             float cr, float cg, float cb, float a, int seg) {
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2 * i / seg), a1 = (float) (Math.PI * 2 * (i + 1) / seg);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0), c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            b.m_252986_(M, c0 * (r - hw), y, s0 * (r - hw)).m_85950_(cr, cg, cb, a).m_5752_();
            b.m_252986_(M, c0 * (r + hw), y, s0 * (r + hw)).m_85950_(cr, cg, cb, a).m_5752_();
            b.m_252986_(M, c1 * (r + hw), y, s1 * (r + hw)).m_85950_(cr, cg, cb, a).m_5752_();
            b.m_252986_(M, c1 * (r - hw), y, s1 * (r - hw)).m_85950_(cr, cg, cb, a).m_5752_();
        }
    }
}
