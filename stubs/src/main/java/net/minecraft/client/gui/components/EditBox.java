// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters, Backspace/Delete, arrows, Home/End; tells its responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** tick */
    public void m_94120_() {
    }

    /** setValue */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    /** setBordered */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        if (!editable) return;
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        changed();
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!f_93624_ || !m_93696_()) return false;
        if (codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        if (editable) insert(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) return false;
        switch (keyCode) {
            case 259 -> { // backspace
                if (editable && cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
                return true;
            }
            case 261 -> { // delete
                if (editable && cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
                return true;
            }
            // The arrows, Home and End only move the cursor; in the game, Shift extends a
            // selection and Control jumps by words.
            case 262 -> {
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case 263 -> {
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case 268 -> {
                cursor = 0;
                return true;
            }
            case 269 -> {
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) return false;
        boolean inside = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        m_93692_(inside && editable);
        // A left click here always puts the cursor at the end, whereas the game moves it to the
        // character under the mouse.
        if (inside && button == 0) cursor = value.length();
        return inside;
    }

    /** renderWidget: the value (or the hint when empty and unfocused) */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = bordered ? m_252754_() + 4 : m_252754_();
        int y = bordered ? m_252907_() + (f_93619_ - 8) / 2 : m_252907_();
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280430_(font, hint, x, y, 0x707070);
        } else {
            // Only the whole value is drawn, with no border, cursor, selection or horizontal
            // scrolling, all of which the game's field draws.
            graphics.m_280056_(font, value, x, y, editable ? 0xE0E0E0 : 0x707070, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
