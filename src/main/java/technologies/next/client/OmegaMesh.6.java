/*
 * Draws a layered vector display by sending wire, arc, film, plate and origin calls to the Builder
 * it is given, around a hub centred on (0, 0). relayHub draws the rings at the centre, relayIcons
 * places glyphs around it, and the panel routines draw outlined plates further out from fixed
 * outlines. Each panel goes through relayPanel, which uses relayInset and relayNormal for its
 * inner line. glowLine, glowArc, thickGlow and relayRadialGlow fake a glow by stacking narrower,
 * brighter copies at small depth offsets. The only state shared between calls is the Builder's
 * origin, which relayIcons moves and then sets back to (0, 0).
 */
package technologies.next.client;

/**
 * Holds no state of its own: the arrays are fixed tables and every method writes only into the
 * Builder it is passed.
 */
public final class OmegaMesh {

	// Fan sectors: start angle, end angle, inner radius, outer radius.
	public static final float[][] RELAY_FANS = {{-126.0f, -52.0f, 56.0f, 182.0f},
			{166.0f, 202.0f, 52.0f, 192.0f}, {90.0f, 158.0f, 58.0f, 172.0f}};
	// Right panel outline as x, y pairs.
	public static final float[] RELAY_TILT = {60.0f, -98.0f, 136.0f, -124.0f, 178.0f, -88.0f, 146.0f,
			52.0f, 122.0f, 62.0f, 64.0f, 50.0f, 47.0f, 29.0f, 54.0f, -14.0f, 50.0f, -36.0f};
	// Armour panel outline as x, y pairs.
	public static final float[] RELAY_ARMOUR = {34.0f, 52.0f, 44.0f, 46.0f, 150.0f, 38.0f, 160.0f, 54.0f, 156.0f,
			150.0f, 130.0f, 158.0f, 32.0f, 154.0f, 20.0f, 128.0f, 20.0f, 66.0f};
	// Anchors of the four armour ratio bars (bars start 3 right and 7 below each anchor).
	static final float[][] RELAY_ARMOUR_SEATS = {{56.0f, 78.0f, 0.0f}, {116.0f, 74.0f, 0.0f},
			{50.0f, 126.0f, 0.0f}, {110.0f, 122.0f, 0.0f}};

	// Right panel: outlined plate with two lit edges, a glowing top edge, a tick
	// ruler along one edge, a small dot grid and up to four meter bars.
	private static void relayRight(Builder b, int wh, int gr, int am, int rd, int ice, float[] meters) {
		float[] xy = RELAY_TILT;
		// Mask 0b110 sets bits 1 and 2, so the edges from point 1 to 2 and from point 2 to 3 glow.
		// The other seven edges of the nine-point outline are drawn dim.
		relayPanel(b, xy, 10.0f, ice, 0b110, wh, 0.90f, gr, 0.45f);
		// Puts a softer glow over edge 0, from (60, -98) to (136, -124), on top of its dim
		// outline.
		glowLine(b, xy[0], xy[1], xy[2], xy[3], 10.0f, 0.6f, wh, 0.4f);
		// The ruler runs along edge 2, from (178, -88) to (146, 52), so ex = -32 and ey = 140. The
		// unit normal (-ey, ex)/el is about (-0.975, -0.223), which points towards smaller x, into
		// the plate.
		float ex = xy[6] - xy[4];
		float ey = xy[7] - xy[5];
		float el = (float) Math.hypot(ex, ey);
		float nx = -ey / el;
		float ny = ex / el;
		// k runs from 1 to 14 over fifteenths of the edge, so no tick sits on either corner. Ticks
		// 5 and 10 are long (5 units) and brighter (0.55).
		for (int k = 1; k < 15; k++) {
			float t = k / 15.0f;
			float x = xy[4] + ex * t;
			float y = xy[5] + ey * t;
			float l = k % 5 == 0 ? 5.0f : 2.4f;
			b.wire(x + nx * 3.6f, y + ny * 3.6f, x + nx * (3.6f + l), y + ny * (3.6f + l), 9.8f, 0.4f, wh, k % 5 == 0 ? 0.55f : 0.32f);
		}
		// Fifteen dots in a 3 by 5 grid, at x 148, 154 and 160 and at y -70 to -46 in steps of 6.
		for (int gx = 0; gx < 3; gx++) {
			for (int gy = 0; gy < 5; gy++) {
				dot(b, 148.0f + gx * 6.0f, -70.0f + gy * 6.0f, 9.8f, 0.9f, wh, 0.42f);
			}
		}
		// Up to four stacked meter bars, values clamped to 0..1; the fourth is
		// tinted by its level.
		if (meters != null) {
			// A null array draws no bars, and entries past the fourth are ignored.
			for (int i = 0; i < Math.min(4, meters.length); i++) {
				float v = Math.max(0.0f, Math.min(1.0f, meters[i]));
				// Bars sit at y = 12, 18, 24 and 30.
				float y = 12.0f + 6.0f * i;
				// Bar 0 is white, bar 1 amber, bar 2 half way between them, and bar 3 takes its
				// colour from relayTint of its own value.
				int c = i == 0 ? wh : i == 1 ? am : i == 2 ? relayMix(wh, am, 0.5f) : relayTint(v, wh, am, rd);
				// The grey track always spans 74 units. The fill covers 74 * v, so v = 0.5 ends at
				// x = 103, and v = 0 shows only the track.
				b.wire(66.0f, y, 140.0f, y, 9.6f, 2.0f, gr, 0.22f);
				if (v > 0.0f) {
					b.wire(66.0f, y, 66.0f + 74.0f * v, y, 9.4f, 2.0f, c, 0.85f);
				}
			}
		}
	}

