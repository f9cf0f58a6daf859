// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping: only the members VECTOR HUD calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** Presses the key with this code once (like KeyMapping.click in the game); false when nothing is bound to it. */
    public static boolean click(int keyCode) {
        boolean any = false;
        for (KeyMapping k : ALL)
            if (k.key == keyCode) {
                k.clickCount++;
                any = true;
            }
        return any;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
