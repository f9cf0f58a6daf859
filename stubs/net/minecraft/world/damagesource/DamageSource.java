// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource: only the members VECTOR HUD calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Takes a plain message id where the game takes a damage type holder, so it carries no damage type
 * or tags.
 */
public class DamageSource {
    private final String msgId;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) { this(msgId, directEntity, causingEntity, null); }

    /** getMsgId / getEntity / getDirectEntity / getSourcePosition */
    public String m_19385_() { return msgId; }
    public Entity m_7639_() { return causingEntity; }
    public Entity m_7640_() { return directEntity; }
    public Vec3 m_7270_() {
        return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.m_20182_() : null;
    }
}
