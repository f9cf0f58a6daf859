/*
 * Builds a vector mesh for one horizontal row of gauge cells, centred on x = 0, from a packed
 * float array holding six values per cell. build walks the cells left to right, starting each
 * cell's figure after its text width plus GAP. The figure is a caret plus fill bar, a row of dots,
 * or nothing, and a divider rule sits between neighbouring cells. The key string selects a drawing
 * style in rule, caret, bar and dots, and any unmatched or null key gets the default shapes. The
 * public width helpers use the same constants and sums as build, so a caller can place text where
 * build leaves room for it.
 */
package technologies.next.client;

public final class GaugesMesh {
    public static final float ROW_DY = 30F;
    public static final float KEY_SCALE = 0.60F;
    public static final float VAL_SCALE = 0.72F;
    public static final float GAP = 4.5F;
    public static final float CELL_GAP = 14F;
    public static final float FONT_H = 9F;
    public static final float BAR_W = 26F;
    public static final float BAR_H = 3F;
    public static final float DOT_R = 1.9F;
    public static final float DOT_STEP = 5.6F;
    public static final int DOT_MAX = 6;
    public static final float CARET_SLOT = 5F;
    public static final float CARET_W = 3.4F;
    public static final float CARET_H = 3F;
    public static final float OVER_GAP = 1.5F;
    public static final float OUTLINE = 0.9F;
    /**
     * Depth values passed to the builder: dividers use Z_RULE, outlines and unlit parts Z_BASE,
     * and highlighted parts Z_LIVE.
     */
    public static final float Z_RULE = 7F;
    public static final float Z_BASE = 4F;
    public static final float Z_LIVE = 0F;

    /**
     * Each cell occupies STRIDE consecutive floats, read at offset i * STRIDE plus one of the I_
     * indices below.
     */
    public static final int STRIDE = 6;
    /**
     * I_FIG is cast to int and compared with the FIG_ constants. I_AMOUNT is the bar fill fraction
     * or the dot count. I_UP above 0.5 points the caret up. Layout adds I_TEXT_W and I_FIG_W to
     * get the cell width.
     */
    public static final int I_FIG = 0, I_AMOUNT = 1, I_UP = 2, I_OVER = 3, I_TEXT_W = 4, I_FIG_W = 5;

    /**
     * A cell whose kind matches none of these draws no figure but still takes up its summed width.
     */
    public static final int FIG_NONE = 0, FIG_BAR = 1, FIG_DOTS = 2;

    private GaugesMesh() {}

    /**
     * 9 * 0.72 = 6.48 units.
     */
    public static float valueHeight() {
        return FONT_H * VAL_SCALE;
    }

    /**
     * 9 * 0.60 = 5.4 units.
     */
    public static float keyHeight() {
        return FONT_H * KEY_SCALE;
    }

    /**
     * ROW_DY plus half the value height: 30 + 3.24 = 33.24.
     */
    public static float anchorDy() {
        return ROW_DY + valueHeight() * 0.5F;
    }

    /**
     * GAP, then the caret slot, then the bar: 4.5 + 5 + 26 = 35.5, matching the offsets build uses
     * for fx and fx + CARET_SLOT.
     */
    public static float barFigWidth() {
        return GAP + CARET_SLOT + BAR_W;
    }

    /**
     * The dot count is clamped to 0..DOT_MAX. Width is zero only when there are no dots and no
     * over text. For example, 3 dots with overTextW 10 give 4.5 + 16.8 + 1.5 + 10 = 32.8.
     */
    public static float dotsFigWidth(int dots, float overTextW) {
        int n = Math.max(0, Math.min(DOT_MAX, dots));
        if (n == 0 && overTextW <= 0F) return 0F;
        float figW = GAP + DOT_STEP * n;
        if (overTextW > 0F) figW += OVER_GAP + overTextW;
        return figW;
    }

    /**
     * There is no bounds check, so an i past the packed cells throws
     * ArrayIndexOutOfBoundsException.
     */
    public static float cellWidth(float[] cells, int i) {
        return cells[i * STRIDE + I_TEXT_W] + cells[i * STRIDE + I_FIG_W];
    }

