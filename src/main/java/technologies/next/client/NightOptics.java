/*
 * Renders a night-vision and thermal overlay over the world. The per-tick tick method turns level
 * light, mode and config into an eased strength and three channel weights (night, heat, cold).
 * Either renderWorld or renderAfterWorld then reads those values, depending on whether an Iris
 * shader pack is active. The frame is blitted into sceneCopy, living entities are drawn into
 * heatMask as flat silhouettes whose alpha is a heat byte, and pass draws a fullscreen quad
 * through the optics program. The quad reads both textures and writes back to the main target. All
 * state is static, so tick, the render hooks and cycle share it.
 */
package technologies.next.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;

import technologies.next.SuperiorHudMod;

/**
 * NIGHT OPTICS — night vision and thermal overlay.
 *
 * <ul>
 *   <li><b>AUTO</b> (default) — on only in dark places (block light and sky light,
 *       less ambient darkness, below 8).</li>
 *   <li><b>NIGHT</b> — manually forced, daylight included.</li>
 *   <li><b>THERMAL</b> — heat and cold channels.</li>
 * </ul>
 *
 * <p>The frame is copied into a staging target and the screen is re-rendered from it
 * through the optics shader, together with a mask of nearby entities drawn as flat
 * silhouettes whose alpha carries their heat value.
 */
public final class NightOptics {

	private NightOptics() { }

	public enum Mode { AUTO, NIGHT, THERMAL }

	/** Master switch — persisted in {@link HudConfig#nightOptics}. */
	public static boolean enabled = HudConfig.get().nightOptics;
	/** Active mode — persisted in {@link HudConfig#opticsMode}. */
	public static Mode mode = parseMode(HudConfig.get().opticsMode);
	/** Entity fusion overlay — persisted in {@link HudConfig#opticsFusion}. */
	public static boolean fusion = HudConfig.get().opticsFusion;

	/**
	 * Unknown or null config strings fall back to AUTO instead of throwing, so a stale or
	 * hand-edited opticsMode never blocks startup.
	 */
	private static Mode parseMode(String s) {
		try { return s == null ? Mode.AUTO : Mode.valueOf(s); }
		catch (IllegalArgumentException e) { return Mode.AUTO; }
	}

	/** Consecutive dark ticks needed to switch the optics on (~0.5 s). */
	static final int ENTER_TICKS = 10;
	/** Consecutive bright ticks needed to switch off (~1.5 s). */
	static final int EXIT_TICKS = 30;

	/** Light-boost fraction in night and in thermal mode. */
	static final float LIGHT_NIGHT = 0.60f;
	static final float LIGHT_THERMAL = 0.45f;

	/** Entity heat-fusion parameters. */
	static final double HEAT_RANGE = 64.0;
	/** Hard cap on outlined entities per frame (crowd protection). */
	static final int HEAT_MAX = 96;

	/** Heat values written into the mask per kind of entity. */
	static final int HEAT_LOCKED = 255;
	static final int HEAT_PLAYER = 235;
	static final int HEAT_HOSTILE = 220;
	static final int HEAT_PASSIVE = 200;
	static final int HEAT_UNDEAD = 160;

	/** Debounce state, advanced from {@link #tick}; the draw reads only the result. */
	private static boolean autoDark;
	private static int darkRun;
	private static int brightRun;
	/**
	 * Announced state from the previous tick: 0 off, 2 thermal without a shader pack, 1 any other
	 * engaged state; tick compares against it to fire cues only on transitions.
	 */
	private static int shown;
	private static float strength, prevStrength;

	/** Per-channel mix weights, eased toward the active mode's targets. */
	private static float nightW, heatW, coldW;

	/**
	 * Wraps through 0..996 and is passed to the shader in the Fx uniform.
	 */
	private static int frame;

	/** Shader objects — GL resources. */
	private static ShaderInstance program;
	/**
	 * Colour-only copy of the main target, because pass samples the frame while drawing back into
	 * main.
	 */
	private static TextureTarget sceneCopy;
	/**
	 * Built with depth so it can take main's depth before entities are drawn into it.
	 */
	private static TextureTarget heatMask;

