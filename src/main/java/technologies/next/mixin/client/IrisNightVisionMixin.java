/*
 * Raises the night-vision value Iris returns to the level from NightOptics.shaderNightVision()
 * whenever that level is higher. Otherwise it leaves Iris's value as it is.
 */
package technologies.next.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import technologies.next.client.NightOptics;

/**
 * Lifts Iris's night-vision uniform to the optics' own level while shaders are active.
 * Both the current and the older Iris package are targeted, and the injector is
 * optional, so a missing class or method is skipped.
 */
@Pseudo
@Mixin(targets = {
        "net.irisshaders.iris.uniforms.CommonUniforms",
        "net.coderbot.iris.uniforms.CommonUniforms"
}, remap = false)
public abstract class IrisNightVisionMixin {

    // Only ever raises the value Iris returns, capped at 1, so a pack is never darkened.
    @Inject(method = "getNightVision", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void vhud$opticsNightVision(CallbackInfoReturnable<Float> cir) {
        // This is read once per call, so the comparison and the substituted value come from the
        // same sample.
        float ours = NightOptics.shaderNightVision();
        // With Iris at 0.4 and ours at 1.3 the result is 1; with ours at 0.2 Iris's 0.4 stands.
        // Equal values also keep Iris's result.
        if (ours > cir.getReturnValueF()) cir.setReturnValue(Math.min(1f, ours));
    }
}
