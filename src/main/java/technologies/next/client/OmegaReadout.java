/*
 * The Omega board's info readout, drawn in the rows the instrument leaves free in readout mode
 * (count -1). SystemsCluster fills a Datum each frame. plan lays out the rows the datum calls for
 * (position, linked coordinates, biome, time, light, weather, contacts, vitals, level, effects,
 * speed, plus elytra, oxygen and last death while they apply) in the theme's info column
 * (OmegaMesh.infoY/infoX/infoWidth), one label, value and unit line per row, and builds the rows'
 * static frame. key hashes what plan bakes in, so the plan is rebuilt only when the layout
 * changes. live runs every frame: it recolours the lines whose values cross a threshold, turns the
 * death pointer and rebuilds the live bars and traces when their quantised values change. text
 * formats a line from the current datum, caching each string per value. Elytra rows are kept: they
 * stay when the board folds for flight. Clear holds the board's clearance shapes for the layout
 * around it.
 */
package technologies.next.client;

import java.util.List;
import java.util.Locale;

public final class OmegaReadout {
    private OmegaReadout() {}

    /** Width of a string in layout units, at the text scale in force. */
    @FunctionalInterface
    public interface Measure {
        float width(String s);
    }

    /** What the readout shows; SystemsCluster.fillReadout fills it in place every frame. */
    public static final class Datum {
        public boolean minimal;
        /** Block position and the bearing of the facing, 0 = north, clockwise. */
        public int x, y, z, bearing;
        /** Build range and sea level of the level. */
        public int bottomY, topY, seaLevel;
        public long timeOfDay;
        public boolean fixedTime;
        public String biome;
        /** 0 overworld, 1 nether, 2 any other. */
        public int dim;
        /** The linked dimension's x and z (nether in the overworld, overworld in the nether). */
        public int ox, oz;
        public boolean death;
        public int deathDist;
        /** Bearing of the death position relative to the facing, degrees, positive to the right. */
        public float deathRel;
        public int blk, sky, spawnLimit;
        /** Monsters can spawn where the player stands. */
        public boolean dark;
        /** The dimension has weather (sky light and no ceiling). */
        public boolean weatherHere;
        /** 0 clear, 1 rain, 2 thunder. */
        public int weather;
        public float rain, thunder;
        public int contacts, threat;
        public float hp, maxHp;
        public int food, level;
        public float prog;
        public int fx, fxBad;
        public boolean elytra;
        public float elytraPct;
        public boolean submerged;
        /** Remaining air, 0..1. */
        public float air;
        /** Horizontal speed, km/h. */
        public float speed;
        /** 24 health then 24 speed samples, 0..1, oldest first. */
        public float[] trace;
    }

    /** At most this many rows, three lines each. */
    private static final int MAX_ROWS = 16;
    private static final int MAX_LINES = MAX_ROWS * 3;

    private static final HoloPanelMesh.Mesh EMPTY = new HoloPanelMesh.Mesh(List.of(), List.of());

    /** A laid-out readout: the lines to draw, their placement and colour roles, and three meshes. */
    public static final class Plan {
        /** The static frame of the rows that fold away. */
        public HoloPanelMesh.Mesh mesh = EMPTY;
        /** Bars and traces, rebuilt by live when their values change. */
        public HoloPanelMesh.Mesh liveMesh = EMPTY;
        /** Frame and bars of the kept rows, drawn without the fold. */
        public HoloPanelMesh.Mesh keepMesh = EMPTY;
        /** Number of lines. */
        public int n;
        public final boolean[] keep = new boolean[MAX_LINES];
        public final float[] alpha = new float[MAX_LINES];
        /** Line centre in layout units, plane rotation in degrees and text size. */
        public final float[] x = new float[MAX_LINES];
        public final float[] y = new float[MAX_LINES];
        public final float[] ang = new float[MAX_LINES];
        public final float[] size = new float[MAX_LINES];
        /** Depth of the text plane. */
        public float z;
        /** Index into the colour table: 0 ice, 1 muted, 2 value, 3 unit, 7 legible warn, 8 legible crit. */
        public final int[] role = new int[MAX_LINES];

        // Per line: row, part (0 label, 1 value, 2 unit), cell width, cached text and its value key.
        final int[] row = new int[MAX_LINES];
        final int[] part = new int[MAX_LINES];
        final float[] cell = new float[MAX_LINES];
        final String[] text = new String[MAX_LINES];
        final long[] textKey = new long[MAX_LINES];
        // Per row: kind, centre, width; one pitch for all.
        int rows;
        final int[] kind = new int[MAX_ROWS];
        final float[] rowX = new float[MAX_ROWS];
        final float[] rowY = new float[MAX_ROWS];
        final float[] rowW = new float[MAX_ROWS];
        float pitch;
        OmegaMesh.Style style;
        boolean sparse, traces;
        long liveKey = Long.MIN_VALUE;
        /** The biome string the BIOME line was made from, compared by identity. */
        String biomeSeen;
    }

