/*
 * Builds the hotbar's HoloPanelMesh geometry in gui-scale pixels centred on the hotbar. slotX and
 * slotY place nine slots 23 px apart along a sagging parabola, with an optional offhand slot to
 * one side. build draws a rail along the same curve, then draws each slot in its own local frame
 * by moving the builder's origin to the slot's position. The style's depth pushes the unselected
 * slots and the extra rail lines back.
 */
package technologies.next.client;

/** Hotbar geometry builders: slots hang on a shallow parabola, with per-theme slot
  * outlines, a selection accent and an optional wear gauge per slot. */
public final class HotbarMesh {
    private HotbarMesh() {}

    /** Slot i's x offset from hotbar centre at gui-scale px; the offhand slot (i < 0)
      * sits 117px out. */
    public static float slotX(int i) {
        return slotX(i, false);
    }

    public static float slotX(int i, boolean offRight) {
        // Slot 0 sits at -92, slot 4 at the centre and slot 8 at +92.
        return i < 0 ? (offRight ? 117 : -117) : (i - 4) * 23;
    }

    /** Slot i's parabolic sag at gui-scale px, raised two px when selected. */
    public static float slotY(int i, int selected) {
        return slotY(i, selected, false);
    }

    public static float slotY(int i, int selected, boolean offRight) {
        float x = slotX(i, offRight);
        // For example, slot 0 at x = -92 sags by 8464/1250 ≈ 6.77 px, so y ≈ -6.77; the offhand
        // slot at ±117 gives about -10.95.
        return -x * x / 1250f - (i == selected ? 2 : 0);
    }

    public static HoloPanelMesh.Mesh build(String theme, int selected, boolean offhand, float[] wear,
            OmegaMesh.Style style, int ice, int muted, int warm, int crit) {
        return build(theme, selected, offhand, false, wear, style, ice, muted, warm, crit);
    }