	public static void init() { }

	/** Registers the optics shader. */
	public static void registerShaders(RegisterShadersEvent event) {
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					new ResourceLocation("vectorhud", "optics"), DefaultVertexFormat.f_85814_),
					s -> program = s);
		} catch (IOException e) {
			program = null; // the effect degrades to a no-op, never crashes the screen
		}
	}

	/** Cycle AUTO → NIGHT → THERMAL; announced to the player. */
	public static void cycle(Minecraft mc) {
		// Advances by ordinal modulo the value count, so THERMAL wraps back to AUTO. The new mode
		// is saved before any announcement.
		mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
		HudConfig.get().opticsMode = mode.name();
		HudConfig.get().save();
		// Without a player the mode still changes and is saved; only the chat line and voice cue
		// are skipped.
		if (mc.f_91074_ != null) {
			mc.f_91074_.m_5661_(Component.m_264568_(
					switch (mode) {
						case AUTO -> "vectorhud.optics.auto";
						case NIGHT -> "vectorhud.optics.night";
						case THERMAL -> "vectorhud.optics.thermal";
					},
					switch (mode) {
						case AUTO -> "OPTICS · AUTO";
						case NIGHT -> "OPTICS · NIGHT VISION";
						case THERMAL -> "OPTICS · THERMAL";
					}), true);
			switch (mode) {
				case AUTO -> HudVoice.cue("optics_auto");
				case NIGHT -> HudVoice.cue("optics_night");
				case THERMAL -> HudVoice.cue("optics_thermal");
			}
		}
	}

	/** Per-tick: darkness debounce + ignition/extinguish audio + eased strengths. */
	public static void tick(Minecraft mc) {
		prevStrength = strength;
		// Re-read every tick, so a config change made elsewhere takes effect within one tick.
		enabled = HudConfig.get().nightOptics;
		fusion = HudConfig.get().opticsFusion;
		boolean live = enabled && mc.f_91073_ != null && mc.f_91074_ != null && SuperiorHud.isOnline();
		boolean pack = live && shaderPackInUse();
		if (live) {
			// Hysteresis: a dark tick resets the bright run and a bright tick resets the dark run,
			// so one flickering tick restarts the opposite count. Switching on needs 10 dark ticks
			// in a row; switching off needs 30 bright ones.
			if (darkHere(mc.f_91073_, mc.f_91074_.m_20183_())) {
				brightRun = 0;
				if (++darkRun >= ENTER_TICKS) autoDark = true;
			} else {
				darkRun = 0;
				if (++brightRun >= EXIT_TICKS) autoDark = false;
			}
		} else {
			autoDark = false;
			brightRun = 0;
			darkRun = 0;
		}
		// NIGHT and THERMAL ignore the darkness debounce; AUTO engages only while autoDark holds.
		boolean on = live && (mode != Mode.AUTO || autoDark);

		float tn = 0, th = 0, tc = 0;
		if (on) {
			switch (mode) {
				case AUTO -> { tn = 1; th = (fusion && SuperiorHud.isBattle()) ? 1 : 0; }
				case NIGHT -> tn = 1;
				case THERMAL -> { th = 1; tc = 1; }
			}
			// With an external shader pack only the night channel is kept.
			if (pack) { tn = 1; th = 0; tc = 0; }
		}
		// Example: THERMAL with a pack gives 1, not 2, because the pack path shows only night
		// vision.
		int now = !on ? 0 : (mode == Mode.THERMAL && !pack ? 2 : 1);
		if (now == 0 && shown != 0) HudVoice.cue("optics_off");
		else if (now != 0 && now != shown) {
			if (shown == 0) HudVoice.cue("optics_engaged");
			// Plays on every change into an engaged state, including a switch between 1 and 2,
			// while the engaged cue plays only when coming up from 0.
			mc.m_91106_().m_120367_(SimpleSoundInstance
					.m_119755_(SuperiorHudMod.SUPERIOR_NIGHTVISION, 1.0f, 1.0f));
			if (pack && mode == Mode.THERMAL)
				mc.f_91074_.m_5661_(Component.m_264568_(
						"vectorhud.optics.thermal_pack", "OPTICS · THERMAL → NIGHT (shader pack)"), true);
		}
		shown = now;
		// Rises by 0.125 per tick, fully on after 8 ticks, and falls by one sixth, fully off after
		// 6 ticks.
		strength = on ? Math.min(1, strength + 0.125f) : Math.max(0, strength - 0.16666667f);
		if (on) { // chase the target so mode changes crossfade instead of snap
			// Each tick closes 35% of the remaining gap: 0 to 1 goes 0.35, 0.5775, 0.725. While
			// off the weights are frozen, so re-engaging resumes from their last values.
			nightW += (tn - nightW) * 0.35f;
			heatW += (th - heatW) * 0.35f;
			coldW += (tc - coldW) * 0.35f;
		}
	}

	/** Dark = block light below 8 and sky light, less ambient darkness, below 8. */
	static boolean darkHere(Level level, BlockPos pos) {
		if (level.m_45517_(LightLayer.BLOCK, pos) >= 8) return false;
		int sky = level.m_45517_(LightLayer.SKY, pos);
		// Ambient darkness is only subtracted when the sky value is at least 8 and the dimension
		// check passes. Example: sky 15 with darkness 11 gives 4, which counts as dark.
		if (sky >= 8 && level.m_6042_().f_223549_()) sky -= ambientDarkness(level);
		return sky < 8;
	}

	/** Skylight dampening by time of day and weather (0 = full daylight, 11 = deep night). */
	static int ambientDarkness(Level level) {
		// r and t are 1 when their level factors read 0 and fall by 5/16 per unit of factor.
		double r = 1 - level.m_46722_(1.0f) * 5.0f / 16.0;
		double t = 1 - level.m_46661_(1.0f) * 5.0f / 16.0;
		// The cosine is clamped to ±0.25, so f spans 0..1. Example: f = 1 with r = t = 1 gives (1
		// − 1) × 11 = 0, and f = 0 gives 11.
		double f = 0.5 + 2 * Mth.m_14008_(Mth.m_14089_(level.m_46942_(1.0f) * 6.2831855f), -0.25, 0.25);
		return (int) ((1 - f * r * t) * 11);
	}

	// ------------------------------------------------------------------
	// Accessors for the render hooks.
	// ------------------------------------------------------------------

	/** Light-boost fraction for the renderer, blended between night and thermal
	 * by the cold channel; 0 when off. */
	public static float lightBoost() {
		float s = strength;
		// Off returns exactly 0 so the renderer can skip its boost.
		if (s <= 0) return 0;
		// coldW selects between 0.60 and 0.45. Example: s = 1, coldW = 0.5 gives 0.525; full
		// thermal gives 0.45.
		return s * Mth.m_14179_(coldW, LIGHT_NIGHT, LIGHT_THERMAL);
	}

	/** Night-vision lift for the shader pack path; same as {@link #lightBoost}. */
	public static float shaderNightVision() { return lightBoost(); }

	/** Backdrop amount: night channel only, faded out by the cold channel. */
	public static float backdrop() {
		// Example: full night gives 1 × 1 × 1 × 0.5 = 0.5; full thermal, with coldW at 1, gives 0.
		return strength * nightW * (1 - coldW) * BACKDROP;
	}

	public static Mode mode() { return mode; }

	/** Eased engage/disengage level (0 = off, 1 = fully engaged) for the UI. */
	public static float strength(float tickDelta) {
		// Blends the last two tick values by the partial tick so the fade is smooth between ticks.
		return Mth.m_14179_(tickDelta, prevStrength, strength);
	}

	// ------------------------------------------------------------------
	// World pass — heat mask and fullscreen optics shader
	// ------------------------------------------------------------------

	public static void renderWorld(WorldRenderContext ctx) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || program == null) return;
		float td = ctx.tickDelta();
		float s = strength(td);
		// This hook and renderAfterWorld test shaderPackInUse oppositely, so only one of them runs
		// a pass per frame. Below 0.003 the effect is treated as invisible.
		if (s <= 0.003f || shaderPackInUse()) return;
		RenderTarget main = mc.m_91385_();
		int w = main.f_83915_, h = main.f_83916_;
		if (w <= 0 || h <= 0) return;
		ensureTargets(w, h);
		frame = (frame + 1) % 997; // frame counter for the shader
		// Flush renderer-queued world geometry first: it draws into whatever
		// target is active before this hook fires.
		if (ctx.consumers() instanceof MultiBufferSource.BufferSource b) b.m_109911_();

		// Screen-space heat mask: cleared to transparent, then entity silhouettes.
		heatMask.m_83931_(0, 0, 0, 0);
		// Cleared every frame even when heat is off, so the shader never samples silhouettes left
		// from an earlier frame.
		heatMask.m_83954_(Minecraft.f_91002_);
		if (heatW > 0.01f) {
			heatMask.m_83945_(main);  // main's depth holds the world so far
			heatMask.m_83947_(false); // viewport stays put
			try { renderHeat(ctx, mc, td); }
			finally { main.m_83947_(false); } // main bound again, viewport kept
		}

		// Runs with the heat mask bound or not; when heatW is small the mask is empty.
		pass(main, w, h, s, nightW, heatW, coldW, false);
	}

	/** Finish pass while an external shader pack renders: night channel only. */
	public static void renderAfterWorld() {
		float td = Minecraft.m_91087_().m_91296_();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || program == null) return;
		float s = strength(td);
		// The pack path never draws a heat mask, so heat and cold are passed as 0.
		if (s <= 0.003f || !shaderPackInUse()) return;
		RenderTarget main = mc.m_91385_();
		int w = main.f_83915_, h = main.f_83916_;
		if (w <= 0 || h <= 0) return;
		ensureTargets(w, h);
		frame = (frame + 1) % 997;
		// nightW is floored at 0.001 so the pass always gets a non-zero night weight.
		pass(main, w, h, s, Math.max(nightW, 0.001f), 0, 0, true);
	}

	private static void pass(RenderTarget main, int w, int h,
			float s, float nw, float hw, float cw, boolean overlay) {
		// scene → staging copy (read/draw framebuffer, colour bit, nearest filter)
		GlStateManager._glBindFramebuffer(36008, main.f_83920_);
		// The blit copies the full w × h frame into sceneCopy; ensureTargets must already have
		// sized it to match.
		GlStateManager._glBindFramebuffer(36009, sceneCopy.f_83920_);
		GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h,
				16384, 9728);

		main.m_83947_(overlay); // the shader-pack path also sets the viewport

		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableBlend();
		RenderSystem.disableCull();
		RenderSystem.setShader(() -> program);
		// Unit 0 is the frame copy and unit 1 the heat mask.
		RenderSystem.setShaderTexture(0, sceneCopy.m_83975_());
		RenderSystem.setShaderTexture(1, heatMask.m_83975_());

		Uniform params = program.m_173348_("Params");
		// Uniform lookups are null-checked, so a shader lacking Params or Fx still draws.
		if (params != null) params.m_142588_(s, nw, hw, cw);
		Uniform fx = program.m_173348_("Fx");
		// The sign carries the FriendlyHud flag. The +1 keeps frame 0 distinguishable, giving −1
		// instead of 0.
		if (fx != null) fx.m_142588_(FriendlyHud.active() ? -(frame + 1f) : frame,
				(float) w / h, 1f / w, 1f / h);
		// The quad spans 0..1 on x and y; the vertex format carries only position.
		BufferBuilder buf = Draw.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
		buf.m_5483_(0, 0, 0).m_5752_();
		buf.m_5483_(1, 0, 0).m_5752_();
		buf.m_5483_(1, 1, 0).m_5752_();
		buf.m_5483_(0, 1, 0).m_5752_();
		BufferUploader.m_231202_(buf.m_231175_());

		// Unbinds unit 1 and restores cull, depth write and depth test that the pass turned off.
		RenderSystem.setShaderTexture(1, 0);
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
	}

	/** Creates or resizes the staging targets (linear filtering). */
	private static void ensureTargets(int w, int h) {
		// The filter mode is set again after every resize as well as after creation.
		if (sceneCopy == null) { sceneCopy = new TextureTarget(w, h, false, Minecraft.f_91002_);
			sceneCopy.m_83936_(9729); }
		else if (sceneCopy.f_83915_ != w || sceneCopy.f_83916_ != h) {
			sceneCopy.m_83941_(w, h, Minecraft.f_91002_); sceneCopy.m_83936_(9729); }
		if (heatMask == null) { heatMask = new TextureTarget(w, h, true, Minecraft.f_91002_);
			heatMask.m_83936_(9729); }
		else if (heatMask.f_83915_ != w || heatMask.f_83916_ != h) {
			heatMask.m_83941_(w, h, Minecraft.f_91002_); heatMask.m_83936_(9729); }
		if (heatImm == null) {
			// Allocated once with 1 << 18 = 262144 bytes and reused for every heat draw.
			heatAlloc = new BufferBuilder(1 << 18);
			heatImm = MultiBufferSource.m_109898_(heatAlloc);
		}
	}

	/** Draws nearby living entities into the heat mask as flat silhouettes. */
	private static void renderHeat(WorldRenderContext ctx, Minecraft mc, float td) {
		EntityRenderDispatcher disp = mc.m_91290_();
		Camera cam = ctx.camera();
		Vec3 c = cam.m_90583_();
		PoseStack ms = ctx.matrixStack();
		if (ms == null) return;
		Frustum frustum = ctx.frustum();
		Entity focus = cam.m_90592_();
		boolean third = cam.m_90594_();
		LivingEntity locked = Targeting.locked(mc);
		double maxD2 = HEAT_RANGE * HEAT_RANGE;
		// Counts only entities actually drawn, for the HEAT_MAX cap.
		int kept = 0;
		// Set to false for the loop and always restored to true in the finally block, even if a
		// draw throws.
		disp.m_114468_(false);
		try {
			for (Entity e : mc.f_91073_.m_104735_()) {
				// Non-living entities and armor stands never get a silhouette.
				if (!(e instanceof LivingEntity le) || e instanceof ArmorStand) continue;
				// Skips the camera's own entity in first person only. Distance is compared
				// squared: 64 × 64 = 4096.
				if (!le.m_6084_() || (e == focus && !third) || e.m_20238_(c) > maxD2) continue;
				// Culling is fail-safe: with no frustum available we render anyway.
				if (frustum != null && !disp.m_114397_(e, frustum, c.f_82479_, c.f_82480_, c.f_82481_)) continue;
				// Stored in a static because HEAT_PROVIDER reads heatAlpha when the dispatcher
				// asks it for a buffer, so it must be set before each draw.
				heatAlpha = heatOf(le, locked);
				Vec3 p = e.m_20318_(td);
				disp.m_114384_(e, p.f_82479_ - c.f_82479_, p.f_82480_ - c.f_82480_, p.f_82481_ - c.f_82481_,
						e.m_5675_(td), td, ms, HEAT_PROVIDER, 0xF000F0);
				// Stops after 96 silhouettes; with more entities in range, the ones that come
				// first in iteration order are kept.
				if (++kept >= HEAT_MAX) break;
			}
		} finally {
			disp.m_114468_(true);
			// Flushes queued silhouettes while heatMask is still bound, before renderWorld rebinds
			// main.
			heatImm.m_109911_();
		}
	}

	static final float BACKDROP = 0.5f;

	private static int heatAlpha = 200;

	/** Heat byte per entity. */
	private static int heatOf(LivingEntity e, LivingEntity locked) {
		// Checks are ordered. A locked target is always 255 whatever its kind, and an undead enemy
		// gets 160 because the undead test comes before Enemy.
		return e == locked ? HEAT_LOCKED
				: e instanceof Player ? HEAT_PLAYER
				: e.m_6336_() == MobType.f_21641_ ? HEAT_UNDEAD
				: e instanceof Enemy ? HEAT_HOSTILE : HEAT_PASSIVE;
	}

	/** Entity layers paint only a flat white silhouette into the mask
	 * (alpha = {@link #heatAlpha}); every other layer is swallowed. */
	private static final MultiBufferSource HEAT_PROVIDER = type -> {
		// Only render types in one vertex format are drawn, minus one excluded sheet; every other
		// layer goes to Void and leaves no mark.
		if (type.m_110508_() != DefaultVertexFormat.f_85812_ || type == Sheets.m_110791_())
			return Void.INSTANCE;
		// heatAlpha is read when the buffer is requested, so each entity's layers carry that
		// entity's heat.
		return new Heat(NightOptics.heatImm.m_6299_(type), NightOptics.heatAlpha);
	};
	private static BufferBuilder heatAlloc;
	private static MultiBufferSource.BufferSource heatImm;

	/** Forwards geometry with white colour, the heat byte as alpha, no overlay and full light. */
	private record Heat(VertexConsumer d, int alpha) implements VertexConsumer {
		public VertexConsumer m_5483_(double x, double y, double z) { d.m_5483_(x, y, z); return this; }
		public void m_5752_() { d.m_5752_(); }
		/**
		 * Colour calls here are ignored; only per-vertex colour is rewritten below.
		 */
		public void m_7404_(int r, int g, int b, int a) { }
		public void m_141991_() { }
		/**
		 * Incoming colour is discarded and replaced by white with the heat byte as alpha, so the
		 * mask holds heat only in alpha.
		 */
		public VertexConsumer m_6122_(int r, int g, int b, int a) {
			d.m_6122_(255, 255, 255, alpha); return this;
		}
		public VertexConsumer m_7421_(float u, float v) { d.m_7421_(u, v); return this; }
		/**
		 * Overlay coordinates are replaced by a fixed overlay value, so per-entity overlay tints
		 * never reach the mask.
		 */
		public VertexConsumer m_7122_(int u, int v) { d.m_86008_(OverlayTexture.f_118083_); return this; }
		public VertexConsumer m_7120_(int u, int v) { d.m_85969_(0xF000F0); return this; }
		public VertexConsumer m_5601_(float x, float y, float z) { d.m_5601_(x, y, z); return this; }
	}

	/** A consumer that swallows everything (providers must return non-null). */
	private enum Void implements VertexConsumer {
		/**
		 * Single shared instance; it keeps no state, so reuse across layers is harmless.
		 */
		INSTANCE;
		public VertexConsumer m_5483_(double x, double y, double z) { return this; }
		public void m_5752_() { }
		public void m_7404_(int r, int g, int b, int a) { }
		public void m_141991_() { }
		public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
		public VertexConsumer m_7421_(float u, float v) { return this; }
		public VertexConsumer m_7122_(int u, int v) { return this; }
		public VertexConsumer m_7120_(int u, int v) { return this; }
		public VertexConsumer m_5601_(float x, float y, float z) { return this; }
	}

	// ------------------------------------------------------------------
	// Shader-pack detection via Iris's public API (reflective, so Iris
	// stays optional).
	// ------------------------------------------------------------------

	private static boolean irisChecked, irisApi;
	private static Method irisInUse;
	private static Object irisInstance;

	/** True while an Iris shader pack is in use; false when Iris is absent. */
	public static boolean shaderPackInUse() {
		if (!irisChecked) {
			// Set before the lookup, so a failed lookup is not retried on later calls.
			irisChecked = true;
			try {
				Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
				irisInstance = api.getMethod("getInstance").invoke(null);
				irisInUse = api.getMethod("isShaderPackInUse");
				irisApi = true;
			} catch (Throwable ignored) {
				irisApi = false; // Iris not installed (or API shape changed)
			}
		}
		if (!irisApi) return false;
		try {
			// Each call queries Iris afresh, so toggling a pack in game is seen the next frame;
			// any invocation failure reports false.
			return (Boolean) irisInUse.invoke(irisInstance);
		} catch (Throwable t) {
			return false;
		}
	}
}
