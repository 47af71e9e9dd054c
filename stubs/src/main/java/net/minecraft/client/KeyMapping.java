// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** A named key binding: its key, category, held state and pending clicks. */
public class KeyMapping implements Comparable<KeyMapping> {
    /** Every mapping created, in order (the real ALL map). */
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.m_84895_(keyCode);
        ALL.add(this);
    }

    /** For the launcher: the mapping with this name (e.g. "key.championscore.open"), or null. */
    public static KeyMapping byName(String name) {
        for (KeyMapping mapping : ALL) {
            if (mapping.name.equals(name)) return mapping;
        }
        return null;
    }

    /** For the launcher: every mapping created so far. */
    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    /** For the launcher: one press of the key (counts a click, as a key-down would; released at once). */
    public void press() {
        clickCount++;
    }

    /** For the launcher: holds or releases the key. */
    public void setHeld(boolean held) {
        if (held && !isDown) clickCount++;
        isDown = held;
    }

    /** click(key) */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    /** releaseAll */
    public static void m_90847_() {
        for (KeyMapping mapping : ALL) {
            mapping.isDown = false;
            mapping.clickCount = 0;
        }
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** getTranslatedKeyMessage */
    public Component m_90863_() {
        return Component.m_237113_(keyName(key));
    }

    /** matches(keysym, scancode) */
    public boolean m_90832_(int keysym, int scancode) {
        return key.m_84868_() == InputConstants.Type.KEYSYM ? key.m_84873_() == keysym && keysym != -1
                : key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scancode;
    }

    /** matchesMouse(button) */
    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    /** Forge: getKey */
    public InputConstants.Key getKey() {
        return key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    private static String keyName(InputConstants.Key key) {
        int v = key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.MOUSE) return "Button " + (v + 1);
        if (v >= 32 && v <= 96) return String.valueOf((char) v);
        if (v >= 290 && v <= 314) return "F" + (v - 289);
        return v < 0 ? "Not Bound" : "Key " + v;
    }
}
