/*
 * Builds two holographic panel meshes, a triangle layout and a nanite cube layout, from a Style
 * plus live readings: info row count, ratios, colour ints, meter levels, trace samples, speed and
 * threat. Each mesh method creates one Builder, adds the shared armour bay (and the body frame
 * when there are info rows), then layers strokes on it and returns build(). Everything is drawn
 * through b.line and b.band. A band is placed at the origin set just before it, and every origin
 * change is followed by origin(0, 0), so later bands start from the centre again. The small
 * helpers turn one call into several strokes.
 */
package technologies.next.client;

public final class OmegaMesh {

	public record Style(float yaw, float roll, float depth, int rings, int sides, float glass, boolean open,
			boolean beads, String title) {}

	/**
	 * Triangle panel. Meters must hold at least 4 values and trace at least 32, or those graphs
	 * are skipped. A count of 0 leaves out the body frame and all info-row strokes.
	 */
	private static HoloPanelMesh.Mesh triangle(Style s, int count, float[] ratios, int ice, int muted, int rim,
			int warn, int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
		Builder b = new Builder(s);
		armourBay(b, "trace", ratios, ice, muted, rim, warn, crit);
		if (count > 0) {
			bodyFrame(b, "trace", ice, warn);
		}
		// With R = 96 and centre (0, 18), the corners are the apex (0, -78) and the bases (-86.4,
		// 77.52) and (86.4, 77.52).
		float cx = 0.0f;
		float cy = 18.0f;
		float R = 96.0f;
		float[] ax = {cx, cy - R};
		float[] bx = {cx - R * 0.9f, cy + R * 0.62f};
		float[] cxx = {cx + R * 0.9f, cy + R * 0.62f};
		// Outer triangle edges: a wide glow stroke under a thin bright one.
		float[][] e = {{ax[0], ax[1], cxx[0], cxx[1]}, {cxx[0], cxx[1], bx[0], bx[1]}, {bx[0], bx[1], ax[0], ax[1]}};
		for (float[] g : e) {
			b.line(g[0], g[1], g[2], g[3], 0.0f, 5.2f, ice, 0.62f);
			b.line(g[0], g[1], g[2], g[3], 6.0f, 1.0f, ice, 0.95f);
		}
		// Inner triangle, scaled towards the centre.
		float k = 0.8f;
		// Each corner is pulled towards (cx, cy) by k; for example, the apex becomes (0, 18 - 96 *
		// 0.8) = (0, -58.8).
		float[][] inner = {{cx + (ax[0] - cx) * k, cy + (ax[1] - cy) * k, cx + (cxx[0] - cx) * k,
				cy + (cxx[1] - cy) * k},
				{cx + (cxx[0] - cx) * k, cy + (cxx[1] - cy) * k, cx + (bx[0] - cx) * k, cy + (bx[1] - cy) * k},
				{cx + (bx[0] - cx) * k, cy + (bx[1] - cy) * k, cx + (ax[0] - cx) * k, cy + (ax[1] - cy) * k}};
		for (float[] g : inner) {
			b.line(g[0], g[1], g[2], g[3], 14.0f, 0.5f, muted, 0.42f);
		}
		// Faint fill: horizontal strips following the triangle's width.
		int rows = 13;
		for (int i = 0; i < rows; i++) {
			// The 155.52-unit height is split into 13 strips of about 11.96 each. The half-width
			// grows linearly from 0 at the apex to 86.4 at the base. Each stroke is 1.28 times the
			// strip height, so neighbouring strips overlap.
			float t0 = (float) i / rows;
			float t1 = (float) (i + 1) / rows;
			float yA = ax[1] + (bx[1] - ax[1]) * t0;
			float yB = ax[1] + (bx[1] - ax[1]) * t1;
			float hw0 = R * 0.9f * t0;
			float hw1 = R * 0.9f * t1;
			float ym = (yA + yB) * 0.5f;
			float hw = (hw0 + hw1) * 0.5f;
			b.line(cx - hw, ym, cx + hw, ym, 3.0f, (yB - yA) * 1.28f, ice, 0.085f);
		}
		// Two vent grilles sit at x = ±59.52 on the base line. Each has five rungs spaced 3.1
		// apart, and the middle rung (i == 2) uses warn.
		for (int sgn = -1; sgn <= 1; sgn += 2) {
			float bxp = cx + sgn * R * 0.62f;
			float byp = cy + R * 0.62f;
			for (int i = 0; i < 5; i++) {
				b.line(bxp - 7.0f, byp - 13.0f + i * 3.1f, bxp + 7.0f, byp - 13.0f + i * 3.1f, 7.0f, 1.5f,
						i == 2 ? warn : ice, i == 2 ? 0.9f : 0.55f);
			}
		}
		b.line(ax[0], ax[1] - 6.0f, ax[0], ax[1] - 19.0f, 0.0f, 0.8f, muted, 0.5f);
		b.line(bx[0] - 6.0f, bx[1] + 5.0f, bx[0] - 17.0f, bx[1] + 12.0f, 0.0f, 0.8f, muted, 0.5f);
		b.line(cxx[0] + 6.0f, cxx[1] + 5.0f, cxx[0] + 17.0f, cxx[1] + 12.0f, 0.0f, 0.8f, muted, 0.5f);
		slab(b, -244.0f, -96.0f, -120.0f, -26.0f, 10.0f, ice, muted, 0.55f);
		// The lower panel grows from 96 to 128 units when readout(count) holds; the hatch at the
		// panel's foot moves down to match.
		slab(b, -262.0f, -14.0f, -104.0f, readout(count) ? 128.0f : 96.0f, 0.0f, ice, muted, 0.7f);
		for (int i = 0; i < count; i++) {
			float y = infoY("trace", i, count);
			b.line(-254.0f, y + 13.0f, -114.0f, y + 13.0f, 0.0f, 0.35f, muted, 0.34f);
			b.line(-150.0f, y - 7.0f, -150.0f, y + 13.0f, 0.0f, 0.3f, muted, 0.22f);
			b.line(-258.0f, y + 3.0f, -256.0f, y + 3.0f, 0.0f, 2.2f, ice, 0.55f);
		}
		// Bar graph from the second half of the trace.
		if (trace != null && trace.length >= 32) {
			for (int i = 0; i < 18; i++) {
				// Reads from the midpoint and wraps within the second half. With 32 samples the
				// indices run 16..31, then 16 and 17. The floor of 0.05 keeps every bar visible,
				// and every fifth bar (i = 4, 9, 14) is drawn in warn.
				float v = Math.max(0.05f, Math.min(1.0f, trace[trace.length / 2 + i % (trace.length / 2)]));
				float x = -236.0f + i * 6.2f;
				b.line(x, -34.0f, x, -34.0f - 46.0f * v, 10.0f, 3.4f, i % 5 == 4 ? warn : ice,
						i % 5 == 4 ? 0.85f : 0.45f);
			}
			b.line(-238.0f, -33.0f, -122.0f, -33.0f, 10.0f, 0.45f, muted, 0.5f);
		}
		trace90(b, -104.0f, -70.0f, -46.0f, -70.0f, ice, muted, 10.0f);
		trace90(b, -104.0f, 40.0f, -62.0f, 74.0f, ice, muted, 4.0f);
		trace90(b, 100.0f, -52.0f, 148.0f, -52.0f, ice, muted, 2.0f);
		trace90(b, 100.0f, 86.0f, 144.0f, 116.0f, ice, muted, 2.0f);
		b.line(152.0f, -100.0f, 152.0f, 140.0f, 0.0f, 0.45f, muted, 0.36f);
		b.line(152.0f, -100.0f, 118.0f, -100.0f, 0.0f, 0.45f, muted, 0.36f);
		hatch(b, -238.0f, readout(count) ? 146.0f : 116.0f, ice);
		hatch(b, 120.0f, -118.0f, ice);
		hatch(b, 60.0f, 150.0f, ice);
		// Two small inverted triangle markers.
		for (int i = 0; i < 2; i++) {
			float vx = i == 0 ? -232.0f : 44.0f;
			float vy = i == 0 ? -128.0f : 158.0f;
			float vr = 11.0f;
			b.line(vx - vr, vy - vr * 0.86f, vx + vr, vy - vr * 0.86f, 4.0f, 0.8f, ice, 0.7f);
			b.line(vx + vr, vy - vr * 0.86f, vx, vy + vr, 4.0f, 0.8f, ice, 0.7f);
			b.line(vx, vy + vr, vx - vr, vy - vr * 0.86f, 4.0f, 0.8f, ice, 0.7f);
		}
		b.origin(-292.0f, 150.0f);
		// Ring about the corner mark at (-292, 150); the crosshair strokes below are centred on
		// the same point.
		b.band(9.4f, 10.4f, 0.0f, 360.0f, 4.0f, ice, 0.62f);
		b.origin(0.0f, 0.0f);
		b.line(-298.0f, 150.0f, -286.0f, 150.0f, 4.0f, 0.6f, ice, 0.55f);
		b.line(-292.0f, 144.0f, -292.0f, 156.0f, 4.0f, 0.6f, ice, 0.55f);
		b.line(-274.0f, 176.0f, -150.0f, 176.0f, 4.0f, 0.55f, muted, 0.45f);
		b.line(-224.0f, 176.0f, -217.0f, 171.0f, 4.0f, 0.7f, ice, 0.75f);
		b.line(-217.0f, 171.0f, -210.0f, 176.0f, 4.0f, 0.7f, ice, 0.75f);
		b.line(-210.0f, 176.0f, -217.0f, 181.0f, 4.0f, 0.7f, ice, 0.75f);
		b.line(-217.0f, 181.0f, -224.0f, 176.0f, 4.0f, 0.7f, ice, 0.75f);
		// Four segmented vertical meters.
		if (meters != null && meters.length >= 4) {
			for (int i = 0; i < 4; i++) {
				// Columns sit at x = 98, 109, 120, 131. Each has 12 segments rising 7 units apart
				// from y = 54. The lit count is round(v * 12), so v = 0.5 lights 6.
				float x = 98 + i * 11;
				float v = Math.max(0.0f, Math.min(1.0f, meters[i]));
				b.line(x, 54.0f, x, -30.0f, 2.0f, 0.8f, muted, 0.2f);
				for (int t = 0; t < 12; t++) {
					float y = 54.0f - t * 7.0f;
					boolean on = t < Math.round(v * 12.0f);
					b.line(x - 3.0f, y, x + 3.0f, y, 2.0f, 2.0f, on ? tint(v, ice, warn, crit) : muted,
							on ? 0.8f : 0.14f);
				}
			}
		}
		return b.build();
	}

