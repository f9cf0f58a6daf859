/*
 * Picks the horizontal mirror sign for camera-facing text, so that labels read correctly from
 * either side.
 */
package technologies.next.client;

import net.minecraft.client.Camera;

import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** camera の回転からビルボードの左右の符号を返す */
final class Billboard {
    private Billboard() {}

    /** +1 正対 / -1 背面 */
    static float signX(Camera camera) {
        return signX(camera.m_253121_(), camera.m_90590_());
    }

    static float signX(Quaternionfc rotation, float cameraYaw) {
        Vector3f x = rotation.transform(new Vector3f(1, 0, 0));
        double yaw = Math.toRadians(cameraYaw);
        // Dots the rotated X axis with (-cos yaw, -sin yaw); zero counts as facing.
        return (x.x * -Math.cos(yaw) + x.z * -Math.sin(yaw)) >= 0 ? 1f : -1f;
    }
}