    /**
     * Cell widths plus one CELL_GAP between each pair. For example, cells 20 and 30 wide give 50 +
     * 14 = 64.
     */
    public static float rowWidth(float[] cells) {
        int n = count(cells);
        if (n == 0) return 0F;
        float w = CELL_GAP * (n - 1);
        for (int i = 0; i < n; i++) w += cellWidth(cells, i);
        return w;
    }

    /**
     * Left edge of cell i with the row centred. With the 20 and 30 cells above, cell 0 starts at
     * -32 and cell 1 at -32 + 20 + 14 = 2.
     */
    public static float cellX(float[] cells, int i) {
        float x = -rowWidth(cells) * 0.5F;
        for (int k = 0; k < i; k++) x += cellWidth(cells, k) + CELL_GAP;
        return x;
    }

    /**
     * A null array counts as empty, and integer division ignores a trailing partial group of fewer
     * than STRIDE floats.
     */
    private static int count(float[] cells) {
        return cells == null ? 0 : cells.length / STRIDE;
    }

    /**
     * The five colour ints pass unchanged into every style helper, and each style picks which of
     * them it uses.
     */
    public static HoloPanelMesh.Mesh build(String key, float[] cells,
                                          int ice, int muted, int rim, int warn, int crit) {
        OmegaMesh.Style flat = new OmegaMesh.Style(0F, 0F, 0F, 1, 0, 0F, false, false, "");
        OmegaMesh.Builder b = new OmegaMesh.Builder(flat);
        int n = count(cells);
        // Empty or null cells still return a built, empty mesh.
        if (n == 0) return b.build();
        // A switch on a null String throws NullPointerException, so null becomes "" and falls
        // through to each helper's default branch.
        String k = key == null ? "" : key;
        // Starts at the same left edge as cellX(cells, 0) and advances by w + CELL_GAP per cell,
        // reaching the same positions without calling cellX for each cell.
        float x = -rowWidth(cells) * 0.5F;
        for (int i = 0; i < n; i++) {
            int p = i * STRIDE;
            float w = cellWidth(cells, i);
            // The float kind is truncated to int, so a value such as 1.9 selects FIG_BAR.
            int fig = (int) cells[p + I_FIG];
            // The figure begins GAP past the text, which is why barFigWidth and dotsFigWidth both
            // start with GAP.
            float fx = x + cells[p + I_TEXT_W] + GAP;
            if (fig == FIG_BAR) {
                caret(b, k, fx, cells[p + I_UP] > 0.5F, ice, muted, rim, warn, crit);
                // The fill fraction is clamped to 0..1, so the bar never draws past BAR_W.
                bar(b, k, fx + CARET_SLOT, clamp01(cells[p + I_AMOUNT]), ice, muted, rim, warn, crit);
            } else if (fig == FIG_DOTS) {
                // The count is truncated to int here, and dots clamps it to DOT_MAX.
                dots(b, k, fx, (int) cells[p + I_AMOUNT], (int) cells[p + I_OVER], ice, muted, rim, warn, crit);
            }
            // The divider is centred in the gap after this cell and skipped after the last one, so
            // n cells get n - 1 dividers.
            if (i < n - 1) rule(b, k, x + w + CELL_GAP * 0.5F, ice, muted, rim, warn, crit);
            x += w + CELL_GAP;
        }
        return b.build();
    }

