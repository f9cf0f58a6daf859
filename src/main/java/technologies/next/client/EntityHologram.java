/*
 * Draws a living entity's model scaled to a requested pixel height, turned a half turn about Z and
 * by yaw about Y. On a RuntimeException it returns false and stores a message that lastFailure
 * exposes. Each call clears that message first.
 */
package technologies.next.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public final class EntityHologram {

    private EntityHologram() {}

    private static String failure = "";

    public static String lastFailure() {
        return failure;
    }

    public static boolean render(GuiGraphics ctx, LivingEntity entity,
                                 float centerX, float centerY, float heightPx,
                                 int rgb, float alpha, float yawRadians) {
        failure = "";
        // These early rejections return false but leave failure empty.
        if (entity == null || heightPx <= 0F || alpha < 0.003F || !Float.isFinite(heightPx)) return false;
        try {
            // The entity height is floored at 0.1 to avoid huge sizes. For example, 60 px for a
            // 1.8-tall entity gives 33.3, cast to 33.
            float size = heightPx / Math.max(0.1F, entity.m_20206_());
            Quaternionf pose = new Quaternionf().rotateZ(3.1415927F).rotateY(yawRadians);

            // The y passed is the center plus half the height, which is the bottom of the figure's
            // box.
            InventoryScreen.m_280432_(
                    ctx, (int) centerX, (int) (centerY + heightPx / 2F),
                    (int) size, pose, null, entity);
            return true;
        } catch (RuntimeException ex) {
            failure = "HOLOGRAM MODEL UNAVAILABLE";
            return false;
        }
    }
}
