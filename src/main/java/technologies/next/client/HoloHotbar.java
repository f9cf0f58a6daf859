/*
 * Draws the hotbar as a holographic row unless FriendlyHud takes over. Each frame it folds the
 * selected slot, theme colours, off-hand presence and side, and per-slot wear into a string key,
 * rebuilds the plate mesh through HotbarMesh only when that key changes, draws the plate, then
 * places each item icon on its slot's plane using HotbarMesh's slot coordinates.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

// The hotbar as a holographic row: a cached plate mesh with per-slot wear,
// the off-hand socket on the side the off hand is held, and the item icons
// drawn on each slot's plane, the selected one raised to the front.

final class HoloHotbar {
    private HoloHotbar() {}

    // ------------------------------------------------------------- the row
    private static String key = "";
    /**
     * Cached between frames and replaced together with key.
     */
    private static HoloPanelMesh.Mesh mesh;

    /** Per-slot durability left (off hand first, then slots 1..9); -1 when the
     *  item is not damaged. Baked into the mesh. */
    private static final float[] WEAR = new float[10];

    // ================================================================= render

    static void render(final GuiGraphics ctx, final Minecraft mc, final LocalPlayer p,
                       final int sw, final int sh, final float u,
                       final float dx, final float dy) {
        // When FriendlyHud is active it draws the hotbar itself and nothing below runs, so the
        // cached mesh is left untouched.
        if (FriendlyHud.active()) {
            FriendlyHud.hotbar(ctx, mc, p, sw, sh, u);
            return;
        }

        // —— live state ————————————————————————————————————————————————
        final String theme = Signature.key();
        final OmegaMesh.Style s = OmegaMesh.style(theme);
        final OmegaMesh.Style flat = new OmegaMesh.Style(0f, 0f, s.depth(), s.rings(), s.sides(), s.glass(),
                s.open(), s.beads(), s.title());
        // Scale is held to 0.8..1.3 and then to sw/270: at sw 240 it becomes about 0.889.
        float scale = Math.max(0.8f, Math.min(1.3f, u));
        scale = Math.min(scale, sw / 270f);
        final OmegaMesh.View view = new OmegaMesh.View(
                sw * 0.5f + dx * 0.4f, sh - 17f * scale + dy * 0.35f, scale, flat, 0f, 0f);
        final int selected = p.m_150109_().f_35977_;
        final int ice = SuperiorHud.themeIce();
        final int muted = SuperiorHud.themeInk3();
        final int warm = SuperiorHud.themeHot();
        final int crit = SuperiorHud.themeRed();
        final boolean off = !p.m_21206_().m_41619_();
        final boolean offRight = p.m_5737_() == HumanoidArm.LEFT;

        // —— geometry key + rebuild ——————————————————————————————————————
        final StringBuilder nk = new StringBuilder(theme).append(':').append(selected)
                .append(':').append(ice)
                .append(':').append(muted)
                .append(':').append(warm)
                .append(':').append(crit)
                .append(':').append(off)
                .append(':').append(offRight);
        // i = -1 is the off hand, stored at WEAR[0]; slots 0..8 fill WEAR[1..9].
        for (int i = -1; i < 9; i++) {
            final ItemStack st = i < 0 ? p.m_21206_() : p.m_150109_().m_8020_(i);
            float w = -1f;
            if (!st.m_41619_() && st.m_41768_()) {
                w = 1f - (float) st.m_41773_() / st.m_41776_();
            }
            WEAR[i + 1] = w;
            // Wear is keyed in 1/24 steps so the mesh isn't rebuilt every hit.
            nk.append(':').append(w < 0f ? -1 : Math.round(w * 24f));
        }
        // Example: 0.5 of durability left keys as 12, and 0.51 still rounds to 12, so the mesh is
        // kept.
        final String next = nk.toString();
        // Because selected is part of the key, changing slots always rebuilds the mesh.
        if (mesh == null || !key.equals(next)) {
            key = next;
            mesh = HotbarMesh.build(theme, selected, off, offRight, WEAR, s, ice, muted, warm, crit);
        }

        // —— the row plate ——————————————————————————————————————————————
        HoloPanelRenderer.draw(ctx, mesh, 1f, view);

        // —— the per-slot icons ————————————————————————————————————————————
        for (int i = off ? -1 : 0; i < 9; i++) {
            final ItemStack item = i < 0 ? p.m_21206_() : p.m_150109_().m_8020_(i);
            if (item.m_41619_()) {
                continue;
            }
            final PoseStack ms = ctx.m_280168_();
            ms.m_85836_();
            SystemsCluster.plane(ctx, view, HotbarMesh.slotX(i, offRight), HotbarMesh.slotY(i, selected, offRight),
                    i == selected ? 0f : s.depth() * 0.24f, 0f);
            // The -8, -8 offset centres a 16-pixel item icon on the plane's origin.
            ctx.m_280480_(item, -8, -8);
            ctx.m_280370_(mc.f_91062_, item, -8, -8);
            ctx.m_280262_();
            ms.m_85849_();
        }
    }
}
