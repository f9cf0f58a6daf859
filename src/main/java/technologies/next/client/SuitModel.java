/*
 * Provides the suit model entry points as fixed results: render draws nothing and reports false,
 * footOffset returns NaN, and failure gives a fixed message.
 */
package technologies.next.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

/**
 * No-op stub: the suit model is not supported on 1.20.1, so nothing is
 * rendered and no model information is available.
 */
public final class SuitModel {

    private SuitModel() {
    }

    /** Always returns false on 1.20.1 — there is no player model to project. */
    public static boolean render(GuiGraphics ctx, Player player,
                                 float centerX, float centerY, float heightPx,
                                 int rgb, float alpha, float yawRadians) {
        // Always false, so callers must handle the case where no model is drawn.
        return false;
    }

    /** NaN tells the caller there is no model information. */
    public static float footOffset(Player player, float yawRadians) {
        return Float.NaN;
    }

    public static String failure() {
        // A fixed text that callers can show in place of the model.
        return "SUIT MODEL UNSUPPORTED ON 1.20.1";
    }

    public static String source() {
        return "";
    }

    /**
     * Does nothing, since no model state is ever held.
     */
    public static void invalidate() {
    }
}