	// Chart panel in the third fan sector: contour arcs, spokes and a triangle
	// marker coloured by threat level.
	private static void relayChart(Builder b, int wh, int gr, int am, int rd, int threat) {
		float[] f = RELAY_FANS[2];
		float[] xy = relayFan(f[0], f[1], f[2], f[3]);
		// With the sector {90, 158}, n = ceil(68 / 6) = ceil(11.33) = 12, and it is never less
		// than 2.
		int n = Math.max(2, (int) Math.ceil((f[1] - f[0]) / 6.0f));
		// (1L << n) - 1 sets the low n bits, so with n = 12 edges 0 to 11 glow. Any further edges
		// of the fan outline are drawn dim.
		relayPanel(b, xy, 10.0f, am, (1L << n) - 1, am, 0.85f, gr, 0.40f);
		for (float r : new float[]{122.0f, 142.0f, 162.0f}) {
			// Each contour is a 0.6-wide band kept 2 degrees inside the sector ends, running from
			// 92 to 156 degrees.
			b.arc(r - 0.3f, r + 0.3f, f[0] + 2.0f, f[1] - 2.0f, 9.8f, wh, 0.18f);
		}
		for (int k = 1; k <= 5; k++) {
			// Spokes fall at sixths of the span; for example k = 3 gives 90 + 68 * 3 / 6 = 124
			// degrees. They run from radius 64 to 168.
			float a = f[0] + (f[1] - f[0]) * k / 6.0f;
			b.wire(polarX(64.0f, a), polarY(64.0f, a), polarX(168.0f, a), polarY(168.0f, a), 9.8f, 0.4f, wh, 0.12f);
		}
		// Threat 2 or more is red, threat 1 is amber, and 0 or negative is white at 0.4 alpha.
		relayTriangle(b, polarX(125.0f, 145.0f), polarY(125.0f, 145.0f), 5.0f, 9.6f, threat >= 2 ? rd : threat > 0 ? am : wh, threat > 0 ? 0.9f : 0.4f);
	}

