// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance: only the members VECTOR HUD calls.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { this.value = initial; }

    /** get */
    public T m_231551_() { return value; }

    /** set */
    public void m_231514_(T value) { this.value = value; }
}
