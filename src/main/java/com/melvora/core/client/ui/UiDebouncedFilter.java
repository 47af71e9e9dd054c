/*
 * Debounces a text field: each edit stores the value and restarts a timer, and updateSelf sends
 * the stored value once 0.15 seconds pass without another edit.
 */
package com.melvora.core.client.ui;

import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

/** Text search field that sends its latest value to a server action after a quiet period. */
public final class UiDebouncedFilter extends UiTextField {
    private ResourceLocation action;
    private String pending;
    private float quietSeconds;

    public UiDebouncedFilter(ResourceLocation action) {
        this.action = action;
        onChanged(value -> {
            pending = value;
            quietSeconds = 0F;
        });
    }

    public UiDebouncedFilter action(ResourceLocation value) { this.action = value; return this; }

    @Override
    protected void updateSelf(float deltaSeconds) {
        super.updateSelf(deltaSeconds);
        // With no action, pending is held and the timer stays paused until one is set.
        if (pending == null || action == null) return;
        quietSeconds += Math.max(0F, deltaSeconds);
        if (quietSeconds >= 0.15F) {
            String send = pending;
            // Cleared before sending so each settled value goes out once; edits 0.1 s apart never
            // reach 0.15, so only the last is sent.
            pending = null;
            ClientUiSessions.action(action, send.getBytes(StandardCharsets.UTF_8));
        }
    }
}