	// Armour panel: outlined plate with a cross divider and one ratio bar per seat.
	private static void relayArmour(Builder b, int wh, int gr, int am, int rd, int ice, float[] ratios) {
		float[] xy = RELAY_ARMOUR;
		// Mask 0b1010 lights edges 1 and 3, from (44, 46) to (150, 38) and from (160, 54) to (156,
		// 150).
		relayPanel(b, xy, 10.0f, ice, 0b1010, wh, 0.90f, gr, 0.45f);
		// xy[10..13] is edge 5, the bottom edge from (130, 158) to (32, 154).
		glowLine(b, xy[10], xy[11], xy[12], xy[13], 10.0f, 0.6f, wh, 0.4f);
		// A vertical divider at x = 84 and a horizontal one at y = 100 split the plate into the
		// four seat quadrants.
		b.wire(84.0f, 48.0f, 84.0f, 152.0f, 9.8f, 0.4f, gr, 0.30f);
		b.wire(24.0f, 100.0f, 156.0f, 100.0f, 9.8f, 0.4f, gr, 0.30f);
		// A negative ratio skips the seat; the fill is tinted by the ratio.
		for (int i = 0; i < Math.min(4, ratios.length); i++) {
			float[] as = RELAY_ARMOUR_SEATS[i];
			if (ratios[i] < 0.0f) {
				continue;
			}
			// Only the top needs a cap, because negative values were already skipped. A ratio of 0
			// shows only the track.
			float r = Math.min(1.0f, ratios[i]);
			// For the first seat {56, 78}, the 26-unit bar runs from (59, 85) to (85, 85).
			float x = as[0] + 3.0f;
			float y = as[1] + 7.0f;
			b.wire(x, y, x + 26.0f, y, 9.6f, 1.8f, gr, 0.25f);
			if (r > 0.0f) {
				// The length uses the capped r, but relayTint gets the raw ratio, which may be
				// above 1.
				b.wire(x, y, x + 26.0f * r, y, 9.4f, 1.8f, relayTint(ratios[i], wh, am, rd), 0.9f);
			}
		}
	}

	// Small tab panel above the hub with a rule running down towards it.
	private static void relayTab(Builder b, int wh, int gr) {
		float[] xy = {-36.0f, -167.0f, 36.0f, -167.0f, 36.0f, -150.0f, -36.0f, -150.0f};
		// Mask 0b0100 lights edge 2, from (36, -150) to (-36, -150), which is the edge facing the
		// hub.
		relayPanel(b, xy, 10.0f, wh, 0b0100, wh, 0.85f, gr, 0.40f);
		b.wire(0.0f, -150.0f, 0.0f, -64.0f, 10.0f, 0.5f, wh, 0.30f);
	}