	/** Outlined panel with two clipped corners and a faint inner edge. */
	private static void slab(Builder b, float x0, float y0, float x1, float y1, float z, int ice, int muted, float a) {
		// c is the corner cut. The top-right and bottom-left corners are bevelled, and three
		// fainter lines sit 9 units deeper, inset along the top, bottom and left edges.
		float c = 14.0f;
		b.line(x0, y0, x1 - c, y0, z, 0.9f, ice, a);
		b.line(x1 - c, y0, x1, y0 + c, z, 0.9f, ice, a);
		b.line(x1, y0 + c, x1, y1, z, 0.9f, ice, a);
		b.line(x1, y1, x0 + c, y1, z, 0.9f, ice, a);
		b.line(x0 + c, y1, x0, y1 - c, z, 0.9f, ice, a);
		b.line(x0, y1 - c, x0, y0, z, 0.9f, ice, a);
		b.line(x0 + 3.0f, y0 + 4.0f, x1 - c - 1.0f, y0 + 4.0f, z + 9.0f, 0.45f, muted, a * 0.5f);
		b.line(x0 + 3.0f, y1 - 4.0f, x0 + c + 1.0f, y1 - 4.0f, z + 9.0f, 0.45f, muted, a * 0.5f);
		b.line(x0 + 3.0f, y0 + 4.0f, x0 + 3.0f, y1 - 4.0f, z + 9.0f, 0.45f, muted, a * 0.5f);
	}

