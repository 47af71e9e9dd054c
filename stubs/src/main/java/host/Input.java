// Stand-in for the host program (the client's keyboard and mouse handlers): the launcher's input lines, as the game passes input on.
package host;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

/**
 * Keys by a mapping's name or by GLFW's name, held or pressed; typed text; and whether the open screen has drawn a frame
 * since it opened or was given input (the game draws one before the mouse can act on it).
 */
final class Input {
    /** GLFW's names of the keys that are no mapping: enter, backspace, tab, escape, arrows, letters and digits. */
    private static final Map<String, Integer> KEYS = Stream.of(
            Map.of("enter", GLFW.GLFW_KEY_ENTER, "backspace", GLFW.GLFW_KEY_BACKSPACE, "tab", GLFW.GLFW_KEY_TAB,
                "escape", GLFW.GLFW_KEY_ESCAPE, "left", GLFW.GLFW_KEY_LEFT, "right", GLFW.GLFW_KEY_RIGHT,
                "up", GLFW.GLFW_KEY_UP, "down", GLFW.GLFW_KEY_DOWN),
            IntStream.rangeClosed('a', 'z').boxed().collect(Collectors.toMap(c -> Character.toString(c), c -> GLFW.GLFW_KEY_A + c - 'a')),
            IntStream.rangeClosed('0', '9').boxed().collect(Collectors.toMap(c -> Character.toString(c), c -> GLFW.GLFW_KEY_0 + c - '0')))
        .flatMap(map -> map.entrySet().stream()).collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));

    /** The screen the last frame drew and the server tick it was drawn at; null once input was given to it. */
    private static Screen framed;
    private static int framedTick;

    private Input() {
    }

    /** A key: its GLFW code and the mappings that pressing it holds (the named mapping, or every mapping bound to the key). */
    record Key(int code, List<KeyMapping> mappings) {
    }

    /** The key with this mapping name or GLFW name, or null (and says so). */
    static Key key(String name) {
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping != null) return new Key(mapping.getKey().m_84873_(), List.of(mapping));
        Integer code = KEYS.get(name.toLowerCase(Locale.ROOT));
        if (code == null) {
            System.out.println("no key mapping " + name);
            return null;
        }
        return new Key(code, KeyMapping.all().stream().filter(m -> m.m_90832_(code, 0)).toList());
    }

    /** As the keyboard handler does on a key-down: the open screen's keyPressed, else Escape pauses or the key's mappings go down; then Forge's key event. */
    static void press(Key key) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_7933_(key.code(), 0, 0);
            changed();
        } else if (key.code() == GLFW.GLFW_KEY_ESCAPE) {
            minecraft.m_91152_(new PauseScreen(true));
        } else {
            for (KeyMapping mapping : key.mappings()) mapping.setHeld(true);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.code(), 0, GLFW.GLFW_PRESS));
    }

    /** As the keyboard handler does on a key-up: the key's mappings go up; then Forge's key event. */
    static void release(Key key) {
        for (KeyMapping mapping : key.mappings()) mapping.setHeld(false);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.code(), 0, GLFW.GLFW_RELEASE));
    }

    /** {@code keydown <key>}: the key goes down and stays held across lines. */
    static void keyDown(String name) {
        Key key = key(name);
        if (key != null) press(key);
    }

    /** {@code keyup <key>}: a held key goes up. */
    static void keyUp(String name) {
        Key key = key(name);
        if (key != null) release(key);
    }

    /** {@code type <text>}: each character to the open screen's charTyped, as the keyboard handler does. */
    static void type(String text) {
        for (char c : text.toCharArray()) {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen == null) return;
            screen.m_5534_(c, 0);
            changed();
        }
    }

    /** A frame of this screen was drawn. */
    static void framed(Screen screen) {
        framed = screen;
        framedTick = Host.server == null ? 0 : Host.server.m_129921_();
    }

    /** Input went to the open screen, which may have changed it. */
    static void changed() {
        framed = null;
    }

    /** True when the screen has drawn no frame since it opened, was given input, or the game ticked. */
    static boolean needsFrame(Screen screen) {
        return screen != framed || Host.server != null && Host.server.m_129921_() != framedTick;
    }
}