    // Row kinds.
    private static final int POS = 0, LINK = 1, BIOME = 2, TIME = 3, LIGHT = 4, WEATHER = 5, CONTACTS = 6,
            VITALS = 7, LEVEL = 8, EFFECTS = 9, SPEED = 10, ELYTRA = 11, AIR = 12, DEATH = 13;

    private static final String[] LABEL = {"POSITION", "", "BIOME", "TIME", "LIGHT", "WEATHER", "CONTACTS",
            "VITALS", "LEVEL", "EFFECTS", "SPEED", "ELYTRA", "OXYGEN", "LAST DEATH"};
    /** The widest value each row kind shows, used to fit its text size; BIOME measures its name. */
    private static final String[] VALUE_FIT = {"-00000 000 -00000", "-0000 -0000", "", "00:00", "B00 S00",
            "THUNDER", "00", "000.0 HP", "000", "00", "0000", "100%", "100%", "00000 M"};
    private static final String[] UNIT_FIT = {"SW 000", "XZ", "", "DAY 0000", "DARK", "100%", "CLEAR",
            "F 20", "100%", "00 BAD", "KM/H", "", "", "\u25B2"};
    private static final String[] DIR8 = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final String[] WEATHER_TXT = {"CLEAR", "RAIN", "THUNDER"};
    private static final String[] THREAT_TXT = {"CLEAR", "LOW", "HIGH", "CRIT"};

    /** Depth of the rows, the same as the instrument's own info rows. */
    private static final float Z = 8F;

    private static final int[] ROWS = new int[MAX_ROWS];

    /** Whether a theme draws a bespoke instrument; only the shared one leaves its traces to the readout. */
    private static boolean bespoke(String theme) {
        return switch (theme == null ? "" : theme) {
            case "raptor", "strata", "trace", "nano", "scan", "mini", "relay" -> true;
            default -> false;
        };
    }

    // ---- Speed text ----

    /** Whole km/h strings, built once per value. */
    private static final String[] KMH_TXT = new String[2001];

    /** Speed in whole km/h, rounded half up, without the unit. */
    public static String kmh(float kmh) {
        int v = Math.max(0, Math.round(kmh));
        // Beyond the cache a fresh string is built; e.g. 2400.4 gives "2400".
        if (v >= KMH_TXT.length) return Integer.toString(v);
        String s = KMH_TXT[v];
        if (s == null) { s = Integer.toString(v); KMH_TXT[v] = s; }
        return s;
    }

    // ---- Plan ----

    /** Whether the oxygen row shows. */
    private static boolean air(Datum d) {
        return d.submerged || d.air < 1F;
    }

    /**
     * Hash of everything plan bakes in: theme, the datum fields that add or remove rows or change
     * their fitted text (the biome name), the text scale and the colours. Values that move every
     * frame are left out; live and text follow them.
     */
    public static long key(String theme, Datum d, float k, int[] cols) {
        long h = theme == null ? 0 : theme.hashCode();
        int flags = (d.minimal ? 1 : 0) | (d.fixedTime ? 2 : 0) | (d.weatherHere ? 4 : 0) | (d.death ? 8 : 0)
                | (d.elytra ? 16 : 0) | (air(d) ? 32 : 0);
        h = h * 31 + flags;
        h = h * 31 + d.dim;
        h = h * 31 + (d.biome == null ? 0 : d.biome.hashCode());
        h = h * 31 + Float.floatToIntBits(k);
        for (int c : cols) h = h * 31 + c;
        return h;
    }

