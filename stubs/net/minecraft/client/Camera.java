// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera: only the members VECTOR HUD calls.
// Real rotation math on JOML; the stand-in game places it each frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private boolean detached;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Places the camera (what Camera.setup does from the entity in the game). */
    public void set(Entity entity, boolean detached, Vec3 position, float xRot, float yRot) {
        this.entity = entity;
        this.detached = detached;
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** getPosition */
    public Vec3 m_90583_() { return position; }
    /** getXRot */
    public float m_90589_() { return xRot; }
    /** getYRot */
    public float m_90590_() { return yRot; }
    /** rotation */
    public Quaternionf m_253121_() { return rotation; }
    /** getLookVector */
    public Vector3f m_253058_() { return forwards; }
    /** getLeftVector */
    public Vector3f m_252775_() { return left; }
    /** getEntity */
    public Entity m_90592_() { return entity; }
    /** isDetached */
    public boolean m_90594_() { return detached; }
}
