/*
 * Turns float geometry into integer pixel cells on a grid of size p. cell quantises one
 * coordinate, line walks the cells between two cells, and seg, span, arcTop and tri build rotated
 * segments, gapped segments, circle tops and filled triangles on top of these. Every method writes
 * (i, j) pairs into a caller-owned int buffer from index n and returns the index after the last
 * pair, so calls can be chained to fill one buffer. A full buffer cuts the output short without
 * any error.
 */
package technologies.next.client;

/**
 * Pixel-cell rasterising helpers. Every method appends (i, j) cell index pairs into an int
 * buffer starting at index n, never writes past the buffer's end, and returns the new write index.
 */
final class PixelStairs {
    private PixelStairs() {}

    /** Coordinate -> integer pixel-cell index for cells of size p. */
    static int cell(float v, int p) {
        // Floor rather than a cast, so negative values land in the right cell: with p = 4, v = -1
        // gives -1, where a cast would give 0.
        return (int) Math.floor(v / p);
    }

    /**
     * Bresenham line from (i0,j0) to (i1,j1), both endpoints included. Consecutive cells are
     * 8-adjacent. Stops early if the buffer fills up.
     */
    static int line(int i0, int j0, int i1, int j1, int[] out, int n) {
        int dx = Math.abs(i1 - i0), dy = -Math.abs(j1 - j0);
        // dy is kept negative so that err = dx + dy balances the two axes; for example, (0,0) to
        // (3,1) visits (0,0), (1,0), (2,1), (3,1).
        int sx = i0 < i1 ? 1 : -1, sy = j0 < j1 ? 1 : -1, err = dx + dy;
        // Room is checked before each pair, so the buffer never holds half a cell; a zero-length
        // line writes just its single cell.
        while (n + 2 <= out.length) {
            out[n++] = i0;
            out[n++] = j0;
            if (i0 == i1 && j0 == j1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; i0 += sx; }
            if (e2 <= dx) { err += dx; j0 += sy; }
        }
        return n;
    }

    /**
     * Rasterise a segment given in a rotated local frame (co/si = cos/sin of the frame's
     * rotation, cx,cy = the frame's centre).
     */
    static int seg(float cx, float cy, float co, float si,
                   float x0, float y0, float x1, float y1, int p, int[] out, int n) {
        // Each local endpoint is rotated by (co, si) and shifted by (cx, cy) before quantising;
        // with co = 1 and si = 0 this is a plain translation.
        int i0 = cell(cx + x0 * co - y0 * si, p), j0 = cell(cy + x0 * si + y0 * co, p);
        int i1 = cell(cx + x1 * co - y1 * si, p), j1 = cell(cy + x1 * si + y1 * co, p);
        return line(i0, j0, i1, j1, out, n);
    }

    /**
     * A gapped line: the local segment from -rOut to rOut at height off (see {@link #seg}),
     * keeping only the cells whose centres lie at least rIn along the line from its midpoint.
     */
    static int span(float cx, float cy, float co, float si, float off, float rIn, float rOut,
                    int p, int[] out, int n) {
        int start = n;
        int end = seg(cx, cy, co, si, -rOut, off, rOut, off, p, out, n);
        int w = start;
        // The local point (0, off) lands at (cx - off*si, cy + off*co), and each cell centre is
        // projected on the direction (co, si).
        float ox = cx - off * si, oy = cy + off * co; // the segment's midpoint
        // Compacts in place: w never passes k, so no unread pair is overwritten. With rIn = 0
        // every cell is kept; otherwise the cells within rIn of the midpoint are dropped, which
        // splits the line in two.
        for (int k = start; k + 1 < end; k += 2) {
            float px = (out[k] + 0.5f) * p - ox, py = (out[k + 1] + 0.5f) * p - oy;
            float along = px * co + py * si; // signed distance along the line
            if (Math.abs(along) >= rIn) { out[w++] = out[k]; out[w++] = out[k + 1]; }
        }
        return w;
    }

    /**
     * Midpoint-circle walk of the top octant pair of a circle of radius r around (ic, jc):
     * each step writes the cell right of centre and, past the first, its mirror on the left.
     */
    static int arcTop(int ic, int jc, int r, int[] out, int n) {
        int y = r, d = 1 - r;
        // Each step needs room for four ints even when only two are written, and the walk stops
        // once x passes y, after 45 degrees on each side. For r = 3 it writes (ic, jc-3), (ic±1,
        // jc-3) and (ic±2, jc-2).
        for (int x = 0; x <= y && n + 4 <= out.length; x++) {
            out[n++] = ic + x; out[n++] = jc - y;
            // Skipping the mirror at x = 0 keeps the centre column from being written twice.
            if (x != 0) { out[n++] = ic - x; out[n++] = jc - y; }
            if (d < 0) d += 2 * x + 3;
            else { d += 2 * (x - y) + 5; y--; }
        }
        return n;
    }

    /**
     * Filled triangle: every cell in the bounding box whose centre lies inside the triangle
     * (either winding, edges included).
     */
    static int tri(float ax, float ay, float bx, float by, float qx, float qy,
                   int p, int[] out, int n) {
        int i0 = cell(Math.min(ax, Math.min(bx, qx)), p), i1 = cell(Math.max(ax, Math.max(bx, qx)), p);
        int j0 = cell(Math.min(ay, Math.min(by, qy)), p), j1 = cell(Math.max(ay, Math.max(by, qy)), p);
        for (int j = j0; j <= j1; j++) {
            for (int i = i0; i <= i1; i++) {
                float x = (i + 0.5f) * p, y = (j + 0.5f) * p;
                float e0 = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
                float e1 = (qx - bx) * (y - by) - (qy - by) * (x - bx);
                float e2 = (ax - qx) * (y - qy) - (ay - qy) * (x - qx);
                // Accepting all three edge values with either sign handles both windings, and the
                // zeros keep cells that lie exactly on an edge. Once the buffer is full the scan
                // continues but writes nothing.
                if (((e0 >= 0 && e1 >= 0 && e2 >= 0) || (e0 <= 0 && e1 <= 0 && e2 <= 0)) && n + 2 <= out.length) {
                    out[n++] = i; out[n++] = j;
                }
            }
        }
        return n;
    }
}
