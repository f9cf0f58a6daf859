// Stand-in for Forge 47's net.minecraftforge.eventbus.api.Event: only the members VECTOR HUD and the stand-in game call.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean cancel) { canceled = cancel; }
}
