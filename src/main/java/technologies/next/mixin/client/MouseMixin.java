/*
 * Lowers or raises look sensitivity while Scope is active by multiplying both shadowed fields of
 * MouseHandler before turnPlayer reads them.
 */
package technologies.next.mixin.client;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.client.Scope;

@Mixin(MouseHandler.class)
public abstract class MouseMixin {

    @Shadow private double f_91516_;
    @Shadow private double f_91517_;

    /**
     * While the scope is active, scales the accumulated mouse deltas at the start of
     * turnPlayer, before the player is turned by them.
     */
    @Inject(method = "m_91523_()V", at = @At("HEAD"), require = 1)
    private void vhud$scopeSensitivity(CallbackInfo ci) {
        // When the scope is inactive the fields are untouched, so normal sensitivity applies.
        if (Scope.active()) {
            // The factor is read once so both fields scale alike; a factor of 0.5 turns 8.0 into
            // 4.0.
            double f = Scope.sensitivityFactor();
            f_91516_ *= f;
            f_91517_ *= f;
        }
    }
}
