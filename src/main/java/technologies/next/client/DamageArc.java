/*
 * Tracks recent hits on the local player and draws each one as a fading arc around a center point,
 * turned toward where the hit came from. tick runs once per update: it advances a shared clock,
 * spots a new hit when a counter rises, and stores the hit's bearing and severity in a small
 * bounded queue. It also drops expired entries. render reads the same static queue and clock to
 * fade each arc in and then out.
 */
package technologies.next.client;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class DamageArc {
    private DamageArc() {}

    /**
     * bearing is in degrees relative to the player's facing, severity scales both alpha and size,
     * and born is the clock value when the hit was recorded.
     */
    private record Hit(float bearing, float severity, int born) {}

    /**
     * An arc's lifetime in ticks: render fades it to zero over this span, and tick drops it once
     * it is older.
     */
    private static final int LIFE = 34;
    private static final int MAX = 4;
    private static final ArrayDeque<Hit> HITS = new ArrayDeque<>();
    private static int prevHurt = 0;
    /**
     * -1 means no earlier reading, so the first tick after a reset counts no health as lost.
     */
    private static float prevHealth = -1F;
    private static int clock = 0;

    public static void tick(Minecraft mc) {
        LocalPlayer pl = mc.f_91074_;
        // Without a player all state is cleared, so a later session starts with no stale arcs and
        // no false hit from an old counter value.
        if (pl == null) {
            HITS.clear();
            prevHurt = 0;
            prevHealth = -1F;
            return;
        }
        clock++;
        // A hit counts only when f_20916_ rises above last tick's value, so a steady or falling
        // counter adds nothing.
        boolean struck = pl.f_20916_ > prevHurt;
        float hp = pl.m_21223_();
        float lost = prevHealth < 0F ? 0F : Math.max(0F, prevHealth - hp);

        // Both readings are saved before the early return, so the next tick always compares
        // against this one.
        prevHurt = pl.f_20916_;
        prevHealth = hp;

        if (!struck) {
            HITS.removeIf(h -> clock - h.born() > LIFE);
            return;
        }

        Vec3 from = sourceOf(pl);
        if (from != null) {
            Vec3 d = from.m_82492_(pl.m_20185_(), 0D, pl.m_20189_());
            if (d.m_165925_() > 1.0e-4) {
                // bearing of the source relative to where the player is facing
                float world = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
                // The bearing is made relative to the player's yaw and passed through
                // Mth.m_14177_. For example, a world bearing of 90 and a yaw of 60 give 30 before
                // that call.
                float rel = Mth.m_14177_(world - pl.m_146908_());
                // For example, losing 3 health gives lost / 6 = 0.5, which is then passed to
                // Mth.m_14036_ with bounds 0.35 and 1.
                float sev = Mth.m_14036_(lost / 6F, 0.35F, 1F);
                // At most MAX arcs are kept, and the oldest goes first, so a fifth hit pushes out
                // the first.
                if (HITS.size() >= MAX) HITS.pollFirst();
                HITS.addLast(new Hit(rel, sev, clock));
            }
        }
        HITS.removeIf(h -> clock - h.born() > LIFE);
    }

    /**
     * Tries sources in order: the entity from m_21188_, then the direct or causing entity of the
     * last damage source, then that source's own position, then a point inferred from motion. It
     * returns null when none applies.
     */
    private static Vec3 sourceOf(Player pl) {
        Entity att = pl.m_21188_();
        if (att != null && att != pl) return att.m_20182_();
        DamageSource src = pl.m_21225_();
        if (src != null) {
            Entity e = src.m_7640_() != null ? src.m_7640_() : src.m_7639_();
            if (e != null && e != pl) return e.m_20182_();
            Vec3 p = src.m_7270_();
            if (p != null) return p;
        }
        // fall back to the knockback direction
        Vec3 v = pl.m_20184_();
        if (v.m_165925_() > 0.004)
            return new Vec3(pl.m_20185_() - v.f_82479_ * 8D, pl.m_20186_(), pl.m_20189_() - v.f_82481_ * 8D);
        return null;
    }

    public static void render(GuiGraphics ctx, float cx, float cy, float u, float a) {
        if (HITS.isEmpty() || a < 0.05F) return;
        for (Hit h : HITS) {
            float age = (clock - h.born()) / (float) LIFE;
            if (age >= 1F) continue;
            // The envelope rises linearly over the first 12% of life, then falls to zero. Age 0.06
            // gives k = 0.5, and age 0.56 gives 1 - 0.44 / 0.88 = 0.5.
            float k = age < 0.12F ? age / 0.12F : 1F - (age - 0.12F) / 0.88F;
            float al = a * h.severity() * k;
            if (al < 0.02F) continue;

            // With severity 1 the arc spans 44 degrees with a thickness of 4u. With severity 0.35
            // it spans about 32 degrees with a thickness of about 2.4u.
            float half = 13F + 9F * h.severity();
            float rIn = 26F * u;
            float rOut = rIn + (1.6F + 2.4F * h.severity()) * u;

            HudDraw.arc(ctx, cx, cy, rIn, rOut, h.bearing() - half, h.bearing() + half,
                    SuperiorHud.withAlpha(SuperiorHud.hotColor(), al * 0.85F));

            // This is a narrow 4.4-degree marker just inside the ring, at full al, pointing
            // exactly along the bearing.
            HudDraw.arc(ctx, cx, cy, rIn - 3.4F * u, rIn - 0.6F * u, h.bearing() - 2.2F, h.bearing() + 2.2F,
                    SuperiorHud.withAlpha(SuperiorHud.hotColor(), al));
        }
    }
}