    /**
     * Draws a vertical divider at x spanning ±h, where h = 6.48 * 0.4 ≈ 2.59.
     */
    private static void rule(OmegaMesh.Builder b, String k, float x, int ice, int muted, int rim, int warn, int crit) {
        float h = valueHeight() * 0.4F;
        switch (k) {
            case "ginsu" -> {
                float s = 2.2F;
                // A stepped line that jogs s to the right at a quarter of the height, with a short
                // crit bar just above the top.
                b.line(x, -h, x, -h * 0.25F, Z_RULE, 0.8F, ice, 0.55F);
                b.line(x, -h * 0.25F, x + s, -h * 0.25F, Z_RULE, 0.8F, ice, 0.55F);
                b.line(x + s, -h * 0.25F, x + s, h, Z_RULE, 0.8F, ice, 0.55F);
                b.line(x - 1.4F, -h - 1.2F, x + 1.4F, -h - 1.2F, Z_RULE, 1.3F, crit, 0.90F);
            }
            // A vertical line inset by ch at both ends, with a chevron at each tip.
            case "draft", "relay" -> {
                float ch = 1.3F;
                b.line(x, -h + ch, x, h - ch, Z_RULE, 0.6F, rim, 0.6F);
                b.line(x, -h + ch, x - ch, -h + ch * 2F, Z_RULE, 0.5F, rim, 0.45F);
                b.line(x, -h + ch, x + ch, -h + ch * 2F, Z_RULE, 0.5F, rim, 0.45F);
                b.line(x, h - ch, x - ch, h - ch * 2F, Z_RULE, 0.5F, rim, 0.45F);
                b.line(x, h - ch, x + ch, h - ch * 2F, Z_RULE, 0.5F, rim, 0.45F);
            }
            // The line is broken for ±r around y = 0, and a small hexagon outline fills the break.
            case "mini" -> {
                float r = 1.5F;
                b.line(x, -h, x, -r, Z_RULE, 0.4F, muted, 0.35F);
                b.line(x, r, x, h, Z_RULE, 0.4F, muted, 0.35F);
                hexLine(b, x, 0F, r, Z_RULE, 0.5F, ice, 0.6F);
            }
            case "scan" -> {
                b.line(x, -h, x, h, Z_RULE, 0.35F, muted, 0.40F);
                // Nine ticks at y = -h + 2h·i/8, alternating right and left. Ticks 0, 4 and 8 are
                // longer and drawn in warn.
                for (int i = 0; i < 9; i++) {
                    float y = -h + (2F * h * i / 8F);
                    float len = (i % 4 == 0) ? 2.2F : 1.2F;
                    float s = ((i & 1) == 0) ? 1F : -1F;
                    b.line(x, y, x + s * len, y, Z_RULE, 0.32F,
                            (i % 4 == 0) ? warn : muted, (i % 4 == 0) ? 0.70F : 0.30F);
                }
            }
            case "shotgun" -> {
                b.line(x, -h, x, h * 0.35F, Z_RULE, 0.55F, ice, 0.6F);
                b.line(x, h * 0.35F, x + 3.2F, h * 0.35F, Z_RULE, 0.55F, ice, 0.6F);
                // band takes no position, so the origin is moved to the end of the elbow for it
                // and set back to (0,0) afterwards.
                b.origin(x + 3.2F, h * 0.35F);
                b.band(0.9F, 1.5F, 0F, 360F, Z_RULE, warn, 0.7F);
                b.origin(0F, 0F);
            }
            case "raptor" -> {
                // Four L brackets whose arms point inward, set 2.2 either side of x at the top and
                // bottom.
                corner(b, x - 2.2F, -h, 1F, 1F, 1.2F, Z_RULE, 0.6F, rim, 0.7F);
                corner(b, x + 2.2F, -h, -1F, 1F, 1.2F, Z_RULE, 0.6F, rim, 0.7F);
                corner(b, x - 2.2F, h, 1F, -1F, 1.2F, Z_RULE, 0.6F, rim, 0.7F);
                corner(b, x + 2.2F, h, -1F, -1F, 1.2F, Z_RULE, 0.6F, rim, 0.7F);
            }
            case "nano" -> {
                // Seven dots spread from -h to h. Dots 0, 3 and 6 use ice and the rest muted.
                for (int i = 0; i < 7; i++)
                    dot(b, x, -h + (2F * h * i / 6F), Z_RULE, (i % 3 == 0) ? ice : muted, (i % 3 == 0) ? 0.55F : 0.30F);
            }
            default -> b.line(x, -h, x, h, Z_RULE, 1F, muted, 0.45F);
        }
    }

