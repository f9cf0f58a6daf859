/*
 * Cancels four class_329 methods at their head while SuperiorHud is online, unless vhud$f3 reports
 * the debug screen up. Each handler reads the config and debug state again on every call, so
 * changes take effect on the next call. With require = 1, an injection point that cannot be found
 * fails at load time.
 */
package technologies.next.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.client.HudConfig;
import technologies.next.client.Scope;
import technologies.next.client.SuperiorHud;

/**
 * Suppresses vanilla HUD parts while the HUD is being replaced, except while the debug
 * screen (F3) is shown.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    /**
     * F3 should still work, so ask whether the debug screen is up.
     */
    @Unique
    private static boolean vhud$f3() {
        // Nothing is cached; each handler call asks again.
        return SuperiorHud.debugScreenUp(class_310.method_1551());
    }

    @Inject(method = "method_1759", at = @At("HEAD"), cancellable = true, require = 1)
    private void vhud$replaceHotbar(class_332 context, class_9779 deltaTracker, CallbackInfo ci) {
        // The && chain short-circuits, so the config and debug screen are read only while online.
        // claimHotbar runs only on the path that cancels.
        if (SuperiorHud.isOnline() && HudConfig.get().replaceVanillaHud && !vhud$f3()) {
            SuperiorHud.claimHotbar();
            ci.cancel();
        }
    }

    @Inject(method = "method_1760", at = @At("HEAD"), cancellable = true, require = 1)
    private void vhud$hideStatusBars(class_332 context, CallbackInfo ci) {
        if (SuperiorHud.isOnline() && HudConfig.get().replaceVanillaHud && !vhud$f3()) ci.cancel();
    }

    @Inject(method = "method_1741", at = @At("HEAD"), cancellable = true, require = 1)
    private void vhud$hideMountHealth(class_332 context, CallbackInfo ci) {
        // Uses the same condition as the status-bar handler.
        if (SuperiorHud.isOnline() && HudConfig.get().replaceVanillaHud && !vhud$f3()) ci.cancel();
    }

    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true, require = 1)
    private void vhud$hideCrosshairInScope(class_332 context, class_9779 deltaTracker, CallbackInfo ci) {
        // Unlike the other handlers, this one ignores replaceVanillaHud. An active Scope or
        // hideVanillaCrosshair alone is enough to cancel.
        if (!SuperiorHud.isOnline() || vhud$f3()) return;
        if (Scope.active() || HudConfig.get().hideVanillaCrosshair) ci.cancel();
    }
}