    /** Lays out the rows the datum calls for and builds their static frame into {@code out}. */
    public static void plan(String theme, OmegaMesh.Style s, Datum d, float k, Measure m, int[] cols, Plan out) {
        int nr = 0;
        ROWS[nr++] = POS;
        if (!d.minimal) {
            // The linked coordinates exist only between the overworld and the nether.
            if (d.dim == 0 || d.dim == 1) ROWS[nr++] = LINK;
            ROWS[nr++] = BIOME;
            if (!d.fixedTime) ROWS[nr++] = TIME;
            ROWS[nr++] = LIGHT;
            if (d.weatherHere) ROWS[nr++] = WEATHER;
            ROWS[nr++] = CONTACTS;
        }
        ROWS[nr++] = VITALS;
        if (!d.minimal) {
            ROWS[nr++] = LEVEL;
            ROWS[nr++] = EFFECTS;
            ROWS[nr++] = SPEED;
        }
        if (d.elytra) ROWS[nr++] = ELYTRA;
        if (air(d)) ROWS[nr++] = AIR;
        if (d.death) ROWS[nr++] = DEATH;

        out.style = s;
        out.sparse = "nano".equals(theme) || "ghost".equals(theme);
        out.traces = !bespoke(theme);
        out.rows = nr;
        // The row pitch from the column's own spacing, capped so a short list keeps compact rows.
        float span = nr > 1 ? OmegaMesh.infoY(theme, 1, nr) - OmegaMesh.infoY(theme, 0, nr) : 22F;
        out.pitch = Math.min(22F, span);
        // Glyphs are about 9 units tall at size 1 and text scale k; a line takes at most 70% of a row.
        float maxSize = out.pitch * 0.7F / (9F * Math.max(0.1F, k));
        out.z = Z;
        out.biomeSeen = null;
        int n = 0;
        for (int r = 0; r < nr; r++) {
            int kind = ROWS[r];
            float ry = OmegaMesh.infoY(theme, r, nr);
            float rx = OmegaMesh.infoX(theme, ry);
            float rw = OmegaMesh.infoWidth(theme, ry);
            out.kind[r] = kind;
            out.rowX[r] = rx;
            out.rowY[r] = ry;
            out.rowW[r] = rw;
            // Cells: label 30%, value 46%, unit 24% of the row.
            float x0 = rx - rw * 0.5F;
            float[] cw = {rw * 0.30F, rw * 0.46F, rw * 0.24F};
            String[] fit = {label(kind, d), kind == BIOME ? biome(d) : VALUE_FIT[kind], UNIT_FIT[kind]};
            float[] nominal = {0.40F, 0.60F, 0.40F};
            float cx = x0;
            for (int part = 0; part < 3; part++) {
                out.row[n] = r;
                out.part[n] = part;
                out.cell[n] = cw[part];
                out.x[n] = cx + cw[part] * 0.5F;
                out.y[n] = ry;
                out.ang[n] = 0F;
                float w = fit[part].isEmpty() ? 0F : m.width(fit[part]);
                out.size[n] = Math.min(Math.min(nominal[part], maxSize), w > 0F ? cw[part] * 0.9F / w : nominal[part]);
                out.role[n] = part == 0 ? 1 : part == 1 ? 2 : 3;
                out.alpha[n] = part == 0 ? 0.8F : part == 1 ? 1F : 0.9F;
                out.keep[n] = kind == ELYTRA;
                out.text[n] = part == 0 ? fit[0] : null;
                out.textKey[n] = Long.MIN_VALUE;
                cx += cw[part];
                n++;
            }
        }
        out.n = n;

        OmegaMesh.Builder b = new OmegaMesh.Builder(s);
        int ice = cols[0], muted = cols[1], rim = cols[4];
        float p = out.pitch;
        // Header over the first row: a rule, an ice accent and two end ticks.
        float hy = out.rowY[0] - p * 0.5F - 3F;
        float hx = OmegaMesh.infoX(theme, hy), hw = OmegaMesh.infoWidth(theme, hy);
        b.line(hx - hw / 2, hy, hx + hw / 2, hy, Z, 0.8F, rim, out.sparse ? 0.35F : 0.7F);
        b.line(hx - hw / 2, hy + 3.2F, hx - hw / 2 + 26, hy + 3.2F, Z, 1.9F, ice, out.sparse ? 0.35F : 0.8F);
        b.line(hx + hw / 2, hy, hx + hw / 2, hy + 7, Z, 0.6F, rim, 0.5F);
        b.line(hx - hw / 2, hy, hx - hw / 2, hy + 7, Z, 0.6F, rim, 0.5F);
        for (int r = 0; r < nr; r++) {
            if (out.kind[r] != ELYTRA) frame(b, out, r, cols);
        }
        // The side scale along the column, every third tick longer and in ice.
        if (!out.sparse) {
            float top = out.rowY[0] - p * 0.5F, bottom = out.rowY[nr - 1] + p * 0.5F;
            int t = 0;
            for (float ty = top; ty <= bottom; ty += 8F, t++) {
                float tx = OmegaMesh.infoX(theme, ty), tw = OmegaMesh.infoWidth(theme, ty);
                float len = t % 3 == 0 ? 6.5F : 3.2F;
                b.line(tx + tw / 2 + 3, ty, tx + tw / 2 + 3 + len, ty, Z, 0.42F, t % 3 == 0 ? ice : muted,
                        t % 3 == 0 ? 0.55F : 0.26F);
            }
        }
        out.mesh = b.build();
        // live rebuilds the bars and the kept rows on its next call.
        out.liveMesh = EMPTY;
        out.keepMesh = EMPTY;
        out.liveKey = Long.MIN_VALUE;
    }