    /**
     * Draws a CARET_W by CARET_H triangle whose left edge is at x and which is centred on y = 0.
     * When up is true, the apex sits at negative y (apex -1.5, base +1.5).
     */
    private static void caret(OmegaMesh.Builder b, String k, float x, boolean up,
                              int ice, int muted, int rim, int warn, int crit) {
        float w = CARET_W, h = CARET_H;
        float dir = up ? -1F : 1F;
        float apex = dir * h * 0.5F;
        float base = -apex;
        switch (k) {
            case "ginsu" -> {
                b.line(x, base, x + w * 0.5F, apex, Z_LIVE, 0.7F, ice, 0.92F);
                b.line(x + w * 0.5F, apex, x + w, base, Z_LIVE, 0.7F, ice, 0.92F);
                b.line(x, base, x + w, base, Z_LIVE, 0.6F, crit, 0.85F);
            }
            case "draft", "relay" -> {
                float t = w * 0.26F;
                b.line(x, base, x + w * 0.5F - t, apex, Z_LIVE, 0.7F, ice, 0.90F);
                b.line(x + w * 0.5F - t, apex, x + w * 0.5F + t, apex, Z_LIVE, 0.7F, ice, 0.90F);
                b.line(x + w * 0.5F + t, apex, x + w, base, Z_LIVE, 0.7F, ice, 0.90F);
                b.line(x, base, x + w, base, Z_BASE, 0.45F, rim, 0.50F);
            }
            case "mini" -> {
                float r = 1.0F;
                hexFill(b, x + w * 0.5F, apex * 0.64F, r, Z_LIVE, ice, 0.92F);
                hexLine(b, x + w * 0.5F, base * 0.64F, r, Z_BASE, 0.45F, muted, 0.45F);
            }
            case "scan" -> {
                b.origin(x + w * 0.5F, 0F);
                // Six ticks along a 76-degree arc centred on -90 degrees when up is true and on 90
                // degrees otherwise.
                b.ticks(0.90F, h * 0.85F, (up ? -90 : 90) - 38, (up ? -90 : 90) + 38, 6, Z_LIVE, ice, 0.85F);
                b.origin(0F, 0F);
                b.line(x + w * 0.5F - 1.4F, base, x + w * 0.5F + 1.4F, base, Z_LIVE, 0.5F, warn, 0.80F);
            }
            case "shotgun" -> {
                // The inner triangle is 0.64 of the outer size and offset by 0.18w, so it is
                // centred: 0.18 + 0.64 / 2 = 0.5.
                triLine(b, x, 0F, w, h, up, Z_BASE, 1.5F, ice, 0.55F);
                triLine(b, x + w * 0.18F, 0F, w * 0.64F, h * 0.64F, up, Z_LIVE, 0.5F, warn, 0.90F);
            }
            case "raptor" -> {
                b.line(x, base, x + w * 0.5F, apex, Z_LIVE, 0.75F, ice, 0.95F);
                b.line(x + w * 0.5F, apex, x + w, base, Z_LIVE, 0.75F, ice, 0.95F);
                // A fainter chevron drawn behind, with the apex pushed out to 1.8x and the base
                // pulled in to 0.2x.
                b.line(x, base * 0.2F, x + w * 0.5F, apex * 1.8F, Z_BASE, 0.45F, rim, 0.45F);
                b.line(x + w * 0.5F, apex * 1.8F, x + w, base * 0.2F, Z_BASE, 0.45F, rim, 0.45F);
            }
            case "nano" -> {
                // Rows of 3, 2 and 1 dots step from the base toward the apex by h/2.4 each. Alpha
                // rises through 0.30, 0.55 and 0.80.
                for (int row = 0; row < 3; row++) {
                    int cnt = 3 - row;
                    float y = base + dir * h * row / 2.4F;
                    for (int i = 0; i < cnt; i++)
                        dot(b, x + w * 0.5F + (i - (cnt - 1) * 0.5F) * 1.25F, y, Z_LIVE, ice, 0.30F + 0.25F * row);
                }
            }
            default -> triFill(b, x, 0F, w, h, up, Z_LIVE, ice, 0.90F);
        }
    }

