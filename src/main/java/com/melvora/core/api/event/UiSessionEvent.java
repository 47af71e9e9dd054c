/*
 * A Forge event announcing that a UI session opened or closed, with its handle and a cause label.
 */
package com.melvora.core.api.event;

import com.melvora.core.api.ui.UiSessionHandle;

import net.minecraftforge.eventbus.api.Event;

public final class UiSessionEvent extends Event {
    /**
     * Each session is expected to produce one event per Type; the handle identifies which session
     * it was.
     */
    public enum Type { OPENED, CLOSED }
    private final Type type;
    private final UiSessionHandle handle;
    private final String cause;

    public UiSessionEvent(Type type, UiSessionHandle handle, String cause) {
        this.type = type;
        this.handle = handle;
        this.cause = cause;
    }

    public Type type() { return type; }
    public UiSessionHandle handle() { return handle; }
    public String cause() { return cause; }
}