	// Icons placed around the hub; each one is drawn around its own origin,
	// which is reset at the end.
	private static void relayIcons(Builder b, int wh, int gr, int am, int rd, int threat) {
		// Every icon shares depth z = 3. q scales each icon's local coordinates and is changed
		// before later icons (1.45, then 1.70, then 1.5).
		float z = 3.0f;
		float q = 1.45f;
		int amw = relayMix(wh, am, 0.35f);
		// Ringed globe.
		b.origin(polarX(100.0f, -139.0f), polarY(100.0f, -139.0f));
		glowArc(b, 10.40f * q, 0.7f, -180.0f, 180.0f, z, wh, 0.85f);
		relayEllipse(b, 0.0f, 0.0f, 10.0f * q, 3.2f * q, 0.0f, z, 0.50f, wh, 0.55f);
		relayEllipse(b, 0.0f, 0.0f, 3.6f * q, 10.0f * q, 0.0f, z, 0.50f, wh, 0.45f);
		relayEllipse(b, 0.0f, 0.0f, 13.5f * q, 4.2f * q, -22.0f, z, 0.45f, gr, 0.65f);
		dot(b, 0.0f, -10.0f * q, z, 2.0f, wh, 0.9f);
		// Waveform in a ring.
		b.origin(polarX(78.0f, -162.0f), polarY(78.0f, -162.0f));
		glowArc(b, 10.35f * q, 0.6f, -180.0f, 180.0f, z, amw, 0.7f);
		float[] wv = {-8.0f, 0.0f, -6.0f, -2.0f, -4.0f, 3.0f, -2.0f, -6.0f, 0.0f, 7.0f, 2.0f, -5.0f, 4.0f, 2.5f, 6.0f, -1.0f, 8.0f, 0.0f};
		// The condition i + 3 < length joins each point to the next, so nine points give eight
		// segments.
		for (int i = 0; i + 3 < wv.length; i += 2) {
			glowLine(b, wv[i] * q, wv[i + 1] * q, wv[i + 2] * q, wv[i + 3] * q, z, 0.6f, wh, 0.8f);
		}
		q = 1.70f;
		// Split ring with chevrons and a diamond.
		b.origin(polarX(100.0f, 166.0f), polarY(100.0f, 166.0f));
		// The two bands cover 200 to 340 and 20 to 160 degrees, which leaves gaps around 0 and 180
		// degrees.
		thickGlow(b, 10.0f * q, 12.0f * q, 200.0f, 340.0f, z, am, 0.90f);
		thickGlow(b, 10.0f * q, 12.0f * q, 20.0f, 160.0f, z, am, 0.90f);
		b.arc(13.6f * q, 14.1f * q, -30.0f, 30.0f, z, am, 0.45f);
		glowLine(b, -7.0f * q, 0.0f, 0.0f, 6.0f * q, z, 0.9f, wh, 0.85f);
		glowLine(b, 0.0f, 6.0f * q, 7.0f * q, 0.0f, z, 0.9f, wh, 0.85f);
		b.wire(-5.0f * q, 4.0f * q, 0.0f, 8.5f * q, z, 0.6f, wh, 0.55f);
		b.wire(0.0f, 8.5f * q, 5.0f * q, 4.0f * q, z, 0.6f, wh, 0.55f);
		b.plate(new float[]{0.0f, -7.5f * q, 3.0f * q, -4.0f * q, 0.0f, -0.5f * q, -3.0f * q, -4.0f * q}, z, 0.8f, am, 0.88f, am);
		// Star chart: linked dots in a broken ring, with a small circle beside them.
		float x4 = polarX(100.0f, 136.0f);
		float y4 = polarY(100.0f, 136.0f);
		b.origin(x4, y4);
		thickGlow(b, 10.0f * q, 11.4f * q, -60.0f, 120.0f, z, am, 0.88f);
		thickGlow(b, 10.0f * q, 11.4f * q, 150.0f, 280.0f, z, am, 0.50f);
		float[] st = {-6.0f, 4.0f, -2.0f, -1.0f, 3.0f, 2.0f, 6.0f, -5.0f, -4.0f, -6.0f};
		// Four links join the five stars in order, then each star gets a dot.
		for (int i = 0; i + 3 < st.length; i += 2) {
			b.wire(st[i] * q, st[i + 1] * q, st[i + 2] * q, st[i + 3] * q, z, 0.5f, wh, 0.62f);
		}
		for (int i = 0; i + 1 < st.length; i += 2) {
			dot(b, st[i] * q, st[i + 1] * q, z, 1.6f, wh, 0.88f);
		}
		b.origin(x4 + 4.0f * q, y4 - 3.0f * q);
		glowArc(b, 2.9f * q, 0.5f, -180.0f, 180.0f, z, wh, 0.75f);
		// Threat glyph: heavy ring around a focal dot, red at threat level 2 or
		// more, with radial pips.
		q = 1.5f;
		int c5 = threat >= 2 ? rd : am;
		b.origin(polarX(100.0f, 98.0f), polarY(100.0f, 98.0f));
		thickGlow(b, 7.0f * q, 8.10f * q, -180.0f, 180.0f, z, c5, 0.92f);
		glowArc(b, 3.45f * q, 0.5f, -180.0f, 180.0f, z, wh, 0.6f);
		dot(b, 0.0f, 0.0f, z, 2.2f, wh, 0.9f);
		for (int k = 0; k < 4; k++) {
			// Amber or red pips sit at 45, 135, 225 and 315 degrees, from radius 14.25 to 20.25.
			// Short white ticks sit on the four axes.
			relayRadialGlow(b, 9.5f * q, 13.5f * q, 45.0f + k * 90.0f, z, 1.2f, c5, 0.88f);
			b.wire(polarX(9.5f * q, k * 90.0f), polarY(9.5f * q, k * 90.0f), polarX(11.0f * q, k * 90.0f), polarY(11.0f * q, k * 90.0f), z, 0.6f, wh, 0.5f);
		}
		// Must come last, so the drawing that follows is back in hub coordinates.
		b.origin(0.0f, 0.0f);
	}