    /**
     * The fill length is f = 26 * amount. lit needs f > 0.4 (amount above about 0.015), so tiny
     * amounts draw no fill segment in the styles that check lit.
     */
    private static void bar(OmegaMesh.Builder b, String k, float x, float amount,
                            int ice, int muted, int rim, int warn, int crit) {
        float w = BAR_W, h = BAR_H;
        float f = w * amount;
        boolean lit = f > 0.4F;
        switch (k) {
            case "ginsu" -> {
                // A notched outline, then the fill with a crit marker at its end, then three ticks
                // below the bar at the quarter points.
                notch(b, x, -h * 0.5F, x + w, h * 0.5F, h * 0.7F, Z_BASE, 0.6F, ice, 0.55F);
                if (lit) {
                    b.line(x, 0F, x + f, 0F, Z_LIVE, h * 0.74F, ice, 0.85F);
                    b.line(x + f, -h * 0.5F, x + f, h * 0.5F, Z_LIVE, 1.1F, crit, 0.95F);
                }
                for (int i = 1; i < 4; i++) {
                    float sx = x + w * i / 4F;
                    b.line(sx, h * 0.5F, sx, h * 0.5F + 1.3F, Z_BASE, 0.45F, muted, 0.40F);
                }
            }
            case "draft", "relay" -> {
                shield(b, x, -h * 0.5F, x + w, h * 0.5F, h * 0.45F, Z_BASE, 0.5F, rim, 0.55F);
                // The fill starts after the 1.35 chamfer, and max keeps its end from falling
                // before that start.
                if (lit) b.line(x + h * 0.45F, 0F, x + Math.max(h * 0.45F, f), 0F, Z_LIVE, h * 0.60F, ice, 0.85F);
            }
            // An elongated hexagon outline with points at both ends, set in by c = 1.5.
            case "mini" -> {
                float c = h * 0.5F;
                b.line(x + c, -h * 0.5F, x + w - c, -h * 0.5F, Z_BASE, 0.5F, muted, 0.5F);
                b.line(x + w - c, -h * 0.5F, x + w, 0F, Z_BASE, 0.5F, muted, 0.5F);
                b.line(x + w, 0F, x + w - c, h * 0.5F, Z_BASE, 0.5F, muted, 0.5F);
                b.line(x + w - c, h * 0.5F, x + c, h * 0.5F, Z_BASE, 0.5F, muted, 0.5F);
                b.line(x + c, h * 0.5F, x, 0F, Z_BASE, 0.5F, muted, 0.5F);
                b.line(x, 0F, x + c, -h * 0.5F, Z_BASE, 0.5F, muted, 0.5F);
                if (lit) {
                    // The fill starts at c/2 and ends at least at c, and a hexagon marks the fill
                    // end.
                    b.line(x + c * 0.5F, 0F, x + Math.max(c, f), 0F, Z_LIVE, h * 0.62F, ice, 0.82F);
                    hexLine(b, x + Math.max(c, f), 0F, 1.5F, Z_LIVE, 0.5F, ice, 0.95F);
                }
            }
            case "scan" -> {
                int teeth = 20;
                // Ignores lit and lights round(amount * 20) of the 20 teeth. For example, 0.33
                // gives round(6.6) = 7. Lit teeth 0, 5, 10 and 15 are taller and use warn.
                int on = Math.round(amount * teeth);
                b.line(x, h * 0.5F, x + w, h * 0.5F, Z_BASE, 0.3F, muted, 0.4F);
                for (int t = 0; t < teeth; t++) {
                    float tx = x + w * (t + 0.5F) / teeth;
                    boolean major = (t % 5) == 0;
                    float hh = major ? h * 0.5F : h * 0.34F;
                    b.line(tx, -hh, tx, hh, Z_LIVE, 0.32F,
                            t < on ? (major ? warn : ice) : muted, t < on ? 0.90F : 0.16F);
                }
            }
            case "shotgun" -> {
                // The frame has top, bottom and left edges, leaving the right side open.
                b.line(x, -h * 0.5F, x + w, -h * 0.5F, Z_BASE, 0.5F, ice, 0.5F);
                b.line(x, h * 0.5F, x + w, h * 0.5F, Z_BASE, 0.5F, ice, 0.5F);
                b.line(x, -h * 0.5F, x, h * 0.5F, Z_BASE, 0.5F, ice, 0.5F);
                if (lit) {
                    b.line(x, 0F, x + f, 0F, Z_LIVE, h * 0.7F, ice, 0.82F);
                    // An upward triangle 2.8 wide, centred on the end of the fill.
                    triLine(b, x + f - 1.4F, 0F, 2.8F, h * 0.9F, true, Z_LIVE, 0.5F, warn, 0.95F);
                }
                // Four hatch strokes starting 7.4 from the right end. The last stroke ends at x +
                // 7.0, just inside the bar.
                hatch(b, x + w - 7.4F, Z_BASE, ice, 0.38F);
            }
            case "nano" -> {
                // A 13 by 2 dot grid lighting round(amount * 13) columns. For example, 0.5 gives
                // round(6.5) = 7 columns.
                int cols = 13;
                int on = Math.round(amount * cols);
                for (int c = 0; c < cols; c++)
                    for (int r = 0; r < 2; r++)
                        dot(b, x + (c + 0.5F) * w / cols, (r - 0.5F) * h * 0.62F, Z_LIVE,
                                c < on ? ice : muted, c < on ? 0.80F : 0.18F);
            }
            case "raptor" -> {
                // An L bracket at each bar corner, plus a faint centre track under the fill.
                corner(b, x, -h * 0.5F, 1F, 1F, 1.4F, Z_BASE, 0.6F, rim, 0.75F);
                corner(b, x, h * 0.5F, 1F, -1F, 1.4F, Z_BASE, 0.6F, rim, 0.75F);
                corner(b, x + w, -h * 0.5F, -1F, 1F, 1.4F, Z_BASE, 0.6F, rim, 0.75F);
                corner(b, x + w, h * 0.5F, -1F, -1F, 1.4F, Z_BASE, 0.6F, rim, 0.75F);
                b.line(x, 0F, x + w, 0F, Z_BASE, 0.3F, muted, 0.3F);
                if (lit) {
                    b.line(x, 0F, x + f, 0F, Z_LIVE, h * 0.68F, ice, 0.88F);
                    b.line(x + f, -h * 0.7F, x + f, h * 0.7F, Z_LIVE, 0.7F, ice, 0.95F);
                }
            }
            default -> {
                // A full-width muted track of thickness h, with the fill drawn over it at Z_LIVE.
                b.line(x, 0F, x + w, 0F, Z_BASE, h, muted, 0.30F);
                if (lit) b.line(x, 0F, x + f, 0F, Z_LIVE, h, ice, 0.85F);
            }
        }
    }

