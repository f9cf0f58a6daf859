// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: only the members VECTOR HUD calls.
package net.minecraft.client;

public class Options {
    /** hideGui (F1) */
    public boolean f_92062_;
    /** renderDebug (F3 debug screen) */
    public boolean f_92063_;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** fov */
    public OptionInstance<Integer> m_231837_() { return fov; }

    /** renderDistance */
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
}