    /** The frame of one row: underline, unit divider, the row number in five marks, a divider every fourth row. */
    private static void frame(OmegaMesh.Builder b, Plan p, int r, int[] cols) {
        int ice = cols[0], muted = cols[1], rim = cols[4];
        float x = p.rowX[r], y = p.rowY[r], w = p.rowW[r], h = p.pitch * 0.5F;
        b.line(x - w / 2, y + h - 0.5F, x + w / 2, y + h - 0.5F, Z, 0.35F, muted, p.sparse ? 0.18F : 0.36F);
        float ux = x + w / 2 - w * 0.24F;
        b.line(ux, y - h * 0.8F, ux, y + h * 0.8F, Z, 0.32F, muted, p.sparse ? 0.14F : 0.26F);
        // Row number r+1 in binary, most significant bit first; set bits are drawn longer.
        float step = Math.min(3F, p.pitch * 0.18F);
        for (int j = 0; j < 5; j++) {
            boolean on = ((r + 1) >> (4 - j) & 1) != 0;
            float my = y - step * 2F + j * step;
            b.line(x - w / 2 - 5, my, x - w / 2 - (on ? 0.4F : 2.6F), my, Z, 0.45F, on ? ice : muted, on ? 0.62F : 0.2F);
        }
        if (r > 0 && r % 4 == 0) b.line(x - w / 2 - 8, y - h, x + w / 2, y - h, Z, 0.55F, rim, p.sparse ? 0.22F : 0.48F);
    }

    // ---- Live parts ----

    /** The bar fraction a row shows under its value, or NaN for none. */
    private static float bar(int kind, Datum d) {
        return switch (kind) {
            // Height within the level's build range.
            case POS -> d.topY > d.bottomY ? clamp01((d.y - d.bottomY) / (float) (d.topY - d.bottomY)) : Float.NaN;
            case WEATHER -> clamp01(d.weather == 2 ? d.thunder : d.rain);
            case VITALS -> clamp01(d.hp / Math.max(1F, d.maxHp));
            case LEVEL -> clamp01(d.prog);
            case ELYTRA -> clamp01(d.elytraPct);
            case AIR -> clamp01(d.air);
            default -> Float.NaN;
        };
    }

    private static float clamp01(float v) {
        return Math.max(0F, Math.min(1F, v));
    }

    /**
     * Refreshes the parts that follow the datum every frame: value colours past their thresholds,
     * the death pointer's angle, and the bars and traces, rebuilt only when a quantised value
     * changes.
     */
    public static void live(Plan p, Datum d, int[] cols) {
        for (int i = 0; i < p.n; i++) {
            int kind = p.kind[p.row[i]], part = p.part[i];
            if (part == 0) continue;
            int role = part == 1 ? 2 : 3;
            switch (kind) {
                case LIGHT -> { if (part == 2 && d.dark) role = 7; }
                case WEATHER -> { if (part == 1 && d.weather == 2) role = 7; }
                case CONTACTS -> role = d.threat >= 3 ? 8 : d.threat >= 2 ? 7 : role;
                case VITALS -> {
                    float f = d.hp / Math.max(1F, d.maxHp);
                    if (part == 1) role = f < 0.25F ? 8 : f < 0.5F ? 7 : role;
                    else if (d.food <= 6) role = 7;
                }
                case EFFECTS -> { if (part == 2 && d.fxBad > 0) role = 8; }
                case ELYTRA -> role = d.elytraPct < 0.1F ? 8 : d.elytraPct < 0.25F ? 7 : role;
                case AIR -> role = d.air < 0.25F ? 8 : d.air < 0.5F ? 7 : role;
                case DEATH -> {
                    // The pointer turns toward the death position: straight up is ahead.
                    if (part == 2) { role = 0; p.ang[i] = d.deathRel; }
                }
                default -> {}
            }
            p.role[i] = role;
        }
        long h = 17;
        for (int r = 0; r < p.rows; r++) {
            float f = bar(p.kind[r], d);
            h = h * 31 + (Float.isNaN(f) ? -1 : Math.round(f * 40F));
        }
        if (p.traces && d.trace != null) for (float v : d.trace) h = h * 31 + Math.round(clamp01(v) * 12F);
        if (p.liveMesh != EMPTY && p.keepMesh != EMPTY && h == p.liveKey) return;
        p.liveKey = h;
        int ice = cols[0], muted = cols[1], rim = cols[4], warn = cols[5], crit = cols[6];
        OmegaMesh.Builder lb = new OmegaMesh.Builder(p.style);
        OmegaMesh.Builder kb = new OmegaMesh.Builder(p.style);
        for (int r = 0; r < p.rows; r++) {
            boolean kept = p.kind[r] == ELYTRA;
            OmegaMesh.Builder b = kept ? kb : lb;
            if (kept) frame(kb, p, r, cols);
            float f = bar(p.kind[r], d);
            if (Float.isNaN(f)) continue;
            // Under the value cell, a faint track and the lit part.
            float x0 = p.rowX[r] - p.rowW[r] * 0.5F + p.rowW[r] * 0.30F, x1 = x0 + p.rowW[r] * 0.46F;
            float by = p.rowY[r] + p.pitch * 0.36F;
            b.line(x0, by, x1, by, Z, 1.2F, muted, 0.18F);
            // Height and weather are quantities, not reserves, so they stay ice.
            int c = p.kind[r] == POS || p.kind[r] == WEATHER ? ice : f < 0.25F ? crit : f < 0.5F ? warn : ice;
            if (f > 0F) b.line(x0, by, x0 + (x1 - x0) * f, by, Z, 1.2F, c, 0.85F);
            if (p.kind[r] == POS && d.topY > d.bottomY) {
                // Sea level on the height bar.
                float sx = x0 + (x1 - x0) * clamp01((d.seaLevel - d.bottomY) / (float) (d.topY - d.bottomY));
                b.line(sx, by - 1.8F, sx, by + 1.8F, Z, 0.5F, rim, 0.7F);
            }
        }
        if (p.traces) traces(lb, d.trace, ice, muted, rim);
        p.liveMesh = lb.build();
        p.keepMesh = kb.build();
    }