    /**
     * The count is clamped to 0..DOT_MAX. Only the first dot is drawn as the highlighted "next"
     * one, and each later dot uses the dimmer Z_BASE, muted and 0.75 settings.
     */
    private static void dots(OmegaMesh.Builder b, String k, float x, int count, int over,
                             int ice, int muted, int rim, int warn, int crit) {
        int n = Math.max(0, Math.min(DOT_MAX, count));
        for (int i = 0; i < n; i++) {
            // Dot centres sit at DOT_STEP·i plus half a step. For example, the third dot is at x +
            // 14.0.
            float cx = x + DOT_STEP * i + DOT_STEP * 0.5F;
            boolean next = (i == 0);
            float z = next ? Z_LIVE : Z_BASE;
            int c = next ? ice : muted;
            float a = next ? 0.95F : 0.75F;
            float r = DOT_R;
            switch (k) {
                case "ginsu" -> {
                    notch(b, cx - r, -r, cx + r, r, r * 0.8F, z, 0.63F, c, a);
                    if (next) b.line(cx - r * 0.6F, 0F, cx + r * 0.6F, 0F, z, r * 1.2F, crit, 0.90F);
                }
                case "draft", "relay" -> {
                    if (next) diaFill(b, cx, 0F, r, z, ice, 0.95F);
                    else shield(b, cx - r, -r, cx + r, r, r * 0.55F, z, 0.63F, rim, 0.70F);
                }
                case "mini" -> {
                    if (next) hexFill(b, cx, 0F, r, z, ice, 0.95F);
                    else hexLine(b, cx, 0F, r, z, 0.63F, muted, 0.70F);
                }
                case "scan" -> {
                    b.origin(cx, 0F);
                    // A full ring of ticks: 12 for the next dot and 6 for the others.
                    b.ticks(r * 0.55F, r * (next ? 1.1F : 0.7F), 0F, 360F,
                            next ? 12 : 6, z, next ? warn : muted, next ? 0.90F : 0.45F);
                    b.origin(0F, 0F);
                }
                case "shotgun" -> {
                    if (next) triFill(b, cx - r, 0F, r * 2F, r * 2F, true, z, ice, 0.95F);
                    else triLine(b, cx - r, 0F, r * 2F, r * 2F, true, z, 0.63F, muted, 0.70F);
                }
                case "raptor" -> {
                    if (next) b.line(cx - r * 0.8F, 0F, cx + r * 0.8F, 0F, z, r * 1.7F, ice, 0.95F);
                    else {
                        // Dim dots get only two opposite corner brackets, at the top-left and
                        // bottom-right.
                        corner(b, cx - r, -r, 1F, 1F, r * 0.9F, z, 0.63F, rim, 0.70F);
                        corner(b, cx + r, r, -1F, -1F, r * 0.9F, z, 0.63F, rim, 0.70F);
                    }
                }
                case "nano" -> {
                    for (int q = 0; q < 4; q++) {
                        // The bits of q choose the signs: q = 0 gives (-,-), 1 gives (+,-), 2
                        // gives (-,+) and 3 gives (+,+).
                        float sx = (q & 1) == 0 ? -1F : 1F;
                        float sy = (q & 2) == 0 ? -1F : 1F;
                        dot(b, cx + sx * r * 0.7F, sy * r * 0.7F, z, next ? ice : muted, next ? 0.85F : 0.35F);
                    }
                    if (next) dot(b, cx, 0F, z, ice, 0.95F);
                }
                default -> {
                    if (next) diaFill(b, cx, 0F, r, z, c, a);
                    else diaLine(b, cx, 0F, r, z, OUTLINE, c, a);
                }
            }
        }
    }

