// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** getAction(). */
    public Action<?> m_130820_() { return action; }

    /** getValue(Action). */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> type) { return action == type ? (T) value : null; }

    public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    public int hashCode() { return Objects.hash(action, value); }

    /**
     * Only SHOW_TEXT exists here; Minecraft also defines SHOW_ITEM and SHOW_ENTITY.
     */
    public static class Action<T> {
        /** SHOW_TEXT. */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        /** getName(). */
        public String toString() { return "<action " + name + ">"; }
    }
}