	/**
	 * stage only changes two things: 0 adds the top marker and 2 dims the tick ring. Any other
	 * value draws the same as stage 1.
	 */
	private static void relayHub(Builder b, int stage, int wh, int gr, int am) {
		float R = 34.0f;
		// Two lid outlines: fixed points closed by an arc along radius R.
		float[] top = relayLid(new float[]{-0.78f * R, -0.64f * R, -0.29f * R, -0.42f * R,
				-0.02f * R, -0.42f * R, 0.47f * R, -0.82f * R}, R, -60.2f, -140.6f);
		float[] bot = relayLid(new float[]{-0.84f * R, 0.08f * R, 0.13f * R, 0.11f * R,
				0.53f * R, 0.64f * R}, R, 50.4f, 174.6f);
		// Centre bands and ring.
		b.filmBand(0.0f, 7.0f, -180.0f, 180.0f, 2.2f, wh, 0.30f);
		b.filmBand(0.0f, 4.0f, -180.0f, 180.0f, 2.2f, wh, 0.30f);
		glowArc(b, 7.5f, 0.8f, -180.0f, 180.0f, 1.0f, wh, 0.75f);
		// Lid outlines as closed loops.
		for (float[] xy : new float[][]{top, bot}) {
			int n = xy.length / 2;
			for (int i = 0; i < n; i++) {
				// j wraps to 0, so the last arc point joins back to the first fixed point and
				// closes the loop.
				int j = (i + 1) % n;
				glowLine(b, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], 1.2f, 0.5f, wh, 0.7f);
			}
		}
		// Integer steps keep the float loop exact. This gives five ticks (-128 to -72), and the
		// next loop gives seven (64 to 166).
		for (float a = -128.0f; a <= -72.0f; a += 14.0f) {
			b.wire(polarX(0.84f * R, a), polarY(0.84f * R, a), polarX(0.96f * R, a), polarY(0.96f * R, a),
					1.2f, 0.4f, am, 0.35f);
		}
		for (float a = 64.0f; a <= 166.0f; a += 17.0f) {
			b.wire(polarX(0.84f * R, a), polarY(0.84f * R, a), polarX(0.96f * R, a), polarY(0.96f * R, a),
					1.2f, 0.4f, am, 0.35f);
		}
		// Border rings and partial arcs.
		glowArc(b, 34.0f, 0.7f, -180.0f, 180.0f, 1.0f, wh, 0.85f);
		glowArc(b, 39.0f, 0.7f, -180.0f, 180.0f, 1.0f, wh, 0.85f);
		glowArc(b, 35.2f, 0.6f, -165.0f, -55.0f, 1.0f, wh, 1.0f);
		glowArc(b, 36.6f, 0.4f, 20.0f, 150.0f, 1.0f, wh, 0.60f);
		b.arc(35.0f, 38.0f, -160.0f, -70.0f, 1.0f, wh, 0.5f);
		// Outer ring with four diagonal spokes joining it to the ring at 39.
		glowArc(b, 53.3f, 0.8f, -180.0f, 180.0f, 1.0f, wh, 0.9f);
		b.arc(40.0f, 41.0f, 200.0f, 300.0f, 1.0f, wh, 0.3f);
		for (int k = 0; k < 4; k++) {
			float a = 45.0f + 90.0f * k;
			glowLine(b, polarX(39.0f, a), polarY(39.0f, a), polarX(53.5f, a), polarY(53.5f, a), 1.0f, 0.7f, wh, 0.6f);
		}
		// Stage 0 adds a bright marker at the top.
		if (stage == 0) {
			glowLine(b, polarX(40.0f, -90.0f), polarY(40.0f, -90.0f), polarX(54.0f, -90.0f), polarY(54.0f, -90.0f), 1.0f, 2.0f, wh, 0.95f);
		}
		// Tick ring, dimmer at stage 2; every tenth tick is long.
		float ta = stage == 2 ? 0.30f : 0.75f;
		float tb = stage == 2 ? 0.20f : 0.48f;
		// There are 120 ticks, 3 degrees apart. Every tenth, one each 30 degrees, reaches 59.5 and
		// uses the brighter alpha ta.
		for (int i = 0; i < 120; i++) {
			float a = i * 3.0f;
			float r1 = i % 10 == 0 ? 59.5f : 57.4f;
			b.wire(polarX(55.0f, a), polarY(55.0f, a), polarX(r1, a), polarY(r1, a), 3.0f, 0.42f, am,
					i % 10 == 0 ? ta : tb);
		}
		// Dotted ring.
		for (int i = 0; i < 72; i++) {
			float x = polarX(62.0f, i * 5.0f);
			float y = polarY(62.0f, i * 5.0f);
			// Each dot is a horizontal wire 0.9 long and 0.9 wide, so it is close to square.
			b.wire(x - 0.45f, y, x + 0.45f, y, 3.0f, 0.9f, am, 0.55f);
		}
		b.arc(67.0f, 68.2f, -150.0f, 32.0f, 4.0f, gr, 0.48f);
	}

	/** Appends 13 points on the circle of radius {@code R} between angles {@code a0}
	 * and {@code a1} (ends excluded) to the given points. */
	private static float[] relayLid(float[] pts, float R, float a0, float a1) {
		int m = 13;
		float[] xy = new float[pts.length + 2 * m];
		System.arraycopy(pts, 0, xy, 0, pts.length);
		for (int k = 1; k <= m; k++) {
			// Dividing by m + 1 = 14 keeps both ends out. For -60.2 to -140.6 the step is about
			// -5.74, so the first point is at about -65.9.
			float a = a0 + (a1 - a0) * k / (m + 1);
			xy[pts.length + 2 * (k - 1)] = polarX(R, a);
			xy[pts.length + 2 * (k - 1) + 1] = polarY(R, a);
		}
		return xy;
	}

	/** Film panel: translucent fill, edge {@code i} glowing when bit {@code i} of
	 * {@code mask} is set and dim otherwise, plus an inset line along each edge. */
	private static void relayPanel(Builder b, float[] xy, float z, int tint, long mask, int glow, float glowA, int dim, float dimA) {
		// The fill sits 0.5 in z past the outline and has alpha 0.07.
		b.film(xy, z + 0.5f, tint, 0.07f);
		int n = xy.length / 2;
		float[] in = relayInset(xy, 3.0f);
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			// Bit i governs the edge from vertex i to vertex i + 1, and the last edge wraps to
			// vertex 0. Bits at or beyond n have no edge.
			boolean g = ((mask >>> i) & 1) != 0;
			if (g) {
				glowLine(b, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z, 2.0f, glow, glowA);
			} else {
				// A dim edge is three wires: a faint wide one at a quarter of dimA, the main line,
				// and a thin core mixed halfway to white.
				b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z + 0.2f, 2.2f, dim, dimA * 0.25f);
				b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z + 0.1f, 0.7f, dim, dimA);
				b.wire(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], z, 0.35f, relayMix(dim, 0xFFFFFF, 0.5f), dimA);
			}
			// The inset line, 3 units inside, copies its edge's colour at 70% of that edge's
			// alpha.
			b.wire(in[2 * i], in[2 * i + 1], in[2 * j], in[2 * j + 1], z, 0.45f, g ? glow : dim, g ? glowA * 0.7f : dimA * 0.7f);
		}
	}

	/**
	 * Five passes draw widths 6w, 2.4w, w, 0.7w and 0.35w with z offsets from 0.4 down to 0. Only
	 * the two widest are faded, at 0.12 and 0.42 of a. For example, w = 2 gives 12, 4.8, 2, 1.4
	 * and 0.7.
	 */
	private static void glowLine(Builder b, float x, float y, float x2, float y2, float z, float w, int c, float a) {
		b.wire(x, y, x2, y2, z + 0.4f, w * 6.0f, c, a * 0.12f);
		b.wire(x, y, x2, y2, z + 0.3f, w * 2.4f, c, a * 0.42f);
		b.wire(x, y, x2, y2, z + 0.2f, w, c, a);
		b.wire(x, y, x2, y2, z + 0.1f, w * 0.7f, c, a);
		b.wire(x, y, x2, y2, z, w * 0.35f, relayMix(c, 0xFFFFFF, 0.6f), a);
	}

	/**
	 * Matches glowLine, with half-widths 3w, 1.2w, 0.5w, 0.35w and 0.175w. The inner radius is
	 * clamped at 0, so a small r cannot produce a negative radius.
	 */
	private static void glowArc(Builder b, float r, float w, float a0, float a1, float z, int c, float a) {
		b.arc(Math.max(0.0f, r - w * 3.0f), r + w * 3.0f, a0, a1, z + 0.4f, c, a * 0.12f);
		b.arc(Math.max(0.0f, r - w * 1.2f), r + w * 1.2f, a0, a1, z + 0.3f, c, a * 0.42f);
		b.arc(Math.max(0.0f, r - w * 0.5f), r + w * 0.5f, a0, a1, z + 0.2f, c, a);
		b.arc(Math.max(0.0f, r - w * 0.35f), r + w * 0.35f, a0, a1, z + 0.1f, c, a);
		b.arc(Math.max(0.0f, r - w * 0.175f), r + w * 0.175f, a0, a1, z, relayMix(c, 0xFFFFFF, 0.6f), a);
	}

	/** Band between {@code r0} and {@code r1} with a soft halo around it and a
	 * lighter line along its middle. */
	private static void thickGlow(Builder b, float r0, float r1, float a0, float a1, float z, int c, float a) {
		b.arc(Math.max(0.0f, r0 - 6.0f), r1 + 6.0f, a0, a1, z + 0.4f, c, a * 0.12f);
		b.arc(Math.max(0.0f, r0 - 2.5f), r1 + 2.5f, a0, a1, z + 0.3f, c, a * 0.30f);
		b.arc(r0, r1, a0, a1, z + 0.2f, c, a);
		b.arc(r0, r1, a0, a1, z + 0.1f, c, a);
		float m = (r0 + r1) / 2.0f;
		// The core is at most 0.6 thick on each side. For r0 = 17 and r1 = 20.4, 20% of 3.4 is
		// 0.68, which is capped, giving a core from 18.1 to 19.3.
		float h = Math.min(0.6f, (r1 - r0) * 0.2f);
		b.arc(m - h, m + h, a0, a1, z, relayMix(c, 0xFFFFFF, 0.55f), a);
	}

	/** A glowing segment along angle {@code a} from radius {@code r0} to {@code r1}. */
	private static void relayRadialGlow(Builder b, float r0, float r1, float a, float z, float w, int c, float al) {
		float x0 = polarX(r0, a);
		float y0 = polarY(r0, a);
		float x1 = polarX(r1, a);
		float y1 = polarY(r1, a);
		b.wire(x0, y0, x1, y1, z + 0.2f, w * 2.2f, c, al * 0.3f);
		b.wire(x0, y0, x1, y1, z + 0.1f, w, c, al);
		b.wire(x0, y0, x1, y1, z, w * 0.6f, relayMix(c, 0xFFFFFF, 0.4f), al);
	}

	/** Miter-based inset ring for relay film panels (winding auto-detected). */
	private static float[] relayInset(float[] xy, float d) {
		// Sums the shoelace terms (twice the signed area). sg flips the normals so the offset
		// always goes inward whatever the winding. A zero area gives sg = -1.
		int n = xy.length / 2;
		float area = 0.0f;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
		}
		float sg = area > 0.0f ? 1.0f : -1.0f;
		float[] o = new float[xy.length];
		for (int i = 0; i < n; i++) {
			// n1 is the normal of the incoming edge and n2 of the outgoing one. A zero-length edge
			// borrows its neighbour's normal. If both are missing, the vertex stays where it is.
			float[] n1 = relayNormal(xy, (i + n - 1) % n, i, sg);
			float[] n2 = relayNormal(xy, i, (i + 1) % n, sg);
			if (n1 == null) {
				n1 = n2;
			}
			if (n2 == null) {
				n2 = n1;
			}
			if (n1 == null) {
				o[2 * i] = xy[2 * i];
				o[2 * i + 1] = xy[2 * i + 1];
				continue;
			}
			// Moving along n1 + n2 by d / (1 + n1·n2) keeps the point d from both edges. A
			// straight run (dot 1) moves d, and a right angle (dot 0) moves d√2. The 0.35 floor
			// caps sharp corners at about 2.86d.
			float k = d / Math.max(1.0f + n1[0] * n2[0] + n1[1] * n2[1], 0.35f);
			o[2 * i] = xy[2 * i] + k * (n1[0] + n2[0]);
			o[2 * i + 1] = xy[2 * i + 1] + k * (n1[1] + n2[1]);
		}
		return o;
	}

	/**
	 * Returns the unit normal (-dy, dx)/l times sg, or null for edges shorter than 0.001.
	 */
	private static float[] relayNormal(float[] xy, int i, int j, float sg) {
		float dx = xy[2 * j] - xy[2 * i];
		float dy = xy[2 * j + 1] - xy[2 * i + 1];
		float l = (float) Math.hypot(dx, dy);
		if (l < 1.0e-3f) {
			return null;
		}
		return new float[]{sg * -dy / l, sg * dx / l};
	}
}