    /**
     * A point drawn as a short segment 1.4 long and 1.4 thick.
     */
    private static void dot(OmegaMesh.Builder b, float x, float y, float z, int c, float a) {
        b.line(x - 0.7F, y, x + 0.7F, y, z, 1.4F, c, a);
    }

    /**
     * Fills the triangle with five horizontal strips. Strip i sits at t = (i + 0.5)/5 and has
     * half-width w/2·(1 - t), so the first strip at t = 0.1 is 0.45w wide on each side. Strips are
     * 10% thicker than their spacing so they overlap.
     */
    private static void triFill(OmegaMesh.Builder b, float x, float y, float w, float h, boolean up,
                                float z, int c, float a) {
        int rows = 5;
        float dir = up ? -1F : 1F;
        for (int i = 0; i < rows; i++) {
            float t = (i + 0.5F) / rows;
            float half = w * 0.5F * (1F - t);
            float yy = y - dir * h * 0.5F + dir * h * t;
            b.line(x + w * 0.5F - half, yy, x + w * 0.5F + half, yy, z, (h / rows) * 1.10F, c, a);
        }
    }

    /**
     * Outlines the triangle with its base at y - dir·h/2 and its apex at the horizontal middle, on
     * the opposite side from the base.
     */
    private static void triLine(OmegaMesh.Builder b, float x, float y, float w, float h, boolean up,
                                float z, float wd, int c, float a) {
        float dir = up ? -1F : 1F;
        float by = y - dir * h * 0.5F;
        float ax = x + w * 0.5F, ay = y + dir * h * 0.5F;
        b.line(x, by, x + w, by, z, wd, c, a);
        b.line(x + w, by, ax, ay, z, wd, c, a);
        b.line(ax, ay, x, by, z, wd, c, a);
    }

    /**
     * Nine strips with half-width r - |ym| trace a diamond. The middle strip (i = 4, ym = 0) spans
     * the full ±r.
     */
    private static void diaFill(OmegaMesh.Builder b, float cx, float cy, float r, float z, int c, float a) {
        int rows = 9;
        for (int i = 0; i < rows; i++) {
            float ym = -r + (2F * r) * (i + 0.5F) / rows;
            float half = r - Math.abs(ym);
            b.line(cx - half, cy + ym, cx + half, cy + ym, z, (2F * r / rows) * 1.05F, c, a);
        }
    }

    private static void diaLine(OmegaMesh.Builder b, float cx, float cy, float r, float z,
                                float w, int c, float a) {
        b.line(cx, cy - r, cx + r, cy, z, w, c, a);
        b.line(cx + r, cy, cx, cy + r, z, w, c, a);
        b.line(cx, cy + r, cx - r, cy, z, w, c, a);
        b.line(cx - r, cy, cx, cy - r, z, w, c, a);
    }

