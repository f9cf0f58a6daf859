package technologies.next.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The frame's camera, captured once per rendered level (Forge's AFTER_ENTITIES stage) so every
 * world-anchored draw projects off the same view-projection. {@link #taken} counts captures, so
 * {@link #fresh} tells a newly captured frame from a stale one.
 */
final class NanoView {
    private NanoView() {}

    /**
     * Guards against a second listener, which would advance taken twice per capture.
     */
    private static boolean hooked;

    /** View-projection as of {@link #taken}; mutated in place, never allocated. */
    private static final Matrix4f VIEW_PROJ = new Matrix4f();
    /** Reused {@code transform} target: JOML multiplies in place, so the input must be scratch. */
    private static final Vector4f CLIP = new Vector4f();
    private static double camX, camY, camZ;
    /** Capture counter. */
    private static long taken;
    /** {@link #taken} as of the last {@link #frame} call. -1 = never. */
    private static long seen = -1;
    /** Whether a capture happened since the previous {@link #frame} call. */
    private static boolean live;

    /**
     * Register the camera readback once: a Forge-bus listener that, at AFTER_ENTITIES, takes the
     * event's projection turned by the camera's pitch and yaw, and the camera position. Safe to
     * call repeatedly.
     */
    static void hook() {
        if (hooked) return;
        hooked = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RenderLevelStageEvent.class, c -> {
            // The event fires once per render stage; one stage keeps taken at one step per frame.
            if (c.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
            Camera cam = c.getCamera();
            // Both angles go from degrees to radians, and the second gets an extra half turn. The
            // matrix gets no translation: project subtracts the camera position itself and passes
            // camera-relative coordinates.
            VIEW_PROJ.set(c.getProjectionMatrix()).rotateXYZ(
                    cam.m_90589_() * 0.017453292f,
                    cam.m_90590_() * 0.017453292f + (float) Math.PI, 0f);
            // Kept as doubles so the subtraction in project stays precise far from the world
            // origin.
            Vec3 p = cam.m_90583_();
            camX = p.f_82479_;
            camY = p.f_82480_;
            camZ = p.f_82481_;
            taken++;
        });
    }

    /** Call once per frame: compares the capture counter against its value at the last call. */
    static void frame() {
        // taken > 0 keeps fresh false until the first capture. A second frame with no new
        // capture reads as not live.
        live = taken != seen && taken > 0;
        seen = taken;
    }

    /** This frame had a new capture, so the held view-projection is current. */
    static boolean fresh() { return live; }

    /**
     * Project a world point into {@code [x, y, cameraDistance]} using the captured camera, written
     * into {@code out} so hot paths never allocate.
     *
     * <p>Returns false without writing {@code out} for a point on the camera or behind it. Otherwise
     * writes {@code out} and returns whether the point lies within a loose bound around the screen.</p>
     */
    static boolean project(double wx, double wy, double wz, float sw, float sh, float[] out) {
        double rx = wx - camX, ry = wy - camY, rz = wz - camZ;
        double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (d < 0.05) return false; // the eye itself: the divide below is a flash, not a point
        CLIP.set((float) rx, (float) ry, (float) rz, 1f);
        VIEW_PROJ.transform(CLIP);
        // The threshold scales with distance, so points grazing the eye plane are rejected too.
        if (!(CLIP.w > d * 0.05)) return false; // behind, grazing, or NaN
        float nx = CLIP.x / CLIP.w, ny = CLIP.y / CLIP.w;
        // Converts normalized coordinates to pixels with y flipped: ny = 1 maps to 0, the top, and
        // nx = 0 maps to sw / 2.
        out[0] = (nx + 1f) * 0.5f * sw;
        out[1] = (1f - ny) * 0.5f * sh;
        // Euclidean distance to the camera, not clip depth.
        out[2] = (float) d;
        // Loose bound: points slightly past the edge still count as on screen.
        return nx > -1.5f && nx < 1.5f && ny > -1.5f && ny < 1.5f;
    }
}
