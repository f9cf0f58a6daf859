// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: only the members VECTOR HUD calls.
// There is no audio: a play prints "[sound] <event id>"; a sound stays active until the next client tick.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.FrameLog;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        active.add(sound);
        FrameLog.print("sound", sound.m_7904_().toString());
    }

    public void play(SoundInstance sound) { m_120367_(sound); }

    /** stop */
    public void m_120399_(SoundInstance sound) { active.remove(sound); }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) { return active.contains(sound); }

    /** tick: the sounds played before this tick have ended (they have no length here). */
    public void tick() { active.clear(); }
}