    /**
     * Health and speed history as two small sparklines, where the shared instrument draws them
     * outside readout mode.
     */
    private static void traces(OmegaMesh.Builder b, float[] trace, int ice, int muted, int rim) {
        if (trace == null || trace.length < 4) return;
        int half = trace.length / 2;
        for (int row = 0; row < 2; row++) {
            float y0 = row == 0 ? -103 : 90, x0 = -192, x1 = -156, h = 13;
            b.line(x0, y0 + h, x1, y0 + h, Z, 0.35F, muted, 0.3F);
            b.line(x0, y0, x0, y0 + h, Z, 0.35F, muted, 0.22F);
            for (int i = 0; i < half - 1; i++) {
                float v0 = clamp01(trace[row * half + i]), v1 = clamp01(trace[row * half + i + 1]);
                float ax = x0 + (x1 - x0) * i / (half - 1F), bx = x0 + (x1 - x0) * (i + 1) / (half - 1F);
                b.line(ax, y0 + h - v0 * h, bx, y0 + h - v1 * h, Z, 0.5F, row == 0 ? ice : rim, 0.78F);
            }
            for (int t = 0; t < 5; t++) {
                float tx = x0 + (x1 - x0) * t / 4;
                b.line(tx, y0 + h, tx, y0 + h + 2.2F, Z, 0.3F, muted, 0.3F);
            }
        }
    }

    // ---- Text ----

    private static String label(int kind, Datum d) {
        if (kind == LINK) return d.dim == 1 ? "OVERWORLD" : "NETHER";
        return LABEL[kind];
    }

    private static String biome(Datum d) {
        return d.biome == null ? "\u2014" : d.biome.toUpperCase(Locale.ROOT);
    }

    private static final StringBuilder SB = new StringBuilder();

    /**
     * Line i formatted from the current datum. Each line keeps its last string and the value it
     * was made from, so a steady reading allocates nothing. Empty when the line has nothing to say.
     */
    public static String text(Plan p, int i, Datum d) {
        int part = p.part[i], kind = p.kind[p.row[i]];
        if (part == 0) return p.text[i];
        if (kind == BIOME) {
            if (part == 2) return "";
            if (d.biome != p.biomeSeen || p.text[i] == null) {
                p.biomeSeen = d.biome;
                p.text[i] = biome(d);
            }
            return p.text[i];
        }
        long key = valueKey(kind, part, d);
        if (key == p.textKey[i] && p.text[i] != null) return p.text[i];
        p.textKey[i] = key;
        p.text[i] = format(kind, part, d);
        return p.text[i];
    }

    /** The value a line's text is made from, as one number. */
    private static long valueKey(int kind, int part, Datum d) {
        if (part == 1) {
            return switch (kind) {
                case POS -> (d.x * 4099L + d.y) * 1_000_037L + d.z;
                case LINK -> d.ox * 1_000_037L + d.oz;
                case TIME -> minuteOfDay(d);
                case LIGHT -> d.blk * 16L + d.sky;
                case WEATHER -> d.weather;
                case CONTACTS -> d.contacts;
                case VITALS -> Math.round(d.hp * 10F);
                case LEVEL -> d.level;
                case EFFECTS -> d.fx;
                case SPEED -> Math.max(0, Math.round(d.speed));
                case ELYTRA -> Math.round(clamp01(d.elytraPct) * 100F);
                case AIR -> Math.round(clamp01(d.air) * 100F);
                case DEATH -> d.deathDist;
                default -> 0;
            };
        }
        return switch (kind) {
            case POS -> d.bearing;
            case TIME -> Math.floorDiv(d.timeOfDay, 24000L);
            case LIGHT -> d.dark ? 1 : 0;
            case WEATHER -> d.weather == 0 && d.rain <= 0F ? -1 : Math.round(clamp01(d.weather == 2 ? d.thunder : d.rain) * 100F);
            case CONTACTS -> d.threat;
            case VITALS -> d.food;
            case LEVEL -> Math.round(clamp01(d.prog) * 100F);
            case EFFECTS -> d.fxBad;
            default -> 0;
        };
    }

    /** Minutes since midnight; tick 0 of the day is 06:00. */
    private static int minuteOfDay(Datum d) {
        int t = (int) Math.floorMod(d.timeOfDay, 24000L);
        return ((t / 1000 + 6) % 24) * 60 + (t % 1000) * 60 / 1000;
    }

