/*
 * Draws two holographic plates for the items in the player's hands and decides how much of a
 * shared HUD slot they take from a map. claim is meant to run every frame: it compares the hands
 * with the last seen state, opens a five-second hold on a change, then eases share toward 1 or 0,
 * and mapShare hands the map the remainder. render builds the plate mesh once per theme key and
 * ice colour, then draws each non-empty hand's label, model, name and durability or count over it.
 */
package technologies.next.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The held-equipment holograph: two small plates for the main and off hand,
 *  each with the item model, its name and its durability or stack count. */
final class HeldEquipmentPanel {
    private static HoloPanelMesh.Mesh frame;
    private static String cached = "";                // rebuild trigger (signature + colour)
    /** Share of the slot this panel currently claims from the map, 0..1. */
    private static float share;
    /** nanoTime until which a gear change keeps the panel shown. */
    private static long holdUntil;
    private static Item lastMain;
    private static Item lastOff;
    private static int lastMainDmg;
    private static int lastOffDmg;                    // gear-change detection
    /**
     * False until the first gearEvent call, so the very first reading never counts as a change.
     */
    private static boolean seeded;

    static void render(final GuiGraphics ctx, final Minecraft mc, final LocalPlayer player,
                       final float requestedU, final float a, final float dx, final float dy) {
        if (a < 0.02f) {
            return;
        }
        final ItemStack[] hands = {player.m_21205_(), player.m_21206_()};
        if (hands[0].m_41619_() && hands[1].m_41619_()) {
            return;
        }
        // u never exceeds the requested scale and shrinks on small screens: at a width of 440 it
        // is at most 0.5.
        final float u = Math.min(requestedU, Math.min(ctx.m_280182_() / 880f, ctx.m_280206_() / 560f));
        final String key = Signature.key();
        final int ice = SuperiorHud.themeIce();
        final int muted = SuperiorHud.themeInk3();
        final OmegaMesh.Style style = OmegaMesh.style(key);
        final String cache = key + ":" + ice;
        // The mesh depends only on the theme key and ice colour, so it is rebuilt only when either
        // changes.
        if (frame == null || !cache.equals(cached)) {
            cached = cache;
            final OmegaMesh.Builder b = new OmegaMesh.Builder(style);
            // One clipped plate per hand, with a rule above the readout.
            for (int i = 0; i < 2; i++) {
                // Plates sit 71 units apart; each polygon's top-right corner is cut diagonally
                // from (x+22, -25) to (x+31, -17).
                final float x = i * 71;
                b.plate(new float[]{x - 31f, -25f, x + 22f, -25f, x + 31f, -17f, x + 31f, 20f,
                        x - 31f, 20f}, 3f, Math.max(2f, style.depth() * 0.18f), ice, style.glass(), ice);
                b.line(x - 27f, 16f, x + 27f, 16f, 0f, 0.6f, ice, 0.6f);
            }
            frame = b.build();
        }
        // The view takes a quarter of the theme's yaw, reversed, and shifts and tilts with dx and
        // dy.
        final OmegaMesh.View view = new OmegaMesh.View(157f * u + dx * 0.5f, ctx.m_280206_() - 43f * u + dy * 0.5f, u,
                new OmegaMesh.Style(-style.yaw() * 0.25f, 0f, style.depth(), style.rings(), style.sides(),
                        style.glass(), style.open(), style.beads(), ""), -dx * 0.008f, dy * 0.006f);
        HoloPanelRenderer.draw(ctx, frame, a, view);
        for (int i = 0; i < 2; i++) {
            final ItemStack stack = hands[i];
            if (stack.m_41619_()) {
                continue;
            }
            final float x = i * 71;
            SystemsCluster.text(ctx, mc.f_91062_, view, i == 0 ? "MAIN HAND" : "OFF HAND", x, -23f, 0f, 0f,
                    0.42f, muted, a, 57f);
            ctx.m_280168_().m_85836_();
            SystemsCluster.plane(ctx, view, x, -3f, 0f, 0f);
            // renderHeld reports whether a model was drawn; when it was not, the name line reads
            // MODEL N/A.
            final boolean shown = ItemHologram.renderHeld(ctx, stack, 0f, 0f, 31f, ice, a);
            ctx.m_280168_().m_85849_();
            final String value = shown ? stack.m_41786_().getString() : "MODEL N/A";
            SystemsCluster.text(ctx, mc.f_91062_, view, value, x, 10f, 0f, 0f, 0.43f, ice, a, 57f);
            // Durability percentage for damageable gear, otherwise the stack count.
            final String amount = stack.m_41763_()
                    ? Math.round(100f * (1f - (float) stack.m_41773_() / stack.m_41776_())) + "%"
                    : "\u00d7" + stack.m_41613_();
            SystemsCluster.text(ctx, mc.f_91062_, view, amount, x, 22f, 0f, 0f, 0.54f, ice, a, 57f);
        }
    }

    /** The panel's share of the slot: all of it when no map is shown, otherwise
     *  eased toward full for 5 s after a gear change and back to none after. */
    static float claim(final LocalPlayer p, final boolean mapAlive) {
        final ItemStack m = p.m_21205_();
        final ItemStack o = p.m_21206_();
        if (gearEvent(m, o)) {
            // Each event restarts the five-second window, so a nearly broken item keeps it open
            // for as long as it stays low.
            holdUntil = System.nanoTime() + 5_000_000_000L;
        }
        if (!mapAlive) {
            // With no map the panel takes the whole slot at once, skipping the easing.
            share = 1f;
            return 1f;
        }
        final float target = System.nanoTime() < holdUntil ? 1f : 0f;
        // Moves 12% of the remaining gap per call: from 0 toward 1 it reads 0.12, then 0.2256; the
        // step is per call, so the speed follows the call rate.
        share += (target - share) * 0.12f;
        // The snap cuts off the easing's tail so the map gets the whole slot back.
        if (share < 0.02f) {
            share = 0f;
        }
        return share;
    }

    static float mapShare() {
        return 1f - share;
    }

    /** True on a swap, new wear, or while either hand is nearly broken. */
    private static boolean gearEvent(final ItemStack m, final ItemStack o) {
        final Item mi = m.m_41619_() ? null : m.m_41720_();
        final Item oi = o.m_41619_() ? null : o.m_41720_();
        final int md = m.m_41619_() ? 0 : m.m_41773_();
        final int od = o.m_41619_() ? 0 : o.m_41773_();
        // Only a rise in the m_41773_ value counts, so a lower value on the same item raises no
        // event.
        boolean ev = seeded && (mi != lastMain || oi != lastOff || md > lastMainDmg || od > lastOffDmg);
        if (low(m) || low(o)) {
            ev = true;
        }
        // State is saved on every call, so a swap fires once; only the low rule can keep events
        // firing.
        lastMain = mi;
        lastOff = oi;
        lastMainDmg = md;
        lastOffDmg = od;
        seeded = true;
        return ev;
    }

    /** Under a quarter of its durability left. */
    private static boolean low(final ItemStack s) {
        // Example: 200 of 250 gives 1 - 0.8 = 0.2 left, under 0.25, so the stack counts as low.
        return !s.m_41619_() && s.m_41763_() && s.m_41768_() && 1f - (float) s.m_41773_() / s.m_41776_() < 0.25f;
    }
}
