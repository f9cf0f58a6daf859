/*
 * Draws the HUD's vector primitives (lines, dots, arcs, rings, polygons, outlines and gradients)
 * as coloured vertices emitted through gv. Public entry points either write into one shared QUADS
 * batch or open and flush their own buffer; batchStart/batchEnd nest through a depth counter so
 * that only the outermost pair flushes. Static style fields (WIDTH, PEN, STROKE, GLOW3, BACKING,
 * ADDITIVE, grit and fringe settings) are read on every call and change how each primitive is
 * built. Some entry points temporarily change shared state and restore it afterwards, among them
 * ADDITIVE, GritField.on, SEED_PHASE, seedLock, inGlow and inBacking.
 */
package technologies.next.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Smooth vector primitives drawn with position-color vertices (no textures). Everything is an
 * analytically antialiased stroke/fill: quad batches for lines and shapes, triangle fans for
 * convex polygons, and ring-quad bands for arcs.
 */
public final class HudDraw {
    private HudDraw() {}

    /**
     * Selects SRC_ALPHA,ONE blending in begin and end and scales alpha by 0.7 in aOf. It is read
     * again at flush time, so it should keep the same value while a batch is open.
     */
    public static boolean ADDITIVE = false;


    
    /**
     * Prepares blend, cull and shader state, then opens a Draw buffer in the given mode. Every
     * buffer from here must reach end, which flushes it and undoes this state.
     */
    private static BufferBuilder begin(VertexFormat.Mode mode) {
        RenderSystem.enableBlend();
        if (ADDITIVE) { // luminous: transparency reads as light added over the panel behind
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        } else RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        return Draw.begin(mode, DefaultVertexFormat.f_85815_);
    }
    

    /**
     * Central vertex writer: StateTint recolours first, then the vertex either goes straight to
     * the buffer through the pose matrix or is handed to GritField in already-transformed
     * coordinates.
     */
    private static void gv(BufferBuilder b, Matrix4f m, float x, float y, float z,
                           float r, float g, float bl, float a) {
        if (StateTint.on) { StateTint.applyF(r, g, bl); r = StateTint.R; g = StateTint.G; bl = StateTint.B; } 

        if (!GritField.on) { b.m_252986_(m, x, y, z).m_85950_(r, g, bl, a).m_5752_(); return; }

        // SINK points at this buffer before put. The sink writes with m_5483_ and no matrix, which
        // is why x, y, z are multiplied by the pose matrix by hand just below.
        SINK.b = b;
        GritField.put(SINK,
                      m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                      m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                      m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                      r, g, bl, a);
    }

    /**
     * Receives vertices emitted by GritField.put and appends them to the buffer last given to gv.
     * It reports quads() as true, and the grit paths in this class route through QUADS buffers.
     */
    private static final class GritSink implements GritField.Sink {
        BufferBuilder b;
        public void v(float wx, float wy, float wz, float r, float g, float bl, float a) {
            // After end has flushed and cleared b, stray output is dropped instead of being
            // written into a finished buffer.
            if (b != null) b.m_5483_(wx, wy, wz).m_85950_(r, g, bl, a).m_5752_();
        }
        public boolean quads() { return true; }
    }

    /**
     * A single shared sink, so grit output always lands in whichever buffer gv was most recently
     * called with.
     */
    private static final GritSink SINK = new GritSink();

    

    /**
     * Alpha byte to 0..1, for example 0x80 gives 0.502, or 0.351 when ADDITIVE is set.
     */
    private static float aOf(int argb) {
        float a = ((argb >>> 24) & 0xFF) / 255f;
        return ADDITIVE ? a * 0.7f : a;
    }
    
    /**
     * Flushes a buffer from begin. Batches stay open across other drawing, so shader and blend
     * state is set again right before the flush rather than trusted from begin.
     */
    private static void end(BufferBuilder buf) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        if (ADDITIVE) RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
            com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // A non-white shader colour is saved and forced to white for the flush, then restored in
        // finally even if the flush throws.
        float[] sc = RenderSystem.getShaderColor();
        float sr = sc[0], sg = sc[1], sb = sc[2], sa = sc[3];
        boolean tinted = sr != 1f || sg != 1f || sb != 1f || sa != 1f;
        if (tinted) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        GritField.reset();
        try { Draw.flush(buf); }
        finally { 
            // Drops the sink's reference only if it still points at the buffer just flushed.
            if (SINK.b == buf) SINK.b = null;
            if (tinted) RenderSystem.setShaderColor(sr, sg, sb, sa);
            if (ADDITIVE) RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }
    
    /**
     * Splits an open batch into two flushes without changing batchDepth, so everything queued so
     * far draws before the caller's separate draw.
     */
    static void barrier() {
        if (batch != null) { end(batch); batch = begin(VertexFormat.Mode.QUADS); }
    }

    /**
     * The open QUADS buffer shared by nested batch scopes, or null when no batch is open;
     * batchDepth counts the open scopes.
     */
    private static BufferBuilder batch = null;
    private static int batchDepth = 0;
    
    static void beginBatch() { batchStart(); }
    static void endBatch() { batchEnd(); }
    
    /**
     * Only the outermost call opens the buffer and a GritField unit; inner calls just increase the
     * depth.
     */
    private static void batchStart() {
        if (batchDepth++ == 0) { batch = begin(VertexFormat.Mode.QUADS); GritField.unitBegin(); }
    }
    
    /**
     * Only the call that brings the depth back to zero flushes. batch is cleared before end, so
     * acquire during the flush cannot return the finished buffer.
     */
    private static void batchEnd() {
        if (--batchDepth == 0) { BufferBuilder b = batch; batch = null; end(b); GritField.unitEnd(); }
    }
    
    /**
     * Inside a batch this returns the shared buffer. Otherwise it opens a one-shot QUADS buffer
     * that release must flush.
     */
    private static BufferBuilder acquire() {
        if (batch != null) return batch;              // part of a batch / inside a widget unit
        GritField.unitBegin();                        // our end() flushes it immediately
        return begin(VertexFormat.Mode.QUADS);
    }
    
    private static void release(BufferBuilder buf) {  // batch buffers flush at endBatch
        // Pairs with the unitBegin in acquire; batch buffers are left for batchEnd.
        if (buf != batch) { end(buf); GritField.unitEnd(); }
    }
    
    /**
     * Polar helpers: degrees are converted to radians, and yOf subtracts, so the vertical
     * direction is flipped relative to xOf.
     */
    private static float xOf(float cx, float r, float deg) { return cx + Mth.m_14031_(deg * 0.017453292f) * r; }
    private static float yOf(float cy, float r, float deg) { return cy - Mth.m_14089_(deg * 0.017453292f) * r; }

    

    /**
     * Selects how arc builds non-glow strokes: feathered ring bands, scattered particles or
     * tapered nanowire quads.
     */
    public enum Stroke { LINE, PARTICLE, NANO } 

    public static Stroke STROKE = Stroke.LINE;

    /**
     * Global thickness multiplier applied by fillLine, fillDot, arc, polyOutline, segments and
     * line3D.
     */
    public static float WIDTH = 1f;    

