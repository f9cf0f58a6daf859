/*
 * Injects into the mixed-in nested class's draw so that, each time it returns, Draw.Rs receives
 * the same instance as a class_1921; loaded only on the client.
 */
package technologies.next.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.client.Draw;

/**
 * Hooks {@link class_1921.class_4687#draw(class_9801)} and notifies
 * {@link Draw.Rs} after each vanilla draw of a render layer returns.
 */
@Mixin(class_1921.class_4687.class)
@Environment(EnvType.CLIENT)
public abstract class RenderLayerDrawMixin {
    /**
     * require = 1 makes mixin loading fail if this descriptor matches no method, instead of
     * silently skipping the hook.
     */
    @SuppressWarnings("unused")
    @Inject(method = "draw(Lnet/minecraft/class_9801;)V",
            at = @At("RETURN"), require = 1)
    private void vhud$afterVanillaDraw(class_9801 buffer, CallbackInfo ci) {
        // Casting through Object is needed because the compiler sees this as the mixin class, not
        // the target type.
        Draw.Rs.afterVanillaDraw((class_1921) (Object) this);
    }
}
