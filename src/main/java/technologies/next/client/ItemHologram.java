/*
 * Draws an item stack's ordinary GUI icon, scaled to a requested pixel size and centred on a
 * point, and records status strings describing the last call. renderHeld shares the same path.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class ItemHologram {
    private ItemHologram() {}

    /**
     * Only a successful render sets this, so it keeps its previous value after a failed call.
     */
    private static String representation = "";
    private static String failure = "";

    public static String lastRepresentation() { return representation; }
    public static String lastFailure() { return failure; }

    public static boolean render(GuiGraphics ctx, ItemStack stack, float centerX, float centerY, float size, int rgb, float alpha) {
        // Cleared on every call, so lastFailure() reflects only the most recent render.
        failure = "";
        // Alpha below 0.02 is treated like an empty stack: "EMPTY" is recorded and false returned.
        if (stack == null || stack.m_41619_() || alpha < 0.02F) {
            failure = "EMPTY";
            return false;
        }

        representation = "FALLBACK GUI VIEW (VERSION BRANCH)";

        PoseStack ms = ctx.m_280168_();
        ms.m_85836_();
        ms.m_252880_(centerX, centerY, 0);
        // Item icons are 16x16, centred on the requested point
        float k = size / 16.0F;
        // A size of 32 gives k = 2, so the 16x16 icon covers 32x32; z is left unscaled.
        ms.m_85841_(k, k, 1.0F);
        // Drawing at -8, -8 puts the icon's centre on the translated origin.
        ctx.m_280480_(stack, -8, -8);
        ms.m_85849_();
        return true;
    }

    public static boolean renderHeld(GuiGraphics ctx, ItemStack stack, float centerX, float centerY, float size, int rgb, float alpha) {
        return render(ctx, stack, centerX, centerY, size, rgb, alpha);
    }
}