    /**
     * The box is drawn as one centred stroke along its longer side, with its shorter side (times
     * WIDTH) as thickness. For example, (0,0)-(10,2) becomes a line from x 0 to 10 at y 1, width
     * 2; a zero span on either axis draws nothing.
     */
    public static void fillLine(GuiGraphics ctx, int x0, int y0, int x1, int y1, int argb) {
        float w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
        if (w == 0 || h == 0 || (argb >>> 24) < 3) return;               // dead alpha leaves no trace
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = acquire();
        if (w >= h) smoothLine(buf, m, Math.min(x0, x1), (y0 + y1) * 0.5f,
                                       Math.max(x0, x1), (y0 + y1) * 0.5f, h * WIDTH, pixelWidth(m), argb);
        else smoothLine(buf, m, (x0 + x1) * 0.5f, Math.min(y0, y1),
                                (x0 + x1) * 0.5f, Math.max(y0, y1), w * WIDTH, pixelWidth(m), argb);
        release(buf);
    }
    
    /**
     * Takes the larger 2D scale of the pose, times a factor obtained from the game client, and
     * inverts it. An identity pose with factor 2 gives 0.5; the result is clamped to 0.02..4.
     */
    private static float pixelWidth(Matrix4f m) { // one screen pixel in pose-local units
        double scale = Math.max(Math.hypot(m.m00(), m.m01()), Math.hypot(m.m10(), m.m11()));
        return (float) Mth.m_14008_(1.0 / Math.max(0.01, scale * Minecraft.m_91087_().m_91268_().m_85449_()), 0.02, 4.0);
    }
    

    /**
     * One quad strip parallel to the segment between offsets inner and outer along the normal,
     * with alpha ai on the inner side and ao on the outer side.
     */
    private static void strokeBand(BufferBuilder b, Matrix4f m,
            float x1, float y1, float x2, float y2, float nx, float ny,
            float inner, float outer, float r, float g, float blue, float ai, float ao) {
        gv(b, m, x1 + nx * inner, y1 + ny * inner, 0f, r, g, blue, ai);
        gv(b, m, x2 + nx * inner, y2 + ny * inner, 0f, r, g, blue, ai);
        gv(b, m, x2 + nx * outer, y2 + ny * outer, 0f, r, g, blue, ao);
        gv(b, m, x1 + nx * outer, y1 + ny * outer, 0f, r, g, blue, ao);
    }

    /**
     * Builds a solid core of width-aa plus a fading aa-wide feather on each side. For width 3 and
     * aa 1, the core spans -1..1 and fades out to ±2; for width 0.5, the core is 0, the feather
     * spans ±1 and alpha is halved.
     */
    private static void smoothLine(BufferBuilder b, Matrix4f m, float x1, float y1, float x2, float y2,
                                   float width, float aa, int color) {
        float dx = x2 - x1, dy = y2 - y1, len = (float) Math.hypot(dx, dy);
        if (len < 0.001f || width <= 0) return;
        // Unit normal to the segment; a near-zero length returns earlier, so this never divides by
        // zero.
        float nx = -dy / len, ny = dx / len;
        float core = Math.max(0f, (width - aa) * 0.5f);
        float edge = core + aa;
        float a = aOf(color) * Math.min(1f, width / aa); // thin lines thin optically, not structurally
        float r = ((color >>> 16) & 0xFF) / 255f, g = ((color >>> 8) & 0xFF) / 255f, bl = (color & 0xFF) / 255f;
        if (core > 0) strokeBand(b, m, x1, y1, x2, y2, nx, ny, -core, core, r, g, bl, a, a);
        strokeBand(b, m, x1, y1, x2, y2, nx, ny, core, edge, r, g, bl, a, 0f);
        strokeBand(b, m, x1, y1, x2, y2, nx, ny, -edge, -core, r, g, bl, 0f, a);
    }

    /**
     * One quad of an annulus between angles d0 and d1, with alpha ai at the inner radius and ao at
     * the outer radius.
     */
    private static void ringBand(BufferBuilder b, Matrix4f m, float cx, float cy,
            float i0, float o0, float i1, float o1, float d0, float d1,
            float r, float g, float blue, float ai, float ao) {
        gv(b, m, xOf(cx, i0, d0), yOf(cy, i0, d0), 0f, r, g, blue, ai);
        gv(b, m, xOf(cx, o0, d0), yOf(cy, o0, d0), 0f, r, g, blue, ao);
        gv(b, m, xOf(cx, o1, d1), yOf(cy, o1, d1), 0f, r, g, blue, ao);
        gv(b, m, xOf(cx, i1, d1), yOf(cy, i1, d1), 0f, r, g, blue, ai);
    }

    /**
     * Grows each side by round(len*WIDTH), splitting the extra between both ends. For 0..4 with
     * WIDTH 1.5 the size becomes 6 and each side moves out by 1; an odd extra of 3 goes 1 left and
     * 2 right.
     */
    public static void fillDot(GuiGraphics ctx, int x0, int y0, int x1, int y1, int argb) { // grows by WIDTH around its center
        int tx = grow(x1 - x0), ty = grow(y1 - y0);
        int ax = tx - (x1 - x0), ay = ty - (y1 - y0);
        ctx.m_280509_(x0 - ax / 2, y0 - ay / 2, x1 + (ax - ax / 2), y1 + (ay - ay / 2), argb);
    } 

    /**
     * Grit is switched off for this one call and the previous flag is restored in finally, even if
     * drawing throws.
     */
    public static void fillLineSteady(GuiGraphics ctx, int x0, int y0, int x1, int y1, int argb) { // background labels never glitch
        boolean g = GritField.on;
        GritField.on = false;
        try { fillLine(ctx, x0, y0, x1, y1, argb); }
        finally { GritField.on = g; }
    }

