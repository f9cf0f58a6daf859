/*
 * Predicts where a shot from the player's current weapon would land and draws that prediction in
 * the world. tick() picks a profile of speed, gravity and pitch offset from what the player holds
 * or is using. It then steps a simulated shot for up to 140 ticks, testing each step against
 * blocks and living entities. It stores the path, impact point, hit entity, range, drop and flight
 * time in static fields. renderWorld() only reads that stored state, and because tick clears it
 * first, a tick that finds no profile also hides the drawing.
 */
package technologies.next.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class Ballistics {

    private Ballistics() {}

    /**
     * One simulated step per game tick; 140 steps equal the 7 seconds reported when nothing is
     * hit.
     */
    private static final int MAX_TICKS = 140;
    /**
     * Start position of each simulated step, in order; rebuilt on every tick and drawn by
     * renderWorld.
     */
    private static final List<Vec3> points = new ArrayList<>();
    private static Vec3 impact = null;
    private static LivingEntity hitEntity = null;
    private static double range = 0;
    private static double drop = 0;
    private static float flightSec = 0;
    private static boolean active = false;

    public static boolean isActive() { return active; }
    public static double range() { return range; }
    public static double drop() { return drop; }
    public static float flightSec() { return flightSec; }
    public static LivingEntity hitEntity() { return hitEntity; }

    // {speed , gravity , pitchOffsetDeg} 未使用は null
    private static float[] profile(LocalPlayer pl) {
        ItemStack use = pl.m_21211_();
        if (pl.m_6117_() && !use.m_41619_()) {
            UseAnim a = use.m_41780_();
            if (a == UseAnim.BOW) {
                float pull = BowItem.m_40661_(pl.m_21252_());
                return pull < 0.12f ? null : new float[]{pull * 3f, 0.05f, 0f};
            }
            if (a == UseAnim.SPEAR) {
                // 槍のチャージ構え
                return pl.m_21252_() < 10 ? null : new float[]{2.5f, 0.05f, 0f};
            }
        }
        ItemStack hand = pl.m_21205_();
        // Fixed profiles for the remaining held items; the first match in this order wins.
        if (hand.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(hand)) return new float[]{3.15f, 0.05f, 0f};
        if (hand.m_150930_(Items.f_42452_) || hand.m_150930_(Items.f_42521_) || hand.m_150930_(Items.f_42584_)) return new float[]{1.5f, 0.03f, 0f};
        if (hand.m_150930_(Items.f_42736_) || hand.m_150930_(Items.f_42739_)) return new float[]{0.5f, 0.05f, -20f};
        if (hand.m_150930_(Items.f_42612_)) return new float[]{0.7f, 0.07f, -20f};
        return null;
    }

    public static void tick(Minecraft mc) {
        // Reset first so any early return below leaves renderWorld with nothing to draw.
        active = false;
        points.clear();
        impact = null;
        hitEntity = null;
        LocalPlayer pl = mc.f_91074_;
        // Also stops when the HUD is offline or FairPlay disallows the ballistics setting; active
        // stays false.
        if (pl == null || mc.f_91073_ == null || !SuperiorHud.isOnline() || !FairPlay.allow(HudConfig.get().ballistics)) return;
        float[] prof = profile(pl);
        if (prof == null) return;
        active = true;
        float pitch = pl.m_146909_() + prof[2], yaw = pl.m_146908_();
        // Degrees to radians; pitch already includes the profile's offset.
        float pr = pitch * 0.017453292f, yr = yaw * 0.017453292f;
        Vec3 dir = new Vec3(-Mth.m_14031_(yr) * Mth.m_14089_(pr), -Mth.m_14031_(pr), Mth.m_14089_(yr) * Mth.m_14089_(pr));
        boolean rightHanded = pl.m_5737_() == HumanoidArm.RIGHT;
        // Horizontal unit vector across the yaw, used to shift the launch point toward the side
        // given by m_5737_.
        Vec3 right = new Vec3(-Mth.m_14089_(yr), 0, -Mth.m_14031_(yr)).m_82541_();
        // Launch point: from m_146892_(), 0.34 sideways, 0.22 down and 0.45 along the aim.
        Vec3 pos = pl.m_146892_()
                .m_82549_(right.m_82490_(rightHanded ? 0.34 : -0.34))
                .m_82520_(0, -0.22, 0)
                .m_82549_(dir.m_82490_(0.45));
        Vec3 vel = dir.m_82490_(prof[0]);
        for (int t = 0; t < MAX_TICKS; t++) {
            Vec3 next = pos.m_82549_(vel);
            // The block ray ignores fluids, so the predicted path passes straight through water.
            HitResult hr = mc.f_91073_.m_45547_(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pl));
            Vec3 segEnd = hr.m_6662_() == HitResult.Type.MISS ? next : hr.m_82450_();
            // The entity search ends at the block hit point, so entities behind a wall are
            // ignored. The box is this step's bounds grown by 0.35, filtered by m_6084_, and the
            // player is excluded.
            EntityHitResult ehr = ProjectileUtil.m_37304_(mc.f_91073_, pl, pos, segEnd,
                    new AABB(pos, segEnd).m_82400_(0.35), e -> e instanceof LivingEntity le && le.m_6084_() && e != pl);
            // An entity hit takes precedence over a block hit in the same step.
            if (ehr != null && ehr.m_82443_() instanceof LivingEntity le) { impact = ehr.m_82450_(); hitEntity = le; }
            else if (hr.m_6662_() != HitResult.Type.MISS) impact = hr.m_82450_();
            // The step's start is added even on the impact step, so the path ends one step short
            // of the impact point.
            points.add(pos);
            if (impact != null) {
                // Range uses m_165924_ of the offset from m_146892_(); drop is positive when the
                // impact is below that point.
                range = impact.m_82546_(pl.m_146892_()).m_165924_();
                drop = pl.m_146892_().f_82480_ - impact.f_82480_;
                // Steps are counted from one at 20 per second: an impact on t = 29 gives 30 / 20 =
                // 1.5 s.
                flightSec = (t + 1) / 20f;
                return;
            }
            pos = next;
            // Drag, then gravity: a level shot at speed 3.0 becomes 2.97 forward and -0.05
            // vertical after one step.
            vel = vel.m_82490_(0.99).m_82492_(0, prof[1], 0);
        }
        // No impact within MAX_TICKS: the loop added 140 points, so the list is non-empty and its
        // last point gives range and drop.
        Vec3 last = points.get(points.size() - 1);
        range = last.m_82546_(pl.m_146892_()).m_165924_();
        drop = pl.m_146892_().f_82480_ - last.f_82480_;
        // 140 steps / 20 per second.
        flightSec = 7f;
    }

    public static void renderWorld(WorldRenderContext ctx) {
        if (!active || points.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = ctx.camera().m_90583_();
        PoseStack ms = ctx.matrixStack();
        Quaternionf rot = ctx.camera().m_253121_();

        // Every state change made here is undone at the end; the guard above returns before any
        // change.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // With the depth test off, the path shows through terrain.
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // 命中予測時は暖色、それ以外は ice 色
        boolean hitPredicted = hitEntity != null;
        float[] icf = SuperiorHud.iceScaledF(0.7f, 1.03f, 1.06f);
        float r = hitPredicted ? 1.0f : icf[0];
        float g = hitPredicted ? 0.45f : icf[1];
        float b = hitPredicted ? 0.35f : icf[2];

        // 軌道線
        if (points.size() >= 3) {
            BufferBuilder buf = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // 2点おきに描画（quad半径0.045なので密度は十分）
            int drawn = 0;
            // Starts at index 2 and takes every other point, so the first two steps near the
            // launch point are never drawn.
            for (int i = 2; i < points.size(); i += 2) {
                Vec3 p = points.get(i);
                // 至近（2.4block以内）はスキップ
                if (p.m_82557_(cam) < 5.76D) continue;
                // Alpha fades from 0.75 at the start to about 0.375 at the end; with 40 points,
                // index 20 gets 0.5625.
                float a = 0.75f * (1f - i / (float) points.size() * 0.5f);
                float s = 0.045f;
                ms.m_85836_();
                // Offset from the camera and rotated by its rotation so each quad faces the
                // viewer; the push/pop pair keeps the stack balanced per point.
                ms.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                ms.m_252781_(rot);
                Matrix4f mBase = ms.m_85850_().m_252922_();
                buf.m_252986_(mBase, -s, -s, 0).m_85950_(r, g, b, a).m_5752_();
                buf.m_252986_(mBase,  s, -s, 0).m_85950_(r, g, b, a).m_5752_();
                buf.m_252986_(mBase,  s,  s, 0).m_85950_(r, g, b, a).m_5752_();
                buf.m_252986_(mBase, -s,  s, 0).m_85950_(r, g, b, a).m_5752_();
                ms.m_85849_();
                drawn++;
            }
            // Flushed only when at least one quad was written.
            if (drawn > 0) Draw.flush(buf);
        }

        // 進行ダイヤ
        if (points.size() > 4) {
            // The marker moves 1.35 points per tick and wraps around: with 40 points, t = 100
            // gives index 20.
            float t = (mc.f_91074_.f_19797_ + ctx.tickDelta()) * 1.35f;
            Vec3 p = points.get((int) (t % points.size()));
            // 至近（2.4block以内）なら描かない
            if (p.m_82557_(cam) < 5.76D) p = null;
            if (p != null) {
                ms.m_85836_();
                ms.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                ms.m_252781_(rot);
                Matrix4f tm = ms.m_85850_().m_252922_();
                BufferBuilder tb = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                // A faint outer square with a small bright core, both in one buffer.
                float gs = 0.13f;
                tb.m_252986_(tm, -gs, -gs, 0).m_85950_(r, g, b, 0.30f).m_5752_();
                tb.m_252986_(tm,  gs, -gs, 0).m_85950_(r, g, b, 0.30f).m_5752_();
                tb.m_252986_(tm,  gs,  gs, 0).m_85950_(r, g, b, 0.30f).m_5752_();
                tb.m_252986_(tm, -gs,  gs, 0).m_85950_(r, g, b, 0.30f).m_5752_();
                float hs2 = 0.055f;
                tb.m_252986_(tm, -hs2, -hs2, 0).m_85950_(0.95f, 0.99f, 1f, 0.95f).m_5752_();
                tb.m_252986_(tm,  hs2, -hs2, 0).m_85950_(0.95f, 0.99f, 1f, 0.95f).m_5752_();
                tb.m_252986_(tm,  hs2,  hs2, 0).m_85950_(0.95f, 0.99f, 1f, 0.95f).m_5752_();
                tb.m_252986_(tm, -hs2,  hs2, 0).m_85950_(0.95f, 0.99f, 1f, 0.95f).m_5752_();
                Draw.flush(tb);
                ms.m_85849_();
            }
        }

        // 着弾地点
        Vec3 mark = impact;
        // When an entity is predicted to be hit and m_6084_ holds, the marker follows its current
        // position at m_20227_(0.55) instead of the stored impact point.
        if (hitEntity != null && hitEntity.m_6084_())
            mark = new Vec3(hitEntity.m_20185_(), hitEntity.m_20227_(0.55), hitEntity.m_20189_());
        // 0.9block 未満は消す / 3block 未満は縮小
        float markScale = 1f;
        if (mark != null) {
            // Scale ramps linearly from 0.34 at 0.9 blocks to 1 at 3 blocks: at 1.95 blocks it is
            // 0.34 + 0.66 × 1.05 / 2.1 = 0.67.
            double md = Math.sqrt(mark.m_82557_(cam));
            if (md < 0.9) mark = null;
            else if (md < 3.0) markScale = (float) (0.34 + 0.66 * (md - 0.9) / 2.1);
        }
        if (mark != null) {
            Vec3 impactPos = mark;
            // The ring radius swings between 0.32 and 0.44 times markScale over tick time.
            float pulse = markScale * (0.38f + 0.06f * Mth.m_14031_((mc.f_91074_.f_19797_ + ctx.tickDelta()) * 0.5f));
            ms.m_85836_();
            ms.m_85837_(impactPos.f_82479_ - cam.f_82479_, impactPos.f_82480_ - cam.f_82480_, impactPos.f_82481_ - cam.f_82481_);
            ms.m_252781_(rot);
            Matrix4f m = ms.m_85850_().m_252922_();
            BufferBuilder rb = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // An outer ring 0.045 wide and an inner ring at 45% radius and 0.03 wide, both scaled
            // with the marker.
            ring(rb, m, pulse, pulse + 0.045f * markScale, r, g, b, 0.9f);
            ring(rb, m, pulse * 0.45f, pulse * 0.45f + 0.03f * markScale, r, g, b, 0.65f);
            Draw.flush(rb);
            ms.m_85849_();

            // The label needs a consumer buffer; without one, only the rings are drawn.
            if (ctx.consumers() != null) {
                Font tr = mc.f_91062_;
                String txt = String.format("%.1fm ・ %.1fs", range, flightSec);
                ms.m_85836_();
                // Placed 0.55 above the marker and scaled with it.
                ms.m_85837_(impactPos.f_82479_ - cam.f_82479_, impactPos.f_82480_ + 0.55 * markScale - cam.f_82480_, impactPos.f_82481_ - cam.f_82481_);
                ms.m_252781_(rot);
                float flipX = Billboard.signX(ctx.camera());
                // The negative Y scale keeps the text upright; the X sign from Billboard mirrors
                // it when it is seen from the back.
                ms.m_85841_(flipX * 0.028f * markScale, -0.028f * markScale, 0.028f);
                // Centered by shifting left half its width; warm color when an entity hit is
                // predicted.
                tr.m_271703_(txt, -tr.m_92895_(txt) / 2f, 0, hitPredicted ? 0xFFFFD24A : 0xFFAEE7FF, false,
                        ms.m_85850_().m_252922_(), ctx.consumers(), Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                ms.m_85849_();
            }
        }
        // Restores the state changed at the start.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Draws an annulus of 24 quads, each spanning 15 degrees between radii rIn and rOut in the
     * matrix's XY plane.
     */
    private static void ring(BufferBuilder buf, Matrix4f m, float rIn, float rOut, float r, float g, float b, float a) {
        int segs = 24;
        for (int i = 0; i < segs; i++) {
            float a0 = (float) (Math.PI * 2 * i / segs), a1 = (float) (Math.PI * 2 * (i + 1) / segs);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0), c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            buf.m_252986_(m, c0 * rIn, s0 * rIn, 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, c0 * rOut, s0 * rOut, 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, c1 * rOut, s1 * rOut, 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, c1 * rIn, s1 * rIn, 0).m_85950_(r, g, b, a).m_5752_();
        }
    }
}