    private static String format(int kind, int part, Datum d) {
        StringBuilder s = SB;
        s.setLength(0);
        if (part == 1) {
            switch (kind) {
                case POS -> s.append(d.x).append(' ').append(d.y).append(' ').append(d.z);
                case LINK -> s.append(d.ox).append(' ').append(d.oz);
                case TIME -> {
                    int m = minuteOfDay(d);
                    if (m / 60 < 10) s.append('0');
                    s.append(m / 60).append(':');
                    if (m % 60 < 10) s.append('0');
                    s.append(m % 60);
                }
                case LIGHT -> s.append('B').append(d.blk).append(" S").append(d.sky);
                case WEATHER -> s.append(WEATHER_TXT[Math.max(0, Math.min(2, d.weather))]);
                case CONTACTS -> s.append(d.contacts);
                case VITALS -> {
                    int t = Math.round(d.hp * 10F);
                    s.append(t / 10).append('.').append(Math.abs(t % 10)).append(" HP");
                }
                case LEVEL -> s.append(d.level);
                case EFFECTS -> s.append(d.fx);
                case SPEED -> { return kmh(d.speed); }
                case ELYTRA -> s.append(Math.round(clamp01(d.elytraPct) * 100F)).append('%');
                case AIR -> s.append(Math.round(clamp01(d.air) * 100F)).append('%');
                case DEATH -> s.append(d.deathDist).append(" M");
                default -> {}
            }
        } else {
            switch (kind) {
                case POS -> {
                    // Compass point and the bearing padded to three digits: "S 180", "N 005".
                    s.append(DIR8[Math.round(d.bearing / 45F) & 7]).append(' ');
                    if (d.bearing < 100) s.append('0');
                    if (d.bearing < 10) s.append('0');
                    s.append(d.bearing);
                }
                case LINK -> s.append("XZ");
                case TIME -> s.append("DAY ").append(Math.floorDiv(d.timeOfDay, 24000L) + 1);
                case LIGHT -> s.append(d.dark ? "DARK" : "LIT");
                case WEATHER -> {
                    if (!(d.weather == 0 && d.rain <= 0F))
                        s.append(Math.round(clamp01(d.weather == 2 ? d.thunder : d.rain) * 100F)).append('%');
                }
                case CONTACTS -> s.append(THREAT_TXT[Math.max(0, Math.min(3, d.threat))]);
                case VITALS -> s.append("F ").append(d.food);
                case LEVEL -> s.append(Math.round(clamp01(d.prog) * 100F)).append('%');
                case EFFECTS -> { if (d.fxBad > 0) s.append(d.fxBad).append(" BAD"); }
                case SPEED -> s.append("KM/H");
                case DEATH -> s.append('\u25B2');
                default -> {}
            }
        }
        return s.toString();
    }

    // ---- Clearance ----

    /**
     * The board's clearance shapes in layout units, as offsets from the view centre: point groups
     * for 0 the full instrument, 1 the folded one, 2 the title and 3 the hub at fold 0, 4 the title
     * and hub at fold 1, and 5 the kept readout rows. bx0..by1 bound the unfolded board (groups 0,
     * 2, 3 and 5). radar keeps the radar's outline for drop.
     */
    public static final class Clear {
        public final int[] n = new int[6];
        public final float[][] ox = new float[6][0];
        public final float[][] oy = new float[6][0];
        public float bx0, by0, bx1, by1;

        /** The style the shapes were projected with; kept rows use it too. */
        private OmegaMesh.Style style = new OmegaMesh.Style(0F, 0F, 0F, 1, 0, 0F, false, false, "");
        /** Radar outline: reach per 10° bin as a fraction of its farthest point; null until radar runs. */
        private float[] radarProfile;

        private static final float BAND = 8F;
        private static final int BINS = 36;
        /** The groups of the unfolded board and of the folded one. */
        private static final int[] OPEN = {0, 2, 3, 5}, FOLDED = {1, 4, 5};

        /** Projects from layout to view-centred offsets at unit scale, as the board's view does. */
        private OmegaMesh.View view() {
            return OmegaMesh.pilotView(0F, 0F, 1F, style, 0F, 0F, 0F);
        }

        /**
         * Reshapes groups 0 to 4 from both instrument meshes, the title and the hub area. The title
         * and hub follow SystemsCluster's placement: the title at y -158 (width 156) unfolded and
         * -73 (width 130) folded, the hub rows from y -31 to 33 at hubX, at most 70 wide.
         */
        public void shape(OmegaMesh.Style s, HoloPanelMesh.Mesh full, HoloPanelMesh.Mesh compact, String title,
                          Measure m, float kText, float hubX0, float hubW0, float hubX1, float hubW1) {
            style = s;
            OmegaMesh.View v = view();
            outline(0, full, v);
            outline(1, compact, v);
            float[] pts = new float[16];
            int k = textBox(pts, 0, v, title, m, kText, -158F, 156F);
            set(2, pts, k);
            k = hubBox(pts, 0, v, kText, hubX0, hubW0);
            set(3, pts, k);
            k = textBox(pts, 0, v, title, m, kText, -73F, 130F);
            k = hubBox(pts, k, v, kText, hubX1, hubW1);
            set(4, pts, k);
            box();
        }

