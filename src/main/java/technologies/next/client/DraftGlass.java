/*
 * Caches meshes from HoloPanelMesh and draws them with HoloPanelRenderer. Panels, equipment parts
 * and the reactor gauge are rebuilt only when their geometry, GUI size, material or colours
 * change. Plates and parts use access-ordered LinkedHashMaps as small least-recently-used caches,
 * and the reactor keeps just its last key and mesh. Alpha is supplied at draw time and is not part
 * of any key, so fading reuses the same mesh.
 */
package technologies.next.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

final class DraftGlass {
    private DraftGlass() {}

    /**
     * The key includes the GUI width and height and the current Signature material values, so a
     * resize or a material change builds a new mesh.
     */
    private record Key(float x, float y, float w, float h, int sw, int sh, float u,
                       float fill, float bevel, float gap, int face, int edge) {}

    /**
     * Access order plus a size cap evicts the least recently drawn plate when a 33rd distinct key
     * is added.
     */
    private static final Map<Key, HoloPanelMesh.Mesh> CACHE =
            new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, HoloPanelMesh.Mesh> e) {
            return size() > 32;
        }
    };

    static void plate(GuiGraphics ctx, float x, float y, float w, float h,
                      int face, int edge, float a, float u) {
        // Faint or degenerate plates return before any cache lookup, so they never take a slot.
        if (a < 0.003F || w < 2F || h < 2F) return;
        Signature.Mat m = Signature.material();

        // Colours are masked to 24 bits, so keys differing only in the top byte share one mesh,
        // which is built with alpha 1.
        Key key = new Key(x, y, w, h, ctx.m_280182_(), ctx.m_280206_(), u,
                m.fill(), m.bevel(), m.gap(), face & 0xFFFFFF, edge & 0xFFFFFF);
        HoloPanelMesh.Mesh mesh = CACHE.computeIfAbsent(key, k -> HoloPanelMesh.build(k.x, k.y, k.w, k.h,
                k.sw, k.sh, k.u, Signature.BOW, k.fill, k.bevel, k.gap, k.face, k.edge, 1F));
        HoloPanelRenderer.draw(ctx, mesh, a);
    }

    private record PartKey(int slot, float cx, float cy, float size, int rgb) {}

    private static final Map<PartKey, HoloPanelMesh.Mesh> PARTS =
            new LinkedHashMap<>(8, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<PartKey, HoloPanelMesh.Mesh> e) {
            return size() > 8;
        }
    };

    /**
     * slot indexes SuperiorHud.SIL_PARTS and must lie within it.
     */
    static void equipment(GuiGraphics ctx, int slot, float cx, float cy, float size, int rgb, float a) {
        PartKey key = new PartKey(slot, cx, cy, size, rgb & 0xFFFFFF);
        HoloPanelMesh.Mesh mesh = PARTS.computeIfAbsent(key, k -> HoloPanelMesh.equipment(
                SuperiorHud.SIL_PARTS[k.slot], k.slot, k.cx, k.cy, k.size, k.rgb, 1F));
        HoloPanelRenderer.draw(ctx, mesh, a);
    }

    private record ReactorKey(float cx, float cy, float u,
                              float pct0, float pct1, float pct2, float pct3,
                              int structure, int ink, int warning, int danger) {}

    private static ReactorKey reactorKey;
    private static HoloPanelMesh.Mesh reactorMesh;

    static void reactor(GuiGraphics ctx, float cx, float cy, float u, float[] pct,
                        int structure, int ink, int warning, int danger, float a) {
        // Record equality compares floats exactly, so any change in position, scale or the first
        // four pct values forces a rebuild. pct needs at least four entries.
        ReactorKey key = new ReactorKey(cx, cy, u,
                pct[0], pct[1], pct[2], pct[3],
                structure, ink, warning, danger);
        // rebuild the mesh only when its inputs change
        if (!key.equals(reactorKey)) {
            reactorMesh = HoloPanelMesh.reactor(cx, cy, u, pct,
                    structure, ink, warning, danger);
            reactorKey = key;
        }
        HoloPanelRenderer.draw(ctx, reactorMesh, a);
    }
}
