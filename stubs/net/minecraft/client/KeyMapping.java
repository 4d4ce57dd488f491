// Stand-in for Minecraft's KeyMapping (with NeoForge's constructor): a named key that counts its presses.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final String category;
    private int key;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getKey() {
        return key;
    }

    /** (host) The player binds the key in Controls; -1 is unbound. */
    public void setKey(int key) {
        this.key = key;
    }

    /** (host) A key press, counted by every mapping bound to that key. */
    public static void click(int key) {
        ALL.stream().filter(mapping -> key != -1 && mapping.key == key).forEach(mapping -> mapping.clickCount++);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