	/** Right-angled circuit trace with a ring at each end. */
	private static void trace90(Builder b, float x0, float y0, float x1, float y1, int ice, int muted, float z) {
		// The elbow is at the horizontal midpoint. For (-104, -70) to (-46, -70), mx = -75, and
		// the vertical leg has zero length because the y values match.
		float mx = (x0 + x1) * 0.5f;
		b.line(x0, y0, mx, y0, z, 0.55f, ice, 0.55f);
		b.line(mx, y0, mx, y1, z, 0.55f, ice, 0.55f);
		b.line(mx, y1, x1, y1, z, 0.55f, ice, 0.55f);
		b.origin(x0, y0);
		b.band(2.6f, 3.4f, 0.0f, 360.0f, z, muted, 0.55f);
		b.origin(x1, y1);
		b.band(2.6f, 3.4f, 0.0f, 360.0f, z, ice, 0.7f);
		b.origin(0.0f, 0.0f);
	}

	/** Four slanted hatch strokes. */
	private static void hatch(Builder b, float x, float y, int ice) {
		for (int i = 0; i < 4; i++) {
			// Strokes start 7 apart, and each runs 9 across and 13 up.
			b.line(x + i * 7, y, x + i * 7 + 9.0f, y - 13.0f, 0.0f, 2.6f, ice, 0.72f);
		}
	}