    /**
     * Emits one grit-processed quad for the axis-aligned box; empty boxes and zero alpha draw
     * nothing. Alpha is taken directly from the colour, so ADDITIVE's 0.7 scaling does not apply
     * here.
     */
    public static void fillGrit(GuiGraphics ctx, int x0, int y0, int x1, int y1, int argb) {
        if (!GritField.on || (batch != null && ADDITIVE)){ ctx.m_280509_(x0, y0, x1, y1, argb); return; } // additive accumulates; grit's 1px quantum would snow the layer
        int lx = Math.min(x0, x1), hx = Math.max(x0, x1);
        int ly = Math.min(y0, y1), hy = Math.max(y0, y1);
        if (lx == hx || ly == hy || ((argb >>> 24) & 0xFF) == 0) return;
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float a = ((argb >>> 24) & 0xFF) / 255f, r = ((argb >>> 16) & 0xFF) / 255f;
        float g = ((argb >>> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        // ADDITIVE is forced off so that an unbatched acquire/release pair uses normal blending,
        // and it is restored in finally.
        boolean add = ADDITIVE; ADDITIVE = false; // solid: layers over fills
        try {
            BufferBuilder buf = acquire();
            gv(buf, m, lx, ly, 0f, r, g, b, a); gv(buf, m, lx, hy, 0f, r, g, b, a);
            gv(buf, m, hx, hy, 0f, r, g, b, a); gv(buf, m, hx, ly, 0f, r, g, b, a);
            release(buf);
        } finally { ADDITIVE = add; }
    } 

    /**
     * Never shrinks: with WIDTH below 1 the length stays, so 4 at 0.5 stays 4. Zero and negative
     * lengths pass through unchanged.
     */
    private static int grow(int len) {
        return len <= 0 ? len : Math.max(len, Math.round(len * WIDTH));
    }

    /**
     * ARGB colour of the wider backing stroke drawn under outlines, lines and glow arcs; 0 turns
     * backing off.
     */
    public static int BACKING = 0;
    
    /**
     * Set while a backing stroke is being drawn, so the recursive call neither adds its own
     * backing nor applies WIDTH a second time.
     */
    private static boolean inBacking = false; 

    public static boolean FRAMELESS = false;

    public static boolean frames() { return !FRAMELESS; }

    public enum Panel { CUT, HEX, STEPPED, TRAPEZOID, PCB, MILITARY }

    public static Panel PANEL_STYLE = Panel.CUT;

    /**
     * With GLOW3 and a positive halo, this draws three passes at 7t, 3t and t. At halo 1 these are
     * 4.5% alpha, 13% alpha and reelCore at full strength; halo 0.5 gives core factor 0.8.
     */
    public static void haloOutline(GuiGraphics ctx, float[] p, float t, int line, float halo) {
        if (halo <= 0.001f || !GLOW3) { polyOutline(ctx, p, t, line); return; }
        polyOutline(ctx, p, t * 7f, mulA(line, Math.min(1f, 0.045f * halo)));   // gas halo
        polyOutline(ctx, p, t * 3f, mulA(line, Math.min(1f, 0.13f * halo)));    // corona
        int core = reelCore(line);                                              // focused filament, alpha out
        float k = Math.min(1f, 0.6f + 0.4f * halo);
        polyOutline(ctx, p, t, mulA(core, k));
    }

    /**
     * Fixed-thickness version of the three-pass glow (7, 3, 1), or a plain 1-unit outline when
     * GLOW3 is off.
     */
    private static void outlineGlow(GuiGraphics ctx, float[] p, int line) {
        if (GLOW3) {
            polyOutline(ctx, p, 7f, mulA(line, 0.045f));   // gas halo
            polyOutline(ctx, p, 3f, mulA(line, 0.13f));    // corona
            polyOutline(ctx, p, 1f, reelCore(line));       // hot filament
        } else polyOutline(ctx, p, 1f, line);
    }

    /**
     * Fills a copy offset by 1.6 on both axes in the background colour at half brightness. The
     * mask drops bits shifted across channels, so 0xFF8040 becomes 0x7F4020 and alpha is kept.
     */
    private static void extrude(GuiGraphics ctx, float[] p, int bg) {
        float[] q = new float[p.length];
        for (int i = 0; i < p.length; i += 2) { q[i] = p[i] + 1.6f; q[i+1] = p[i+1] + 1.6f; }
        int a = bg & 0xFF000000, rgb = (bg >> 1) & 0x7F7F7F; // ~half brightness: side face
        poly(ctx, q, a | rgb);
    }

    public static int TEXT_SHADE = 0; 

    public static float AMBIENT = 0f; 

    public static boolean AVIONICS = false; 

    public static boolean avionics() { return AVIONICS; }

    public static boolean GLOW3 = true;

    private static boolean inGlow = false; 
    /**
     * Direct-mapped 256-slot caches for outerOf and coreOf. Keys start at -1, which no 24-bit
     * colour can equal, and a colliding colour simply overwrites the slot.
     */
    private static final int[] OUTER_KEY = new int[256];
    private static final int[] OUTER_VAL = new int[256];
    private static final int[] CORE_KEY = new int[256]; 
    private static final int[] CORE_VAL = new int[256];
    
    static { Arrays.fill(OUTER_KEY, -1); Arrays.fill(CORE_KEY, -1); }

    /**
     * The HSB conversion runs only on a cache miss. Hue is shifted by 0.022 and wrapped,
     * saturation is scaled by 1.15 and capped at 1, and brightness is scaled by 0.75; the caller's
     * alpha is always reattached.
     */
    private static int outerOf(int argb) { // hue nudged, more saturated and dimmed: the gas halo
        int rgb24 = argb & 0xFFFFFF;
        // Multiplicative hash of the RGB; the top 8 bits pick a slot from 0 to 255.
        int i = (rgb24 * 0x9E3779B1) >>> 24;
        if (OUTER_KEY[i] != rgb24) {
            float[] hsv = Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
            int rgb = Color.HSBtoRGB((hsv[0] + 0.022f) % 1.0f,
                Math.min(1f, hsv[1] * 1.15f), hsv[2] * 0.75f);
            OUTER_KEY[i] = rgb24; OUTER_VAL[i] = rgb & 0xFFFFFF;
        }
        return (argb & 0xFF000000) | OUTER_VAL[i];
    }

    /**
     * Fraction of each arc revealed, measured back from degEnd; arc returns early once less than
     * 0.04 degrees would remain.
     */
    public static float PEN = 1f;

    /**
     * Full-span start and the closed-ring flag recorded by arc before PEN trimming, so particle
     * and nanowire patterns stay anchored while PEN reveals them.
     */
    private static float penDeg0;
    private static boolean penRing;
    
    private static final float SPACING = 3f;
    
    private static final float DOT = 1.6f; 

    private static final float BIAS = 0.45f; 
    public static float SEED_PHASE = 0f;

    /**
     * When non-zero, seedOf returns this instead of a geometry-derived seed, so every arc in one
     * arcGlow call shares its pattern.
     */
    private static int seedLock = 0;

    public static float DEPTH_OFF = 0f;

    private static boolean inFringe = false;
    public static boolean FRINGE = true;

    public static float FRINGE_A = 0.30f;

    public static float FRINGE_OFF = 0.9f;

    public static float BREATHE_F = 1f;
    
    private static float[] slabY = new float[16]; 

    /**
     * Alpha is scaled by 1.7 and capped; each channel becomes 0.8*c+50, capped at 255. Alpha 0x80
     * becomes 218, and a channel of 200 becomes 210.
     */
    private static int reelCore(int argb) { // outline core: boosted alpha, lifted toward white
        int a = Math.min(255, Math.round(((argb >>> 24) & 0xFF) * 1.7f));
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * 0.8f + 50));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * 0.8f + 50));
        int b = Math.min(255, (int) ((argb & 0xFF) * 0.8f + 50));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Same cache scheme as outerOf: keeps hue, cuts saturation to 18%, and raises brightness by
     * 10% up to 1.
     */
    private static int coreOf(int argb) { // desaturate + brighten toward a hot core
        int rgb24 = argb & 0xFFFFFF;
        int i = (rgb24 * 0x9E3779B1) >>> 24;
        if (CORE_KEY[i] != rgb24) {
            float[] hsv = Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
            int rgb = Color.HSBtoRGB(hsv[0], hsv[1] * 0.18f, Math.min(1f, hsv[2] * 1.1f));
            CORE_KEY[i] = rgb24; CORE_VAL[i] = rgb & 0xFFFFFF;
        }
        return (argb & 0xFF000000) | CORE_VAL[i];
    }

    /**
     * Scales only alpha, clamped to 0..255, and truncates; alpha 200 times 0.045 gives 9.
     */
    private static int mulA(int argb, float k) {
        int a = Math.min(255, Math.max(0, (int) (((argb >>> 24) & 0xFF) * k)));
        return (a << 24) | (argb & 0xFFFFFF);
    }
    
    /**
     * Hashes centre, radius and start angle in eighth-unit steps. SEED_PHASE is subtracted, so an
     * arc rotated by the same amount as the phase keeps its seed.
     */
    private static int seedOf(float cx, float cy, float rOut, float degStart) {
        if (seedLock != 0) return seedLock;
        return (((int) (cx * 8) * 31 + (int) (cy * 8)) * 31 + (int) (rOut * 8)) * 31
            + (int) ((degStart - SEED_PHASE) * 8);
    }
    
    private static int hash(int i, int seed) { // murmur3 finalizer: judder must feel alive, not patterned
        // Callers slice fixed bit ranges of the result into jitter, radius and alpha values.
        int h = (i * 0x9E3779B1) ^ (seed * 0x85EBCA6B);
        h ^= h >>> 16; h *= 0x85EBCA6B; h ^= h >>> 13; h *= 0xC2B2AE35; h ^= h >>> 16;
        return h;
    }

    /**
     * Pushes values toward 0 and 1 symmetrically around 0.5; for example 0.25 becomes about 0.159,
     * while 0, 0.5 and 1 are unchanged.
     */
    private static float edgeBias(float v) {             // symmetric stretch toward the band edges
        float d = v * 2f - 1f;
        float s = d < 0 ? -1f : 1f;
        return 0.5f + 0.5f * s * (float) Math.pow(Math.abs(d), 0.55f);
    }

    /**
     * Axis-aligned square of side sz centred on x,y; nearly invisible dots are skipped.
     */
    private static void dot(BufferBuilder buf, Matrix4f m, float x, float y, float sz, float r, float g, float b, float a) {
        if (a < 0.004f) return;
        float h = sz * 0.5f;
        gv(buf, m, x - h, y - h, 0f, r, g, b, a);
        gv(buf, m, x - h, y + h, 0f, r, g, b, a);
        gv(buf, m, x + h, y + h, 0f, r, g, b, a);
        gv(buf, m, x + h, y - h, 0f, r, g, b, a);
    }

    /**
     * Scatters nA angular by nR radial dot slots over the full pen span, capped at 1500. For a
     * 90-degree sweep at radius 20 with a band of 3: length ≈31.4 gives nA 10, nR 2, total 20.
     */
    private static void arcParticle(GuiGraphics ctx, float cx, float cy, float rIn, float rOut,
                                    float degStart, float degEnd, int argb) {
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float a = aOf(argb), r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float band = Math.max(0.7f, rOut - rIn);
        float sweep = degEnd - penDeg0;
        float len = sweep * 0.017453292f * Math.max(rOut, 0.5f);
        int nA = Math.max(2, (int) (len / SPACING));
        int nR = Math.max(1, Math.round(band / SPACING) + 1);
        int total = Math.min(nA * nR, 1500);
        int seed = seedOf(cx, cy, rOut, penDeg0);
        BufferBuilder buf = acquire();
        for (int i = 0; i < total; i++) {
            int h = hash(i, seed);
            float jit = ((h >>> 8) & 0xFFFF) / 65535f;
            float rad = ((h >>> 24) & 0xFF) / 255f;
            // i % nA repeats the angular slots for each radial row; jitter moves a slot up to
            // ±0.45 of its spacing, and slots pushed outside 0..1 are dropped.
            float t = (i % nA + (jit - 0.5f) * 0.9f) / nA;
            if (t < 0 || t > 1) continue;
            float rr = rIn + band * edgeBias(rad);
            float deg = penDeg0 + sweep * t;
            // Positions come from the full span, and dots before the trimmed start are skipped, so
            // dots never move as PEN grows.
            if (deg < degStart) continue; // pen gate
            float x = xOf(cx, rr, deg), y = yOf(cy, rr, deg);
            float al = a * (0.55f + 0.45f * (((h >>> 4) & 63) / 63f));
            // Every ninth dot is 1.55 times larger; each dot is stacked as a 3.2x corona, a 1.8x
            // halo and the core.
            float d = DOT * (i % 9 == 0 ? 1.55f : 1f); // sparse large dots carry the density
            dot(buf, m, x, y, d * 3.2f, r, g, b, al * 0.10f); // corona
            dot(buf, m, x, y, d * 1.8f, r, g, b, al * 0.22f); // halo
            dot(buf, m, x, y, d, r, g, b, al);         // core: boosted, focal
        }
        release(buf);
    }

    /**
     * Width factor along the stroke. Closed rings wobble with waves cycles offset by phW; open
     * strokes use a body term in t plus a smaller ripple weighted by that body.
     */
    private static float nanoW(float t, boolean closed, float phW, int waves) {
        if (closed) return 0.72f + 0.28f * Mth.m_14031_(6.2831855f * waves * t + phW);
        float body = (float) Math.pow(Mth.m_14031_(3.1415927f * t), 0.8);
        return 0.30f + 0.70f * body + 0.18f * Mth.m_14031_(25.132742f * t + phW) * body;
    }

    /**
     * Builds the arc as quads whose width varies with nanoW around the midline, then adds round
     * end nubs for open arcs.
     */
    private static void arcNano(GuiGraphics ctx, float cx, float cy, float rIn, float rOut,
                                float degStart, float degEnd, int argb) {
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();      
        float a = aOf(argb), r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float sweep = degEnd - penDeg0;
        boolean closed = penRing;
        float mid = (rIn + rOut) * 0.5f;
        float wBase = Math.max(0.30f, (rOut - rIn) * 0.5f);
        int seed = seedOf(cx, cy, rOut, penDeg0);
        float phW = (seed & 0xFF) / 255f * 6.2831855f;
        int waves = closed ? 5 : 0;
        int segs = Math.max(10, HudResolution.arcSteps(rOut, sweep, 1f / pixelWidth(m))); 
        BufferBuilder buf = acquire();
        // The previous segment's end width is carried forward, so adjacent quads share the same
        // edge width.
        float pw = nanoW(0, closed, phW, waves) * wBase;          
        for (int i = 0; i < segs; i++) {
            float t0 = (float) i / segs, t1 = (float) (i + 1) / segs;
            float w0 = pw, w1 = nanoW(t1, closed, phW, waves) * wBase; pw = w1;
            float d0 = penDeg0 + sweep * t0, d1 = penDeg0 + sweep * t1;
            if (d1 < degStart) continue;                           // pen gate
            // The width sits 62% inward and 38% outward of the midline; the inner edge keeps full
            // alpha and the outer edge gets 72%.
            float i0 = mid - w0 * 0.62f, o0 = mid + w0 * 0.38f, i1 = mid - w1 * 0.62f, o1 = mid + w1 * 0.38f;
            gv(buf, m, xOf(cx, i0, d0), yOf(cy, i0, d0), 0f, r, g, b, a);
            gv(buf, m, xOf(cx, o0, d0), yOf(cy, o0, d0), 0f, r, g, b, a * 0.72f);
            gv(buf, m, xOf(cx, o1, d1), yOf(cy, o1, d1), 0f, r, g, b, a * 0.72f);
            gv(buf, m, xOf(cx, i1, d1), yOf(cy, i1, d1), 0f, r, g, b, a);
        }
        if (!closed) {                                             // nanowire nubs: rounded terminals, not slabs
            float nz = wBase * 1.9f;
            dot(buf, m, xOf(cx, mid, degStart), yOf(cy, mid, degStart), nz, r, g, b, a * 0.85f);
            dot(buf, m, xOf(cx, mid, degEnd),   yOf(cy, mid, degEnd),   nz, r, g, b, a * 0.85f);
        }
        release(buf);
    }

    /**
     * Entry point for all arcs. It applies WIDTH and PEN, then either draws a three-layer glow by
     * calling itself under inGlow or dispatches to the particle, nano or feathered-line builder.
     * Empty spans and alpha below 3 draw nothing.
     */
    public static void arc(GuiGraphics ctx, float cx, float cy, float rIn, float rOut,
                           float degStart, float degEnd, int argb) {
        if (degEnd <= degStart || ((argb >>> 24) & 0xFF) < 3) return;
        // A tick of 1.6 degrees with WIDTH 2 widens to 3.2 degrees about its centre; longer arcs
        // keep their angles and widen the radial band instead.
        if (WIDTH != 1f && !inGlow) { // stretch along the natural axis: sweep for short arcs, radius for long
            if (degEnd - degStart < 3.5f) { float dm = (degStart + degEnd) * 0.5f,
                                                  dh = (degEnd - degStart) * 0.5f * WIDTH; degStart = dm - dh; degEnd = dm + dh; }
            else { float rm = (rIn + rOut) * 0.5f, rh = (rOut - rIn) * 0.5f * WIDTH; rIn = rm - rh; rOut = rm + rh; }
        }
        // Recorded after the WIDTH stretch but before PEN trimming; penRing treats 358 degrees or
        // more as a closed ring.
        penDeg0 = degStart;
        penRing = degEnd - degStart >= 358f;
        // For example, 0..180 with PEN 0.25 becomes 135..180. The recursive glow calls skip this
        // because the span is already trimmed.
        if (PEN < 1f && !inGlow) {
            degStart = degEnd - (degEnd - degStart) * PEN;
            if (degEnd - degStart < 0.04f) return;                    
        }
        // Layers are derived from the band's mid radius. For rIn 10 and rOut 12: hw 1, cw 0.3,
        // giving a halo of 8.9..13.1, a corona of 10.1..11.9 and a core of 10.7..11.3, optionally
        // over a backing of 9.55..12.45.
        if (GLOW3 && !inGlow && STROKE == Stroke.LINE) {
            inGlow = true;
            batchStart();                                             // glow layers share one flush
            float mid = (rIn + rOut) * 0.5f, hw = Math.max(0.30f, (rOut - rIn) * 0.5f);
            if (BACKING != 0) arc(ctx, cx, cy, mid - hw * 1.45f, mid + hw * 1.45f, degStart, degEnd, BACKING);
            float cw = hw * 0.30f;
            arc(ctx, cx, cy, mid - cw * 7f, mid + cw * 7f, degStart, degEnd, mulA(argb, 0.045f));
            arc(ctx, cx, cy, mid - cw * 3f, mid + cw * 3f, degStart, degEnd, mulA(argb, 0.13f));
            arc(ctx, cx, cy, mid - cw, mid + cw, degStart, degEnd, reelCore(argb));
            batchEnd();
            inGlow = false;
            return;                                  // PEN already shaped the span: one gate deep
        }
        if (STROKE == Stroke.PARTICLE) { arcParticle(ctx, cx, cy, rIn, rOut, degStart, degEnd, argb); return; }
        if (STROKE == Stroke.NANO) { arcNano(ctx, cx, cy, rIn, rOut, degStart, degEnd, argb); return; }
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float a = aOf(argb), r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float aa = pixelWidth(m);
        float mid = (rIn + rOut) * 0.5f;
        // Half-width of the solid core once one pixel of feather is taken out; bands thinner than
        // a pixel keep only feathers and get a reduced alpha.
        float hw = Math.max(0, (rOut - rIn - aa) * 0.5f);
        a *= Math.min(1f, Math.max(0, rOut - rIn) / aa); // thin rings thin optically, not structurally
        int segs = HudResolution.arcSteps(rOut, degEnd - degStart, 1f / aa);
        float step = (degEnd - degStart) / segs;
        BufferBuilder buf = acquire();
        for (int i = 0; i < segs; i++) {
            float a0 = degStart + step * i, a1 = a0 + step;
            if (hw > 0) ringBand(buf, m, cx, cy, mid - hw, mid + hw, mid - hw, mid + hw, a0, a1, r, g, b, a, a);
            // The inner feather is clamped at radius 0, so a ring reaching its centre does not
            // fold through it.
            ringBand(buf, m, cx, cy, Math.max(0, mid - hw - aa), mid - hw,
                     Math.max(0, mid - hw - aa), mid - hw, a0, a1, r, g, b, 0f, a);
            ringBand(buf, m, cx, cy, mid + hw, mid + hw + aa, mid + hw, mid + hw + aa, a0, a1, r, g, b, a, 0f);
        }
        release(buf);
    }


    /**
     * Draws dashes from 0 to 360 degrees, each offset by phaseDeg, inside one batch.
     */
    public static void dashedRing(GuiGraphics ctx, float cx, float cy, float rIn, float rOut,
                                  float dashDeg, float gapDeg, float phaseDeg, int argb) {
        float keep = SEED_PHASE;
        // With SEED_PHASE equal to the phase, seedOf sees the same start angle as the phase
        // animates, so dash patterns do not reshuffle; the old value is restored afterwards.
        SEED_PHASE = phaseDeg;                  // dash batch fragments into one flush
        batchStart();
        for (float d = 0f; d < 360f; d += dashDeg + gapDeg) arc(ctx, cx, cy, rIn, rOut, d + phaseDeg, d + phaseDeg + dashDeg, argb);
        batchEnd();
        SEED_PHASE = keep;
    }

    /**
     * count ticks, each 1.6 degrees wide, centred on multiples of 360/count; a count of 0 draws
     * nothing.
     */
    public static void ticksRing(GuiGraphics ctx, float cx, float cy, float rIn, float rOut, int count, int argb) {
        batchStart();                            // compass reads as one arc pass
        for (int i = 0; i < count; i++) {
            float d = 360f / count * i;
            arc(ctx, cx, cy, rIn, rOut, d - 0.8f, d + 0.8f, argb);
        }
        batchEnd();
    }

    /**
     * Fills a polygon given as x,y pairs. It picks between a degenerate-quad fan in a batch, a
     * triangle fan of its own and slab quads, depending on batching, grit and convexity.
     */
    public static void poly(GuiGraphics ctx, float[] pts, int argb) {
        if (((argb >>> 24) & 0xFF) < 3) return;                           // holes render nothing, ever
        // Re-enters inside a fresh batch so that grit always sees QUADS output.
        if (GritField.on && batch == null) {
            batchStart(); poly(ctx, pts, argb); batchEnd(); return; // grit draws through the quad batch
        }
        // With a large enough DEPTH_OFF, red and cyan copies shifted sideways are drawn first,
        // underneath, at FRINGE_A of the alpha; inFringe stops the copies from making fringes of
        // their own.
        if (!inFringe && Math.abs(DEPTH_OFF) >= 0.15f) {
            inFringe = true;
            int fa = (int) (((argb >>> 24) & 0xFF) * Mth.m_14036_(FRINGE_A, 0f, 1f));
            if (fa >= 3) {
                float[] q = new float[pts.length];
                for (int s = 0; s < 2; s++) {                               // red and cyan slivers on either side
                    float dx = s == 0 ? DEPTH_OFF : -DEPTH_OFF;
                    for (int i = 0; i < pts.length; i += 2) { q[i] = pts[i] + dx; q[i + 1] = pts[i + 1]; }
                    poly(ctx, q, (fa << 24) | (s == 0 ? 0xFF5A48 : 0x64B4FF));
                }
            }
            inFringe = false;
        }
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float a = aOf(argb), r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        // A triangle fan (0,i,i+1) becomes quads by repeating the last vertex. A 3-point polygon
        // gives i=2, so one quad.
        if (batch != null) { // quads: each fan triangle goes in as a degenerate quad
            if (!GritField.on && convex(pts)) {
                for (int i = 2; i + 3 < pts.length; i += 2) {
                    gv(batch, m, pts[0], pts[1], 0f, r, g, b, a);
                    gv(batch, m, pts[i], pts[i + 1], 0f, r, g, b, a);
                    gv(batch, m, pts[i + 2], pts[i + 3], 0f, r, g, b, a);
                    gv(batch, m, pts[i + 2], pts[i + 3], 0f, r, g, b, a);
                }
                return;
            }
            slabFill(m, pts, argb, argb); return; // grit keeps its quad manifest (its jitter reads per quad)
        }
        // Unbatched concave polygons are wrapped in their own batch because slabFill writes only
        // into an open batch.
        if (!convex(pts)) { // a fan would be wrong for concave polys: slab quads instead
            batchStart(); slabFill(m, pts, argb, argb); batchEnd(); return;
        }
        // Applied by hand here because this fan writes vertices directly instead of going through
        // gv.
        if (StateTint.on) { StateTint.applyF(r, g, b); r = StateTint.R; g = StateTint.G; b = StateTint.B; }
        BufferBuilder buf = begin(VertexFormat.Mode.TRIANGLE_FAN);
        for (int i = 0; i < pts.length; i += 2) buf.m_252986_(m, pts[i], pts[i + 1], 0f).m_85950_(r, g, b, a).m_5752_();
        end(buf);
    }

    /**
     * Checks the sign of the cross product of consecutive edges. A square has every cross product
     * of the same sign and is convex; a dart has one of opposite sign and is not. The eps
     * tolerance scales with squared edge lengths.
     */
    static boolean convex(float[] pts) { // cross-sign, near-collinear runs ignored (they triangulate fine either way)
        int n = pts.length / 2;
        if (n <= 3) return true;
        boolean pos = false, neg = false;
        for (int i = 0; i < n; i++) {
            int j = i + 1 == n ? 0 : i + 1, l = j + 1 == n ? 0 : j + 1;
            float ax = pts[j * 2] - pts[i * 2], ay = pts[j * 2 + 1] - pts[i * 2 + 1];
            float bx = pts[l * 2] - pts[j * 2], by = pts[l * 2 + 1] - pts[j * 2 + 1];
            float c = ax * by - ay * bx;
            float eps = 1e-4f * (ax * ax + ay * ay + bx * bx + by * by);
            if (c > eps) pos = true; else if (c < -eps) neg = true;
            if (pos && neg) return false;
        }
        return true;
    }

    /**
     * Strokes each edge of the closed polygon, including the last point back to the first, with
     * smoothLine. When BACKING is set, a backing stroke at 2.6 times the width is drawn first in
     * the same batch.
     */
    public static void polyOutline(GuiGraphics ctx, float[] pts, float t, int argb) {
        boolean paired = false;                                             // backing sits under, when allowed
        // WIDTH is applied once at the outer level; the backing call runs with inBacking set and
        // receives the already-scaled thickness.
        if (!inBacking) { t *= WIDTH; if (BACKING != 0) {                    // parent already applied: no double
            batchStart(); paired = true; inBacking = true; polyOutline(ctx, pts, t * 2.6f, BACKING); inBacking = false; }
        }
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float aa = pixelWidth(m);
        float a = aOf(argb), r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        BufferBuilder buf = acquire();
        int n = pts.length / 2;
        // Edges are separate strokes with no joins, so feathers overlap at the corners.
        for (int i = 0; i < n; i++)
            smoothLine(buf, m, pts[i * 2], pts[i * 2 + 1],
                       pts[((i + 1) % n) * 2], pts[((i + 1) % n) * 2 + 1], t, aa, argb);
        release(buf);
        if (paired) batchEnd();
    }

    /**
     * Draws n independent strokes, reading x1,y1,x2,y2 from pts in groups of 4 and one colour from
     * cols per stroke. Arrays that are too short make it return without drawing; strokes with
     * alpha below 3 are skipped.
     */
    public static void segments(GuiGraphics ctx, float[] pts, int[] cols, int n, float t) {
        if (n <= 0 || pts.length < n * 4 || cols.length < n) return;
        t *= WIDTH;
        batchStart();
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float aa = pixelWidth(m);
        BufferBuilder buf = acquire();
        for (int i = 0; i < n; i++) {
            int argb = cols[i];
            if (((argb >>> 24) & 0xFF) < 3) continue;
            smoothLine(buf, m, pts[i * 4], pts[i * 4 + 1], pts[i * 4 + 2], pts[i * 4 + 3], t, aa, argb);
        }
        release(buf);
        batchEnd();
    }

    /**
     * Six points of a rectangle with the top-left and bottom-right corners cut off by cut, passed
     * through Signature.bow.
     */
    public static float[] cutRect(float x, float y, float w, float h, float cut) {
        return Signature.bow(new float[] {
            x + cut, y, x + w, y, x + w, y + h - cut,
            x + w - cut, y + h, x, y + h, x, y + cut });
    } 

    /**
     * Does nothing when FRAMELESS is set; otherwise delegates to Signature.plate with the current
     * WIDTH.
     */
    public static void panel(GuiGraphics ctx, float x, float y, float w, float h, int bg, int line) {
        if (!frames()) return;
        Signature.plate(ctx, x, y, w, h, 5f, bg, line, 1f, WIDTH);
    }

    /**
     * A single quad with a z value per endpoint. It has no feather: its half-width t is offset to
     * each side, so the full width is 2t. Backing uses 2.4 times the width.
     */
    public static void line3D(GuiGraphics ctx, float x1, float y1, float z1, float x2, float y2, float z2, float t, int argb) {
        if (((argb >>> 24) & 0xFF) < 3) return;                           // holes stay holes
        boolean paired = false;
        if (!inBacking) { t *= WIDTH; if (BACKING != 0) {
            batchStart(); paired = true; inBacking = true; line3D(ctx, x1, y1, z1, x2, y2, z2, t * 2.4f, BACKING); inBacking = false; }
        }
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        float a = aOf(argb), r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        BufferBuilder buf = acquire();
        float dx = x2 - x1, dy = y2 - y1, len = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length has no direction, so a diagonal (t,t) offset is used instead.
        float nx = len < 0.001f ? t : -dy / len * t, ny = len < 0.001f ? t : dx / len * t;
        gv(buf, m, x1 + nx, y1 + ny, z1, r, g, b, a); gv(buf, m, x2 + nx, y2 + ny, z2, r, g, b, a);
        gv(buf, m, x2 - nx, y2 - ny, z2, r, g, b, a); gv(buf, m, x1 - nx, y1 - ny, z1, r, g, b, a);
        release(buf);
        if (paired) batchEnd();
    }

    /**
     * Corner accents chosen by PANEL_STYLE, drawn with fillLine. MILITARY draws none, and nothing
     * is drawn when frames are off.
     */
    public static void notches(GuiGraphics ctx, int x, int y, int w, int h, int argb) {
        if (!frames()) return;
        switch (PANEL_STYLE) {
            case MILITARY -> {}
            case HEX -> {
                fillLine(ctx, x - 1, y + 5, x + 5, y - 1, argb);          
                fillLine(ctx, x + w - 5, y + h + 1, x + w + 1, y + h - 5, argb);
            }
            case STEPPED -> {
                fillLine(ctx, x, y - 3, x + 10, y - 1, argb);              
            }
            case TRAPEZOID -> {
                fillLine(ctx, x + 2, y - 1, x + 7, y - 1, argb);          
                fillLine(ctx, x + w - 4, y + h + 1, x + w + 1, y + h + 1, argb);
            }
            case PCB -> {
                fillLine(ctx, x - 5, y - 1, x - 1, y - 1, argb);          
                fillLine(ctx, x - 6, y - 2, x - 4, y, argb);
                fillLine(ctx, x + w, y + h + 1, x + w + 4, y + h + 1, argb);
                fillLine(ctx, x + w + 3, y + h, x + w + 5, y + h + 2, argb);
            }
            // L brackets: a 7x1 and a 1x7 strip at the top-left corner, and a matching pair at the
            // bottom-right.
            default -> {                                                   
                fillLine(ctx, x - 1, y - 1, x + 6, y, argb);
                fillLine(ctx, x - 1, y - 1, x, y + 6, argb);
                fillLine(ctx, x + w - 6, y + h, x + w + 1, y + h + 1, argb);
                fillLine(ctx, x + w, y + h - 6, x + w + 1, y + h + 1, argb);
            }
        }
    }    

    /**
     * One lit arc made of an optional red/cyan fringe, a ±1.7 glow band and a ±0.5 hot band, all
     * in one batch. Both alphas are scaled by BREATHE_F and capped at 255.
     */
    public static void arcGlow(GuiGraphics ctx, float cx, float cy, float r, float degStart, float degEnd,
                               int glowArgb, int hotArgb) {
        int a = Math.min(255, (int) (((glowArgb >>> 24) & 0xFF) * BREATHE_F));
        int ha = Math.min(255, (int) (((hotArgb >>> 24) & 0xFF) * BREATHE_F));
        int glowB = (a << 24) | (glowArgb & 0xFFFFFF);
        int hotB = (ha << 24) | (hotArgb & 0xFFFFFF);
        // Same formula as seedOf, locked for every arc below. Zero is remapped to 1 because zero
        // means unlocked; the lock is cleared at the end.
        seedLock = (((int) (cx * 8) * 31 + (int) (cy * 8)) * 31 + (int) (r * 8))
            * 31 + (int) ((degStart - SEED_PHASE) * 8);
        if (seedLock == 0) seedLock = 1;
        batchStart();                                  // halo + core read as ONE light: one pass, not separate flushes
        if (FRINGE || StateTint.glitch > 0f) {                             
            // The fringe offset is scaled by pixelWidth up to 1, so under a magnifying pose it
            // shrinks in pose units. StateTint.glitch widens it and lifts fringe alpha to at least
            // 50%.
            float fringe = (FRINGE_OFF + StateTint.glitch) * Math.min(1f, pixelWidth(ctx.m_280168_().m_85850_().m_252922_()));
            int fa = (int) (a * Mth.m_14036_(StateTint.glitch > 0f ? Math.max(FRINGE_A, 0.5f) : FRINGE_A, 0f, 1f));
            int fr = (fa << 24) | 0xFF5A48, fb = (fa << 24) | 0x64B4FF;
            arc(ctx, cx + fringe, cy, r - 0.5f, r + 0.5f, degStart, degEnd, fr);
            arc(ctx, cx - fringe, cy, r - 0.5f, r + 0.5f, degStart, degEnd, fb);
        } 
        arc(ctx, cx, cy, r - 1.7f, r + 1.7f, degStart, degEnd, glowB);
        arc(ctx, cx, cy, r - 0.5f, r + 0.5f, degStart, degEnd, hotB);
        batchEnd();
        seedLock = 0;
    }

    /**
     * An elbow line: for 0,0 to 30,10, bend is 10, so a horizontal run to x 20 and then a
     * diagonal. The fourth point repeats the elbow, so the closing edges retrace the two segments
     * instead of adding a chord back to the start.
     */
    public static void leader(GuiGraphics ctx, float x1, float y1, float x2, float y2, int argb) {
        float bend = Math.abs(y2 - y1);
        float mx = x2 - Math.signum(x2 - x1) * bend;                      // horizontal run, then a 45° diagonal
        polyOutline(ctx, new float[] { x1, y1, mx, y1, x2, y2, mx, y1 }, 0.7f, argb);
    } 

    /**
     * n downward triangles, each 0.6*size tall, stacked 0.8*size apart from y.
     */
    public static void chevrons(GuiGraphics ctx, float cx, float y, int n, float size, int argb) {
        for (int i = 0; i < n; i++) {
            float ty = y + i * (size * 0.8f);
            poly(ctx, new float[] { cx - size / 2, ty, cx + size / 2, ty, cx, ty + size * 0.6f }, argb);
        }
    }

    /**
     * Draws one quad with a colour per corner, in pts order. It needs at least 8 floats and is
     * skipped when every alpha is below 3.
     */
    public static void quadGrad(GuiGraphics ctx, float[] pts, int c0, int c1, int c2, int c3) {
        if (pts == null || pts.length < 8) return;
        int[] cs = { c0, c1, c2, c3 };
        int maxA = 0; for (int c : cs) maxA = Math.max(maxA, (c >>> 24) & 0xFF);
        if (maxA < 3) return;
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        if (GritField.on) {                                            
            batchStart();
            for (int i = 0; i < 4; i++) {
                int c = cs[i];
                gv(batch, m, pts[i * 2], pts[i * 2 + 1], 0f, ((c >>> 16) & 0xFF) / 255f,
                   ((c >>> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, aOf(c));
            }
            batchEnd();
            return;
        }
        // Flushes any open batch first so that earlier batched shapes stay beneath this separate
        // draw.
        barrier();
        BufferBuilder buf = begin(VertexFormat.Mode.QUADS);
        for (int i = 0; i < 4; i++) {
            int c = StateTint.apply(cs[i]);
            buf.m_252986_(m, pts[i * 2], pts[i * 2 + 1], 0f)
               .m_85950_(((c >>> 16) & 0xFF) / 255f, ((c >>> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, aOf(c)).m_5752_();
        }
        end(buf);
    }

    /**
     * Vertical gradient from top at the smallest y to bottom at the largest y of the polygon.
     * Convex shapes without grit use a triangle fan; everything else goes through slab quads.
     */
    public static void polyGrad(GuiGraphics ctx, float[] pts, int top, int bottom) {
        if (pts == null || pts.length < 6) return;
        if (((top >>> 24) & 0xFF) < 3 && ((bottom >>> 24) & 0xFF) < 3) return;
        float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 1; i < pts.length; i += 2) { y0 = Math.min(y0, pts[i]); y1 = Math.max(y1, pts[i]); } // poly's true span
        float span = Math.max(0.0001f, y1 - y0);
        Matrix4f m = ctx.m_280168_().m_85850_().m_252922_();
        if (!GritField.on && convex(pts)) { // legal fan: concave polys use the slab path instead
            barrier();
            BufferBuilder buf = begin(VertexFormat.Mode.TRIANGLE_FAN);
            for (int i = 0; i < pts.length; i += 2) {
                float k = Mth.m_14036_((pts[i + 1] - y0) / span, 0f, 1f);
                int c = StateTint.apply(lerpArgb(top, bottom, k));
                buf.m_252986_(m, pts[i], pts[i + 1], 0f)
                   .m_85950_(((c >>> 16) & 0xFF) / 255f, ((c >>> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, aOf(c)).m_5752_();
            }
            end(buf);
            return;
        }
        batchStart();                                             // concave or grit: slab quads
        slabFill(m, pts, top, bottom);
        batchEnd();
    }

    /**
     * Fills any simple polygon as horizontal trapezoids. It sorts the distinct vertex ys, and in
     * each band between consecutive ys takes the leftmost and rightmost edges crossing the band's
     * middle. Triangle (0,0),(10,0),(5,10) gives one slab: x 0..10 at y 0 narrowing to 5 at y 10.
     * It writes only into an open batch.
     */
    private static void slabFill(Matrix4f m, float[] pts, int top, int bottom) {
        int n = pts.length / 2;
        if (n < 3 || batch == null) return;
        // Scratch storage shared across calls, grown to twice the vertex count when too small.
        if (slabY.length < n) slabY = new float[n * 2];                      // grow with headroom
        for (int i = 0; i < n; i++) slabY[i] = pts[i * 2 + 1];
        for (int i = 1; i < n; i++) {                                       // insertion sort of the vertex ys
            float v = slabY[i]; int j = i - 1;
            while (j >= 0 && slabY[j] > v) { slabY[j + 1] = slabY[j]; j--; }
            slabY[j + 1] = v;
        }
        int lv = 0;
        // Compacts the sorted ys in place, keeping only strictly increasing values; fewer than two
        // means no height and nothing to fill.
        for (int i = 0; i < n; i++) if (lv == 0 || slabY[i] > slabY[lv - 1]) slabY[lv++] = slabY[i];
        if (lv < 2) return;
        float y0 = slabY[0];
        float span = Math.max(0.0001f, slabY[lv - 1] - y0);
        for (int s = 1; s < lv; s++) {
            float ya = slabY[s - 1], yb = slabY[s];
            float ym = (ya + yb) * 0.5f;
            int eL = -1, eR = -1; float xL = Float.POSITIVE_INFINITY, xR = Float.NEGATIVE_INFINITY;
            for (int e = 0; e < n; e++) {
                int f = e + 1 == n ? 0 : e + 1;
                float ey0 = pts[e * 2 + 1], ey1 = pts[f * 2 + 1];
                // Only edges spanning the whole band count. A horizontal edge at ya has max ya <
                // yb, so it is skipped and edgeX never divides by zero.
                if (Math.min(ey0, ey1) > ya || Math.max(ey0, ey1) < yb) continue;
                float x = edgeX(pts, e, f, ym);
                if (x < xL) { xL = x; eL = e; }
                if (x > xR) { xR = x; eR = e; }
            }
            if (eL < 0 || eR == eL) continue;                             // sliver between near-coincident edges
            int fL = eL + 1 == n ? 0 : eL + 1, fR = eR + 1 == n ? 0 : eR + 1;
            slabVertex(m, edgeX(pts, eL, fL, ya), ya, top, bottom, y0, span);
            slabVertex(m, edgeX(pts, eR, fR, ya), ya, top, bottom, y0, span);
            slabVertex(m, edgeX(pts, eR, fR, yb), yb, top, bottom, y0, span);
            slabVertex(m, edgeX(pts, eL, fL, yb), yb, top, bottom, y0, span);
        }
    }

    /**
     * Linear interpolation of x along edge e to f at height y; callers pass only edges with
     * differing ys.
     */
    private static float edgeX(float[] pts, int e, int f, float y) {
        float xa = pts[e * 2], ya = pts[e * 2 + 1];
        float xb = pts[f * 2], yb = pts[f * 2 + 1];
        return xa + (xb - xa) * ((y - ya) / (yb - ya));
    }

    /**
     * Colour is interpolated from top at y0 to bottom at y0+span, clamped, and written into the
     * open batch.
     */
    private static void slabVertex(Matrix4f m, float x, float y, int top, int bottom, float y0, float span) {
        float k = Mth.m_14036_((y - y0) / span, 0f, 1f);
        int c = lerpArgb(top, bottom, k);
        gv(batch, m, x, y, 0f, ((c >>> 16) & 0xFF) / 255f, ((c >>> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, aOf(c));
    }

    /**
     * Interpolates each byte, alpha included, truncating; 0x00000000 to 0xFF0000FF at 0.5 gives
     * 0x7F00007F.
     */
    private static int lerpArgb(int a, int b, float k) {
        int out = 0;
        for (int s = 24; s >= 0; s -= 8) {
            int va = (a >>> s) & 0xFF, vb = (b >>> s) & 0xFF;
            out |= (int) (va + (vb - va) * k) << s;
        }
        return out;
    }
}