        /** Registers the kept readout rows (group 5). */
        public void keep(Plan p, Datum d, Measure m, float k) {
            OmegaMesh.View v = view();
            float[] pts = new float[p.rows * 8];
            int c = 0;
            for (int r = 0; r < p.rows; r++) {
                if (p.kind[r] != ELYTRA) continue;
                // The row box, the row-number marks at its left included.
                float x0 = p.rowX[r] - p.rowW[r] * 0.5F - 5F, x1 = p.rowX[r] + p.rowW[r] * 0.5F;
                float y0 = p.rowY[r] - p.pitch * 0.5F, y1 = p.rowY[r] + p.pitch * 0.5F;
                c = corners(pts, c, v, x0, y0, x1, y1, p.z);
            }
            set(5, pts, c);
            box();
        }

        /** Drops the kept rows while the info panel is off. */
        public void noKeep() {
            n[5] = 0;
            box();
        }

        /**
         * Keeps the radar's outline from its body rm[0] and its rose at every orientation
         * rm[1..], all built face-on: the reach per direction relative to the farthest point.
         */
        public void radar(OmegaMesh.Style face, HoloPanelMesh.Mesh[] rm) {
            OmegaMesh.View v = new OmegaMesh.View(0F, 0F, 1F, face, 0F, 0F);
            float[] prof = new float[BINS];
            float[] q = new float[3];
            float reach = 0F;
            for (HoloPanelMesh.Mesh mesh : rm) {
                if (mesh == null) continue;
                for (List<HoloPanelMesh.Triangle> list : List.of(mesh.faces(), mesh.edges())) {
                    for (HoloPanelMesh.Triangle t : list) {
                        for (HoloPanelMesh.Vertex p : new HoloPanelMesh.Vertex[] {t.a(), t.b(), t.c()}) {
                            v.project(p.x(), p.y(), p.z(), q);
                            float r = (float) Math.hypot(q[0], q[1]);
                            int bin = bin(q[0], q[1]);
                            if (r > prof[bin]) prof[bin] = r;
                            if (r > reach) reach = r;
                        }
                    }
                }
            }
            if (reach <= 0F) { radarProfile = null; return; }
            float[] out = new float[BINS];
            for (int i = 0; i < BINS; i++) {
                // A bin that no vertex fell in takes the lower of its neighbours.
                float f = Math.max(prof[i], Math.min(prof[(i + BINS - 1) % BINS], prof[(i + 1) % BINS]));
                out[i] = f / reach;
            }
            radarProfile = out;
        }

        /**
         * How far (px) the board anchored at (ax, ay) with scale us must move down so that no
         * clearance point lies inside the radar outline (radius radarR) plus gap; 0 when it is
         * clear. The unfolded and folded shapes are weighed by fold.
         */
        public float drop(float ax, float ay, float us, float radarCx, float radarCy, float radarR, float gap,
                          float fold) {
            float open = 0F, folded = 0F;
            for (int g : OPEN) open = Math.max(open, need(g, ax, ay, us, radarCx, radarCy, radarR, gap));
            for (int g : FOLDED) folded = Math.max(folded, need(g, ax, ay, us, radarCx, radarCy, radarR, gap));
            return open * (1F - fold) + folded * fold;
        }

        private float need(int g, float ax, float ay, float us, float rcx, float rcy, float rr, float gap) {
            float reach = rr + gap, best = 0F;
            for (int i = 0; i < n[g]; i++) {
                float dx = ax + ox[g][i] * us - rcx, dy = ay + oy[g][i] * us - rcy;
                if (Math.abs(dx) >= reach || Math.abs(dy) >= reach) continue;
                // Step the point down in half pixels until it leaves the outline.
                float d = 0F;
                while (d < 2F * reach && insideRadar(dx, dy + d, rr, gap)) d += 0.5F;
                best = Math.max(best, d);
            }
            return best;
        }

        private boolean insideRadar(float x, float y, float rr, float gap) {
            float r = (float) Math.hypot(x, y);
            float lim = rr * (radarProfile == null ? 1F : radarProfile[bin(x, y)]) + gap;
            return r < lim;
        }

        private static int bin(float x, float y) {
            double a = Math.toDegrees(Math.atan2(y, x));
            return Math.floorMod((int) Math.floor(a / (360.0 / BINS)), BINS);
        }