	/**
	 * Nanite panel made almost entirely of cube3 glyphs. It needs at least 4 meters and 24 trace
	 * samples for those sections. A negative speed01 hides the needle.
	 */
	private static HoloPanelMesh.Mesh nanite(Style s, int count, float[] ratios, int ice, int muted, int rim, int warn,
			int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
		Builder b = new Builder(s);
		armourBay(b, "nano", ratios, ice, muted, rim, warn, crit);
		if (count > 0) {
			bodyFrame(b, "nano", ice, warn);
		}
		// Arc field of small cubes, raised and denser towards the top.
		for (int row = 0; row < 9; row++) {
			// Nine rows with radius 98 to 147.6 and 58 to 82 columns, so cols - 1 is never zero.
			// The wave cos²(deg) is 1 at 0° and about 0.06 at ±104°, so the centre is raised and
			// brightest. Rows 0, 4 and 8 use larger ice cubes; the first and last rows and the odd
			// columns are dimmer.
			float r = 98.0f + row * 6.2f;
			int cols = Math.round(58 + row * 3);
			for (int col = 0; col < cols; col++) {
				float t = (float) col / (cols - 1);
				float deg = -104.0f + t * 208.0f;
				float wave = (float) Math.cos(Math.toRadians(deg)) * (float) Math.cos(Math.toRadians(deg));
				float z = -16.0f + 34.0f * wave + row * 1.1f;
				float dens = 0.16f + 0.58f * wave;
				float a = dens * (row != 0 && row != 8 ? 1.0f : 0.55f) * (col % 2 == 0 ? 1.0f : 0.62f);
				cube3(b, polarX(r, deg), polarY(r, deg), z, row % 4 == 0 ? 1.9f : 1.5f, row % 4 == 0 ? ice : muted, a);
			}
		}
		// Four horizontal cube meters.
		if (meters != null && meters.length >= 4) {
			for (int m = 0; m < 4; m++) {
				// Meters sit at y = -54, -39, -24 and -9. Each has 26 cells in three layers, each
				// layer 3.1 lower and 4 deeper. Lit cell alpha falls from 0.9 to 0.76 to 0.62 by
				// layer.
				float y = -54.0f + m * 15.0f;
				float v = Math.max(0.0f, Math.min(1.0f, meters[m]));
				int col = tint(v, ice, warn, crit);
				for (int i = 0; i < 26; i++) {
					boolean on = i < Math.round(v * 26.0f);
					for (int j = 0; j < 3; j++) {
						float z = -6.0f + j * 4.0f;
						cube3(b, -190.0f + i * 4.4f, y + j * 3.1f, z, on ? 2.0f : 1.3f, on ? col : muted,
								on ? 0.9f - j * 0.14f : 0.11f);
					}
				}
				for (int j = 0; j < 3; j++) {
					cube3(b, -198.0f, y + j * 3.1f, -6.0f + j * 4.0f, 1.6f, ice, 0.5f);
				}
			}
		}
		// Trace as stacked cube columns over a baseline.
		if (trace != null && trace.length >= 24) {
			for (int i = 0; i < 24; i++) {
				float v = Math.max(0.0f, Math.min(1.0f, trace[i]));
				// Each column holds 1 to 8 cubes; for example, v = 0.5 gives 1 + round(3.5) = 5.
				// Alpha rises along the column from 0.28 towards 0.8.
				int n = 1 + Math.round(v * 7.0f);
				for (int j = 0; j < n; j++) {
					cube3(b, -176.0f + i * 5.0f, 132.0f - j * 4.2f, -3.0f - j * 2.2f, 1.6f, ice,
							0.28f + 0.52f * ((float) j / n));
				}
			}
			for (int i = 0; i < 24; i++) {
				cube3(b, -176.0f + i * 5.0f, 137.0f, -1.0f, 1.3f, muted, 0.22f);
			}
		}
		// Info rows: the 1-based row index shown as four binary cubes.
		for (int i = 0; i < count; i++) {
			float y = infoY("nano", i, count);
			for (int c = 0; c < 4; c++) {
				for (int j = 0; j < 2; j++) {
					// Parsed as ((i + 1) >> (3 - c)) & 1, so c = 0 is the high bit. Row i = 4
					// shows 5 = 0101, which lights c = 1 and c = 3. Only the low four bits appear,
					// so row 16 shows 0000.
					boolean on = (i + 1 >> 3 - c & 1) != 0;
					cube3(b, -204.0f + c * 3.4f, y + j * 3.2f, -2.0f + j * 3.0f, on ? 1.8f : 1.2f, on ? ice : muted,
							on ? 0.8f : 0.18f);
				}
			}
		}
		// Speed needle across the arc field.
		if (speed01 >= 0.0f) {
			// Uses the same radius and z formulas as the arc field, so the needle cubes sit on the
			// field. A speed01 of 0.5 places the needle at 0°.
			float deg = -104.0f + 208.0f * Math.max(0.0f, Math.min(1.0f, speed01));
			for (int row = 0; row < 9; row++) {
				float r = 98.0f + row * 6.2f;
				float wave = (float) Math.cos(Math.toRadians(deg)) * (float) Math.cos(Math.toRadians(deg));
				cube3(b, polarX(r, deg), polarY(r, deg), -16.0f + 34.0f * wave + row * 1.1f, 2.6f, ice, 0.92f);
			}
		}
		float hr = 150.0f;
		// Six 60° segments starting at -120°. Skipping i = 2 and 3 leaves the arc from 0° to 120°
		// open.
		for (int i = 0; i < 6; i++) {
			if (i != 2 && i != 3) {
				float a0 = -120 + i * 60;
				float a1 = a0 + 60.0f;
				b.line(polarX(hr, a0), polarY(hr, a0), polarX(hr, a1), polarY(hr, a1), 28.0f, 0.5f, muted, 0.22f);
			}
		}
		// Threat level: three cube blocks.
		for (int i = 0; i < 3; i++) {
			// Three 3×3 cube blocks at x = -30, -4 and 22; block i lights when i < threat. Lit
			// blocks use crit when threat >= 3, otherwise warn. A threat of 0 or below leaves all
			// three muted.
			boolean on = i < threat;
			for (int c = 0; c < 3; c++) {
				for (int j = 0; j < 3; j++) {
					cube3(b, -30 + i * 26 + c * 3.4f, -136.0f + j * 3.2f, -2.0f + j * 3.0f, on ? 2.0f : 1.2f,
							on ? threat >= 3 ? crit : warn : muted, on ? 0.88f : 0.14f);
				}
			}
		}
		return b.build();
	}

