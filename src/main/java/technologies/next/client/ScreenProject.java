/*
 * Projects a world point to screen pixels by hand. It builds forward, right and up vectors from
 * the camera's yaw and pitch and takes the point's components along them. It then applies a
 * perspective divide scaled by the vertical half-FOV from Attitude.fovDeg(). The horizontal offset
 * is scaled by the half height too, so pixels stay square at any aspect ratio.
 */
package technologies.next.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * world-position -> screen projection from the camera's yaw and pitch and the FOV
 * measured by Attitude.
 */
final class ScreenProject {

    private ScreenProject() {}

    /** writes screen px (x, y) + distance into out, or returns false when not drawably in view */
    static boolean project(Minecraft mc, Vec3 world, int sw, int sh, float[] out) {
        final Camera cam = mc.f_91063_.m_109153_();
        final Vec3 rel = world.m_82546_(cam.m_90583_());
        final double dist = rel.m_82553_();
        if (dist < 0.05) return false; // too close to the camera
        final float yaw = (float) Math.toRadians(cam.m_90590_());
        final float pitch = (float) Math.toRadians(cam.m_90589_());
        final float cy = Mth.m_14089_(yaw), sy = Mth.m_14031_(yaw);
        final float cp = Mth.m_14089_(pitch), sp = Mth.m_14031_(pitch);
        // camera basis from yaw and pitch:
        final double fx = -sy * cp, fy = -sp, fz = cy * cp;       // forward
        final double rx = -cy, ry = 0, rz = -sy;                   // right
        final double ux = -sy * sp, uy = cp, uz = cy * sp;         // up
        final double zf = rel.f_82479_ * fx + rel.f_82480_ * fy + rel.f_82481_ * fz;    // depth (positive ahead)
        // Depth must be at least 5% of the distance, which keeps points within about 87° of the
        // view axis and away from a near-zero divide.
        if (zf < dist * 0.05) return false;                        // behind or nearly perpendicular to the view
        final double xr = rel.f_82479_ * rx + rel.f_82480_ * ry + rel.f_82481_ * rz;    // cam.x
        final double yu = rel.f_82479_ * ux + rel.f_82480_ * uy + rel.f_82481_ * uz;    // cam.y
        final double tanV = Math.tan(Math.toRadians(Attitude.fovDeg() * 0.5));
        final double halfH = sh * 0.5, halfW = sw * 0.5;
        // Example: with depth 10, xr = 1, a FOV of 70° (tan 35° ≈ 0.7) and a screen height of
        // 1080, the point lands about 1 / 7 * 540 ≈ 77 px right of centre.
        final double px = halfW + (xr / (zf * tanV)) * halfH;      // +px right
        final double py = halfH - (yu / (zf * tanV)) * halfH;      // +py down
        out[0] = (float) px;
        out[1] = (float) py;
        out[2] = (float) dist;
        return true;
    }
}
