/*
 * Supplies the field of view and the camera roll. rollDeg() always derives roll from the camera's
 * forward and side vectors. When the camera class has a public doABarrelRoll$getRoll method, it
 * returns that value instead, once the value's sign has been matched to the derived roll. The
 * lookup, the sign and the last derived roll live in static fields shared across calls.
 */
package technologies.next.client;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;

import org.joml.Vector3f;

/** Camera attitude: roll is extracted from the camera vectors; when Do a Barrel Roll
 *  exposes its roll on the camera, that value is used instead, with its sign calibrated
 *  once against the extracted roll. */
public final class Attitude {
    private Attitude() {}

    /** Field of view in degrees; volatile so readers on other threads see whole updates. */
    private static volatile float fovDeg = 70f;

    private static boolean hooked = false;
    private static Method dabrRoll;             // null when the reflective roll is unavailable
    private static boolean dabrTried = false;
    private static float dabrSign = 0f;         // 0 until calibrated against the extracted roll

    /**
     * Only sets the flag; repeat calls do nothing.
     */
    static void hook() {
        if (hooked) return;
        hooked = true;
    }

    /**
     * Both bounds are exclusive, so 1 and 179 themselves are ignored and the previous value stays.
     */
    public static void setFovDeg(float deg) {
        if (deg > 1f && deg < 179f) Attitude.fovDeg = deg;   // NaN rejected by both compares
    }

    /** Current field of view in degrees. */
    public static float fovDeg() { return Attitude.fovDeg; }

    /** Camera roll in degrees. */
    public static float rollDeg(Camera cam) {
        // The method is looked up once, on the class of the first camera passed, and later cameras
        // reuse that result.
        if (!dabrTried) {
            dabrTried = true;
            try { dabrRoll = cam.getClass().getMethod("doABarrelRoll$getRoll"); }
            catch (ReflectiveOperationException | RuntimeException e) { dabrRoll = null; } // absent: use the extracted roll
        }
        // Computed on every call, even when the reflective roll is returned, so calibration has a
        // reference and lastRoll stays current.
        float ext = extractRoll(cam);
        if (dabrRoll != null) {
            try {
                float v = ((Number) dabrRoll.invoke(cam)).floatValue();
                // Both readings must exceed 3 degrees so that near-level noise cannot fix the
                // sign; v = -20 with ext = 20 gives sign -1, and later calls return -v.
                if (dabrSign == 0f && Math.abs(v) > 3f && Math.abs(ext) > 3f)
                    dabrSign = (v * ext) >= 0 ? 1f : -1f;    // first clear reading fixes the sign
                return dabrSign == 0f ? ext : v * dabrSign;
            } catch (ReflectiveOperationException e) { dabrRoll = null; } // call failed: fall back to the extracted roll
        }
        return ext;
    }
    private static float lastRoll = 0f;
    private static float extractRoll(Camera cam) {
        Vector3f fwd = new Vector3f(cam.m_253058_());
        // When the view points almost straight up or down, (-z, 0, x) is nearly zero and gives no
        // usable direction, so the previous roll is reused.
        if (Math.abs(fwd.y) > 0.999f) return lastRoll;
        Vector3f r0 = new Vector3f(-fwd.z, 0, fwd.x).normalize();   // zero-roll right
        Vector3f rc = new Vector3f(cam.m_252775_()).negate();       // camera right
        // The cross product of the two right vectors lies along the forward axis, so its dot with
        // fwd is the signed sine, and atan2 then yields -180 to 180 degrees.
        float sin = new Vector3f(r0).cross(rc).dot(fwd);
        float cos = r0.dot(rc);
        lastRoll = (float) Math.toDegrees(Math.atan2(sin, cos));
        return lastRoll;
    }
}