	/** Pseudo-3D cube from a front face, an offset back face and two side strokes. */
	private static void cube(Builder b, float x, float y, float z, float s, float d, int color, float alpha) {
		// A depth d of 0 or below falls back to the size s. The back face is shifted by off across
		// and 0.55 * off up and pushed t deeper. For s = 2 and d = 2.3, the offset is (0.68,
		// -0.374) at z + 2.3.
		float t = d <= 0.0f ? s : d;
		float off = s * 0.34f;
		float a = Math.max(0.0f, Math.min(1.0f, alpha));
		b.line(x - s * 0.5f, y, x + s * 0.5f, y, z, s, color, a);
		b.line(x - s * 0.5f + off, y - off * 0.55f, x + s * 0.5f + off, y - off * 0.55f, z + t, s * 0.86f, color,
				a * 0.42f);
		b.line(x + s * 0.5f, y, x + s * 0.5f + off, y - off * 0.55f, z + t * 0.5f, s * 0.34f, color, a * 0.62f);
		b.line(x - s * 0.5f, y, x - s * 0.5f + off, y - off * 0.55f, z + t * 0.5f, s * 0.34f, color, a * 0.3f);
	}

	private static void cube3(Builder b, float x, float y, float z, float size, int color, float alpha) {
		// Depth is 1.15 times the size; for example, size 2 gives depth 2.3.
		cube(b, x, y, z, size, size * 1.15f, color, alpha);
	}

	private static void dot(Builder b, float x, float y, float z, float size, int color, float alpha) {
		// One stroke that is size long and size wide, with alpha clamped to 0..1 as in cube.
		b.line(x - size * 0.5f, y, x + size * 0.5f, y, z, size, color, Math.max(0.0f, Math.min(1.0f, alpha)));
	}
}