    /**
     * Vertices lie at 30 + 60i degrees, which puts two of them at 90 and 270 degrees, on the
     * vertical axis.
     */
    private static void hexLine(OmegaMesh.Builder b, float cx, float cy, float r, float z,
                                float w, int c, float a) {
        for (int i = 0; i < 6; i++) {
            float d0 = 30F + i * 60F;
            float d1 = d0 + 60F;
            b.line(cx + polarX(r, d0), cy + polarY(r, d0), cx + polarX(r, d1), cy + polarY(r, d1),
                    z, w, c, a);
        }
    }

    /**
     * flat = r·0.866 is the half-width of the middle band. Rows with |ym| ≤ r/2 span it fully, and
     * rows beyond taper linearly to zero at |ym| = r. For r = 1, row 0 sits at ym ≈ -0.857 with
     * half ≈ 0.248.
     */
    private static void hexFill(OmegaMesh.Builder b, float cx, float cy, float r, float z, int c, float a) {
        int rows = 7;
        float flat = r * 0.866F;
        for (int i = 0; i < rows; i++) {
            float ym = -r + (2F * r) * (i + 0.5F) / rows;
            float half = Math.abs(ym) <= r * 0.5F ? flat : flat * (r - Math.abs(ym)) / (r * 0.5F);
            b.line(cx - half, cy + ym, cx + half, cy + ym, z, (2F * r / rows) * 1.10F, c, a);
        }
    }

    /**
     * Two arms from (x,y) of length len, pointing along the signs of sx and sy.
     */
    private static void corner(OmegaMesh.Builder b, float x, float y, float sx, float sy, float len,
                               float z, float w, int c, float a) {
        b.line(x, y, x + sx * len, y, z, w, c, a);
        b.line(x, y, x, y + sy * len, z, w, c, a);
    }

    /**
     * A rectangle with every corner cut back by ch, drawn as eight segments.
     */
    private static void shield(OmegaMesh.Builder b, float x0, float y0, float x1, float y1, float ch,
                               float z, float w, int c, float a) {
        b.line(x0 + ch, y0, x1 - ch, y0, z, w, c, a);
        b.line(x1 - ch, y0, x1, y0 + ch, z, w, c, a);
        b.line(x1, y0 + ch, x1, y1 - ch, z, w, c, a);
        b.line(x1, y1 - ch, x1 - ch, y1, z, w, c, a);
        b.line(x1 - ch, y1, x0 + ch, y1, z, w, c, a);
        b.line(x0 + ch, y1, x0, y1 - ch, z, w, c, a);
        b.line(x0, y1 - ch, x0, y0 + ch, z, w, c, a);
        b.line(x0, y0 + ch, x0 + ch, y0, z, w, c, a);
    }

    /**
     * Top edge, cut top-right corner, right edge and bottom edge. The left edge is not drawn.
     */
    private static void notch(OmegaMesh.Builder b, float x0, float y0, float x1, float y1, float n,
                              float z, float w, int c, float a) {
        b.line(x0, y0, x1 - n, y0, z, w, c, a);
        b.line(x1 - n, y0, x1, y0 + n, z, w, c, a);
        b.line(x1, y0 + n, x1, y1, z, w, c, a);
        b.line(x1, y1, x0, y1, z, w, c, a);
    }

    /**
     * Four strokes 1.9 apart, each rising 1.3 to the right from +0.45·BAR_H to -0.45·BAR_H.
     */
    private static void hatch(OmegaMesh.Builder b, float x, float z, int c, float a) {
        for (int i = 0; i < 4; i++)
            b.line(x + i * 1.9F, BAR_H * 0.45F, x + i * 1.9F + 1.3F, -BAR_H * 0.45F, z, 0.45F, c, a);
    }

    /**
     * NaN is not clamped and passes through. In bar, NaN makes f > 0.4 false and Math.round return
     * 0, so nothing is lit.
     */
    private static float clamp01(float v) {
        return Math.max(0F, Math.min(1F, v));
    }

    /**
     * Takes the angle in degrees and converts it to radians for Math.cos.
     */
    private static float polarX(float r, float deg) {
        return r * (float) Math.cos(Math.toRadians(deg));
    }

    private static float polarY(float r, float deg) {
        return r * (float) Math.sin(Math.toRadians(deg));
    }
}
