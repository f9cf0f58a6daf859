/*
 * Builds a reticle mesh through TargetReticleMesh once for each distinct theme, lock, reach and
 * colour pair. The meshes are kept in a bounded cache and handed each frame to HoloPanelRenderer
 * with a fixed style.
 */
package technologies.next.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/** Cached reticle mesh per theme+lock+reach+color, drawn per-frame by HoloPanelRenderer. */
final class ThemedReticle {
    private record Key(String theme, boolean lock, boolean reach, int ice, int hot) {}
    private static final Map<Key, HoloPanelMesh.Mesh> CACHE =
            new LinkedHashMap<Key, HoloPanelMesh.Mesh>() {
                // The map keeps insertion order, so when a 33rd key is added the earliest inserted
                // entry is dropped, even if it was just used.
                @Override protected boolean removeEldestEntry(Map.Entry<Key, HoloPanelMesh.Mesh> e) { return size() > 32; }
            };

    static HoloPanelMesh.Mesh mesh(String theme, boolean lock, boolean reach, int ice, int hot) {
        return CACHE.computeIfAbsent(new Key(theme, lock, reach, ice, hot),
            k -> TargetReticleMesh.build(k.theme, k.lock, k.reach, k.ice, k.hot));
    }

    static void render(GuiGraphics ctx, String theme, float x, float y, float u, float a,
                       boolean locked, boolean reach, int ice, int hot) {
        OmegaMesh.Style style = new OmegaMesh.Style(0, 0, 5f, 3, 0, 0.04f, false, false, "");
        HoloPanelRenderer.draw(ctx, mesh(theme, locked, reach, ice, hot), a,
            new OmegaMesh.View(x, y, u, style, 0, 0));
    }
}
