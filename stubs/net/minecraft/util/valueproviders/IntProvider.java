// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.IntProvider: only the members VECTOR HUD calls.
// Kept as a uniform range.
package net.minecraft.util.valueproviders;

public class IntProvider {
    private final int min, max;

    public IntProvider(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /** getMaxValue */
    public int m_142737_() { return max; }
}