    /** Builds the hotbar mesh: a curved rail under the slots, then each slot's outline by
     *  theme, an accent notch on the selected slot and a wear gauge where {@code wear} has a
     *  value ({@code offRight} puts the offhand slot on the right). */
    public static HoloPanelMesh.Mesh build(
            String theme,
            int selected,
            boolean offhand,
            boolean offRight,
            float[] wear,
            OmegaMesh.Style style,
            int ice,
            int muted,
            int warm,
            int crit) {
        // Flat copy of the caller's style: the first two values zeroed, the rest kept.
        OmegaMesh.Style flat =
                new OmegaMesh.Style(
                        0, 0, style.depth(), style.rings(), style.sides(), style.glass(), style.open(),
                        style.beads(), style.title());
        OmegaMesh.Builder b = new OmegaMesh.Builder(flat);
        float depth = style.depth();
        // Curved rail under the slots; a second, fainter one for deep styles.
        int n0 = offRight ? -100 : -104, n1 = offRight ? 104 : 100;
        for (int i = n0; i < n1; i += 4) {
            b.line(
                    i, 13 - i * i / 1250f, i + 4, 13 - (i + 4) * (i + 4) / 1250f,
                    depth + 7, 0.55f, ice, 0.4f);
            if (depth > 20) {
                b.line(
                        i, 15 - i * i / 1250f, i + 4, 15 - (i + 4) * (i + 4) / 1250f,
                        depth + 17, 0.4f, muted, 0.28f);
            }
        }
        // i starts at -1 only when offhand is true, so the offhand slot is drawn first.
        for (int i = offhand ? -1 : 0; i < 9; i++) {
            float sx = slotX(i, offRight), sy = slotY(i, selected, offRight);
            // The selected slot stays at z 0 while the others sit depth*0.24 back, for example 12
            // for a depth of 50.
            float z = i == selected ? 0 : depth * 0.24f;
            // Shapes below are given relative to the slot centre; the origin goes back to 0,0 at
            // the end of each slot.
            b.origin(sx, sy);
            boolean cur = i == selected;
            int c = cur ? ice : muted;
            // theme must not be null, because a switch on a null String throws
            // NullPointerException.
            switch (theme) {
                case "strata" -> { // frame with a cut corner; marker above when selected
                    b.line(-10, -9, 7, -9, z, 0.6f, c, cur ? 0.9f : 0.4f);
                    b.line(7, -9, 10, -6, z, 0.6f, c, 0.5f);
                    b.line(10, -6, 10, 9, z, 0.6f, c, 0.5f);
                    b.line(10, 9, -10, 9, z, 0.6f, c, 0.5f);
                    if (cur) b.line(-10, -12, -3, -12, z, 1.5f, crit, 0.95f);
                }
                case "trace", "mini" -> { // full ring, partial outer arc, radial tick
                    b.band(11, 11.6f, 0, 360, z, c, cur ? 0.9f : 0.4f);
                    b.band(12.5f, 13, -80, 50, z + depth * 0.4f, c, 0.28f);
                    b.radial(11, 14, 0, z, 0.5f, c, 0.6f);
                }
                case "ghost", "nano" -> { // two bracket arcs; ticks when selected
                    b.band(10.6f, 11, -165, -75, z, c, cur ? 0.85f : 0.27f);
                    b.band(10.6f, 11, 20, 110, z, c, cur ? 0.85f : 0.27f);
                    if (cur) b.ticks(12, 1, -80, 70, 5, z, ice, 0.7f);
                }
                case "raptor" -> { // corner brackets and side ticks
                    float hw = 10.5f, hh = 10.5f;
                    for (int s = 0; s < 4; s++) { // corner brackets
                        float sx0 = (s & 1) == 0 ? -1 : 1, sy0 = (s & 2) == 0 ? -1 : 1;
                        b.line(sx0 * hw, sy0 * hh, sx0 * (hw - 4.4f), sy0 * hh, z, 0.7f, c, cur ? 0.95f : 0.42f);
                        b.line(sx0 * hw, sy0 * hh, sx0 * hw, sy0 * (hh - 4.4f), z, 0.7f, c, cur ? 0.95f : 0.42f);
                    }
                    b.line(-hw, 0, -hw + 2.4f, 0, z, 0.55f, c, cur ? 0.8f : 0.3f); // side ticks
                    b.line(hw - 2.4f, 0, hw, 0, z, 0.55f, c, cur ? 0.8f : 0.3f);
                    if (cur) { // selected: chevron above and side bars
                        b.line(-4.2f, -hh - 4.2f, 0, -hh - 0.6f, z, 0.9f, ice, 0.95f);
                        b.line(0, -hh - 0.6f, 4.2f, -hh - 4.2f, z, 0.9f, ice, 0.95f);
                        b.line(-hw - 2.6f, -hh - 2.6f, -hw - 2.6f, hh + 2.6f, z, 0.7f, ice, 0.7f);
                        b.line(hw + 2.6f, -hh - 2.6f, hw + 2.6f, hh + 2.6f, z, 0.7f, ice, 0.7f);
                    }
                }
                default -> { // open arc; selected slot (and every "scan" slot) adds outer arc + ticks
                    // With style.open() the arc spans -255 to 75 degrees, 330 in all, which leaves
                    // a 30-degree gap; otherwise it spans the full -270 to 90.
                    b.band(10.5f, 11.1f, style.open() ? -255 : -270, style.open() ? 75 : 90, z, c, cur ? 0.9f : 0.42f);
                    if (cur || "scan".equals(theme)) {
                        b.band(12, 12.45f, -240, 50, z + depth * 0.35f, ice, 0.55f);
                        b.ticks(12.8f, 1.4f, -150, -30, "scan".equals(theme) ? 14 : 5, z, ice, 0.65f);
                    }
                }
            }
            // raptor skips the notch, because its selected chevron and side bars are drawn in the
            // switch above.
            if (cur && !"raptor".equals(theme)) { // accent notch on the selected slot
                int hot = switch (theme) {
                    case "apex", "strata" -> crit;
                    case "relay", "scan", "draft" -> warm;
                    default -> ice;
                };
                b.band(11.4f, 12.8f, -120, -60, z, hot, 0.95f);
            }
            // Wear index is shifted by one so the offhand slot (-1) maps to 0.
            if (wear != null && i + 1 >= 0 && i + 1 < wear.length && wear[i + 1] >= 0) {
                float w = Math.max(0, Math.min(1, wear[i + 1]));
                // For example, w = 0.6 uses ice, 0.3 uses warm and 0.2 uses crit; at 0.25 and
                // below the gauge also gets a higher alpha.
                int dc = w > 0.5f ? ice : w > 0.25f ? warm : crit;
                if ("raptor".equals(theme)) {
                    b.line(-10.5f, 12.6f, -10.5f + 21f * w, 12.6f, z, 1.1f, dc, w > 0.25f ? 0.6f : 0.9f);
                } else {
                    // The arc starts at -90 and sweeps up to 300 degrees, so w = 0.5 ends at 60;
                    // the raptor bar instead grows up to 21 px, 10.5 px at w = 0.5.
                    b.band(13.4f, 13.9f, -90, -90 + 300 * w, z, dc, w > 0.25f ? 0.55f : 0.85f);
                }
            }
            b.origin(0, 0);
        }
        return b.build();
    }
}