        /** Outline samples of a mesh: per 8-unit band the leftmost and rightmost, topmost and bottommost points. */
        private void outline(int g, HoloPanelMesh.Mesh mesh, OmegaMesh.View v) {
            if (mesh == null) { n[g] = 0; return; }
            float[] q = new float[3];
            float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            int count = 0;
            for (List<HoloPanelMesh.Triangle> list : List.of(mesh.faces(), mesh.edges())) count += list.size() * 3;
            float[] px = new float[count], py = new float[count];
            int c = 0;
            for (List<HoloPanelMesh.Triangle> list : List.of(mesh.faces(), mesh.edges())) {
                for (HoloPanelMesh.Triangle t : list) {
                    for (HoloPanelMesh.Vertex p : new HoloPanelMesh.Vertex[] {t.a(), t.b(), t.c()}) {
                        v.project(p.x(), p.y(), p.z(), q);
                        px[c] = q[0];
                        py[c] = q[1];
                        minX = Math.min(minX, q[0]); maxX = Math.max(maxX, q[0]);
                        minY = Math.min(minY, q[1]); maxY = Math.max(maxY, q[1]);
                        c++;
                    }
                }
            }
            if (c == 0) { n[g] = 0; return; }
            int ny = Math.min(256, (int) ((maxY - minY) / BAND) + 1), nx = Math.min(256, (int) ((maxX - minX) / BAND) + 1);
            // Per y band: the index of the leftmost and rightmost point; per x band: topmost and bottommost.
            int[] lo = fill(ny), hi = fill(ny), top = fill(nx), bot = fill(nx);
            for (int i = 0; i < c; i++) {
                int by = Math.min(ny - 1, (int) ((py[i] - minY) / BAND));
                int bx = Math.min(nx - 1, (int) ((px[i] - minX) / BAND));
                if (lo[by] < 0 || px[i] < px[lo[by]]) lo[by] = i;
                if (hi[by] < 0 || px[i] > px[hi[by]]) hi[by] = i;
                if (top[bx] < 0 || py[i] < py[top[bx]]) top[bx] = i;
                if (bot[bx] < 0 || py[i] > py[bot[bx]]) bot[bx] = i;
            }
            float[] pts = new float[(ny + nx) * 4];
            int k = 0;
            for (int[] idx : new int[][] {lo, hi, top, bot}) {
                for (int i : idx) {
                    if (i < 0) continue;
                    pts[k++] = px[i];
                    pts[k++] = py[i];
                }
            }
            set(g, pts, k);
        }

        private static int[] fill(int len) {
            int[] a = new int[len];
            java.util.Arrays.fill(a, -1);
            return a;
        }

        /** The box of a centred title line at y, fitted to width as SystemsCluster.text fits it. */
        private static int textBox(float[] pts, int k, OmegaMesh.View v, String title, Measure m, float kText,
                                   float y, float width) {
            float tw = title == null || title.isEmpty() ? 0F : m.width(title);
            float size = Math.max(0.58F * 0.72F, Math.min(0.58F, width / Math.max(1F, tw)));
            float half = Math.min(tw * size, width) * 0.5F;
            return corners(pts, k, v, -half, y, half, y + 9F * kText * size, 0F);
        }

        /** The hub rows' box: y -31 to the last row's foot, at most 70 wide around hx. */
        private static int hubBox(float[] pts, int k, OmegaMesh.View v, float kText, float hx, float hw) {
            float half = Math.min(70F, hw) * 0.5F;
            float bottom = Math.max(33F + 9F * kText * 0.6F, -14F + 9F * kText * 1.3F);
            return corners(pts, k, v, hx - half, -31F, hx + half, bottom, 0F);
        }

        /** Adds the projected corners of a layout box. */
        private static int corners(float[] pts, int k, OmegaMesh.View v, float x0, float y0, float x1, float y1, float z) {
            float[] q = new float[3];
            float[] xs = {x0, x1, x1, x0}, ys = {y0, y0, y1, y1};
            for (int i = 0; i < 4; i++) {
                v.project(xs[i], ys[i], z, q);
                pts[k++] = q[0];
                pts[k++] = q[1];
            }
            return k;
        }

        private void set(int g, float[] pts, int k) {
            int c = k / 2;
            if (ox[g].length < c) {
                ox[g] = new float[c];
                oy[g] = new float[c];
            }
            for (int i = 0; i < c; i++) {
                ox[g][i] = pts[2 * i];
                oy[g][i] = pts[2 * i + 1];
            }
            n[g] = c;
        }

        /** Bounds of the unfolded board: groups 0, 2, 3 and 5. */
        private void box() {
            float x0 = Float.POSITIVE_INFINITY, y0 = Float.POSITIVE_INFINITY;
            float x1 = Float.NEGATIVE_INFINITY, y1 = Float.NEGATIVE_INFINITY;
            for (int g : OPEN) {
                for (int i = 0; i < n[g]; i++) {
                    x0 = Math.min(x0, ox[g][i]); x1 = Math.max(x1, ox[g][i]);
                    y0 = Math.min(y0, oy[g][i]); y1 = Math.max(y1, oy[g][i]);
                }
            }
            if (x0 > x1) { bx0 = by0 = bx1 = by1 = 0F; return; }
            bx0 = x0; by0 = y0; bx1 = x1; by1 = y1;
        }
    }
}
