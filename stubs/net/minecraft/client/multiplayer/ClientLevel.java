// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: only the members VECTOR HUD calls.
// The world state (blocks, entities, time, weather, light) lives in Level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() { return entities; }

    /** players */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
}
