/*
 * Hooks the game renderer's FOV result to divide it while the scope is active, and captures the
 * world projection matrix passed into the world render call for later vector drawing. The first
 * FOV call also checks once whether InGameHudMixin is registered for the HUD class and logs the
 * result. The FOV hook and the capture share no state. Only the one-shot logging flag persists
 * between calls.
 */
package technologies.next.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import technologies.next.client.Scope;

/**
 * Scope's FOV zoom, via {@code GameRenderer.getFov}'s RETURN: while the scope is active the
 * returned FOV is divided by {@link Scope#fovDivisor(float)}. The first call also logs whether
 * {@code InGameHudMixin} was applied to the HUD class.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /**
     * Static, so the audit runs once per process rather than once per renderer instance.
     */
    @Unique private static boolean vhud$scopeFovLogged = false;

    @Inject(method = "method_3196(Lnet/minecraft/class_4184;FZ)F",
            at = @At("RETURN"), cancellable = true, require = 1)
    private void vhud$scopeFov(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        if (!vhud$scopeFovLogged) {
            // The flag is set before logging and auditing, so a failed audit is not retried on
            // later frames.
            vhud$scopeFovLogged = true;
            technologies.next.SuperiorHudMod.LOGGER.info(
                "[SCOPE] getFov injection live — FOV zoom path hooked (GameRenderer#getFov RETURN)");
            vhud$auditHud();
        }
        // When changingFov is false or the scope is inactive, the FOV is returned unchanged.
        if (!changingFov || !Scope.active()) return;
        // For example, a returned FOV of 70 with a divisor of 4 becomes 17.5.
        cir.setReturnValue(cir.getReturnValueF() / Scope.fovDivisor(tickDelta));
    }

    @Unique
    private static void vhud$auditHud() {
        try {
            Class<?> hud = class_329.class;
            String mixin = "technologies.next.mixin.client.InGameHudMixin";
            // Application is decided from the registered mixin infos; the merged handler names
            // found on the HUD class are only reported.
            boolean applied = vhud$mixinApplied(hud.getName(), mixin) || vhud$mixinApplied(hud.getName(), mixin);
            StringBuilder merged = new StringBuilder();
            // Reports merged handlers by keeping the part of each declared method name from
            // "vhud$" onward, so a name like "handler$zz$vhud$render" is listed as "vhud$render",
            // joined with commas.
            for (java.lang.reflect.Method m : hud.getDeclaredMethods()) {
                String n = m.getName();
                int at = n.indexOf("vhud$");
                if (at >= 0) merged.append(merged.length() == 0 ? "" : ", ").append(n.substring(at));
            }
            // This only chooses between an error log and an info log. The merged list is printed
            // in both cases.
            if (!applied) {
                technologies.next.SuperiorHudMod.LOGGER.error(
                    "[VECTOR HUD] InGameHudMixin is NOT applied to {} — 'Replace vanilla HUD' and 'Hide vanilla crosshair' cannot work on this build. "
                  + "Mixin dropped it: see the earlier WARN line 'Mixin apply … failed vectorhud.mixins.json:client.InGameHudMixin …' for the reason "
                  + "(handlers merged but not injected: [{}]). Please report this log.",
                    hud.getName(), merged);
            } else {
                technologies.next.SuperiorHudMod.LOGGER.info(
                    "[VECTOR HUD] InGameHudMixin applied to {} (merged handlers: {})", hud.getName(), merged);
            }
        } catch (Throwable t) {
            technologies.next.SuperiorHudMod.LOGGER.warn("[VECTOR HUD] InGameHudMixin audit skipped: {}", t.toString());
        }
    }

    @Unique
    private static boolean vhud$mixinApplied(String target, String mixin) {
        // The HashSet merges the infos registered under the target name and under the mixin's own
        // name, so a duplicate info is checked once.
        java.util.Set<org.spongepowered.asm.mixin.extensibility.IMixinInfo> seen = new java.util.HashSet<>();
        seen.addAll(org.spongepowered.asm.mixin.Mixins.getMixinsForClass(target));
        seen.addAll(org.spongepowered.asm.mixin.Mixins.getMixinsForClass(mixin));
        for (org.spongepowered.asm.mixin.extensibility.IMixinInfo mi : seen) {
            // Matching is by the mixin's fully qualified class name. An empty set yields false.
            if (mixin.equals(mi.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Captures the projection matrix that {@code method_3188} passes to {@code method_22710} as
     * argument index 5, for world-space vector draws. The argument is returned unchanged.
     */
    @ModifyArg(
        method = "method_3188(Lnet/minecraft/class_9779;)V",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9922;Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V"),
        index = 5, require = 0)
    private Matrix4f vhud$captureProjection(Matrix4f projection) {
        technologies.next.client.Draw.W.captureProjection(projection);
        // The same instance is handed back, so the render call receives its argument unchanged.
        return projection;
    }
}
